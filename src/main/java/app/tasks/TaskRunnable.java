/*
 * A single Runnable runs one of many small deferred tasks, chosen by an integer opcode, and casts
 * its two stored objects to the types that opcode expects. The branches forward values to result
 * sinks, update player video state and analytics, probe media metadata and post the result back to
 * the main thread, move job slots through a registry, start a package install, and map the active
 * network to a numeric type for a tracker. Opcode 11 hands off to opcode 12 through a shared
 * ResultRef. A mismatch between opcode and object types shows up only as a ClassCastException when
 * run() executes.
 */
package app.tasks;

import activity.BackDispatcher;

import analytics.AnalyticsDispatcher;
import analytics.AnalyticsEventTask;
import analytics.EventTime;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import audio.AudioManagerHolder;

import batching.BatchSender;

import callbacks.PairedTask;

import channels.ResultSink;

import collections.Maps;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import core.BackInvokerObserver;
import core.SpecHolder;

import events.EventForwarder;

import exo.DecoderStats;
import exo.PlayerComponentListener;
import exo.PlayerImpl;
import exo.ReuseEvaluation;
import exo.StateFunction;
import exo.VideoEvent;
import exo.VideoSizeEvent;

import executors.SequentialExecutor;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jobs.JobEntry;
import jobs.JobSlot;
import jobs.JobSpec;

import mediacommon.TrackFormat;
import mediacommon.VideoDimensions;

import org.apache.tika.embedder.ExternalEmbedder;
import org.apache.tika.parser.external.ExternalParser;
import org.apache.tika.pipes.async.AsyncProcessor;
import org.apache.tika.pipes.pipesiterator.TotalCounter;

import ota.OtaUpdater;

import plugin.ReplyTask;

import power.WakeLockController;

import registry.JobRegistry;

import runtime.Equality;
import runtime.ResultRef;

import shared.CallbackHost;
import shared.EventDispatcher;
import shared.WorkId;

import state.BackgroundStateHandler;

import support.MultiReceiver;
import support.WorkTimeLimiter;

import text.NumberParsing;

import threading.MainThread;

import tuples.KeyValuePair;

import util.DisplayInfoCallback;
import util.LooperHandler;
import util.NetworkTypeTracker;
import util.SignalCondition;
import util.StateUpdateTask;
import util.WakeLockTask;

import video.VideoSinkHost;
import video.VideoSizeListener;

import work.ExecutionCallback;
import work.WakeLockState;
import work.WorkProcessor;
import work.WorkToken;

/**
 * Holds no mutable state of its own, so one instance can be posted and run more than once; each
 * run re-reads its target and payload.
 */
