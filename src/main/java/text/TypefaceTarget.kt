/*
 * A single-method interface, so a lambda can receive a Typeface.
 */
package text

import android.graphics.Typeface

fun interface TypefaceTarget {
    fun onTypeface(typeface: Typeface)
}
