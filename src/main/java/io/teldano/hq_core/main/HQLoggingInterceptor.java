/*
 * OkHttp interceptor that writes the URL, headers and body of every request and every response to
 * the debug log under the tag "HQI". Reading a response body uses it up, so intercept reads the
 * body into a string and returns a rebuilt response with a new body of the same content type.
 */
package io.teldano.hq_core.main;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public class HQLoggingInterceptor implements Interceptor {

    private static String bodyToString(final Request request) {

        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            // Writing the body into an in-memory buffer leaves the outgoing request unchanged; an
            // IOException logs "--" instead of failing the call.
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "--";
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();

        Log.d("HQI", String.format("<== %s\n%s\n%s", request.url(), request.headers(), HQLoggingInterceptor.bodyToString(request)));
        final Response response = chain.proceed(request);
        // string() empties the original body, which is why the response returned below must carry
        // a rebuilt one.
        final String body = response.body().string();
        Log.d("HQI", String.format("==> %s\n%s\n%s", response.request().url(), response.headers(), body));

        return response.newBuilder()
                .body(ResponseBody.create(response.body().contentType(), body))
                .build();
    }
}