public final class TaskRunnable
        implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 28 have their own case, and any other value,
     * including negatives, runs the default wake-lock branch.
     */
    public final int opcode;
    /**
     * Receiver of the work; its runtime type must match what the opcode's case casts it to.
     */
    public final Object target;
    /**
     * Argument of the work, cast per case. For opcode 11 it is the sink and the target is a path
     * String, the reverse of most cases.
     */
    public final Object payload;

    /**
     * Does no validation, so a wrong pairing of opcode and object types is only detected later,
     * inside run().
     */
    public TaskRunnable(Object target, Object payload, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.payload = payload;
    }

    /**
     * The three locals declared before the switch are scratch values for cases 28, 11 and 20;
     * their initial values matter where a path never reassigns them.
     */
    @Override
    public final void run() {
        // Fallback network type; every path in opcode 28 overwrites it, except SDK 29+ with the
        // NR subtype, where this 9 is kept.
        int networkType = 9;
        // Stays null when the height key is missing or does not parse, and the map then carries a
        // null height.
        Integer height = null;
        // Stays false if the permission check throws, so that path falls through to the other
        // install routes.
        boolean hasInstallPermission = false;
        switch (opcode) {
            // Starts a named background thread only if the flag is true at the moment this runs.
            // The same AtomicBoolean instance is handed to WakeLockTask.
            default: {
                WakeLockController controller = (WakeLockController) target;
                AtomicBoolean enabled = (AtomicBoolean) payload;
                WakeLockState wakeLockState = controller.manager;
                if (enabled.get()) {
                    new Thread(new WakeLockTask(wakeLockState, enabled, 0), "ExoPlayer:WakeLockManager").start();
                }
                return;
            }
            // Passes the payload through unchanged as the success value, including null.
            case 0: {
                ReplyTask reply = (ReplyTask) target;
                reply.result.success(payload);
                return;
            }
            // Requires host.delegate to be a VideoSinkHost; the size object is handed on as is.
            case 1: {
                CallbackHost host = (CallbackHost) target;
                VideoDimensions videoSize = (VideoDimensions) payload;
                ((VideoSinkHost) host.delegate).listener.onVideoSizeChanged(videoSize);
                return;
            }
            case 2:
                ((VideoSizeListener) target).onVideoSizeChanged((VideoDimensions) payload);
                return;
            // Routes the event to the player's event target through the listener the dispatcher
            // holds.
            case 3: {
                EventDispatcher dispatcher = (EventDispatcher) target;
                VideoEvent event = (VideoEvent) payload;
                PlayerComponentListener listener = (PlayerComponentListener) dispatcher.listener;
                EventForwarder.forward(listener.player.eventTarget, event);
                return;
            }
            // The new size is stored on the player before event 25 is sent.
            case 4: {
                EventDispatcher dispatcher = (EventDispatcher) target;
                VideoDimensions videoSize = (VideoDimensions) payload;
                PlayerComponentListener listener = (PlayerComponentListener) dispatcher.listener;
                PlayerImpl player = listener.player;
                player.videoSize = videoSize;
                player.listenerSet.sendEvent(25, new VideoSizeEvent(videoSize));
                return;
            }
            // Records the incoming format on the player, then reports analytics event 1017 at the
            // current event time, with an AnalyticsEventTask tagged 19.
            case 5: {
                EventDispatcher dispatcher = (EventDispatcher) target;
                TrackFormat format = (TrackFormat) payload;
                PlayerComponentListener listener = (PlayerComponentListener) dispatcher.listener;
                PlayerImpl player = listener.player;
                player.videoFormat = format;
                AnalyticsDispatcher analytics = player.analytics;
                analytics.sendEvent(analytics.currentEventTime(), 1017, new AnalyticsEventTask(19));
                return;
            }
            // Builds the event time from the playing period id, sends event 1020 pairing that time
            // with the counters, and only after that clears the player's video format.
            case 6: {
                EventDispatcher dispatcher = (EventDispatcher) target;
                DecoderStats counters = (DecoderStats) payload;
                // empty block only waits for the counters' lock
                synchronized (counters) {}
                PlayerComponentListener listener = (PlayerComponentListener) dispatcher.listener;
                PlayerImpl player = listener.player;
                AnalyticsDispatcher analytics = player.analytics;
                EventTime eventTime = analytics.eventTimeFor(analytics.periodTracker.playingPeriodId);
                analytics.sendEvent(eventTime, 1020, new PairedTask(eventTime, counters, 13));
                player.videoFormat = null;
                return;
            }
            // Cases 7 and 8 forward their payload to the sink as is.
            case 7: {
                ResultSink eventSink = (ResultSink) target;
                ArrayList logs = (ArrayList) payload;
                eventSink.success(logs);
                return;
            }
            case 8: {
                ResultSink eventSink = (ResultSink) target;
                Boolean isBlockingExtEvent = (Boolean) payload;
                eventSink.success(isBlockingExtEvent);
                return;
            }
            // Cases 9 and 10 read the atomic's value when this runs, not when the task was built.
            // A later change made before run() is what gets delivered.
            case 9: {
                ResultSink eventSink = (ResultSink) target;
                AtomicBoolean isBlockingExtEvent = (AtomicBoolean) payload;
                eventSink.success(isBlockingExtEvent.get());
                return;
            }
            case 10: {
                ResultSink eventSink = (ResultSink) target;
                AtomicInteger networkStatus = (AtomicInteger) payload;
                eventSink.success(networkStatus.get());
                return;
            }
            // Reads duration, has-video, width and height for a local path, then always posts the
            // outcome to the main thread, even on failure. Example: duration "12345", has-video
            // "yes" and width "1920" give a map with durationMs 12345, hasVideo true and width
            // 1920.
            case 11: {
                String videoPath = (String) target;
                ResultSink emitter = (ResultSink) payload;
                final ResultRef res = new ResultRef();
                MediaMetadataRetriever mmr = null;
                try {
                    mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(videoPath);
                    String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // toLongOrNull turns an unparseable string into null, which leaves the result
                    // unset.
                    Long durationMs = durationStr != null ? NumberParsing.toLongOrNull(durationStr) : null;
                    String hasVideoStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                    // hasVideo is true only when the metadata value equals "yes"; a null value
                    // gives false.
                    boolean hasVideo = Equality.areEqual(hasVideoStr, "yes");
                    String widthStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    Integer width = widthStr != null ? NumberParsing.toIntOrNull(widthStr) : null;
                    String heightStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if (heightStr != null) {
                        height = NumberParsing.toIntOrNull(heightStr);
                    }
                    // A missing, unparseable, zero or negative duration leaves res.value unset, so
                    // the sink receives whatever value an empty ResultRef holds.
                    if (durationMs != null && durationMs > 0L) {
                        res.value = Maps.mapOf(new KeyValuePair[] {
                                new KeyValuePair("durationMs", (int) durationMs.longValue()),
                                new KeyValuePair("hasVideo", hasVideo),
                                new KeyValuePair("width", width),
                                new KeyValuePair("height", height)});
                    }
                } catch (Exception e) {
                    // ignore
                } finally {
                    // Release runs in its own try, so a release failure cannot stop the post
                    // below.
                    if (mmr != null) {
                        try {
                            mmr.release();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
                // Hands the same ResultRef to a new opcode-12 task on the main thread's handler.
                MainThread.handler.post(new TaskRunnable(emitter, res, 12));
                return;
            }
            // Delivers the probed value on the thread that runs this, which is the main thread
            // when posted from case 11.
            case 12: {
                ResultSink eventSink = (ResultSink) target;
                eventSink.success(((ResultRef) payload).value);
                return;
            }
            // Copies the input stream into the output stream.
            case 13:
                ExternalEmbedder.copyStream((InputStream) target, (OutputStream) payload);
                return;
            // The entry's start action runs first. The slot then records the entry as current, and
            // onChanged fires last, so it sees the new entry.
            case 14: {
                JobSlot slot = (JobSlot) target;
                JobEntry entry = (JobEntry) payload;
                entry.startAction.run();
                slot.current = entry;
                slot.onChanged.run();
                return;
            }
            // Holds the registry lock for the whole step. The copy of running is taken before this
            // slot is added, so the loop below redispatches only the slots that were already
            // running.
            case 15: {
                JobRegistry jobRegistry = (JobRegistry) target;
                JobSlot slot = (JobSlot) payload;
                synchronized (jobRegistry) {
                    HashSet<JobSlot> snapshot = new HashSet<>(jobRegistry.running);
                    jobRegistry.waiting.remove(slot);
                    jobRegistry.running.add(slot);
                    JobEntry current = slot.current;
                    SpecHolder holder;
                    // If the slot has no current entry, no holder, or an inactive spec, the
                    // entry's key, when non-null, is dropped from byKey. An active entry keeps its
                    // key.
                    if (current == null || (holder = current.holder) == null || !((JobSpec) holder.spec).isActive()) {
                        JobEntry entry = slot.current;
                        if ((entry != null ? entry.key() : null) != null) {
                            HashMap<Object, JobEntry> byKey = jobRegistry.byKey;
                            JobEntry latest = slot.current;
                            byKey.remove(latest != null ? latest.key() : null);
                        }
                    }
                    // Dispatches this slot first, then each slot from the earlier snapshot.
                    jobRegistry.dispatch(slot);
                    for (JobSlot other : snapshot) {
                        jobRegistry.dispatch(other);
                    }
                }
                return;
            }
            // Passes the batch list to the sender's sink as is.
            case 16: {
                BatchSender sender = (BatchSender) target;
                ArrayList batch = (ArrayList) payload;
                sender.sink.deliver(batch);
                return;
            }
            // Passing false to jobFinished tells the job scheduler not to reschedule this job.
            case 17: {
                JobInfoSchedulerService service = (JobInfoSchedulerService) target;
                JobParameters params = (JobParameters) payload;
                service.jobFinished(params, false);
                return;
            }
            // Attaches a BackInvokerObserver, built with tag 1, to the host's lifecycle.
            case 18: {
                FragmentActivity host = (FragmentActivity) target;
                BackDispatcher dispatcher = (BackDispatcher) payload;
                host.getLifecycle().addObserver(new BackInvokerObserver(dispatcher, host, 1));
                return;
            }
            // The finally block makes scheduleNext run even when the task throws, so the executor
            // moves on to its next item. The exception still propagates to the caller of run().
            case 19: {
                SequentialExecutor executor = (SequentialExecutor) target;
                Runnable runnable = (Runnable) payload;
                try {
                    runnable.run();
                } finally {
                    executor.scheduleNext();
                }
                return;
            }
            // Picks one of three install routes in order: the package installer if
            // INSTALL_PACKAGES is granted, then the package installer if usePackageInstaller is
            // set, otherwise an INSTALL_PACKAGE intent. Only the intent route sends a status from
            // here.
            case 20: {
                OtaUpdater updater = (OtaUpdater) target;
                File file = (File) payload;
                try {
                    // Compares the check result with PERMISSION_GRANTED; the result is logged
                    // either way.
                    boolean granted = updater.context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED;
                    Log.d ("FLUTTER OTA", "INSTALL_PACKAGES permission: " + granted);
                    hasInstallPermission = granted;
                } catch (Exception e) {
                    Log.w ("FLUTTER OTA", "Error checking INSTALL_PACKAGES permission", e);
                }
                if (hasInstallPermission) {
                    Log.d ("FLUTTER OTA", "App has INSTALL_PACKAGES, using package installer");
                    updater.installWithPackageInstaller(file);
                    return;
                }
                if (updater.usePackageInstaller) {
                    updater.installWithPackageInstaller(file);
                    return;
                }
                // FileProvider.getUriForFile throws IllegalArgumentException for a file outside
                // the authority's configured paths, and nothing here catches it.
                Uri fileUri = FileProvider.getUriForFile (updater.context, updater.authority, file);
                Intent installIntent = new Intent ("android.intent.action.INSTALL_PACKAGE");
                installIntent.setData(fileUri);
                // The installer needs to read the FileProvider URI, and a new task is needed when
                // starting from a non-activity context.
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                updater.context.startActivity(installIntent);
                // Reports success with code 2 once the activity has been started.
                updater.sendStatus (true, 2, "Installation started", null, null);
                return;
            }
            // Feeds the stream into the process through ExternalParser.sendInput.
            case 21:
                ExternalParser.sendInput((Process) target, (InputStream) payload);
                return;
            // Starts the total count for the processor with the given counter.
            case 22: {
                AsyncProcessor asyncProcessor = (AsyncProcessor) target;
                TotalCounter totalCounter = (TotalCounter) payload;
                AsyncProcessor.startTotalCount(asyncProcessor, totalCounter);
                return;
            }
            // The static audio manager is assigned before the condition opens, so code blocked on
            // the condition finds it set.
            case 23: {
                Context context = (Context) target;
                SignalCondition condition = (SignalCondition) payload;
                AudioManagerHolder.audioManager = (AudioManager) context.getSystemService("audio");
                condition.open();
                return;
            }
            // Notifies every execution listener under processor.lock, passing false. The size is
            // read once before the loop.
            case 24: {
                WorkProcessor processor = (WorkProcessor) target;
                WorkId workId = (WorkId) payload;
                synchronized (processor.lock) {
                    ArrayList listeners = processor.executionListeners;
                    int size = listeners.size();
                    int index = 0;
                    while (index < size) {
                        Object listener = listeners.get(index);
                        index++;
                        ((ExecutionCallback) listener).onExecuted(workId, false);
                    }
                }
                return;
            }
            // Asks the limiter's launcher to stop the work for this token, passing reason 3.
            case 25: {
                WorkTimeLimiter limiter = (WorkTimeLimiter) target;
                WorkToken token = (WorkToken) payload;
                limiter.launcher.stopWork(token, 3);
                return;
            }
            // Applies the function to the current background state and stores the result. A
            // StateUpdateTask carrying the new state is posted only if the foreground looper's
            // thread is still alive; otherwise the state changes but nothing is posted.
            case 26: {
                BackgroundStateHandler stateHandler = (BackgroundStateHandler) target;
                Object newState = stateHandler.backgroundState = ((StateFunction) payload).apply(stateHandler.backgroundState);
                StateUpdateTask updateTask = new StateUpdateTask(stateHandler, newState, 1);
                LooperHandler foreground = stateHandler.foregroundHandler;
                if (foreground.handler.getLooper().getThread().isAlive()) {
                    foreground.post(updateTask);
                }
                return;
            }
            // Registers a receiver, built with tag 3, for the connectivity-change broadcast on the
            // given context.
            case 27: {
                NetworkTypeTracker tracker = (NetworkTypeTracker) target;
                Context context = (Context) payload;
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                context.registerReceiver(new MultiReceiver(tracker, 3), filter);
                return;
            }
            // Maps the active network to a number. No manager, a SecurityException, or NR below
            // SDK 29 gives 0; no connection gives 1; Wi-Fi or IWLAN gives 2. Example: a mobile
            // network with subtype LTE gives 5.
            case 28: {
                MultiReceiver receiver = (MultiReceiver) target;
                Context context = (Context) payload;
                NetworkTypeTracker tracker = (NetworkTypeTracker) receiver.owner;
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                // break resolved skips the assignment of 0 below, and break unavailable lands on
                // that assignment.
                resolved: {
                    unavailable: {
                        if (connectivityManager != null) {
                            NetworkInfo activeNetworkInfo;
                            try {
                                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                            } catch (SecurityException e) {
                                break unavailable;
                            }
                            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                                networkType = 1;
                                break resolved;
                            }
                            int type = activeNetworkInfo.getType();
                            // Mobile types fall through to the subtype switch; Wi-Fi gives 2,
                            // WiMAX gives 5, Ethernet gives 7, and anything else gives 8.
                            if (type != ConnectivityManager.TYPE_MOBILE) {
                                if (type == ConnectivityManager.TYPE_WIFI) {
                                    networkType = 2;
                                    break resolved;
                                }
                                // DUN and HIPRI are handled like TYPE_MOBILE and go on to the
                                // subtype switch.
                                if (type != ConnectivityManager.TYPE_MOBILE_DUN && type != ConnectivityManager.TYPE_MOBILE_HIPRI) {
                                    if (type != ConnectivityManager.TYPE_WIMAX) {
                                        if (type != ConnectivityManager.TYPE_ETHERNET) {
                                            networkType = 8;
                                            break resolved;
                                        }
                                        networkType = 7;
                                        break resolved;
                                    }
                                    networkType = 5;
                                    break resolved;
                                }
                            }
                            // Subtype mapping: GPRS and EDGE give 3; the listed 3G-range subtypes
                            // give 4; LTE gives 5; IWLAN gives 2; unknown subtypes give 6.
                            switch (activeNetworkInfo.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                    networkType = 3;
                                    break resolved;
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                    networkType = 4;
                                    break resolved;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    networkType = 5;
                                    break resolved;
                                case TelephonyManager.NETWORK_TYPE_IWLAN:
                                    networkType = 2;
                                    break resolved;
                                // On SDK 29 and up, NR keeps the initial value 9; below 29 it falls
                                // out of the switch to 0.
                                case TelephonyManager.NETWORK_TYPE_NR:
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        break resolved;
                                    }
                                    break;
                                default:
                                    networkType = 6;
                                    break resolved;
                            }
                        }
                    }
                    // Reached when the manager is null, when querying it throws a
                    // SecurityException, or when NR is seen below SDK 29.
                    networkType = 0;
                }
                // On SDK 31 and up, a result of 5 is not reported directly. A display-info
                // callback is registered on the tracker's executor and removed right after. This
                // path calls updateNetworkType only if registration throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && networkType == 5) {
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                        DisplayInfoCallback callback = new DisplayInfoCallback(tracker);
                        telephonyManager.registerTelephonyCallback(tracker.executor, callback);
                        telephonyManager.unregisterTelephonyCallback(callback);
                    } catch (RuntimeException e) {
                        // On a RuntimeException from the telephony service, the plain value 5 is
                        // reported instead.
                        tracker.updateNetworkType(5);
                    }
                } else {
                    // Every other result, and 5 below SDK 31, goes straight to the tracker.
                    tracker.updateNetworkType(networkType);
                }
                return;
            }
        }
    }

    /**
     * Builds an opcode-20 install task; the uri argument is not stored.
     */
    public TaskRunnable(OtaUpdater updater, Uri uri, File file) {
        opcode = 20;
        this.target = updater;
        this.payload = file;
    }

    /**
     * Builds an opcode-5 format task; the evaluation argument is not stored.
     */
    public TaskRunnable(EventDispatcher dispatcher, TrackFormat format, ReuseEvaluation evaluation) {
        opcode = 5;
        this.target = dispatcher;
        this.payload = format;
    }
}
