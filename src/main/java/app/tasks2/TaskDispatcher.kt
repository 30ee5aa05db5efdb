/*
 * Runs one of many small jobs on whatever thread executes this Runnable, where the integer kind
 * picks the branch and the two untyped values, target and arg, supply its inputs. The branches
 * cover image compression, audio capture and its event forwarding, crash and user-id bookkeeping,
 * export completion with metrics, parsing and answering streaming-session messages, and a few
 * single-call forwards to a callback, future or executor. Each branch casts target and arg to the
 * types it expects, so the caller must pair the kind with matching objects. Apart from the
 * messages list set by one constructor, the dispatcher holds no state, and each run works only
 * through the objects it is given.
 */
package app.tasks2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.metrics.EditingEndedEvent
import android.media.metrics.EditingSession
import android.net.Uri
import android.os.Process
import android.os.StrictMode
import android.util.Log
import channels.Bundle
import channels.Link
import channels.SinkHolder
import channels.ValueTriple
import checks.Checks
import collect.ArrayFrozenList
import collect.ArrayFrozenMap
import collect.FrozenList
import collect.FrozenListBuilder
import common.Holder
import common.Ref
import components.DeferredProvider
import components.LazyCollection
import config.Settings
import crash.CrashController
import crash.CrashCore
import crash.TextJoiner
import crashmeta.EventMetadata
import crashmeta.Strings
import encoding.AudioEncoder
import encoding.Sample
import encoding.SampleQueue
import errors.ParseFailure
import events.Reply
import events.StreamSink
import executors.CallFuture
import executors.ThreadSetup
import exif.ExifReader
import export.PostedTask
import formats.Formats
import futures.FutureBase
import hls.PlaylistEntry
import hls.PlaylistTracker
import images.CompressJob
import inject.DeferredHandler
import inject.ValueProvider
import io.Closer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.regex.Matcher
import java.util.regex.Pattern
import log.Logs
import media.SourceEvent
import metrics.EditingEvents
import playback.GuardedTask
import playback.PlaybackController
import plugin.PendingReply
import priority.UploadPriority
import record.AudioReader
import record.AudioRecorder
import record.EncoderFactory
import recorder.RecordState
import reports.ReportSender
import requests.Request
import results.ResultFields
import rtsp.InterleavedWriter
import rtsp.KeepAlive
import rtsp.RtspClient
import rtsp.RtspHeaders
import rtsp.RtspMessages
import rtsp.SdpParser
import rtsp.SessionTiming
import rtsp.TrackTimings
import rtsp.UdpUnsupportedFailure
import rtspbase.PlaybackFailure
import rtspbase.RtspParts
import source.SourceHost
import support.Composite
import text.TypefaceTarget
import transformer.ExportCompletion
import transformer.ExportFailure
import transformer.ExportRunner
import transformer.FrameConsumer
import transformer.MetricsCollector
import transformer.MetricsCompat
import transport.UploadRuntime
import util.HandlerWrapper
import util.Logger
import util.Sink
import util.Util
import work.SerialExecutor

/**
 * A kind with no matching branch, including any negative value, falls to the upload branch at the
 * end of run, and a target or arg of the wrong type fails with ClassCastException when run is
 * called, not at construction.
 */
class TaskDispatcher(val target: Any?, val arg: Any?, val kind: Int) : Runnable {

    /**
     * This always builds a kind 14 task that writes data to the writer's output. A failed write is
     * reported to the writer with the list.
     */
    constructor(writer: InterleavedWriter?, data: ByteArray?, list: List<*>?) : this(writer, data, 14) {
        messages = list
    }

    /**
     * Only the writer constructor assigns this list; for every other kind it stays null, and it is
     * read only when a kind 14 write fails.
     */
    private var messages: List<*>? = null

    /**
     * Kind 19 sends run to recordNonFatal, which treats core as the target and error as the
     * throwable to persist.
     */
    constructor(core: CrashCore?, error: Throwable?) : this(core, error, 19)

