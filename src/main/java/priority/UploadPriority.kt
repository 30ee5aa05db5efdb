/*
 * Two upload priority levels: DEFAULT, ordinal 0, and HIGHEST, ordinal 1.
 */
package priority

enum class UploadPriority { DEFAULT, HIGHEST }
