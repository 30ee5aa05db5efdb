/*
 * A ConditionVariable subclass that adds no members.
 */
package util;

import android.os.ConditionVariable;

public final class SignalCondition extends ConditionVariable {
}
