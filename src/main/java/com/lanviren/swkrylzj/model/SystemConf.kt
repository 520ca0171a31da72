package com.lanviren.swkrylzj.model

/**
 * Every part of the result is optional: the server leaves out what does not apply.
 */
data class SystemConf(
    val code: Int,
    val message: String?,
    val result: Result
) {
    data class Result(
        val connect: Connect?,
        val token: String?,
        val userInfo: UserInfo?,
        val upgrade: Upgrade?,
        val codeInfo: CodeInfo?,
        val onlineDomain: List<Domain>?,
        val menuList: List<Menu>?,
        val notice: Notice?,
        val healthcheckDomain: List<Domain>?
    )

    data class Connect(val enable: Int)

    data class UserInfo(
        val username: String,
        val level: Int,
        val endTime: Long,
        val vipType: String
    )

    data class Upgrade(val model: Int, val tips: String)

    data class CodeInfo(
        val endTime: Long,
        val installReward: Long?,
        val code: String,
        val recommCode: String?,
        val proxyDisplay: Int,
        val recommNum: Int,
        val recommInterval: Long
    )

    data class Domain(val domain: String)

    data class Menu(val icon: String, val url: String)

    data class Notice(val id: Int, val content: String?)
}
