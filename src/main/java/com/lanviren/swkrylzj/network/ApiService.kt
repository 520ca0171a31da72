package com.lanviren.swkrylzj.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Every call posts the encrypted parameters (RequestHelper.encryptRequest) with their nonce in the
 * "nvalue" header; the answer is encrypted with the same nonce.
 */
interface ApiService {
    @POST("api/system/conf")
    fun getSystemConf(@Header("nvalue") nValue: String, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/line/list")
    fun getLineList(@Header("nvalue") nValue: String, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/line/node")
    fun getNodeInfo(@Header("nvalue") nValue: String, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/member/detail")
    fun getMemberDetail(@Header("nvalue") nValue: String, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/product/list")
    fun getProductList(@Header("nvalue") nValue: String, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/user/login")
    fun login(@Header("nvalue") nValue: String, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/user/signup")
    fun signup(@Header("nvalue") nValue: String, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/user/password")
    fun changePassword(@Header("nvalue") nValue: String, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/user/delete")
    fun deleteAccount(@Header("nvalue") nValue: String, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/share/info")
    fun getShareInfo(@Header("nvalue") nValue: String, @Body body: RequestBody): Call<ResponseBody>
}
