// Stand-in replacement for the gohttp HTTP client library: only the members this app calls, written for this project.
package me.xiaopan.android.gohttp;

import org.apache.http.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Streams the body into a file, creating its parent folders, and reports progress.
 * The result is the file. A failed or canceled download leaves no partial file.
 */
public class DownloadHttpResponseHandler implements HttpResponseHandler {
    /** Least time between two progress reports, so a big file does not flood the main thread. */
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final File file;

    public DownloadHttpResponseHandler(File file) {
        this.file = file;
    }

    @Override
    public Object handleResponse(HttpRequest request, HttpResponse response, InputStream content, long contentLength)
            throws Exception {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("Cannot create folder " + parent.getPath());
        }
        boolean done = false;
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long completed = 0;
            long lastReport = 0;
            long reported = -1;
            int count;
            while ((count = content.read(buffer)) != -1) {
                if (request.isCanceled()) {
                    return null;
                }
                out.write(buffer, 0, count);
                completed += count;
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    reported = completed;
                    request.updateProgress(contentLength, completed);
                }
            }
            out.flush();
            if (contentLength >= 0 && completed < contentLength) {
                throw new IOException("Download ended early: " + completed + " of " + contentLength + " bytes");
            }
            if (reported != completed) {
                request.updateProgress(contentLength, completed);
            }
            done = true;
            return file;
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
                // the download result is already decided
            }
            if (!done) {
                file.delete();
            }
        }
    }
}
