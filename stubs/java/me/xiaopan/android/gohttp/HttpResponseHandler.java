// Stand-in replacement for the gohttp HTTP client library: only the members this app calls, written for this project.
package me.xiaopan.android.gohttp;

import org.apache.http.HttpResponse;

import java.io.InputStream;

/**
 * Turns the body of a successful (2xx) response into the result handed to
 * {@link HttpRequest.Listener#onCompleted}. Runs on the request's background thread.
 */
public interface HttpResponseHandler {

    /**
     * @param request       the running request, for progress reports and cancel checks
     * @param response      status line and headers of the response
     * @param content       the response body; the caller closes it
     * @param contentLength the Content-Length, or -1 when unknown
     * @return the result of the request
     */
    Object handleResponse(HttpRequest request, HttpResponse response, InputStream content, long contentLength)
            throws Exception;
}
