// Stand-in replacement for the gohttp HTTP client library: only the members this app calls, written for this project.
package me.xiaopan.android.gohttp;

import org.apache.http.HttpEntity;

/**
 * Builds one request; {@link #go()} starts it.
 */
public class HttpHelper {
    private final GoHttp goHttp;
    private final String url;
    private final HttpResponseHandler responseHandler;
    private final HttpRequest.Listener<?> listener;
    private HttpEntity entity;
    private MethodType method = MethodType.GET;
    private HttpRequest.ProgressListener progressListener;

    public HttpHelper(GoHttp goHttp, String url, HttpResponseHandler responseHandler,
                      HttpRequest.Listener<?> listener) {
        this.goHttp = goHttp;
        this.url = url;
        this.responseHandler = responseHandler;
        this.listener = listener;
    }

    /** Request body, sent with POST. */
    public HttpHelper entity(HttpEntity entity) {
        this.entity = entity;
        return this;
    }

    public HttpHelper method(MethodType method) {
        this.method = method;
        return this;
    }

    public HttpHelper progressListener(HttpRequest.ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /** Starts the request on a background thread. */
    public HttpRequestFuture go() {
        HttpRequest request = new HttpRequest(url, method, entity, responseHandler, listener, progressListener);
        request.start(goHttp.getExecutor());
        return new HttpRequestFuture(request);
    }
}
