// Stand-in replacement for the gohttp HTTP client library: only the members this app calls, written for this project.
package me.xiaopan.android.gohttp;

import com.google.gson.Gson;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the whole body and parses it as JSON with Gson into the given class.
 * An empty body gives a null result.
 */
public class JsonHttpResponseHandler implements HttpResponseHandler {
    private static final String DEFAULT_CHARSET = "UTF-8";

    private final Class<?> resultClass;

    public JsonHttpResponseHandler(Class<?> resultClass) {
        this.resultClass = resultClass;
    }

    @Override
    public Object handleResponse(HttpRequest request, HttpResponse response, InputStream content, long contentLength)
            throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = content.read(buffer)) != -1) {
            if (request.isCanceled()) {
                return null;
            }
            bytes.write(buffer, 0, count);
        }
        String json = new String(bytes.toByteArray(), charsetOf(response));
        return new Gson().fromJson(json, resultClass);
    }

    private static Charset charsetOf(HttpResponse response) {
        Header contentType = response.getFirstHeader("Content-Type");
        if (contentType != null) {
            for (String part : contentType.getValue().split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    String name = part.substring(8).trim().replace("\"", "");
                    try {
                        return Charset.forName(name);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
        return Charset.forName(DEFAULT_CHARSET);
    }
}
