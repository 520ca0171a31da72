/*
 * Runs the V2Ray core for the VPN service as a process-wide singleton. The service first publishes
 * itself through serviceControl. startV2rayPoint then loads the selected server and routing config
 * into the shared V2RayPoint, runs it and raises a foreground notification, and stopV2rayPoint
 * undoes each of these steps. The core calls back through V2RayCallback to build the tunnel
 * interface, protect sockets and shut the service down, while ReceiveMessageHandler turns keyed
 * broadcasts, including the notification's stop button, into status replies, stops or restarts. A
 * node health check runs once per start, only after the core is running and onVpnReady has been
 * called; on failure it records the state, stops the VPN and alerts the user. Volatile flags and a
 * shared task ID let a stop or a newer check abandon an older one.
 */
package com.lanviren.swkrylzj.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.MainActivity
import com.lanviren.swkrylzj.util.AppForegroundTracker
import com.lanviren.swkrylzj.util.LogUtils
import com.lanviren.swkrylzj.util.MessageUtil
import com.lanviren.swkrylzj.util.NodeCheckUiNotifier
import com.lanviren.swkrylzj.util.NotificationUtil
import com.lanviren.swkrylzj.util.TimeUtils
import com.lanviren.swkrylzj.util.Utils
import go.Seq
import java.io.IOException
import java.lang.ref.SoftReference
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import libv2ray.Libv2ray
import libv2ray.V2RayPoint
import libv2ray.V2RayVPNServiceSupportsSet
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * V2Ray服务管理器
 * 负责管理VPN服务的启动、停止以及与V2Ray内核的交互
 * 
 * 主要功能：
 * 1. 管理V2Ray点的生命周期
 * 2. 处理节点健康检查
 * 3. 管理VPN服务状态
 * 4. 处理通知和后台运行
 */
