/*
 * Names three recording states, each paired with a fixed integer from 0 to 2.
 */
package recorder

enum class RecordState(val value: Int) { PAUSE(0), RECORD(1), STOP(2) }
