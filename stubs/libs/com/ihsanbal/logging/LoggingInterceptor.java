// Stand-in for com.github.ihsanbal:LoggingInterceptor (not served here): an OkHttp interceptor that
// logs each request and response (method, URL, code; bodies at Level.BODY) to the Android log.
package com.ihsanbal.logging;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

public class LoggingInterceptor implements Interceptor {
    private final Level level;
    private final int priority;

    private LoggingInterceptor(Builder builder) {
        level = builder.level;
        priority = builder.priority;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) return chain.proceed(request);
        String line = request.method() + " " + request.url();
        // Headers are never logged, not even at Level.HEADERS, which here gives the same two lines
        // as BASIC; the library at HEADERS also logs the request and response headers.
        if (level == Level.BODY && request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            line += "\n" + buffer.readUtf8();
        }
        Log.println(priority, "LoggingI", line);
        Response response = chain.proceed(request);
        String answer = response.code() + " " + request.url();
        if (level == Level.BODY) answer += "\n" + response.peekBody(1024 * 1024).string();
        Log.println(priority, "LoggingI", answer);
        return response;
    }

    public static class Builder {
        private Level level = Level.BASIC;
        private int priority = Log.INFO;

        public Builder setLevel(Level level) {
            this.level = level;
            return this;
        }

        /** The Android log priority, e.g. Log.VERBOSE. */
        public Builder log(int priority) {
            this.priority = priority;
            return this;
        }

        public LoggingInterceptor build() {
            return new LoggingInterceptor(this);
        }
    }
}
