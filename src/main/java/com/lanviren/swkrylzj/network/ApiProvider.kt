package com.lanviren.swkrylzj.network

import com.lanviren.swkrylzj.exception.ClientException
import com.lanviren.swkrylzj.exception.ServerException
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.awaitResponse
import unnamed.LazyDependencyFactory

object ApiProvider {
    private val clientLazy = lazy { LazyDependencyFactory(1).invoke() as OkHttpClient }
    val okHttpClient: OkHttpClient by clientLazy

    private var retrofit: Retrofit? = null
    private var service: ApiService? = null

    /**
     * Built on first use against BuildConfig.API_BASE_URL, and again after setActiveUrls.
     */
    val apiService: ApiService
        get() = synchronized(this) {
            service ?: retrofit().create(ApiService::class.java).also { service = it }
        }

    private fun retrofit(): Retrofit =
        retrofit ?: (LazyDependencyFactory(2).invoke() as Retrofit).also { retrofit = it }

    /**
     * Later calls go to the first of the server's domains; an empty list changes nothing.
     */
    fun setActiveUrls(urls: List<String>) {
        val url = urls.firstOrNull() ?: return
        synchronized(this) {
            retrofit = retrofit().newBuilder().baseUrl(url).build()
            service = null
        }
    }

    /**
     * A network failure becomes ClientException, an HTTP error status ServerException.
     */
    suspend fun executeRequest(call: Call<ResponseBody>): ResponseBody {
        val response = try {
            call.awaitResponse()
        } catch (e: IOException) {
            throw ClientException(e)
        }
        return response.body().takeIf { response.isSuccessful }
            ?: throw ServerException("HTTP ${response.code()}")
    }

    fun release() {
        if (clientLazy.isInitialized()) {
            okHttpClient.dispatcher.cancelAll()
            okHttpClient.connectionPool.evictAll()
        }
    }
}
