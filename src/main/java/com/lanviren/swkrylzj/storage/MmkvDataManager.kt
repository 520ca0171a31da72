/*
 * Typed get, set and remove calls over four MMKV stores, each taken from LazyDependencyFactory on
 * first use. The public accessors are aliases: secureStore, mmkv, encryptedMmkv and getLineMmkv
 * all return the security store, while prefs, getUserMmkv and getInfoStore return the main one. A
 * key written through one alias therefore reads back through any other alias of the same store.
 * Getters fall back to null, 0, 0L or false when a key was never written.
 */
package com.lanviren.swkrylzj.storage

import android.content.SharedPreferences
import com.lanviren.swkrylzj.model.LineInfo
import com.tencent.mmkv.MMKV
import unnamed.LazyDependencyFactory

/**
 * The app's four MMKV stores and the typed values kept in them. Each key is always reached
 * through accessors that return the same store: user and device data in MAIN, node selection in
 * SERVER_CONFIG, pending navigation in SETTING, and times, route mode, fastest-node and info
 * caches in SECURITY.
 */
object MmkvDataManager {
    /**
     * by lazy synchronizes by default, so concurrent first calls share one instance. The cast
     * throws ClassCastException if the factory returns anything other than an MMKV.
     */
    private val mainStore: MMKV by lazy { LazyDependencyFactory(6)() as MMKV }
    private val serverConfigStore: MMKV by lazy { LazyDependencyFactory(7)() as MMKV }
    private val settingStore: MMKV by lazy { LazyDependencyFactory(8)() as MMKV }
    private val securityStore: MMKV by lazy { LazyDependencyFactory(9)() as MMKV }

    val secureStore: MMKV get() = securityStore
    val mmkv: MMKV get() = securityStore
    val encryptedMmkv: MMKV get() = securityStore
    /**
     * MMKV implements SharedPreferences, so code using the standard API reads and writes the same
     * main store.
     */
    val prefs: SharedPreferences get() = mainStore
    val serverMmkv: MMKV? get() = serverConfigStore

    fun getUserMmkv(): MMKV? = mainStore
    fun getInfoStore(): MMKV? = mainStore
    fun nodeMmkv(): MMKV? = serverConfigStore
    fun getAppMmkv(): MMKV? = settingStore
    fun getLineMmkv(): MMKV? = securityStore

    fun getClientId(): String? = mainStore.decodeString("CLIENT_ID", null)

    fun getInstallTime(): Long? = mainStore.decodeLong("INSTALL_TIME", 0L)

    // Empty, all-zero (the OAID of a device with ad tracking limited) and "unknown"/"null" ids
    // identify no device.
    fun isPlaceholderClientId(clientId: String): Boolean {
        // Trimming first makes a blank id count as empty. An id made only of zeros and dashes,
        // such as " 0000-00 ", matches all(), while "0000a" falls through to the two
        // case-insensitive word checks.
        val id = clientId.trim()
        return id.isEmpty() || id.all { it == '0' || it == '-' } ||
            id.equals("unknown", true) || id.equals("null", true)
    }

    fun getUserToken(): String? = mainStore.decodeString("USER_TOKEN", null)

    fun setUserToken(token: String) {
        mainStore.encode("USER_TOKEN", token)
    }

    // isActivateBind keeps a token the server sends later from being restored until the next login.
    fun removeUserToken(isActivateBind: Boolean) {
        mainStore.remove("USER_TOKEN")
        // The flag is only ever set here. A call with false leaves any flag set by an earlier call
        // in place.
        if (isActivateBind) mainStore.encode("MANUAL_LOGOUT", true)
    }

    fun getUserName(): String? = mainStore.decodeString("USER_NAME", null)

    fun setUserName(name: String) {
        mainStore.encode("USER_NAME", name)
    }

    fun getShareCode(): String? = mainStore.decodeString("SHARE_CODE", null)

    fun setShareCode(code: String) {
        mainStore.encode("SHARE_CODE", code)
    }

    fun getRecommendCode(): String? = mainStore.decodeString("RECOMMEND_CODE", null)

    fun setVipType(vipType: String) {
        mainStore.encode("VIP_TYPE", vipType)
    }

    fun getUserLevel(): Int = mainStore.decodeInt("USER_LEVEL", 0)

    fun setUserLevel(level: Int) {
        mainStore.encode("USER_LEVEL", level)
    }

    fun setSpeedTestPending(pending: Boolean) {
        mainStore.encode("SPEED_TEST_PENDING", pending)
    }

    fun getUseServerInfo(): String? = mainStore.decodeString("USE_SERVER_INFO", null)

    fun clearMainRefreshTime() {
        mainStore.remove("MAIN_REFRESH_TIME")
    }

    fun getVipEndTime(): Long = securityStore.decodeLong("VIP_END_TIME", 0L)

    fun getLocalEndTime(): Long = securityStore.decodeLong("LOCAL_END_TIME", 0L)

    fun setLocalEndTime(endTime: Long) {
        securityStore.encode("LOCAL_END_TIME", endTime)
    }

    fun getTrialVipEndTime(): Long = securityStore.decodeLong("TRIAL_VIP_END_TIME", 0L)

    fun getIsTrialVipUsed(): Boolean = securityStore.decodeBool("IS_TRIAL_VIP_USED", false)

    fun setTrialVipUsed(used: Boolean) {
        securityStore.encode("IS_TRIAL_VIP_USED", used)
    }

    fun getRouteMode(): Int = securityStore.decodeInt("ROUTE_MODE", 0)

    /**
     * decodeParcelable rebuilds the cached result from its stored bytes and returns null when
     * nothing is stored under LINE_INFO_LIST.
     */
    fun getLineInfo(): LineInfo.Result? =
        securityStore.decodeParcelable("LINE_INFO_LIST", LineInfo.Result::class.java)

    /**
     * Each of these four removes drops a single key, so clearing the whole fastest-node cache
     * takes all four calls.
     */
    fun removeFastestNodeId() {
        securityStore.remove("FASTEST_NODE_ID")
    }

    fun removeFastestNodeData() {
        securityStore.remove("FASTEST_NODE_DATA")
    }

    fun removeFastestNodeCacheTime() {
        securityStore.remove("FASTEST_NODE_CACHE_TIME")
    }

    fun removeFastestNodeCacheDuration() {
        securityStore.remove("FASTEST_NODE_CACHE_DURATION")
    }

    /**
     * This is the only getter here that reads the server config store.
     */
    fun getSelectedServer(): String? = serverConfigStore.decodeString("SELECTED_SERVER", null)
}
