// Stand-in replacement for the gohttp HTTP client library: only the members this app calls, written for this project.
package me.xiaopan.android.gohttp;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * One running request. The transfer runs on a background thread over HttpURLConnection;
 * every listener callback is posted to the main thread: onStarted, any progress, then
 * exactly one of onCompleted, onFailed or onCanceled.
 */
public class HttpRequest implements Runnable {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private static final int STATE_RUNNING = 0;
    private static final int STATE_FINISHED = 1;
    private static final int STATE_CANCELED = 2;

    private final String url;
    private final MethodType method;
    private final HttpEntity entity;
    private final HttpResponseHandler responseHandler;
    private final Listener<Object> listener;
    private final ProgressListener progressListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private int state = STATE_RUNNING;
    private volatile HttpURLConnection connection;

    @SuppressWarnings("unchecked")
    HttpRequest(String url, MethodType method, HttpEntity entity, HttpResponseHandler responseHandler,
                Listener<?> listener, ProgressListener progressListener) {
        this.url = url;
        this.method = method != null ? method : MethodType.GET;
        this.entity = entity;
        this.responseHandler = responseHandler;
        this.listener = (Listener<Object>) listener;
        this.progressListener = progressListener;
    }

    /** Posts onStarted and hands the transfer to the executor. */
    void start(Executor executor) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStarted(HttpRequest.this);
                }
            }
        });
        executor.execute(this);
    }

    public synchronized boolean isFinished() {
        return state != STATE_RUNNING;
    }

    public synchronized boolean isCanceled() {
        return state == STATE_CANCELED;
    }

    /**
     * Cancels the request if it has not finished yet; onCanceled follows on the main thread.
     *
     * @param mayInterruptIfRunning also break off a transfer that is under way
     * @return false when the request had already finished or been canceled
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (state != STATE_RUNNING) {
                return false;
            }
            state = STATE_CANCELED;
        }
        HttpURLConnection current = connection;
        if (mayInterruptIfRunning && current != null) {
            current.disconnect();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCanceled(HttpRequest.this);
                }
            }
        });
        return true;
    }

    /** Called by response handlers from the background thread; delivered on the main thread. */
    public void updateProgress(final long totalLength, final long completedLength) {
        if (progressListener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCanceled()) {
                    progressListener.onUpdateProgress(HttpRequest.this, totalLength, completedLength);
                }
            }
        });
    }

    @Override
    public void run() {
        if (isFinished()) {
            return;
        }
        HttpResponse response = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            if (isCanceled()) {
                return;
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod(method.name());
            if (method == MethodType.POST && entity != null) {
                writeEntity(conn);
            }

            int code = conn.getResponseCode();
            String reason = conn.getResponseMessage();
            response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, code, reason));
            copyHeaders(conn, response);

            if (code < 200 || code >= 300) {
                closeQuietly(conn.getErrorStream());
                fail(response, new Failure(new IOException("HTTP status " + code
                        + (reason != null ? " " + reason : "") + " for " + url)));
                return;
            }

            Object result;
            InputStream in = conn.getInputStream();
            try {
                result = responseHandler.handleResponse(this, response, in, contentLength(conn));
            } finally {
                closeQuietly(in);
            }
            complete(response, result);
        } catch (Exception e) {
            fail(response, new Failure(e));
        } finally {
            connection = null;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void writeEntity(HttpURLConnection conn) throws IOException {
        conn.setDoOutput(true);
        Header contentType = entity.getContentType();
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType.getValue());
        }
        Header contentEncoding = entity.getContentEncoding();
        if (contentEncoding != null) {
            conn.setRequestProperty("Content-Encoding", contentEncoding.getValue());
        }
        long length = entity.getContentLength();
        if (length >= 0) {
            conn.setFixedLengthStreamingMode(length);
        } else {
            conn.setChunkedStreamingMode(0);
        }
        OutputStream out = conn.getOutputStream();
        try {
            entity.writeTo(out);
            out.flush();
        } finally {
            out.close();
        }
    }

    private static void copyHeaders(HttpURLConnection conn, HttpResponse response) {
        Map<String, List<String>> fields = conn.getHeaderFields();
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            // the null key holds the status line
            if (field.getKey() == null || field.getValue() == null) {
                continue;
            }
            for (String value : field.getValue()) {
                response.addHeader(field.getKey(), value);
            }
        }
    }

    private static long contentLength(HttpURLConnection conn) {
        String value = conn.getHeaderField("Content-Length");
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException ignored) {
                // unknown length
            }
        }
        return -1;
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing more to read
            }
        }
    }

    /** Decides the end of the request; false when a cancel came first. */
    private synchronized boolean finish() {
        if (state != STATE_RUNNING) {
            return false;
        }
        state = STATE_FINISHED;
        return true;
    }

    private void complete(final HttpResponse response, final Object result) {
        if (!finish()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompleted(HttpRequest.this, response, result, false, false);
                }
            }
        });
    }

    private void fail(final HttpResponse response, final Failure failure) {
        if (!finish()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(HttpRequest.this, response, failure, false, false);
                }
            }
        });
    }

    /**
     * Callbacks of a request, all on the main thread. The two booleans of onCompleted and
     * onFailed tell of caching, which this client does not do: they are always false.
     */
    public interface Listener<T> {
        void onStarted(HttpRequest request);

        void onCompleted(HttpRequest request, HttpResponse response, T result, boolean cached,
                         boolean completedCallback);

        void onFailed(HttpRequest request, HttpResponse response, Failure failure, boolean cached,
                      boolean completedCallback);

        void onCanceled(HttpRequest request);
    }

    /** Download progress, on the main thread; totalLength is -1 when the server gave no length. */
    public interface ProgressListener {
        void onUpdateProgress(HttpRequest request, long totalLength, long completedLength);
    }

    /** Why a request failed. */
    public static class Failure {
        private final Exception exception;

        public Failure(Exception exception) {
            this.exception = exception;
        }

        public String getMessage() {
            if (exception == null) {
                return "Request failed";
            }
            String message = exception.getMessage();
            return message != null ? message : exception.getClass().getSimpleName();
        }
    }
}
