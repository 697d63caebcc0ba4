// Stand-in for the OkHttp profiler library's interceptor (debug builds only): it logs each call and passes it on.
package com.localebro.okhttpprofiler;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Logs each request and its reply code.
 */
public class OkHttpProfilerInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        Log.d("OkHttpProfiler", chain.request().method() + " " + chain.request().url() + " -> " + response.code());
        return response;
    }
}
