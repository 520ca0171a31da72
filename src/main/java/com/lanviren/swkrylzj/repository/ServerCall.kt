package com.lanviren.swkrylzj.repository

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lanviren.swkrylzj.exception.BusinessKickedException
import com.lanviren.swkrylzj.exception.ServerException
import com.lanviren.swkrylzj.model.NoResult
import com.lanviren.swkrylzj.network.ApiProvider
import com.lanviren.swkrylzj.util.RequestHelper
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call

/**
 * Sends params through one service call and reads the answer {code, message, result}: 200 gives
 * the model (or NoResult when model is null); 6666 and other codes give a failure that keeps its
 * type and the server's message, which is why they are returned here rather than thrown into
 * RequestHelper.fire.
 */
internal suspend fun serverCall(
    params: Map<*, *>,
    model: Class<*>?,
    call: (String, RequestBody) -> Call<ResponseBody>
): Result<Any?> {
    @Suppress("UNCHECKED_CAST")
    val request = RequestHelper.encryptRequest(HashMap(params as Map<String, Any?>))
    val body = ApiProvider.executeRequest(call(request.nValue, request.body))
    val json = RequestHelper.decryptResponse(body.bytes(), request.nValue)
    val answer = JsonParser.parseString(json).asJsonObject
    val message = answer["message"]?.takeUnless { it.isJsonNull }?.asString
    return when (answer["code"].asInt) {
        200 -> Result.success(if (model == null) NoResult(message) else Gson().fromJson(json, model))
        BusinessKickedException.CODE -> Result.failure(BusinessKickedException(message))
        else -> Result.failure(ServerException(message))
    }
}
