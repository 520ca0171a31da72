package com.lanviren.swkrylzj.model

data class MemberInfo(
    val code: Int,
    val message: String?,
    val result: Result
) {
    data class Result(val userInfo: UserInfo)

    data class UserInfo(
        val username: String,
        val level: Int,
        val endTime: Long,
        val vipType: String
    )
}
