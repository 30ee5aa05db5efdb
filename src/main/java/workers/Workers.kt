/*
 * Holds one Executor, named background, set at construction.
 */
package workers

import java.util.concurrent.Executor

class Workers(val background: Executor)
