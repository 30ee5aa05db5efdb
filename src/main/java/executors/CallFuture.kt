/*
 * A completable future subtype, and a thread priority with an optional StrictMode policy.
 */
package executors

import android.os.StrictMode
import futures.FutureBase

class CallFuture : FutureBase()

class ThreadSetup(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy? = null)
