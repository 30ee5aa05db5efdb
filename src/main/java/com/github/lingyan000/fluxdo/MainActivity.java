/*
 * Platform Activity with no behaviour beyond the framework's own.
 */
package com.github.lingyan000.fluxdo;

import android.app.Activity;

public class MainActivity extends Activity {
}