object YunbaoServiceManager {
    /** V2Ray点实例 */
    val v2rayPoint: V2RayPoint = Libv2ray.newV2RayPoint(V2RayCallback(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
    /** 上次查询时间 */
    private var lastQueryTime = 0L
    /** 消息处理器实例 */
    private val mMsgReceive = ReceiveMessageHandler()
    /** 通知构建器 */
    private var mBuilder: NotificationCompat.Builder? = null
    /** 通知管理器 */
    private var mNotificationManager: NotificationManager? = null
    /** 通知ID */
    private const val NOTIFICATION_ID = 1
    /** 通知PendingIntent内容ID */
    private const val NOTIFICATION_PENDING_INTENT_CONTENT = 0
    /** 通知PendingIntent停止V2Ray ID */
    private const val NOTIFICATION_PENDING_INTENT_STOP_V2RAY = 1
    /** 协程作用域，用于管理后台任务 */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    
    // 节点健康检查相关
    /** 节点健康检查任务 */
    private var nodeCheckJob: Job? = null
    /** 上次节点检查任务ID */
    @Volatile private var lastNodeCheckTaskId: Long? = null
    /** 节点健康检查用的OkHttpClient - 单例复用 */
    private val nodeCheckClient: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(6, TimeUnit.SECONDS)  // 总超时6秒
        .connectTimeout(6, TimeUnit.SECONDS) // 连接超时6秒
        .build()
    /** VPN连接是否已建立（用于延迟节点检查） */
    @Volatile private var isVpnReadyForCheck = false
    /** VPN运行状态（用于延迟节点检查） */
    @Volatile private var isVpnRunningForCheck = false
    /** 节点检查是否已安排（防止重复安排） */
    @Volatile private var hasScheduledNodeCheck = false
    /** 服务控制接口的软引用 */
    var serviceControl: SoftReference<ServiceControl>? = null
        set(value) {
            // Setting the reference also points the Go side at the service's application context
            // and initialises the core's asset path. That path is the external "assets" files
            // directory when available, otherwise a private app directory named "assets". When the
            // reference or its referent is null, both receive null and "" respectively.
            field = value
            Seq.setContext((value?.get() as YunbaoVpnService?)?.applicationContext)
            Libv2ray.initV2Env(
                (value?.get() as YunbaoVpnService?)?.let {
                    it.getExternalFilesDir("assets")?.absolutePath
                        ?: it.getDir("assets", Context.MODE_PRIVATE).absolutePath
                } ?: ""
            )
        }

    /**
     * 获取V2Ray点实例
     * @return V2Ray点实例
     */
    fun getV2RayPoint(): V2RayPoint? = v2rayPoint

    /**
     * 构建全局直连配置
     * 从自动分流配置中提取域名列表，生成直连路由规则
     * 
     * @return 直连配置JSON字符串，如果失败则返回null
     */
    private fun buildGlobalDirectConfigure(): String? {
        // A missing store or key and a whitespace-only value all become "", which returns null
        // just below.
        val autoConfigure = MmkvDataManager.serverMmkv?.decodeString("AUTO_CONFIGURE", "")?.trim().orEmpty()
        return try {
            if (autoConfigure.isEmpty()) return null

            // Malformed JSON or a non-object root throws, and the catch at the end turns that into
            // null instead of failing the start.
            val root = JsonParser.parseString(autoConfigure).asJsonObject
            val routing = root.getAsJsonObject("routing") ?: return null
            val sourceRules = routing.getAsJsonArray("rules") ?: return null

            val domains = JsonArray()
            val seen = HashSet<String>()
            // Domains are gathered from every rule's "domain" array. Rules without one are
            // skipped, and the first occurrence of each domain keeps its place in the output
            // order.
            sourceRules.forEach { ruleElement ->
                val rule = ruleElement.asJsonObject ?: return@forEach
                val domainArray = rule.getAsJsonArray("domain") ?: return@forEach
                domainArray.forEach { domainElement ->
                    val domain = domainElement.asString.trim().lowercase(Locale.US)
                    // seen.add returns false for a repeat, so each domain is added at most once.
                    if (isPlainDomain(domain) && seen.add(domain)) {
                        domains.add(domain)
                    }
                }
            }

            // With nothing usable, null is returned, and startV2rayPoint then sets no direct
            // configure for mode 1.
            if (domains.size() == 0) return null

            // The result has one field rule, for example
            // {"routing":{"domainStrategy":"IPIfNonMatch","rules":[{"type":"field","domain":["a.com","b.org"],"outboundTag":"direct"}]}}.
            val directRouting = JsonObject().apply {
                addProperty("domainStrategy", "IPIfNonMatch")
                add("rules", JsonArray().apply {
                    add(
                        JsonObject().apply {
                            addProperty("type", "field")
                            add("domain", domains)
                            addProperty("outboundTag", "direct")
                        }
                    )
                })
            }

            JsonObject().apply {
                add("routing", directRouting)
            }.let(Gson()::toJson)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 判断是否为普通域名
     * 排除IP地址和特殊字符
     * 
     * @param value 待检查的字符串
     * @return 是否为普通域名
     */
    private fun isPlainDomain(value: String): Boolean {
        // Any entry with a colon is rejected, so prefixed entries such as "geosite:cn" and IPv6
        // text never pass. Otherwise only lowercase letters, digits, dots and hyphens are allowed:
        // "example.com" passes, while "*.example.com" or "a_b.com" fail.
        if (value.isEmpty() || ':' in value) return false
        return value.all { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '-' }
    }

    /**
     * 消息接收处理器
     * 处理各种广播消息
     */
    class ReceiveMessageHandler : BroadcastReceiver() {
        /**
         * 处理接收到的广播消息
         * @param context 上下文
         * @param intent 意图对象，包含消息类型
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts are ignored while no service is attached, and that includes screen on,
            // off and user-present events.
            val control = serviceControl?.get() ?: return
            // A missing "key" extra reads as 0, and a null intent gives null; neither matches a
            // branch, so the screen events registered alongside have no effect here.
            val key = intent?.getIntExtra("key",0)
            when (key) {
                // Key 1 is answered with status 11 while the core is running and 12 otherwise.
                1 -> {
                    // 注册客户端：回报当前VPN运行状态
                    if (v2rayPoint.isRunning) {
                        MessageUtil.sendMsg2UI(control as YunbaoVpnService, 11)
                    } else {
                        MessageUtil.sendMsg2UI(control as YunbaoVpnService, 12)
                    }
                }
                // Keys 2 and 3 are accepted but deliberately do nothing.
                2, 3 -> {
                }
                // Key 4 is what the notification's stop action sends from showNotification.
                4 -> {
                    // 通知栏停止按钮：停止VPN服务
                    (control as YunbaoVpnService).stopVpnService()
                }
                // Key 5 restarts the core; startV2rayPoint returns at once if it is already
                // running or no server is selected.
                5 -> {
                    startV2rayPoint()
                }
            }
        }
    }

    /**
     * V2Ray回调实现
     * 处理V2Ray相关的回调事件
     */
    class V2RayCallback : V2RayVPNServiceSupportsSet {
        /**
         * 关闭回调
         * @return 0表示成功，-1表示失败
         */
        override fun shutdown(): Long {
            // Called by the core to shut down. It returns -1 when no service is attached or
            // stopping throws, and 0 once stopVpnService returns.
            val control = serviceControl?.get() ?: return -1
            return try {
                 // 直接调用服务控制
                (control as YunbaoVpnService).stopVpnService()
                0
            } catch (e: Exception) {
                 -1
            }
        }

        /**
         * 准备回调
         * @return 0表示成功，-1表示失败
         */
        override fun prepare(): Long {
            // Always returns 0, leaving no preparation step for the core.
            return 0
        }


        /**
         * 设置回调
         * @param s 设置参数
         * @return 0表示成功，-1表示失败
         */
        override fun setup(s: String): Long {
            // Asks the service to build the tunnel interface and stamps lastQueryTime. It returns
            // -1 when no service is attached or the setup throws.
            val control = serviceControl?.get() ?: return -1
            return try {
                 // 直接调用服务控制
                (control as YunbaoVpnService).setupVpnInterface()
                lastQueryTime = System.currentTimeMillis()
                0
            } catch (e: Exception) {
                 -1
            }
        }


        /**
         * 保护回调
         * @param l 套接字描述符
         * @return 是否保护成功
         */
        override fun protect(l: Long): Boolean {
            // With no service attached this reports true without protecting anything. Otherwise
            // the descriptor is narrowed to Int and handed to the service's protect, whose result
            // the core receives.
            val control = serviceControl?.get() ?: return true
            return (control as YunbaoVpnService).protect(l.toInt())
        }

        /**
         * 发射状态回调
         * @param l 状态码
         * @param s 状态消息
         * @return 0表示成功
         */
        override fun onEmitStatus(l: Long, s: String?): Long {
           // Status reports from the core are ignored and always acknowledged with 0.
           return 0
       }

    }

    /**
     * 通过Intent启动V2Ray服务（后台运行）
     * @param context 上下文
     */
    fun startV2Ray(context: Context) {
        // Starts the service with an explicit intent. Any exception, such as a start refused while
        // the app is in the background, is swallowed, and the caller gets no signal.
        try {
            val intent = Intent(context.applicationContext, YunbaoVpnService::class.java)
            context.startService(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * 启动V2Ray点（后台运行）
     */
    fun startV2rayPoint() {
    
        // Three preconditions must hold, each ending the call silently when it fails: a live
        // service, a stored selected server, and a core that is not already running.
        val control = serviceControl?.get() ?: return
        val service = control as YunbaoVpnService
        val selectedServer = MmkvDataManager.getSelectedServer()
        if (selectedServer == null) {
            return
        }
        

        if (v2rayPoint.isRunning) {
            return
        }
      

        // 重置节点检查相关的标志
        isVpnReadyForCheck = false
        // Clearing all three flags means this run schedules a check only after both a successful
        // runLoop below and a later onVpnReady.
        isVpnRunningForCheck = false
        hasScheduledNodeCheck = false
        // 注册广播接收器
        try {
            // The receiver listens for the app's own service action plus screen events.
            // RECEIVER_NOT_EXPORTED keeps it closed to other apps while still receiving system
            // broadcasts and this app's own, including the notification stop button. Registration
            // errors are swallowed.
            val filter = IntentFilter("com.lanviren.swkrylzj.action.service")
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.registerReceiver(mMsgReceive, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                ContextCompat.registerReceiver(service, mMsgReceive, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        } catch (e: Exception) {
        }

        // 设置配置和运行V2Ray
        v2rayPoint.setConfigureFileContent(selectedServer)
        
        // 设置路由模式 - 从用户设置中读取
        val routeMode = MmkvDataManager.getRouteMode()
        // The core gets the stored mode, then the configure matching that mode: 1 gets only the
        // extracted direct-domain rule, and 0 gets the full auto config. Any other value sets no
        // direct configure.
        v2rayPoint.setRoutingMode(routeMode)
        
        // 根据路由模式设置对应的配置
        when (routeMode) {
            1 -> {
                // 全局直连模式：从自动分流配置中提取域名列表
                val directConfigure = buildGlobalDirectConfigure()
                if (!directConfigure.isNullOrEmpty()) {
                    v2rayPoint.setDirectConfigure(directConfigure)
                }
            }
            0 -> {
                // 规则模式：使用自动分流配置
                val autoConfigure = MmkvDataManager.serverMmkv?.decodeString("AUTO_CONFIGURE", "") ?: return
                v2rayPoint.setDirectConfigure(autoConfigure)
            }
        }
        
        // Success is judged afterwards from isRunning rather than from this call, since exceptions
        // here are swallowed.
        try {
            // 启动V2Ray核心
            v2rayPoint.runLoop(false)
        } catch (e: Exception) {
            // 静默处理异常
        }

        // On success the UI gets status 31, the service goes foreground, loadingState turns true,
        // and the running flag is set before a health check is attempted. On failure the UI gets
        // 32 and the notification and loading state are cleared.
        if (v2rayPoint.isRunning) {
            MessageUtil.sendMsg2UI(service, 31)
            showNotification()
          YunbaoApplication.loadingState.postValue(true)
            // 设置V2Ray运行状态
            isVpnRunningForCheck = true
            // V2Ray启动成功，尝试安排节点检查
            tryScheduleNodeHealthCheck()
        } else {
            MessageUtil.sendMsg2UI(service, 32)
            cancelNotification()
          YunbaoApplication.loadingState.postValue(false)
            // 设置V2Ray运行状态为false
            isVpnRunningForCheck = false
        }
    }

    /**
     * 停止V2Ray点（后台运行）
     */
    fun stopV2rayPoint() {

        // The pending health check is cancelled and its task ID cleared first. A check whose
        // request is still in flight then fails its ID comparison and reports nothing after a
        // deliberate stop.
        val control = serviceControl?.get() ?: return
        val service = control as YunbaoVpnService

        // 取消节点检查任务
        nodeCheckJob?.cancel()
        nodeCheckJob = null
        lastNodeCheckTaskId = null
        
        // 重置节点检查相关的标志
        isVpnReadyForCheck = false
        isVpnRunningForCheck = false
        hasScheduledNodeCheck = false

        // stopLoop runs on a background coroutine, so the caller is not blocked. As a result,
        // status 41, notification removal and loadingState false below can happen before the core
        // has actually stopped.
        if (v2rayPoint.isRunning) {
            try {
                serviceScope.launch(Dispatchers.Default) {
                    try {
                        v2rayPoint.stopLoop()
                    } catch (e: Exception) {
                        // 静默处理异常
                    }
                }
            } catch (e: Exception) {
                // 静默处理异常
            }
        }

        MessageUtil.sendMsg2UI(service, 41)
        cancelNotification()
      YunbaoApplication.loadingState.postValue(false)
        // Unregistering throws when the receiver was never registered, for example when start
        // returned early, so the error is swallowed.
        try {
            service.unregisterReceiver(mMsgReceive)
        } catch (e: Exception) {
           
        }
       
    }

    /**
     * 显示前台通知
     * 创建并显示VPN服务的通知
     */
    private fun showNotification() {
        val control = serviceControl?.get() ?: return
        val service = control as YunbaoVpnService
        val startMainIntent = Intent(service, MainActivity::class.java)

        // Android M and above get FLAG_IMMUTABLE, since neither intent needs to be filled in by
        // the system. Older versions add no flag.
        val immutableFlag = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        
        // Request codes 0 and 1 keep the activity PendingIntent and the stop broadcast
        // PendingIntent distinct, so FLAG_UPDATE_CURRENT on one never overwrites the other.
        val contentPendingIntent = PendingIntent.getActivity(
            service,
            NOTIFICATION_PENDING_INTENT_CONTENT, startMainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag
        )

        // The package is set explicitly so only this app receives the broadcast. Key 4 makes
        // ReceiveMessageHandler call stopVpnService.
        val stopV2RayIntent = Intent("com.lanviren.swkrylzj.action.service")
        stopV2RayIntent.setPackage("com.lanviren.swkrylzj")
        stopV2RayIntent.putExtra("key", 4)
        val stopV2RayPendingIntent = PendingIntent.getBroadcast(
                service,
                NOTIFICATION_PENDING_INTENT_STOP_V2RAY, stopV2RayIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag
            )

          // 构建通知文本，显示选中的节点信息
        val channelId = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel() else ""
        val useServerInfo = MmkvDataManager.getUseServerInfo()
        val notificationText = if (!useServerInfo.isNullOrEmpty()) {
            // useServerInfo is '|'-separated and field 3 is shown. For example "a|b|c|n1" shows
            // the connected text plus "n1". Fewer than four fields shows the free line text.
            val serverData = useServerInfo.split("|")
            service.getString(R.string.connected) + (serverData.getOrNull(3) ?: service.getString(R.string.free_line))
        } else {
            service.getString(R.string.connected) + service.getString(R.string.free_line)
        }
        
        // Before Android O the channel ID is "", and NotificationCompat does not use it on those
        // versions.
        val builder = NotificationCompat.Builder(service,  channelId)
               .setSmallIcon(R.drawable.ic_launcher_round)
               .setContentTitle(notificationText)
               .setPriority(NotificationCompat.PRIORITY_MIN)
               .setOngoing(true)
               .setShowWhen(false)
               .setOnlyAlertOnce(true)
               .setContentIntent(contentPendingIntent)
        mBuilder = builder
        mBuilder?.addAction(R.drawable.ic_delete_24dp, service.getString(R.string.notification_action_stop), stopV2RayPendingIntent)
           
    
      // The notification is posted as foreground with ID 1, which cancelNotification removes
      // through stopForeground.
      service.startForeground(NOTIFICATION_ID, builder.build())
    }

    /**
     * 创建通知渠道（Android 8.0+）
     * @return 通知渠道ID
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        // The fixed channel ID is reused on every start. Re-creating an existing channel does not
        // reset an importance the user has already changed.
        val channelId = "YUNBAO_M_CH_ID"
        val channelName = "YunBao Background Service"
        val chan = NotificationChannel(
            channelId,
            channelName, NotificationManager.IMPORTANCE_HIGH
        )
            chan.lightColor = Color.DKGRAY
        chan.importance = NotificationManager.IMPORTANCE_NONE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        // When no service is attached, the manager is null, and the channel is not created, yet
        // its ID is still returned.
        getNotificationManager()?.createNotificationChannel(chan)
        return channelId
    }

    /**
     * 获取通知管理器
     * @return 通知管理器实例
     */
    private fun getNotificationManager(): NotificationManager? {
        // The manager is fetched once from the service and cached; it stays null until a service
        // is attached.
        if (mNotificationManager == null) {
            val control = serviceControl?.get() ?: return null
            val service = control as YunbaoVpnService
            mNotificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return mNotificationManager
    }

    /**
     * 取消通知
     * 停止前台服务并清除通知
     */
    fun cancelNotification() {
        val control = serviceControl?.get() ?: return
        val service = control as YunbaoVpnService

        try {
            // From Android N the flag overload removes the notification, and older versions use
            // the boolean overload with the same meaning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            } else {
                service.stopForeground(true)
            }
            mBuilder = null
        } catch (e: Exception) {
           
        }
       
    }

    // ========== V2Ray服务状态管理方法 ==========

    /**
     * VPN连接已建立
     * 在VPN服务完全启动后调用，检查是否满足节点检查条件
     */
    fun onVpnReady() {
        // This is one of the two conditions for the health check; the other is the running flag
        // set after a successful runLoop. Either may arrive first.
        isVpnReadyForCheck = true
        tryScheduleNodeHealthCheck()
    }

    // ========== 节点健康检查相关方法 ==========

    /**
     * 尝试安排节点健康检查
     * 需要仔细锁定的并发模块，确保线程安全
     */
    @Synchronized
    private fun tryScheduleNodeHealthCheck() {
        // Scheduling happens at most once per start and only when both flags are true.
        // @Synchronized stops onVpnReady and startV2rayPoint, which may run on different threads,
        // from both passing the hasScheduledNodeCheck test. For example, if ready arrives first,
        // it returns here, and the later running call schedules.
        if (!isVpnReadyForCheck || !isVpnRunningForCheck || hasScheduledNodeCheck) {
            return
        }
        // A blank or missing domain skips the check and leaves hasScheduledNodeCheck false, so a
        // later call in the same run re-reads the setting.
        val healthCheckDomain = MmkvDataManager.serverMmkv?.decodeString("HEALTH_CHECK_DOMAIN", "")
        if (healthCheckDomain.isNullOrBlank()) {
            return
        }
        hasScheduledNodeCheck = true
        scheduleNodeHealthCheck(healthCheckDomain)
    }

    /**
     * 安排节点健康检查任务
     * @param domainUrl 健康检查域名
     */
    private fun scheduleNodeHealthCheck(domainUrl: String) {
        val control = serviceControl?.get() ?: return
        val service = control as YunbaoVpnService
        
        // 记录当前任务ID
        val currentTaskId = System.currentTimeMillis()
        lastNodeCheckTaskId = currentTaskId
        
        // 取消之前的检查任务
        nodeCheckJob?.cancel()
        
        // 启动新的检查任务
        nodeCheckJob = serviceScope.launch(Dispatchers.IO) {
            // 检查是否已被取消
            if (lastNodeCheckTaskId != currentTaskId) {
                return@launch
            }
            
            // 检查VPN是否已启动
            if (!isVpnRunningForCheck) {
                return@launch
            }
            
            // The query carries the client ID, share and recommend codes ("" when unset), the app
            // version, the formatted install time, the request time, the route mode and the
            // selected node ID, which defaults to 0.
            val uuid = MmkvDataManager.getClientId()!!
            val code = MmkvDataManager.getShareCode() ?: ""
            val recCode = MmkvDataManager.getRecommendCode() ?: ""
            val versionName = Utils.versionName(YunbaoApplication.application)
            val installTime = TimeUtils.formatDate(MmkvDataManager.getInstallTime()!!)
            val quest_time = System.currentTimeMillis().toString()
            val routeMode = MmkvDataManager.getRouteMode()
            val selectedNodeId = MmkvDataManager.serverMmkv?.decodeInt("SELECTED_NODE_ID", 0)

            val req = "/healthcheck/howareyou.txt?uuid=$uuid&code=$code&recomm_code=$recCode&version=$versionName&install_time=$installTime" +
                                        "&quest_time=$quest_time&platform=android&protocol=1&route_mode=$routeMode&node_id=$selectedNodeId"

            val healthCheckUrl = YunbaoApplication.joinURLStr(domainUrl, req)
            
            // This is true only when the response contains "OK"; every failure path yields false,
            // and only false leads to a report.
            val isSuccess = performNodeHealthCheckWithRetry(healthCheckUrl, currentTaskId)
            
            // 检查是否需要上报
            if (!isSuccess) {
                // 再次检查是否已被取消
                if (lastNodeCheckTaskId != currentTaskId) {
                    // The request can take several seconds, so the task ID and running flag are
                    // checked again before any failure is reported.
                    return@launch
                }
                
                // 检查VPN是否已启动
                if (!isVpnRunningForCheck) {
                    return@launch
                }
                
                
                // 在主线程中处理失败逻辑
                handleNodeCheckFailed(service.applicationContext, currentTaskId)
            }
        }
    }

    /**
     * 执行节点健康检查（带重试机制）
     * @param url 健康检查URL
     * @param taskId 任务ID
     * @return 是否成功
     */
    private suspend fun performNodeHealthCheckWithRetry(url: String, taskId: Long): Boolean {
        // Retry policy: DNS failures and SocketException get exactly one retry after a 1 s pause,
        // while other errors, including timeouts and non-2xx responses, fail at once. The retry
        // runs in a catch block, so a cancellation thrown by its delay escapes and ends the job
        // without reporting.
        return try {
            isNodeHealthCheckOk(url)
        } catch (e: UnknownHostException) {
            // DNS解析失败，重试
            LogUtils.e("DNS error in node health check: ${e.message}")
            retryNodeHealthCheck(url, taskId)
        } catch (e: SocketException) {
            // Socket异常，重试
            LogUtils.e("Socket exception in node health check: ${e.message}")
            retryNodeHealthCheck(url, taskId)
        } catch (e: Exception) {
            // 其他错误，不重试
            false
        }
    }

    /**
     * 重试节点健康检查
     * @param url 健康检查URL
     * @param taskId 任务ID
     * @return 是否成功
     */
    private suspend fun retryNodeHealthCheck(url: String, taskId: Long): Boolean {
        // 延迟等待一段时间后重试
        delay(1000) // 等待1秒
        
        // 再次检查是否已被取消
        if (lastNodeCheckTaskId != taskId || !isVpnRunningForCheck) {
            // During the pause a stop or newer check may have occurred, and the retry is then
            // abandoned as a failure without a second request.
            return false
        }
        
        // The second attempt is the last one: any exception now simply counts as failure, so there
        // are at most two requests per check.
        return try {
            isNodeHealthCheckOk(url)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 执行节点健康检查请求
     * @param url 健康检查URL
     * @return 响应内容
     */
    private fun fetchNodeHealthCheck(url: String): String {
        // This is a blocking call, safe here only because it runs on Dispatchers.IO. Each attempt
        // is bounded by the 6 s call timeout, so a check lasts at most about 6 + 1 + 6 seconds.
        val request = Request.Builder().url(url).build()
        return nodeCheckClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-2xx code throws IOException, which is not a SocketException, so
                // performNodeHealthCheckWithRetry treats it as failure without retrying.
                throw IOException("nodeHealthCheck unexpected code: ${response.code}")
            }
            response.body?.string().orEmpty()
        }
    }

    /**
     * 检查节点健康状态是否正常
     * @param url 健康检查URL
     * @return 是否正常
     */
    private fun isNodeHealthCheckOk(url: String): Boolean {
        // The match is case-sensitive and uses a substring: a body "OK\n" passes, "ok" fails, and
        // an empty body fails.
        return fetchNodeHealthCheck(url).trim().contains("OK")
    }

    /**
     * 处理节点检查失败的统一流程
     * 根据用户状态选择合适的提示方式
     * 
     * @param context 上下文
     * @param taskId 任务ID
     */
    fun handleNodeCheckFailed(context: Context, taskId: Long) {
        // The handling runs on the main thread because it may touch the current activity. The
        // failure state is persisted first so it survives if no prompt can be shown.
        serviceScope.launch(Dispatchers.Main) {
            // 1. 保存节点检查失败状态
            MmkvDataManager.getUserMmkv()?.encode("NODE_CHECK_FAILED_STATUS", true)
            MmkvDataManager.getUserMmkv()?.encode("NODE_CHECK_FAILED_TASK_ID", taskId)
            
            // 2. 清空最快节点数据，因为失败了，需要重新测试
            MmkvDataManager.removeFastestNodeId()
            // All cached fastest-node data is dropped so the next selection has to measure again.
            MmkvDataManager.removeFastestNodeData()
            MmkvDataManager.removeFastestNodeCacheTime()
            MmkvDataManager.removeFastestNodeCacheDuration()
            
            // 3. Android 13+ 没有通知权限时，记录需要开启通知权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NotificationUtil.hasNotificationPermission(context)) {
                // On Android 13+ without notification permission, the need for it is recorded so
                // it can be requested later.
                MmkvDataManager.getUserMmkv()?.encode("NOTIFICATION_PERMISSION_NEEDED", true)
            }
            
            // 4. VPN仍在运行时，停止VPN
            if (YunbaoApplication.loadingState.value == true) {
                // loadingState is true only after a successful start and is cleared on stop, so
                // the VPN is stopped only while it still appears to be running.
                Utils.stopVpn(context)
            }

            // 5. 应用在前台时，尝试在当前界面提示
            var shownInUi = false
            // The in-app prompt is tried only when the app is in the foreground and the tracked
            // activity is still reachable; showNodeCheckFailed reports whether it was actually
            // shown.
            if (AppForegroundTracker.isInForeground) {
                val activity = AppForegroundTracker.currentActivityRef?.get()
                if (activity != null) {
                    shownInUi = NodeCheckUiNotifier.showNodeCheckFailed(activity)
                }
            }
            
            if (shownInUi) {
                // 已在界面提示，清除持久化状态，避免下次启动应用时再次显示
                MmkvDataManager.getUserMmkv()?.remove("NODE_CHECK_FAILED_STATUS")
                MmkvDataManager.getUserMmkv()?.remove("NODE_CHECK_FAILED_TASK_ID")
                // The failure keys were cleared just above, so only the fastest-node reset and any
                // permission flag remain from this failure.
                return@launch
            }

            // 6. 未能在界面提示，使用系统通知
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+：只有在有权限时才发送通知
                if (NotificationUtil.hasNotificationPermission(context)) {
                    // When no in-app prompt was shown and the app lacks notification permission on
                    // Android 13+, nothing is displayed, and only the stored state records the
                    // failure.
                    NotificationUtil.showNodeCheckFailedNotification(context)
                }
            } else {
                // Android 13以下：直接发送通知
                NotificationUtil.showNodeCheckFailedNotification(context)
            }
        }
    }
}