    private fun compressImage() {
        // The call arguments form a positional list: bytes, width, height, quality, extra
        // rotation, auto-correct flag, format id, keep-EXIF flag and sample size, in indices 0 to
        // 8.
        val job = target as CompressJob
        val context = arg as Context
        val list = job.call.arguments as List<Any>
        var rotation = 0
        val bytes = list[0] as ByteArray
        val width = list[1] as Int
        var height = list[2] as Int
        val quality = list[3] as Int
        val extraRotation = list[4] as Int
        val autoCorrect = list[5] as Boolean
        val format = list[6] as Int
        val keepExif = list[7] as Boolean
        val inSampleSize = list[8] as Int
        if (autoCorrect) {
            // Rotation is read from the image's EXIF data only when auto-correct is on, and any
            // read error leaves it at 0, so compression goes ahead without the correction.
            try {
                rotation = ExifReader(ByteArrayInputStream(bytes)).rotationDegrees()
            } catch (e: Exception) {
            }
        }
        // A quarter turn swaps the requested width and height
        val targetWidth: Int
        // For a request of 800 by 600 with EXIF rotation 90, targetWidth becomes 600 and height
        // becomes 800; rotations of 0 or 180 keep the order.
        if (rotation != 90 && rotation != 270) {
            targetWidth = width
        } else {
            targetWidth = height
            height = width
        }
        val handler = Formats.handlers.get(format)
        // An unknown format id still answers the call, with null, so the caller is never left
        // waiting.
        if (handler == null) {
            Logs.warn("No support format.")
            job.reply(null)
        } else {
            // The EXIF angle is added to the caller's rotation without normalising, so 90 plus 270
            // reaches the handler as 360.
            val totalRotation = extraRotation + rotation
            val stream = ByteArrayOutputStream()
            try {
                handler.compress(context, bytes, stream, targetWidth, height, quality, totalRotation, keepExif, inSampleSize)
                job.reply(stream.toByteArray())
            } catch (e: Exception) {
                // Any compression failure is answered with null, and the stack trace is printed
                // only in debug builds.
                if (Settings.debug) {
                    e.printStackTrace()
                }
                job.reply(null)
            } finally {
                stream.close()
            }
        }
    }

    private fun updateUserId() {
        val core = target as CrashCore
        val userId = arg as String
        val metadata = core.controller.metadata
        // The id is cut to at most 1024 characters before comparison, so two long ids that share
        // their first 1024 characters count as the same.
        val sanitized = Strings.truncate(1024, userId)
        val reference = metadata.userId
        // The check and the update share the lock on the reference, so two threads setting the
        // same id cannot both pass the comparison; an unchanged id returns early, which releases
        // the lock and schedules no background task.
        synchronized(reference) {
            val current = reference.reference
            if (sanitized == current) {
                return
            }
            reference.set(sanitized, true)
        }
        // The background task is queued only after the lock is released and only when the stored
        // id changed.
        metadata.workers.background.execute(IndexedTask(metadata, 9))
    }

    private fun runThenNext() {
        val command = target as Runnable
        val executor = arg as SerialExecutor
        // The finally block moves the serial executor on to its next command even when this one
        // throws; the exception still propagates to the thread running this task.
        try {
            command.run()
        } finally {
            executor.scheduleNext()
        }
    }

    private fun recordAudio() {
        val recorder = target as AudioRecorder
        val latch = arg as CountDownLatch
        var reader: AudioReader? = null
        var encoder: AudioEncoder? = null
        try {
            // The reader is created before the encoder is started, and both are kept in locals so
            // that finally can release whichever of them exists if a later step throws.
            val pair = EncoderFactory.create(recorder.config, recorder)
            val createdEncoder = pair.encoder
            val format = pair.format
            reader = AudioReader(recorder.config, format)
            reader.audioRecord.startRecording()
            encoder = createdEncoder
            encoder.start()
            recorder.reader = reader
            recorder.notifyStarted()
            // The latch is released once capture has started, so a thread waiting for startup
            // resumes as soon as recording begins rather than when it ends.
            latch.countDown()
            while (recorder.isRunning()) {
                // While paused, block until resumed
                if (recorder.pauseRequest != null && recorder.paused.get()) {
                    recorder.listener.events.emit(RecordState.PAUSE)
                    recorder.resumeSignal.acquire()
                    continue
                }
                val bytes = reader.read()
                // An empty read is skipped, so the encoder only ever receives chunks with data.
                if (bytes.isEmpty()) {
                    continue
                }
                encoder.encode(bytes)
            }
        } catch (e: Exception) {
            // Any startup or capture failure goes to the listener's error callback instead of
            // escaping the thread.
            recorder.listener.onError(e)
        } finally {
            // The latch is counted down again here, so a waiter is freed even when startup failed
            // before the first countDown; the recorder's reader is cleared before the resources
            // are released.
            latch.countDown()
            recorder.reader = null
            recorder.release(reader, encoder)
        }
    }

