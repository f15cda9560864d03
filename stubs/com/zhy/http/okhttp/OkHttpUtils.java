// Replacement for the unserved okhttp-utils library: only the chain
// postFile().url(..).file(..).build().execute(callback), which POSTs the file's bytes through
// okhttp3 and calls back on the main thread: onResponse with a 2xx answer's body, else onError.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static PostFileBuilder postFile() {
        return new PostFileBuilder();
    }

    public static class PostFileBuilder {
        private String url;
        private File file;

        public PostFileBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostFileBuilder file(File file) {
            this.file = file;
            return this;
        }

        /**
         * Returns the builder itself, whereas okhttp-utils' build() returns a RequestCall that
         * execute is then called on.
         */
        public PostFileBuilder build() {
            return this;
        }

        public void execute(final StringCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(MediaType.parse("application/octet-stream"), file)).build();
            CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    main.post(() -> callback.onError(call, e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String body = response.body().string();
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code() + ": " + body);
                        }
                        main.post(() -> callback.onResponse(body));
                    } catch (IOException e) {
                        onFailure(call, e);
                    }
                }
            });
        }
    }
}
