/*
 * Holds one result sink, fixed at construction.
 */
package plugin;

import channels.ResultSink;

public class ReplyTask {
    public final ResultSink result;

    public ReplyTask(ResultSink result) {
        this.result = result;
    }
}
