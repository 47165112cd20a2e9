// Stand-in replacement for the gohttp HTTP client library: only the members this app calls, written for this project.
package me.xiaopan.android.gohttp;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Entry point: makes requests that run on a small executor shared by the whole app.
 */
public class GoHttp {
    private static final int THREAD_COUNT = 3;
    private static ExecutorService sExecutor;

    private final Context context;

    private GoHttp(Context context) {
        this.context = context;
    }

    public static GoHttp with(Context context) {
        Context appContext = context.getApplicationContext();
        return new GoHttp(appContext != null ? appContext : context);
    }

    public Context getContext() {
        return context;
    }

    public HttpHelper newRequest(String url, HttpResponseHandler responseHandler, HttpRequest.Listener<?> listener) {
        return new HttpHelper(this, url, responseHandler, listener);
    }

    Executor getExecutor() {
        synchronized (GoHttp.class) {
            if (sExecutor == null) {
                sExecutor = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "GoHttp-" + count.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
            }
            return sExecutor;
        }
    }
}
