/*
 * Bundles a target URI, a header map and a start position in milliseconds.
 */
package requests

import android.net.Uri

class Request(val uri: Uri, val headers: Map<String, String>, val positionMs: Long)
