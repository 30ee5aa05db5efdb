package channels

import events.StreamSink

// The caller's sink of a stream, set while it listens.
class SinkHolder(@Volatile var sink: StreamSink? = null)

/**
 * Volatile, so a value set on one thread is seen by readers on another.
 */
class ValueTriple(@Volatile var first: Any? = null)
