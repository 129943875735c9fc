/*
 * An OkHttp interceptor that logs each call around the chain. It logs the request's method, URL
 * and headers, passes the request on with proceed, and after the response returns it logs the
 * status code, whether cache or network supplied it, the headers and the elapsed time. Method, URL
 * and status go to debug level, and headers and timing go to verbose.
 */
package com.beldevel.peerclient;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingNetworkInterceptor implements Interceptor {

    @NonNull
    private final String tag;

    public LoggingNetworkInterceptor(@NonNull final String tag) {
        this.tag = tag;
    }

    private Request logRequest(final Chain chain) {
        final Request request = chain.request();
        Log.d(tag, "Request: [" + request.method() + "] " + request.url());
        Log.v(tag, "Request headers: " + request.headers().toString());

        return request;
    }

    private Response logResponse(final Chain chain, final Request request) throws IOException {
        // If proceed throws IOException, the exception leaves intercept and no response line is
        // logged.
        final Response response = chain.proceed(request);
        final boolean responseFromCache = response.cacheResponse() != null;
        final boolean responseFromNetwork = response.networkResponse() != null;
        // Seconds between sending and receiving. For example, sent at 1000 ms and received at 1250
        // ms gives 0.25.
        final float duration = (response.receivedResponseAtMillis() - response.sentRequestAtMillis()) / 1000f;

        Log.d(tag, "Response: [" + response.code() + "] fromCache: " + responseFromCache + ", useNetwork: " + responseFromNetwork);
        Log.v(tag, "Response headers: " + response.headers().toString());
        Log.v(tag, "Response duration: " + duration);
        return response;
    }

    @Override
    public Response intercept(@NonNull final Chain chain) throws IOException {
        final Request request = logRequest(chain);
        return logResponse(chain, request);
    }
}
