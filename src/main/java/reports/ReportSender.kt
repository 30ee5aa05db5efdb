/*
 * Holds a lazily resolved UploadContext, created on the first read of its value.
 */
package reports

import transport.UploadContext

class ReportSender(val transport: Lazy<UploadContext>)
