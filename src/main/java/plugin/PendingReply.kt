/*
 * PendingReply is another name for ReplyTask.
 */
package plugin

typealias PendingReply = ReplyTask
