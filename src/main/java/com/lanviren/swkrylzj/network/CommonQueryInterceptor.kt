package com.lanviren.swkrylzj.network

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the plain (unencrypted) platform and package name to every request's query.
 */
class CommonQueryInterceptor(private val context: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.newBuilder()
            .addQueryParameter("platform", "android")
            .addQueryParameter("package_name", context.packageName)
            .build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