    private fun sendError() {
        val holder = target as SinkHolder
        val error: Throwable = arg as Exception
        val sink = holder.sink
        // Errors are always reported with code "-1", the exception message and the exception
        // itself; a holder with no sink drops the event silently.
        sink?.error("-1", error.message, error)
    }

    private fun sendBytes() {
        val holder = target as SinkHolder
        val bytes = arg as ByteArray
        val sink = holder.sink
        sink?.send(bytes)
    }

    private fun sendState() {
        val triple = target as ValueTriple
        val state = arg as RecordState
        // The first element of the triple holds the event sink, and only the state's value is
        // sent, not the state object.
        val sink = triple.first as StreamSink?
        sink?.send(state.value)
    }

    private fun sendFailure() {
        val triple = target as ValueTriple
        val error: Throwable = arg as Exception
        val sink = triple.first as StreamSink?
        sink?.error("-1", error.message, error)
    }

    override fun run() {
        when (kind) {
            // A reload is started only if the tracker map still holds an entry for the segment's
            // uri; otherwise the event is dropped.
            0 -> (target as StreamHolder).let { holder ->
                val segment = arg as PlaylistSegment
                val uri = segment.uri
                val tracker = (holder.callback.value as PlaylistHost).tracker.bundles.get(uri)
                if (tracker != null) {
                    PlaylistTracker.reload(tracker, uri, true)
                }
            }
            1 -> (target as PendingReply).result.success(arg)
            // The pending flag is cleared before loading, so the load itself may schedule another
            // pending load.
            2 -> (target as PlaylistEntry).let { c -> c.loadPending = false; c.loadPlaylist(arg as Uri) }
            3 -> (target as DeferredProvider).let { p ->
                val delegate = arg as ValueProvider
                // The provider may be filled once only: a second call finds a non-empty delegate
                // and throws IllegalStateException.
                check(p.delegate === DeferredProvider.EMPTY_PROVIDER) { "provide() can be called only once." }
                val ref: DeferredHandler
                // The handler is taken and cleared and the delegate installed in one locked step,
                // and the handler is called after the lock is released.
                synchronized(p) { ref = p.handler; p.handler = null; p.delegate = delegate }
                ref.handle(delegate)
            }
            4 -> (target as LazyCollection).let { a ->
                val provider = arg as ValueProvider
                synchronized(a) {
                    // Before the values list exists, providers are queued for later; after that,
                    // each provider is resolved right away and its value stored, both under the
                    // collection's lock.
                    if (a.values == null) a.providers.add(provider) else a.values.add(provider.get())
                }
            }
            5 -> (target as GuardedTask).let { c ->
                val next = arg as TaskDispatcher
                // The session is prepared before taking the guard's lock, and the wrapped task
                // then runs while the lock is held, right after the guard is updated.
                c.session.prepare()
                val guard = c.guard
                synchronized(guard.lock) { guard.update(); next.run() }
            }
            6 -> (target as PlaybackController).let { c -> c.pendingResult.set(c.resolve(arg as Request, c.options, 0)) }
            // The failure is not handled here; it is posted to the handler held in the Ref as a
            // kind 2 task carrying the Ref and the failure.
            7 -> (target as Ref).let { v -> (v.value as HandlerWrapper).post(-1, PostedTask(v, arg as ExportFailure, 2)) }
            8 -> (target as FrameConsumer).onBitmap(arg as Bitmap)
            9 -> finishExport()
            10 -> (target as ThreadSetup).let { c ->
                val next = arg as Runnable
                // Thread priority and, when one is set, the strict-mode policy are applied to the
                // current thread before the wrapped runnable runs on it.
                Process.setThreadPriority(c.priority)
                c.threadPolicy?.let { StrictMode.setThreadPolicy(it) }
                next.run()
            }
            11 -> (target as Callable<*>).let { c ->
                val future: FutureBase = (arg as Holder).value as CallFuture
                // The callable's result or its Exception completes the future; an Error is not
                // caught and leaves the future uncompleted.
                try { future.set(c.call()) } catch (e: Exception) { future.setException(e) }
            }
            12 -> (target as TypefaceTarget).onTypeface(arg as Typeface)
            13 -> handleRtspMessage(arg as FrozenList<String>)
            14 -> {
                val writer = target as InterleavedWriter
                val data = arg as ByteArray
                try {
                    // A failed write is not rethrown; without an onSendingFailed callback the
                    // failure is dropped.
                    writer.output.write(data)
                } catch (e: Exception) {
                    writer.onSendingFailed?.invoke(messages, e)
                }
            }
            15 -> compressImage()
            16 -> (target as Reply?)?.success(arg)
            17 -> (target as CrashController).record(arg as String, false)
            18 -> updateUserId()
            19 -> recordNonFatal()
            20 -> (target as Sink<Any?>).accept(arg)
            21 -> (target as SourceHost).handle(arg as SourceEvent)
            22 -> (target as SampleQueue).let { q ->
                val sample = arg as Sample
                // Samples are always queued, but drained only once a track index has been
                // assigned, so early samples wait until the index is at least 0.
                q.pending.add(sample)
                if (q.trackIndex >= 0) {
                    q.drain()
                }
            }
            23 -> runThenNext()
            24 -> recordAudio()
            25 -> sendError()
            26 -> sendBytes()
            27 -> sendState()
            28 -> sendFailure()
            else -> {
                val sender = target as ReportSender
                val latch = arg as CountDownLatch
                try {
                    val transport = sender.transport
                    val priority = UploadPriority.HIGHEST
                    // The upload runs with the transport's highest priority, and any Exception is
                    // swallowed, so the latch below is counted down whether or not the upload
                    // succeeded.
                    val context = transport.value.withPriority(priority)
                    UploadRuntime.get().uploader.upload(context, 1)
                } catch (e: Exception) {
                }
                latch.countDown()
            }
        }
    }

