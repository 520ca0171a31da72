package com.lanviren.swkrylzj.model

/**
 * The answer to login and signup; registerReward (seconds) comes with signup only.
 */
data class LoginUser(
    val code: Int,
    val message: String?,
    val result: Result
) {
    data class Result(val token: String, val userInfo: UserInfo, val codeInfo: CodeInfo)

    data class UserInfo(
        val username: String,
        val code: String,
        val vipType: String,
        val level: Int,
        val endTime: Long,
        val registerReward: Long?
    )

    data class CodeInfo(val code: String, val recommCode: String?)
}
