/*
 * One Handler on the main looper, shared and created when the class loads.
 */
package threading;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    public static final Handler handler = new Handler(Looper.getMainLooper());
}
