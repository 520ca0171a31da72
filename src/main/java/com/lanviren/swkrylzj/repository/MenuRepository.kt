package com.lanviren.swkrylzj.repository

import com.lanviren.swkrylzj.model.LoginUser
import com.lanviren.swkrylzj.model.ShareInfo
import com.lanviren.swkrylzj.network.ApiProvider
import com.lanviren.swkrylzj.util.RequestHelper
import kotlinx.coroutines.Dispatchers

/**
 * The account calls: params are the common params plus the call's own fields.
 */
object MenuRepository {
    /** Change password (username, password, newpassword); success is a NoResult. */
    fun changePassword(params: Map<*, *>, handler: RequestHelper.LoadingHandler?) =
        RequestHelper.fire(Dispatchers.IO, handler) {
            serverCall(params, null, ApiProvider.apiService::changePassword)
        }

    /** Share info. */
    fun getShareInfo(params: Map<*, *>, handler: RequestHelper.LoadingHandler?) =
        RequestHelper.fire(Dispatchers.IO, handler) {
            serverCall(params, ShareInfo::class.java, ApiProvider.apiService::getShareInfo)
        }

    /** Login (username, password). */
    fun login(params: Map<*, *>, handler: RequestHelper.LoadingHandler?) =
        RequestHelper.fire(Dispatchers.IO, handler) {
            serverCall(params, LoginUser::class.java, ApiProvider.apiService::login)
        }

    /** Signup (username, password, recomm_code). */
    fun signup(params: Map<*, *>, handler: RequestHelper.LoadingHandler?) =
        RequestHelper.fire(Dispatchers.IO, handler) {
            serverCall(params, LoginUser::class.java, ApiProvider.apiService::signup)
        }

    /** Delete account (username, password, otpcode); success is a NoResult. */
    fun deleteAccount(params: Map<*, *>, handler: RequestHelper.LoadingHandler?) =
        RequestHelper.fire(Dispatchers.IO, handler) {
            serverCall(params, null, ApiProvider.apiService::deleteAccount)
        }
}
