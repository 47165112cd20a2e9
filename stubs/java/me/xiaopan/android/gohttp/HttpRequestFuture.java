// Stand-in replacement for the gohttp HTTP client library: only the members this app calls, written for this project.
package me.xiaopan.android.gohttp;

/**
 * Handle on a request started by {@link HttpHelper#go()}.
 */
public class HttpRequestFuture {
    private final HttpRequest request;

    HttpRequestFuture(HttpRequest request) {
        this.request = request;
    }

    /** True once the request has completed, failed or been canceled. */
    public boolean isFinished() {
        return request.isFinished();
    }

    public boolean isCanceled() {
        return request.isCanceled();
    }

    /** See {@link HttpRequest#cancel(boolean)}. */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return request.cancel(mayInterruptIfRunning);
    }
}
