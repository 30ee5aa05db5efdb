package app.tasks2

import crash.UserMetadata

class IndexedTask(val target: Any?, val kind: Int) : Runnable {
    override fun run() {
        // Only kind 9 does anything; any other kind runs as a no-op.
        when (kind) {
            9 -> {
                val metadata = target as UserMetadata
                val reference = metadata.userId
                // Writes the id only if it is still marked as changed, then clears the mark.
                synchronized(reference) {
                    if (reference.isMarked) {
                        // A null id is written as an empty file, not as the text null.
                        metadata.userIdFile.writeText(reference.reference ?: "")
                        reference.set(reference.reference, false)
                    }
                }
            }
        }
    }
}
