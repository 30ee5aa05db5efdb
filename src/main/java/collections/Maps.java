/*
 * Builds a mutable, insertion-ordered map from key/value pairs; a repeated key keeps its last
 * value but stays at its first position.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.KeyValuePair;

public final class Maps {
    // Entries keep the given order.
    public static Map<Object, Object> mapOf(KeyValuePair[] pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (KeyValuePair pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
