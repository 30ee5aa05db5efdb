package media

/** A media source's event. */
class SourceEvent