    private fun finishExport() {
        val completion = target as ExportCompletion
        val builder = arg as FrozenListBuilder<*>
        val runnerHolder = completion.runnerHolder
        // The builder's items and the two identifiers from the completion's triple are merged into
        // the runner's result builder before the final result is built.
        val items = builder.build()
        val identifiers = completion.identifiers
        val first = identifiers.second as String
        val second = identifiers.third as String
        val runner = runnerHolder.value as ExportRunner
        val resultBuilder = runner.resultBuilder
        ResultFields.update(resultBuilder, items, first, second)
        val listeners = runner.listeners
        val result = resultBuilder.build()
        val session = listeners.target
        // The thread check runs before the result is posted, and the result reaches the listeners
        // as a kind 4 posted task through the session's handler.
        session.verifyThread()
        session.handler.post(-1, PostedTask(listeners, result, 4))
        if (session.isMetricsEnabled()) {
            val metrics = session.metrics
            val reporter = metrics.reporter
            // The ended event is built from the time reading for index 1, filled with the result,
            // one entry per input item and the output item.
            val eventBuilder: EditingEndedEvent.Builder = MetricsCompat.newEndedEventBuilder(metrics.eventTime(1))
            metrics.fillResult(eventBuilder, result)
            val inputs = MetricsCollector.inputItemInfos(result.inputs)
            for (i in 0 until inputs.size) {
                EditingEvents.addInputItem(eventBuilder, inputs[i])
            }
            EditingEvents.setOutputItem(eventBuilder, MetricsCollector.outputItemInfo(result))
            val event: EditingEndedEvent = eventBuilder.build()
            // The ended event is reported at most once per session
            if (!reporter.reported) {
                val editingSession: EditingSession? = reporter.session
                if (editingSession != null) {
                    editingSession.reportEditingEndedEvent(event)
                    reporter.reported = true
                }
            }
            // The reporter is closed whenever metrics are on, whether or not the event was sent,
            // and a close failure is only logged.
            try {
                Closer.close(reporter)
            } catch (e: Exception) {
                Logger.error("EditingMetricsCollector", "error while closing the metrics reporter", e)
            }
        }
        // The current export is cleared last, after the result has been posted and metrics
        // handled.
        session.current = null
    }

