package com.lanviren.swkrylzj.network

import com.lanviren.swkrylzj.BuildConfig
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the app and its version in the User-Agent of every API request.
 */
class ApiProviderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME}")
                .build()
        )
}
