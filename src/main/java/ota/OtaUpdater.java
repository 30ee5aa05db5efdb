/*
 * Installs an APK through the platform package installer and reports progress to the event sink as
 * ordered maps of success, status, message, error and data. The file is streamed into a new
 * full-install session and synced, then the session is committed with a broadcast intent limited
 * to this package; IO failures are rethrown unchecked.
 */
package ota;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import channels.ResultSink;

import collections.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import tuples.KeyValuePair;

public class OtaUpdater {
    public final Context context;
    public final String authority;
    public final boolean usePackageInstaller;
    public final ResultSink eventSink;

    public OtaUpdater(Context context, String authority, boolean usePackageInstaller, ResultSink eventSink) {
        this.context = context;
        this.authority = authority;
        this.usePackageInstaller = usePackageInstaller;
        this.eventSink = eventSink;
    }

    // Writes the APK into a package installer session and commits it; the installer reports its
    // result as a broadcast of <package>.INSTALL_STATUS.
    public void installWithPackageInstaller(File file) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        try {
            // Each call opens a new session, and its id doubles as the PendingIntent request code,
            // so separate installs get distinct broadcasts.
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(file); OutputStream output = session.openWrite("update.apk", 0, file.length())) {
                    input.transferTo(output);
                    // fsync pushes the written bytes to disk while the stream is open; the stream
                    // then closes at the end of this block, before commit runs.
                    session.fsync(output);
                }
                Intent status = new Intent(context.getPackageName() + ".INSTALL_STATUS").setPackage(context.getPackageName());
                // FLAG_MUTABLE lets the installer add its status extras to the broadcast intent.
                session.commit(PendingIntent.getBroadcast(context, sessionId, status, PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Status 2 only means the commit was handed to the installer, not that installation
        // succeeded.
        sendStatus(true, 2, "Installation started", null, null);
    }

    public void sendStatus(boolean success, int status, String message, Object error, Object data) {
        eventSink.success(Maps.mapOf(new KeyValuePair[] {
                new KeyValuePair("success", success),
                new KeyValuePair("status", status),
                new KeyValuePair("message", message),
                new KeyValuePair("error", error),
                new KeyValuePair("data", data)}));
    }
}