    private fun recordNonFatal() {
        val core = target as CrashCore
        val error = arg as Throwable
        val attributes: Map<String, String> = Collections.emptyMap()
        val controller = core.controller
        val thread = Thread.currentThread()
        val currentTimeMillis = System.currentTimeMillis()
        val handler = controller.exceptionHandler
        // The event is written only when no exception handler exists or it is not currently
        // handling a crash, which keeps a non-fatal record out of a crash in progress.
        if (handler == null || !handler.handling.get()) {
            // Integer division truncates, so 12999 ms becomes a timestamp of 12 seconds.
            val timestampSeconds = currentTimeMillis / 1000L
            val sessionId = controller.currentSessionId()
            if (sessionId == null) {
                Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.", null)
            } else {
                val metadata = EventMetadata(sessionId, timestampSeconds, attributes)
                val store = controller.eventStore
                val message = "Persisting non-fatal event for session " + sessionId
                // The message is built but logged only when verbose logging is on for the tag.
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", message, null)
                }
                // The event is stored under type "error", and the final false is passed through to
                // the store for every non-fatal event.
                store.persistEvent(error, thread, "error", metadata, false)
            }
        }
    }

    private fun handleRtspMessage(mail: List<String>) {
        val link = target as Link
        val client = link.target as RtspClient
        val sender = client.sender
        val pendingRequests = client.pendingRequests
        val pattern: Pattern = RtspMessages.STATUS_LINE
        // The first line decides the direction: a status line means a response to our request,
        // anything else is read as a server request.
        if (pattern.matcher(mail.get(0)).matches()) {
            // A response to one of our requests
            val matcher: Matcher = pattern.matcher(mail.get(0))
            Checks.checkArgument(matcher.matches())
            val statusCode: Int = matcher.group(1)!!.toInt()
            // The first empty line ends the headers, and it must come after at least the status
            // line; lines after it are joined into the body.
            val indexOf = mail.indexOf("")
            Checks.checkArgument(indexOf > 0)
            val headerLines = mail.subList(1, indexOf)
            val headerBuilder = Composite(19)
            headerBuilder.addAll(headerLines)
            val headers = RtspHeaders(headerBuilder)
            val separator = RtspMessages.LINE_SEPARATOR
            val body = TextJoiner(separator, 4).join(mail.subList(indexOf + 1, mail.size))
            // The CSeq header is required; without it the !! throws, and a CSeq with no pending
            // request is ignored.
            val cSeq: Int = headers.get("CSeq")!!.toInt()
            val listener = client.sessionListener
            val request = pendingRequests.get(cSeq)
            if (request != null) {
                pendingRequests.remove(cSeq)
                val method = request.method
                lateinit var error: Exception
                // Non-200 codes are handled in order: 401 may retry, 461 fails with a
                // transport-aware error, 301 and 302 redirect, and any other code fails the
                // session with the method name and code.
                if (statusCode != 200) {
                    try {
                        if (statusCode != 401) {
                            if (statusCode != 461) {
                                if (statusCode != 301 && statusCode != 302) {
                                    RtspClient.fail(client, PlaybackFailure(RtspMessages.methodName(method) + " " + statusCode))
                                    return
                                }
                                // Redirect: describe the new location
                                if (client.state != -1) {
                                    client.state = 0
                                }
                                val location = headers.get("Location")
                                if (location == null) {
                                    listener.onSessionFailure("Redirection without new location.", null)
                                    return
                                }
                                client.uri = Uri.parse(location)
                                val credentials = RtspMessages.credentials(client.uri)
                                if (credentials != null) {
                                    client.credentials = credentials
                                }
                                val uri = client.uri
                                val sessionId = client.sessionId
                                sender.send(sender.buildRequest(2, sessionId,
                                    ArrayFrozenMap.create(1, arrayOf<Any>("Accept", "application/sdp"), null), uri))
                                return
                            }
                            val message = RtspMessages.methodName(method) + " " + statusCode
                            val transport = request.headers.get("Transport")!!
                            // A 461 on method 10 whose request Transport header does not contain
                            // "TCP" fails with UdpUnsupportedFailure; any other method or
                            // transport gets a plain PlaybackFailure.
                            RtspClient.fail(client,
                                if (method == 10 && !transport.contains("TCP")) UdpUnsupportedFailure(message) else PlaybackFailure(message))
                            return
                        }
                        // 401: retry once with the offered authentication
                        if (client.credentials != null && !client.authAttempted) {
                            val values = headers.multimap.get(RtspHeaders.normalize("WWW-Authenticate"))
                            if (values.isEmpty()) {
                                throw ParseFailure.malformed("Missing WWW-Authenticate header in a 401 response.", null)
                            }
                            var i = 0
                            // The scan keeps the last parsed challenge unless one with scheme 2
                            // appears first, so a scheme 2 challenge is preferred when offered.
                            while (i < values.size) {
                                val auth = RtspMessages.parseAuthentication(values.get(i))
                                client.authInfo = auth
                                if (auth.scheme == 2) {
                                    break
                                }
                                i++
                            }
                            // The flag is set after the retry, so a second 401 for this session
                            // skips this block and fails.
                            sender.retryLast()
                            client.authAttempted = true
                            return
                        }
                        RtspClient.fail(client, PlaybackFailure(RtspMessages.methodName(method) + " " + statusCode))
                        return
                    } catch (e: ParseFailure) {
                        // Parse and argument errors from any branch fall through to the single
                        // fail call after the if-else, wrapped in a PlaybackFailure.
                        error = e
                    } catch (e: IllegalArgumentException) {
                        error = e
                    }
                } else {
                    try {
                        when (method) {
                            // These methods need no follow-up, so their 200 responses are consumed
                            // with no effect.
                            1, 3, 7, 8, 9, 11, 12 -> return
                            2 -> {
                                link.onDescribe(Bundle(headers, SdpParser.parse(body), 9))
                                return
                            }
                            4 -> {
                                val publicMethods = FrozenList.copyOf(RtspMessages.parsePublicMethods(headers.get("Public")))
                                // Once a keep-alive exists, a method 4 response is ignored; only
                                // the first one can lead to a method 2 request.
                                if (client.keepAlive != null) {
                                    return
                                }
                                // An empty Public list is treated as allowing method 2; only a
                                // non-empty list that lacks it stops the session.
                                if (!publicMethods.isEmpty() && !publicMethods.contains(2)) {
                                    listener.onSessionFailure("DESCRIBE not supported.", null)
                                    return
                                }
                                val uri = client.uri
                                val sessionId = client.sessionId
                                sender.send(sender.buildRequest(2, sessionId,
                                    ArrayFrozenMap.create(1, arrayOf<Any>("Accept", "application/sdp"), null), uri))
                                return
                            }
                            5 -> {
                                link.onPause()
                                return
                            }
                            6 -> {
                                val range = headers.get("Range")
                                val timing = if (range == null) SessionTiming.DEFAULT else SessionTiming.parse(range)
                                // A malformed RTP-Info header yields an empty timing list rather
                                // than failing playback.
                                val trackTimings = try {
                                    val rtpInfo = headers.get("RTP-Info")
                                    if (rtpInfo == null) ArrayFrozenList.EMPTY else TrackTimings.parse(client.uri, rtpInfo)
                                } catch (e: ParseFailure) {
                                    ArrayFrozenList.EMPTY
                                }
                                val timings = FrozenList.copyOf(trackTimings)
                                val state = client.state
                                // A method 6 response is accepted only in state 1 or 2, and it
                                // moves the client to state 2.
                                Checks.checkState(state == 1 || state == 2)
                                client.state = 2
                                if (client.keepAlive == null) {
                                    // The keep-alive fires at half the session timeout, so a 60000
                                    // ms timeout gives a 30000 ms interval; started keeps it from
                                    // being posted twice.
                                    val intervalMs = client.timeoutMs / 2L
                                    val keepAlive = KeepAlive(client, intervalMs)
                                    client.keepAlive = keepAlive
                                    if (!keepAlive.started) {
                                        keepAlive.started = true
                                        keepAlive.handler.postDelayed(keepAlive, intervalMs)
                                    }
                                }
                                // The pending seek is cleared before the start time, converted
                                // from microseconds to milliseconds, is reported with the track
                                // timings.
                                client.pendingSeekUs = Util.TIME_UNSET
                                client.playbackListener.onTimingReceived(Util.usToMs(timing.startTimeUs), timings)
                                return
                            }
                            10 -> {
                                val session = headers.get("Session")
                                val transport = headers.get("Transport")
                                // Both Session and Transport headers are required; a missing one
                                // becomes a ParseFailure and fails the session.
                                if (session == null || transport == null) {
                                    throw ParseFailure.malformed("Missing mandatory session or transport header", null)
                                }
                                val info = RtspMessages.parseSession(session)
                                Checks.checkState(client.state != -1)
                                // The session id and timeout from the Session header are stored
                                // before the next track's setup is started.
                                client.state = 1
                                client.sessionId = info.id
                                client.timeoutMs = info.timeoutMs
                                client.setupNext()
                                return
                            }
                            else -> throw IllegalStateException()
                        }
                    } catch (e: ParseFailure) {
                        error = e
                    } catch (e: IllegalArgumentException) {
                        error = e
                    }
                }
                RtspClient.fail(client, PlaybackFailure(error))
            }
        } else {
            // A request from the server: answer 405
            val matcher: Matcher = RtspMessages.REQUEST_LINE.matcher(mail.get(0))
            Checks.checkArgument(matcher.matches())
            RtspMessages.parseMethod(matcher.group(1)!!)
            Uri.parse(matcher.group(2)!!)
            val indexOf = mail.indexOf("")
            // Server requests are parsed with the same rules as responses: a blank line is
            // required, and CSeq must be present.
            Checks.checkArgument(indexOf > 0)
            val headerLines = mail.subList(1, indexOf)
            val headerBuilder = Composite(19)
            headerBuilder.addAll(headerLines)
            val headers = RtspHeaders(headerBuilder)
            val separator = RtspMessages.LINE_SEPARATOR
            TextJoiner(separator, 4).join(mail.subList(indexOf + 1, mail.size))
            var cSeq: Int = headers.get("CSeq")!!.toInt()
            val owner = sender.second as RtspClient
            // The reply echoes the server's CSeq with our agent and session id, and always carries
            // status 405 and an empty body.
            val responseHeaders = Composite(cSeq, owner.agent, owner.sessionId)
            val response = RtspParts(405, RtspHeaders(responseHeaders), "")
            val responseHeaderValues = response.first as RtspHeaders
            val status = response.number
            Checks.checkArgument(responseHeaderValues.get("CSeq") != null)
            val lines = FrozenListBuilder<String>(4)
            // Only the listed codes have a reason phrase; any other status throws
            // IllegalArgumentException before anything is sent.
            val reason: String = when (status) {
                200 -> "OK"
                461 -> "Unsupported Transport"
                500 -> "Internal Server Error"
                505 -> "RTSP Version Not Supported"
                301 -> "Move Permanently"
                302 -> "Move Temporarily"
                400 -> "Bad Request"
                401 -> "Unauthorized"
                404 -> "Not Found"
                405 -> "Method Not Allowed"
                454 -> "Session Not Found"
                455 -> "Method Not Valid In This State"
                456 -> "Header Field Not Valid"
                457 -> "Invalid Range"
                else -> throw IllegalArgumentException()
            }
            lines.add("RTSP/1.0 " + status + " " + reason)
            val multimap = responseHeaderValues.multimap
            val iterator = multimap.map.keys.iterator()
            while (iterator.hasNext()) {
                val name = iterator.next()
                val values = multimap.get(name)
                for (i in 0 until values.size) {
                    // Each header value gets its own "name: value" line, formatted with Locale.US
                    // so the output does not depend on the device locale.
                    lines.add(String.format(Locale.US, "%s: %s", name, values.get(i)))
                }
            }
            // The empty line separates headers from the body, as the parsing above expects of
            // incoming messages.
            lines.add("")
            lines.add(response.second as String)
            val message = lines.build()
            owner.writer.send(message)
            val lastCSeq = sender.number
            cSeq++
            sender.number = Math.max(lastCSeq, cSeq)
        }
    }
}
