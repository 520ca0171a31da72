/*
 * Wraps a suspend request block in a LiveData that shows a loading dialog on the main thread, runs
 * the block, turns any thrown exception into a failure with a localized message, dismisses the
 * dialog, and then emits one Result. buildCommonParams collects stored identifiers, app and device
 * facts, and a timestamp into a mutable map. encryptRequest signs that map in place, serializes it
 * to JSON, and encrypts it through SecurityUtils with a fresh 16-character nonce. decryptResponse
 * reverses the native CTR step using a nonce string supplied by the caller.
 */
package com.lanviren.swkrylzj.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.lifecycle.liveData
import com.google.gson.Gson
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.common.LoadingDialogManager
import com.lanviren.swkrylzj.exception.ClientException
import com.lanviren.swkrylzj.exception.ServerException
import com.lanviren.swkrylzj.model.RequestData
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.BaseActivity
import java.security.SecureRandom
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import unnamed.StringBuilderHelpers

/**
 * 通用请求处理工具类
 * 
 * 该工具类提供了统一的网络请求处理模式，包括：
 * - 自动加载状态管理
 * - 错误处理和异常转换
 * - LiveData 响应式数据流
 * - 协程调度管理
 */
object RequestHelper {
    /**
     * 加载状态接口 - 用于 Activity 显示/隐藏加载界面
     */
    interface LoadingHandler

    /**
     * 创建通用请求的 LiveData - 统一处理加载状态、错误处理等
     *
     * @param coroutineContext 协程调度器
     * @param loadingHandler 加载状态处理者，用于显示加载界面
     * @param block 实际的网络请求逻辑
     * @return LiveData<Result<Any?>> 返回包含结果的 LiveData 对象
     */
    fun fire(
        coroutineContext: CoroutineDispatcher,
        loadingHandler: LoadingHandler?,
        block: suspend () -> Result<Any?>
    ) = liveData(coroutineContext) {
        // 显示加载对话框
        withContext(Dispatchers.Main) {
            // The dialog is reached through a BaseActivity cast, and a null handler skips both
            // showing and dismissing it.
            loadingHandler?.let { (it as BaseActivity).showLoading() }
        }
        
        // A Result.failure returned by block passes through unchanged, while a thrown Exception
        // becomes a plain Exception whose message is network, server, its own message or
        // unknown_error, so the original type is not kept.
        val result = try {
            block()
        } catch (e: Exception) {
            // 根据异常类型生成相应的错误信息
            Result.failure(
                Exception(
                    when (e) {
                        is ClientException -> YunbaoApplication.application.getString(R.string.error_network)
                        is ServerException -> YunbaoApplication.application.getString(R.string.error_server)
                        else -> e.message?: YunbaoApplication.application.getString(R.string.unknown_error)
                    }
                )
            )
        }
        
        // 隐藏加载对话框（安全执行）
        try {
            // Runs on both success and failure before emit, so the dialog closes before observers
            // see the result; an error here is only logged and leaves result untouched.
            withContext(Dispatchers.Main) {
                if (loadingHandler != null) {
                    LoadingDialogManager.dismiss()
                }        }
        } catch (e: Exception) {
            // 忽略隐藏加载状态时的异常
            StringBuilderHelpers.logMessage("RequestHelper: Error hiding loading dialog - ", e.message)
        }
        
        // 返回最终结果
        emit(result)
    }
    
    /**
     * 构建通用请求参数
     */
    fun buildCommonParams(context: Context): MutableMap<String, String> {
        // The install time must already be stored, since the !! throws NullPointerException when
        // it is absent.
        val installTime = MmkvDataManager.getInstallTime()!!
        // These intents are never started; resolveActivity only checks whether an installed app
        // handles the scheme, giving the "true" or "false" values for has_ap and has_wp.
        val intentAlipay = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("alipays://platformapi/startApp")
        )
        val intentWeixin = Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"))
        // Absent stored values become empty strings, so every key is present; device_brand joins
        // brand and release, e.g. brand X on Android 13 gives "X:13".
        return mutableMapOf(
            "uuid" to (MmkvDataManager.getClientId()?: ""),
            "code" to (MmkvDataManager.getShareCode()?: ""),
            "recomm_code" to (MmkvDataManager.getRecommendCode()?: ""),
            "token" to (MmkvDataManager.getUserToken()?: ""),
            "version" to Utils.versionName(context),
            "package_name" to context.packageName,
            "platform" to "android",
            "install_time" to TimeUtils.formatDate(installTime),
            "has_ap" to (intentAlipay.resolveActivity(context.packageManager)!=null).toString(),
            "has_wp" to (intentWeixin.resolveActivity(context.packageManager)!=null).toString(),
            "device_abi" to (Build.SUPPORTED_ABIS.firstOrNull() ?: "Unknown"),
            "device_brand" to "${Build.BRAND}:${Build.VERSION.RELEASE}",
            "from_china" to ChinaUserDetector.isFromChina(context).toString(),
            "request_time" to System.currentTimeMillis().toString(),
            "protocols" to "1",
            "language" to Locale.getDefault().language
        )
    }
    
    /**
     * 统一加密请求 - 处理签名、加密等逻辑
     */
    fun encryptRequest(parameters: MutableMap<String, in String>): RequestData {

        // The digest is written into the caller's map, so "sign" is also serialized into the
        // encrypted JSON below.
        val sign = Utils.concatenateParameters(parameters) + "SIGN_SECRET_PLACEHOLDER"
        parameters["sign"] = Utils.sign(sign)

        // 生成 16 位随机 nonce
        val random: Random = SecureRandom()
        // Each of the 16 characters is drawn from 62 ASCII symbols, so toByteArray yields exactly
        // 16 bytes.
        val key = buildString(16) {
            val charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            repeat(16) {
                append(charset[random.nextInt(charset.length)])
            }
        }
        val keyBytes = key.toByteArray()
        
        // 将参数转换为 JSON 字符串并加密
        val jsonStr = Gson().toJson(parameters)
        // CTR output is as long as its input, so the buffer is sized to the JSON bytes and filled
        // by the native call.
        val encrypted = jsonStr.toByteArray().let { input ->
            ByteArray(input.size).apply {
                SecurityUtils.encryptAESWhiteboxCTR(keyBytes, input, input.size, this)
            }
        }
        
        return RequestData(
            key,
            encrypted.toRequestBody("application/octet-stream".toMediaType())
        )
    }
    
    /**
     * 统一解密响应 - 处理 AES 解密逻辑
     */
    fun decryptResponse(responseBody: ByteArray, nValue: String): String {
        // Sized to the input because CTR adds no padding; String decodes with the platform default
        // charset.
        val decrypted = ByteArray(responseBody.size)
        SecurityUtils.decryptAESWhiteboxCTR(nValue.toByteArray(), responseBody, responseBody.size, decrypted)
        return String(decrypted)
    }
}
