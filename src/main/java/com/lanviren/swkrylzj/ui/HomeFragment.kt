/*
 * Runs the home screen of a VPN client. It reads stored state from MmkvDataManager and shows the
 * selected line, the connection status, the trial or VIP remaining time and a two-position
 * route-mode switch. startConnection picks one of four paths: resume a pending speed test,
 * reconnect, start through startVpnConnection, or open the line picker. Permission prompts go
 * through VpnService.prepare and launchers registered as fields. The flags isConnecting,
 * isVpnStarting and isVpnPermissionRequested persist across lifecycle callbacks so onResume can
 * restore a connecting display. YunbaoApplication.loadingState equal to true is treated as
 * connected throughout.
 */
package com.lanviren.swkrylzj.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.hjq.toast.Toaster
import com.lanviren.swkrylzj.R
import com.lanviren.swkrylzj.YunbaoApplication
import com.lanviren.swkrylzj.common.CommonDialogFragment
import com.lanviren.swkrylzj.databinding.FragmentHomeBinding
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.ui.home.BroadcastViewModel
import com.lanviren.swkrylzj.ui.home.HomeViewModel
import com.lanviren.swkrylzj.ui.line.LineNodeActivity
import com.lanviren.swkrylzj.ui.line.LineNodeViewModel
import com.lanviren.swkrylzj.ui.login.SignupActivity
import com.lanviren.swkrylzj.ui.menu.MenuUrlViewModel
import com.lanviren.swkrylzj.ui.menu.MenuViewModel
import com.lanviren.swkrylzj.ui.product.ProductViewModel
import com.lanviren.swkrylzj.util.ButtonAnimationManager
import com.lanviren.swkrylzj.util.LoadingHandlerViewModelFactory
import com.lanviren.swkrylzj.util.NodeCheckUiNotifier
import com.lanviren.swkrylzj.util.NotificationUtil
import com.lanviren.swkrylzj.util.RequestHelper
import com.lanviren.swkrylzj.util.SpeedTestManager
import com.lanviren.swkrylzj.util.ThumbAnimationManager
import com.lanviren.swkrylzj.util.TimeUtils
import com.lanviren.swkrylzj.util.Utils
import com.lanviren.swkrylzj.util.isNetworkAvailable
import com.lanviren.swkrylzj.util.onLayoutChanged
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import unnamed.DelayedStartTask
import unnamed.DispatchRunnable
import unnamed.HomeDialogClickListener
import unnamed.HomeFragmentCallback
import unnamed.HomeFragmentClickListener
import unnamed.HomeVpnResultCallback
import unnamed.InfoCacheObserver
import unnamed.ResultObserver
import unnamed.StringBuilderHelpers
import unnamed.SwitchCallbackFunction

/**
 * Most lateinit fields are assigned in onViewCreated (views, managers, ViewModels) or onCreate
 * (backPressedCallback). Methods that touch them, such as showConnectingState or
 * updateModeSwitchState, throw UninitializedPropertyAccessException if called before those
 * callbacks have run.
 */
class HomeFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. The many binding!! uses in this class
     * therefore assume a live view, while the binding?.apply helpers quietly do nothing without
     * one.
     */
    var binding: FragmentHomeBinding? = null
    lateinit var homeViewModel: HomeViewModel
    lateinit var lineNodeViewModel: LineNodeViewModel
    lateinit var productViewModel: ProductViewModel
    lateinit var menuViewModel: MenuViewModel
    /**
     * Filled by observeAndTrack so that onDestroyView can remove every observer explicitly and
     * then clear the list. The next view then starts with an empty list.
     */
    val observerPairs = mutableListOf<Pair<LiveData<*>, Observer<*>>>()
    val broadcastViewModel: BroadcastViewModel by viewModels()
    val menuUrlViewModel: MenuUrlViewModel by activityViewModels()   // 共享ViewModel
    lateinit var connectivityManager: ConnectivityManager
    lateinit var powerIcon: ImageView
    lateinit var powerStatus: TextView
    var isDraggingThumb = false
    lateinit var backPressedCallback: OnBackPressedCallback

    lateinit var modeSwitchTrack: ImageView
    lateinit var modeSwitchThumb: ImageView
    lateinit var tvModeFast: TextView
    lateinit var tvModeGlobal: TextView

    // 选中模式：0=快速模式，1=全局模式，默认快速模式
    var selectedRouteMode = 0


    /**
     * Activity-result launchers must be registered before the fragment is created, and field
     * initializers meet that requirement. This launcher is fired by startVpnConnection and
     * requestStartVpn when VpnService.prepare returns an intent. signupLauncher reuses the same
     * callback class with 1 instead of 0.
     */
    val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        HomeVpnResultCallback(this, 0)
    )

    // 线路节点选择结果回调
    val lineNodeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        LineNodeResultCallback(this)
    )

    // 注册页结果回调
    val signupLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        HomeVpnResultCallback(this, 1)
    )

    /**
     * Read once, when the fragment object is constructed. A later change to the stored value is
     * not seen by this instance.
     */
    var proxyDisplay = MmkvDataManager.secureStore.getInt("PROXY_DISPLAY", 0)

    lateinit var buttonAnimationManager: ButtonAnimationManager
    /**
     * Starts at 0, the same default onResume uses when no task id is stored. If the failure flag
     * is set but the id is missing, handleNodeCheckFailure sees 0 == 0 and returns without showing
     * anything.
     */
    var lastHandledNodeCheckTaskId = 0L

    /**
     * Starts false, so the first onAvailable after the callback is registered always triggers a
     * data refresh. onPause does not reset it, so later resumes on an unchanged network do not
     * refresh again.
     */
    var isNetworkAvailable = false
    var isAppVisible = false

    /**
     * getRemainingTime cancels this job before starting a new one, so at most one remaining-time
     * loop runs at a time. onStop also cancels it.
     */
    var remainingTimeJob: Job? = null
    /**
     * Both tick fields are written only inside the loop's main-thread block, once per 5-second
     * tick.
     */
    var tickCounter = 0
    // Time of the last remaining-time tick
    var lastTickTimestampMs: Long = 0L

    // 防止重复弹出会员到期弹窗
    var vipEndDialogShown = false

    // 连接中状态标志 - 防止重复点击触发重新连接
    var isConnecting = false

    // 请求VPN权限标志 - 标记是否已请求VPN权限但尚未得到授权
    var isVpnPermissionRequested = false

    // 是否正在尝试启动VPN（用于页面重进时保持连接中）
    var isVpnStarting = false

    // 测速管理器
    val speedTestManager = SpeedTestManager.shared

    /**
     * Gate for the activity-level progress toast. updateSpeedTestProgress hides the toast whenever
     * this is false, so the flag must be set to true before progress is pushed.
     */
    var speedTestProgressVisible = false

    // 触摸事件相关变量
    var touchStartX = 0f
    var thumbStartTranslationX = 0f

    // 模式切换动画管理器
    val thumbAnimationManager = ThumbAnimationManager()

    var vpnLaunchTime: Long = 0L

    // Set once the line-switch toast was shown for the current connection
    var lineSwitchToastShown = false

    // 网络可用时刷新用户初始化数据
    val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Acts only on the change from unavailable to available. With several networks, an
            // onAvailable that arrives while the flag is already true does nothing.
            if (!isNetworkAvailable) {
                isNetworkAvailable = true
                val params = RequestHelper.buildCommonParams(YunbaoApplication.application)
                // postValue is used because ConnectivityManager delivers these callbacks on its
                // own thread, not the main thread. The second member of the pair is always true
                // here.
                homeViewModel.initDataRequest.postValue(Pair(params, true))
            }
        }

        override fun onLost(network: Network) {
            // Clearing the flag lets the next onAvailable refresh the init data again.
            isNetworkAvailable = false
        }
    }

    /**
     * Kept in a field, separately from observerPairs, so that onDestroy can remove it once more.
     * LiveData ignores removal of an observer it no longer holds.
     */
    var homeStatusObserver: ResultObserver? = null

    /**
     * Created by startTrialVipCountDown. It is not tied to any lifecycle, so onStop, onDestroyView
     * and onDestroy each cancel it.
     */
    var trialCountDownTimer: CountDownTimer? = null

    fun observeAndTrack(liveData: LiveData<*>, observer: Observer<*>) {
        // Uses viewLifecycleOwner, so this must only be called while a view exists; the getter
        // throws otherwise. The cast only widens the generic type so the observer can be passed to
        // observe.
        @Suppress("UNCHECKED_CAST")
        liveData.observe(viewLifecycleOwner, observer as Observer<Any?>)
        observerPairs.add(Pair(liveData, observer))
    }

    fun adjustLayoutForScreenSize() {
        try {
            val bottomNav = requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)

            if (bottomNav != null) {
                // 获取底部导航的屏幕位置
                val location = IntArray(2)
                // Screen coordinates put both views in one coordinate space even though they sit
                // under different parents.
                bottomNav.getLocationOnScreen(location)
                val bottomNavY = location[1]

                // 计算安全页面边界（底部导航上方20dp）
                val BOTTOM_NAV_MARGIN = Utils.dpToPx(requireContext(), 20)  // 安全边距
                val safeBottomY = bottomNavY - BOTTOM_NAV_MARGIN

                // 获取模式切换布局
                val layoutSlogan = getView()?.findViewById<RelativeLayout>(R.id.mode_switch_layout)

                // The switch is made visible before measuring. Without the mode_switch_layout
                // view, nothing is adjusted.
                layoutSlogan?.let { slogan ->
                    // 确保模式切换布局可见
                    slogan.visibility = View.VISIBLE

                    // 获取模式切换布局的屏幕位置
                    val sloganLocation = IntArray(2)
                    slogan.getLocationOnScreen(sloganLocation)
                    val sloganBottomY = sloganLocation[1] + slogan.height

                    // 1. 检查是否超出安全边界
                    if (sloganBottomY > safeBottomY) {
                        // 计算需要向上移动的距离
                        val requiredMove = sloganBottomY - safeBottomY

                        // 2. 获取所有相关视图
                        val contentFlow = getView()?.findViewById<FrameLayout>(R.id.connect_btn)
                        val infoCard = getView()?.findViewById<RelativeLayout>(R.id.line_info_layout)
                        // Both connect_btn and line_info_layout must be found, or the overflow is
                        // left as is.
                        if (contentFlow != null && infoCard != null) {
                            // If the height is WRAP_CONTENT (-2) or MATCH_PARENT (-1), the
                            // subtraction goes negative and max yields the 180 dp floor.
                            val currentHeight = contentFlow.layoutParams.height
                            val sloganParams = slogan.layoutParams as ConstraintLayout.LayoutParams
                            val oldTopMargin = sloganParams.topMargin

                            // 按比例分配：70% 由连接按钮高度承担，30% 由模式切换布局上边距承担
                            val sloganMoveUp = (requiredMove * 0.3).toInt()

                            // 新的高度 = 当前高度 - 减少量
                            val newFlowHeight = max(Utils.dpToPx(requireContext(), 180), currentHeight - (0.7 * requiredMove).toInt())  // 保留最小高度
                            val powerStatusView = getView()?.findViewById<TextView>(R.id.power_status)
                            contentFlow.layoutParams.height = newFlowHeight

                            // Changing the height field of an existing params object does not
                            // trigger a layout pass by itself. Assigning slogan.layoutParams below
                            // does trigger one.
                            contentFlow.requestLayout()  // 重要：请求重新布局

                            // 减小模式切换布局的上边距，使其整体上移
                            val topMargin = max(Utils.dpToPx(requireContext(), 24), oldTopMargin - sloganMoveUp)
                            sloganParams.topMargin = topMargin
                            slogan.layoutParams = sloganParams
                            if (powerStatusView != null) {
                                // Hooks a layout-change callback on the status text, bound to the
                                // view lifecycle, after the resize has been applied.
                                powerStatusView.onLayoutChanged(
                                    viewLifecycleOwner,
                                    SwitchCallbackFunction(powerStatusView, this, 3)
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // This method should not crash the app
            StringBuilderHelpers.logMessage("HomeFragment adjustLayoutForScreenSize error: ", e.message)
        }
    }

    /**
     * The back-press handler is created here because onViewCreated registers it and
     * onPause/onResume toggle isEnabled. All of those would throw if this lateinit were still
     * unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Handle back press
        backPressedCallback = BackPressedHandler(this)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container; the fragment manager adds the root itself.
        // The route mode is reloaded from storage each time a view is created.
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        // 初始化时从 MMKV 加载当前模式
        selectedRouteMode = MmkvDataManager.getRouteMode()
        return binding!!.root
    }

    override fun onDestroyView() {
        // Order matters. hideSpeedTestProgressOverlay returns early once binding is null, so
        // binding is cleared last.
        super.onDestroyView()

        // 移除所有已注册的观察者
        for ((liveData, observer) in observerPairs) {
            @Suppress("UNCHECKED_CAST")
            (liveData as LiveData<Any?>).removeObserver(observer as Observer<Any?>)
        }
        observerPairs.clear()

        // 停止动画
        buttonAnimationManager.stopAnimation()
        buttonAnimationManager.resetState()
        // Drops the manager's reference to the fragment-bound callback.
        buttonAnimationManager.callback = null

        trialCountDownTimer?.cancel()
        trialCountDownTimer = null

        // 移除全局VPN状态观察者
        YunbaoApplication.loadingState.removeObservers(viewLifecycleOwner)

        // 隐藏测速进度条
        hideSpeedTestProgressOverlay()
        speedTestProgressVisible = false

        binding = null
    }
    
    override fun onPause() {
        // Disabling the callback lets the activity's own back handling apply while this fragment
        // is paused.
        super.onPause()
        // Disable back press callback when fragment is paused to allow MainActivity to handle it
        backPressedCallback.isEnabled = false
        
        // Remove network callback - it will be re-registered in onResume
        try {
            // Pairs with the registration in onResume. unregisterNetworkCallback throws
            // IllegalArgumentException for a callback that is not registered; that case is caught
            // and printed.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // 停止按钮动画
        buttonAnimationManager.stopAnimation()

        // 隐藏测速进度条
        speedTestProgressVisible = false
        hideSpeedTestProgressOverlay()

        // 如果没有在请求VPN权限，才重置状态
        if (!isVpnPermissionRequested) {
            // Launching the system VPN permission screen pauses this fragment. Skipping the reset
            // keeps the connecting state alive until the result arrives.
            buttonAnimationManager.resetState()
        }
    }
    
    override fun onResume() {
        super.onResume()

        // VPN未连接时：正在连接或启动中则显示连接中状态，否则显示未连接状态
        if (YunbaoApplication.loadingState.value != true) {
            // A null loadingState counts as not connected. If a connection is still in progress
            // but the animation manager lost its connecting flag (for example after onPause
            // stopped it), the connecting visuals are restored. Otherwise the disconnected status
            // is shown, unless a start is under way.
            if ((isConnecting || isVpnStarting) && !buttonAnimationManager.isConnecting) {
                showConnectingState()
                buttonAnimationManager.isConnecting = true
            } else if (!isVpnStarting && !buttonAnimationManager.isConnecting) {
                buttonAnimationManager.setStatus(powerStatus, powerIcon, false)
            }
        }

        // Re-enable back press callback when fragment is resumed
        backPressedCallback.isEnabled = true

        // 每次进入时重置会员到期弹窗标志
        vipEndDialogShown = false

        // 检查是否有网络节点检测失败的状态
        if (MmkvDataManager.getUserMmkv()?.decodeBool("NODE_CHECK_FAILED_STATUS", false) == true) {
            // A null user store reads as id 0, which matches the initial
            // lastHandledNodeCheckTaskId. That case is therefore skipped.
            val nodeCheckFailedTaskIdSaved = MmkvDataManager.getUserMmkv()?.decodeLong("NODE_CHECK_FAILED_TASK_ID", 0L) ?: 0L
            handleNodeCheckFailure(nodeCheckFailedTaskIdSaved, "resume")
        }

        // 检查是否到期
        val trialVipEndTime = MmkvDataManager.getTrialVipEndTime()

        // 到达试用结束时间
        if (!Utils.isVipActive() && trialVipEndTime > 0 && Utils.isExpired(trialVipEndTime) && Utils.isExpired(MmkvDataManager.getLocalEndTime())) {
            // First branch: not VIP, a trial end time was set and has passed, and the local end
            // time has also passed. The trial is marked used before handleVipExpiry. The second
            // branch covers a trial time of 0 or an expired one. For example, trialVipEndTime 0
            // with an expired local end reaches handleVipExpiry without marking the trial used.
            MmkvDataManager.setTrialVipUsed(true)
            handleVipExpiry()
        } else if (!Utils.isVipActive() && (trialVipEndTime == 0L || Utils.isExpired(trialVipEndTime)) && Utils.isExpired(MmkvDataManager.getLocalEndTime())) {
            // 到达全部到期
            handleVipExpiry()
        }
        
        // Register network callback with common capability
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Registered on every resume and unregistered on every pause. The system reports an
        // already-connected matching network through onAvailable soon after registration.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)

        // 同步连接按钮初始状态，避免页面恢复后显示不一致
        updateConnectionUi()
        // 更新并显示试用期状态卡片（或在非试用期时隐藏）
        updateTrialStatus()

        // Check for pending deep link navigation
        val hasPendingNav = MmkvDataManager.getUserMmkv()?.decodeBool("PENDING_NAVIGATION_CONNECT", false) == true
        if (hasPendingNav) {
            // The flag is consumed before the URL is checked, so a deep link acts at most once
            // even when the URL is empty.
            MmkvDataManager.getUserMmkv()?.remove("PENDING_NAVIGATION_CONNECT")  // 清除标记，防止重复触发
            // takeIf turns a stored empty string into null, and then nothing below runs.
            val pendingUrl = MmkvDataManager.getAppMmkv()?.decodeString("PENDING_NAVIGATION_URL", "")?.takeIf { it.isNotEmpty() }
            
            pendingUrl?.let {
                // 检查VPN是否已连接
                val isVpnConnected = YunbaoApplication.loadingState.value == true
                if (isVpnConnected) {
                    // VPN已连接，直接执行导航
                    handlePendingNavigation()
                } else {
                    // VPN未连接，检查是否应该连接VPN
                    val savedServer = MmkvDataManager.getSelectedServer()
                    // A connection is attempted only if a server was saved earlier or automatic
                    // route selection is on.
                    val shouldConnectVpn = (!savedServer.isNullOrEmpty()) ||
                        (MmkvDataManager.getUserMmkv()?.decodeBool("AUTO_SELECT_ROUTE", false) == true)
                    
                    if (shouldConnectVpn) {
                        // 验证网络连接
                        if (!requireContext().isNetworkAvailable()) {
                            // Network and login are checked before any connecting flags are set,
                            // so a failure here leaves the button in its current state.
                            Toaster.show(R.string.toast_network_unavailable)
                        } else if (!Utils.isLoggedIn()) {
                            Utils.showLoginDialog(requireContext(), childFragmentManager, HomeDialogClickListener(this, 0))
                        } else {
                            // The flags are set before requestStartVpn because that call may open
                            // the permission screen. The pause and resume it causes then see the
                            // connecting flags.
                            isVpnStarting = true
                            showConnectingState()
                            buttonAnimationManager.isConnecting = true
                            isConnecting = true
                            // 请求VPN启动
                            requestStartVpn()

                            isVpnStarting = false
                        }
                    } else {
                        // 不应该连接VPN，清除导航URL
                        MmkvDataManager.getAppMmkv()?.remove("PENDING_NAVIGATION_URL")
                        // Without a route to connect with, the pending URL and title are dropped
                        // so they are not acted on at a later resume.
                        MmkvDataManager.getAppMmkv()?.remove("PENDING_NAVIGATION_TITLE")
                    }
                }
            }
        }

        // Also called from onViewCreated, so a layout-change hook is registered again on each
        // resume.
        observeLayoutChanges()


        // 如果有测速进度在进行，重新显示
        if (speedTestManager.isSpeedTestRunning()) {
            // The flag must be true before updateSpeedTestProgress runs, since that method hides
            // the toast and returns when the flag is false.
            speedTestProgressVisible = true
            val currentProgress = speedTestManager.getSpeedTestProgressPercent()
            updateSpeedTestProgress(currentProgress)
        } else {
            speedTestProgressVisible = false
            hideSpeedTestProgressOverlay()
        }
    }

    override fun onStop() {
        super.onStop()
        // Both timers are restarted by updateTrialStatus from onResume, so stopping them here only
        // pauses the display updates.
        trialCountDownTimer?.cancel()
        remainingTimeJob?.cancel()

        // Activity 真正结束时停止测速并清除待定状态
        val currentActivity = activity
        // Runs only when the activity is really finishing, not recreating for a configuration
        // change such as rotation. The toast belongs to the activity layout, so it is hidden at
        // once, without the fade used by hideSpeedTestProgressOverlay.
        if (currentActivity != null && currentActivity.isFinishing && !requireActivity().isChangingConfigurations) {
            speedTestManager.stopSpeedTestIfRunning()
            MmkvDataManager.setSpeedTestPending(false)
            speedTestProgressVisible = false
            activity?.findViewById<TextView>(R.id.speed_test_progress_toast)?.apply {
                animate().cancel()
                alpha = 0f
                visibility = View.GONE
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Register the back press callback
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)

        // 初始化连接管理器
        connectivityManager = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // 初始化ViewModels
        val handlerViewModelFactory = LoadingHandlerViewModelFactory(null)
        // Scoped to this fragment, so the same ViewModel instances come back when the view is
        // recreated. That is why old observers must be removed in onDestroyView.
        homeViewModel = ViewModelProvider(this, handlerViewModelFactory)[HomeViewModel::class.java]
        lineNodeViewModel = ViewModelProvider(this, handlerViewModelFactory)[LineNodeViewModel::class.java]
        productViewModel = ViewModelProvider(this, handlerViewModelFactory)[ProductViewModel::class.java]
        menuViewModel = ViewModelProvider(this, handlerViewModelFactory)[MenuViewModel::class.java]

        // 初始化UI组件
        val centerCircle = binding!!.circleCenter
        powerIcon = binding!!.power
        powerStatus = binding!!.powerStatus

        // 初始化动画管理器
        buttonAnimationManager = ButtonAnimationManager(requireContext())

        // The manager must exist before setStatus below and before any click can call
        // showConnectingState.
        buttonAnimationManager.callback = ButtonAnimationCallback(this)

        // 初始状态：默认隐藏状态文本和提示，避免闪烁；试用期由 updateTrialStatus() 控制显示
        binding!!.vipHintView.visibility = View.INVISIBLE
        // INVISIBLE rather than GONE keeps the space reserved, so the layout does not shift when
        // updateTrialStatus later shows these views.
        binding!!.endTimeText.visibility = View.INVISIBLE
        buttonAnimationManager.setStatus(powerStatus, powerIcon, false)

        // 观察加载状态
        YunbaoApplication.loadingState.observe(viewLifecycleOwner, Observer(HomeFragmentCallback(this, 2)))
        // Start broadcast message service
        broadcastViewModel.startMessageService()

        observeAndTrack(lineNodeViewModel.lineResults, InfoCacheObserver(0))

        observeAndTrack(productViewModel.result, InfoCacheObserver(1))

        observeAndTrack(menuViewModel.shareResult, InfoCacheObserver(2))

        observeAndTrack(lineNodeViewModel.detailResults, ResultObserver(this, 0))

        homeStatusObserver = ResultObserver(this, 1)
        // Tracked like the others and also stored in homeStatusObserver, so it can be removed
        // again in onDestroy.
        observeAndTrack(homeViewModel.initDataResults, homeStatusObserver!!)

        // 设置点击监听器
        centerCircle.setOnClickListener(HomeFragmentClickListener(this, 3))

        binding!!.connectButton.setOnClickListener(HomeFragmentClickListener(this, 4))

        // 直接操作切换开关
        modeSwitchTrack = view.findViewById<ImageView>(R.id.mode_switch_track)!!
        // The `!!` throws at once if the layout lacks these ids. updateModeSwitchState and
        // toggleRouteMode rely on these four fields.
        modeSwitchThumb = view.findViewById<ImageView>(R.id.mode_switch_thumb)!!
        tvModeFast = view.findViewById<TextView>(R.id.tv_mode_fast)!!
        tvModeGlobal = view.findViewById<TextView>(R.id.tv_mode_global)!!

        // 确保在布局完成后更新模式开关状态
        modeSwitchTrack.onLayoutChanged(viewLifecycleOwner, HomeFragmentCallback(this, 6))

        // 监听布局变化，动态调整按钮大小以适应小屏幕
        observeLayoutChanges()

    }

    // 布局变化监听
    fun observeLayoutChanges() {
        // Returns when there is no view, for example if onResume runs without one. Otherwise it
        // listens to the bottom navigation's layout if present, else to this fragment's root.
        val rootView = view ?: return

        // 查找 BottomNavigationView（可能为 null）
        val bottomNavView = activity?.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        if (bottomNavView == null) {
            // 如果找不到 BottomNavigationView，直接监听 HomeFragment 自身的布局变化
            rootView.onLayoutChanged(viewLifecycleOwner, HomeFragmentCallback(this, 5))
        } else {
            bottomNavView.onLayoutChanged(viewLifecycleOwner, SwitchCallbackFunction(rootView, this, 4))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清理观察者，避免内存泄漏
        homeStatusObserver?.let {
            // Removal is skipped when the observer was never created, because onViewCreated never
            // ran.
            homeViewModel.initDataResults.removeObserver(it)
            homeStatusObserver = null
        }
        // The timer may still be running if the view went away without onStop.
        trialCountDownTimer?.cancel()
        trialCountDownTimer = null
    }

    /**
     * 跳转注册页
     */
    fun openSignup() {
        val intent = Intent(requireContext(), SignupActivity::class.java)
        // The extra marks the launch source for SignupActivity. The result comes back through
        // signupLauncher.
        intent.putExtra("from_home_fragment", true) // 标识来自HomeFragment
        signupLauncher.launch(intent)
    }

    /**
     * Repeats every 5 s on the main thread, passing the end time while more than a day is left,
     * else the remaining seconds.
     */
    fun getRemainingTime(callback: (Long) -> Unit) {
        remainingTimeJob?.cancel()
        // Launched in the view lifecycle scope, so the loop is cancelled automatically when the
        // view is destroyed, in addition to the explicit cancels.
        remainingTimeJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The end time is read once. If it changes while the loop runs, the change is not
                // seen until getRemainingTime is called again.
                val endTimestamp = Utils.getCurrentEndTime() ?: 0L

                while (isActive) {
                    val currentTime = Utils.currentTimeSeconds()
                    // Remaining seconds are end minus now. A null end time becomes 0, so the
                    // remaining value is non-positive and the loop stops after its first tick.
                    val remainingTime = (endTimestamp - currentTime)

                    // 更新UI
                    withContext(Dispatchers.Main) {
                        // The callback receives one of two kinds of value. Example: end 1,000,000
                        // and now 900,000 leave 100,000 s, which is more than 86,400, so 1,000,000
                        // (the end time) is passed. At now 950,000, 50,000 (remaining seconds) is
                        // passed.
                        callback(if (remainingTime > 86400) endTimestamp else remainingTime)
                        tickCounter++
                        lastTickTimestampMs = System.currentTimeMillis()
                    }

                    // 每5秒更新一次
                    delay(5_000)

                    // 如果时间到了，跳出循环
                    if (remainingTime <= 0) break
                }
            } catch (e: Exception) {
                // A cancel() arriving during delay raises CancellationException, which this catch
                // also receives. The block then ends.
                e.printStackTrace()
            }
        }
    }

    /**
     * Handle node check failure
     */
    fun handleNodeCheckFailure(taskId: Long, source: String) {
        // Check if already handled
        if (taskId == lastHandledNodeCheckTaskId) {
            // One task id is handled only once. The id is recorded only after the notice has been
            // shown successfully.
            return
        }
        
        if (!isAdded) return
        
        val activity = requireActivity()
        // If the notice is not shown, the stored flag and id stay in place, so the next onResume
        // tries again.
        if (!NodeCheckUiNotifier.showNodeCheckFailed(activity)) {
            return
        }
        
        lastHandledNodeCheckTaskId = taskId
        
        // Clear saved state
        MmkvDataManager.getUserMmkv()?.remove("NODE_CHECK_FAILED_STATUS")
        MmkvDataManager.getUserMmkv()?.remove("NODE_CHECK_FAILED_TASK_ID")
        
        // Also removes the system notification for the same failure, so it does not linger after
        // the in-app notice.
        NotificationManagerCompat.from(requireContext()).cancel(NotificationUtil.NODE_CHECK_NOTIFICATION_ID)
    }

    /**
     * The share code is formatted into the message text. The dialog has a single confirm action
     * handled by ShareRewardListener.
     */
    fun showRecommendRewardDialog(shareCode: String) {
        // 使用 CommonDialogFragment
        CommonDialogFragment.newInstance(
            title = getString(R.string.dialog_title),
            message = getString(R.string.congratulate_share_tips, shareCode),
            cancelText = "", // no cancel button
            confirmText = getString(R.string.share_now),
            listener = ShareRewardListener(this)
        ).show(childFragmentManager, "NewIntervalDialogFragment")
    }

    /**
     * Shown by toggleRouteMode when the mode changes while connected. startConnection also calls
     * ReconnectListener.onConfirm directly, without this dialog.
     */
    fun showReconnectDialog() {
        CommonDialogFragment.newInstance(
            title = getString(R.string.switch_title),
            message = getString(R.string.switch_contents),
            cancelText = "", // no cancel button
            confirmText = getString(R.string.ok),
            listener = ReconnectListener(this)
        ).show(childFragmentManager, "switchReminderDialogFragment")
    }

    fun updateSpeedTestProgress(progressTextPercent: Int){
        // Three gates hide instead of update: no view, the overlay flag off or no test running,
        // and the fragment not resumed or not visible.
        if (!isAdded || binding == null) return
        val progressToast = activity?.findViewById<TextView>(R.id.speed_test_progress_toast)

        // 如果未显示或测速未在进行，隐藏进度条
        if (!speedTestProgressVisible || !speedTestManager.isSpeedTestRunning()) {
            hideSpeedTestProgressOverlay()

            return
        }

        // 页面不在前台或不可见时，隐藏进度条
        if (!isResumed || !isVisible) {
            hideSpeedTestProgressOverlay()
            return
        }

        val progressText = getString(R.string.searching_best_node, progressTextPercent)
        // 更新进度显示
        progressToast?.apply {
            // Cancels any running fade, including a fade-out started by
            // hideSpeedTestProgressOverlay, before the text is changed.
            animate().cancel()
            text = progressText

            // Fades in only from hidden or partly transparent. Example: a toast already at 40% and
            // fully opaque only has its text replaced.
            if (visibility != View.VISIBLE || alpha < 1f) {
                alpha = 0f
                visibility = View.VISIBLE
                animate().alpha(1f).setDuration(200).start()
            }
        }
    }

    fun setPowerStatusVisible(visible: Boolean){
        binding?.apply {
            // Only the hint view toggles. endTimeText is always made visible here.
            vipHintView.visibility = if(visible)View.VISIBLE else View.INVISIBLE
            endTimeText.visibility = View.VISIBLE
        }
    }

    /**
     * 更新试用期状态卡片（显示或隐藏），并显示/更新倒计时
     */
    fun updateTrialStatus() {
        // Decides, in order: hide everything, VIP remaining time, paid VIP expired, trial
        // countdown, trial expired, and otherwise a remaining-time loop. Each path ends in one of
        // these displays.
        if (!isAdded) return
        val trialEndTime = MmkvDataManager.getTrialVipEndTime()
        val hasEverConnected = MmkvDataManager.getUserMmkv()?.decodeBool("EVER_CONNECTED_VPN", false) == true

        // 从未连接过VPN且没有有效试用期时，隐藏试用期UI
        if ((!hasEverConnected) && (trialEndTime <= 0 || Utils.isExpired(trialEndTime))) {
            binding?.apply {
                vipHintView.visibility = View.INVISIBLE
                endTimeText.visibility = View.INVISIBLE
                endTimeText.text = ""
            }

            return
        }

        // VIP有效：显示剩余时间
        if (Utils.isVipActive()) {
            setPowerStatusVisible(true)
            getRemainingTime(HomeFragmentCallback(this, 1))
            return
        } else if (Utils.hasPaidVip()
                   && Utils.isExpired(MmkvDataManager.getVipEndTime())) {
            // 付费VIP已到期
            setPowerStatusVisible(false)
            val expiredText = getString(R.string.end_time_tips)
            setPowerStatusText(expiredText)
            // 重置用户等级
            MmkvDataManager.setUserLevel(1)
            handleVipExpiry()
            // The dialog is shown at most once until onResume resets vipEndDialogShown.
            if (!vipEndDialogShown) {
                vipEndDialogShown = true
                val activity = requireContext()
                val dialogMessage = getString(R.string.dialog_vip_end_msg)
                val confirmText = getString(R.string.dialog_vip_end_confirm)
                Utils.showVipEndDialog(activity, childFragmentManager, dialogMessage, confirmText)
            }
        } else {
            // Outside the paid-expired case, the dialog flag is cleared so it can be shown again
            // later.
            vipEndDialogShown = false
            if (trialEndTime > 0){
                if(!Utils.isExpired(trialEndTime)){
                    // 试用期内：显示倒计时
                    setPowerStatusVisible(true)
                    startTrialVipCountDown()
                    return
                } else if (Utils.isExpired(trialEndTime)
                        && Utils.isExpired(MmkvDataManager.getLocalEndTime())) {
                    // 显示 VIP 已到期状态
                    setPowerStatusVisible(false)
                    val expiredText = getString(R.string.end_time_tips)
                    setPowerStatusText(expiredText)
                    return
                }
            }
            // Reached when there is no trial time, or when the trial expired but the local end
            // time has not. The remaining time is then shown through the 5-second loop instead.
            getRemainingTime(HomeFragmentCallback(this, 3))
        }
    }

    /**
     * Any previous timer is cancelled first, so only one countdown runs at a time.
     */
    fun startTrialVipCountDown() {
        // 取消之前的计时器
        trialCountDownTimer?.cancel()
        val endTimeText :String

        val trialEndTime = MmkvDataManager.getTrialVipEndTime()
        // 未设置结束时间，不启动倒计时
        if (trialEndTime == 0L) {
            // A trial time of 0 means no trial, and nothing is shown or started.
            return
        }

        // 检查是否已经到期
        if (Utils.isExpired(trialEndTime)) {
            // 试用已到期，标记为已使用
            MmkvDataManager.setTrialVipUsed(true)
            // An already-expired trial is marked used and handled as expired instead of counting
            // down.
            handleVipExpiry()
            return
        }
        setPowerStatusVisible(true)

        // Remaining seconds until the trial end, which is stored in seconds. It is positive here
        // because the expired case returned above.
        val remaining = (trialEndTime - Utils.currentTimeSeconds())

        val intervalMs = 1000L

        // 立即更新一次显示
        if (remaining > 24 * 60 * 60) { // 如果剩余时间超过1天
            // More than a day left shows the end date, converted from seconds to milliseconds for
            // formatDate. Otherwise it shows hours, minutes and seconds.
            endTimeText = TimeUtils.formatDate(trialEndTime * 1000)
        }else{
            endTimeText = TimeUtils.formatDurationHms(remaining)
        }

        setPowerStatusText(endTimeText)
        // 创建新的计时器
        trialCountDownTimer = object : CountDownTimer(remaining * 1000, intervalMs) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 90,000 s left shows the date until millisUntilFinished drops below
                // 86,400,000, about an hour later. After that it switches to a countdown
                // recomputed from the stored end time rather than from the timer's own value.
                if (millisUntilFinished > 24 * 60 * 60 * 1000) { // 如果剩余时间超过1天
                    val endTimeText = TimeUtils.formatDate(trialEndTime * 1000)
                    setPowerStatusText(endTimeText)
                } else {
                    val remainingSeconds = TimeUtils.computeRemainingSeconds(trialEndTime * 1000)
                    setPowerStatusText(TimeUtils.formatDurationHms(remainingSeconds))
                }
            }

            override fun onFinish() {
                // 试用已到期，标记为已使用
                MmkvDataManager.setTrialVipUsed(true)
                // Runs when the timer completes. onTick has no matching handler, so this is the
                // only place the trial is marked used from the timer.
                handleVipExpiry()
            }
        }
        trialCountDownTimer?.start()
    }

    fun setPowerStatusText(text: String?) {
        // Does nothing once the view is gone, so timer ticks that arrive after onDestroyView are
        // harmless.
        binding?.apply {
            endTimeText.text = text
        }
    }

    fun hideSpeedTestProgressOverlay() {
        if (!isAdded || binding == null) return
        // 查找进度条
        val progressToast = activity?.findViewById<TextView>(R.id.speed_test_progress_toast)
        progressToast?.apply {
            // Fades out only a toast that is fully opaque and visible. One still fading in (alpha
            // below 1) is not touched here.
            if (visibility == View.VISIBLE && alpha >= 1f) {
                animate().cancel()
                animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction {
                        // The end action sets both GONE and alpha 0, so the next
                        // updateSpeedTestProgress takes its fade-in path.
                        visibility = View.GONE
                        alpha = 0f
                    }
                    .start()
            }
        }
    }

    fun startConnection() {
        // Check if there's a pending speed test that should continue from line node page
        val isSpeedTestPending = MmkvDataManager.getUserMmkv()?.decodeBool("SPEED_TEST_PENDING", false) == true
        
        // SPEED_TEST_PENDING is set by startVpnConnection before it requests permission. When the
        // flag is found here, it is cleared and the speed test runs instead of a new selection.
        if (isSpeedTestPending) {
            // 清除标记，开始测速
            MmkvDataManager.setSpeedTestPending(false)
            showConnectingState()
            buttonAnimationManager.isConnecting = true
            isConnecting = true
            isVpnStarting = true
            
            val useServerInfo = MmkvDataManager.getUseServerInfo()
            updateSelectedLine(useServerInfo ?: "")
            
            speedTestManager.performSpeedTestFlow(requireContext(), HomeSpeedTestCallback(this))
            return
        }
        
        val autoSelect = MmkvDataManager.getUserMmkv()?.decodeBool("AUTO_SELECT_ROUTE", false) == true

        if (autoSelect) {
            // With automatic selection, nothing happens unless line info exists and no speed test
            // is running.
            if (MmkvDataManager.getLineInfo() != null && !speedTestManager.isSpeedTestRunning()) {
                // When already connected, reconnect (stop, then connect once stopped) behind a
                // progress dialog instead of a new connection.
                if (YunbaoApplication.loadingState.value==true){
                    Utils.showProgressDialog(requireContext())
                    // The reconnect runs in the view lifecycle scope, so it is cancelled if the
                    // view is destroyed first.
                    viewLifecycleOwner.lifecycleScope.launch {
                        ReconnectListener(this@HomeFragment).onConfirm()
                    }
                }else{
                    // 启动VPN连接
                    startVpnConnection()
                }
            }

        } else {
            val currentSelectedServer = MmkvDataManager.getSelectedServer()
            
            // Without a saved server, the line picker opens and its result returns through
            // lineNodeLauncher.
            if (currentSelectedServer.isNullOrEmpty()) {
                // 没有保存的服务器信息，打开线路选择页面
                startLineNodeActivity()
            }else{
                binding?.let {
                    // 禁用 circleCenter 并显示连接中动画，防止用户点击
                    it.circleCenter.isEnabled = false
                    showConnectingState()

                    // 延迟800ms后启动连接（使用已保存的节点）
                    Handler(Looper.getMainLooper()).postDelayed(DelayedStartTask(this, 1), 800)
                }
            }
        }
    }

    fun handleVipExpiry(){
        // 仅在VPN已连接时处理
        if (YunbaoApplication.loadingState.value == true) {
            val ctx = requireContext()
            Utils.showProgressDialog(ctx)
        }
    }

    fun startLineNodeActivity() {
        try {
            // 启动线路界面
            val intent = Intent(context, LineNodeActivity::class.java)
            // Intent(context, …) uses the nullable context. Any exception while launching is
            // printed and logged rather than thrown.
            lineNodeLauncher.launch(intent)

        } catch (e: Exception) {
            e.printStackTrace()
            StringBuilderHelpers.logMessage("启动线路界面失败: ", e.message)
        }
    }

    // 根据当前模式更新模式开关的位置和文字颜色
    fun updateModeSwitchState() {
        val ctx = context
        // Returns early when detached or without a view. The stored route mode then overrides the
        // in-memory value.
        if (ctx == null || binding == null) return

        selectedRouteMode = MmkvDataManager.getRouteMode()
        val trackWidth = modeSwitchTrack.width
        val thumbWidth = modeSwitchThumb.width
        // A width of 0 means layout has not run yet. The update is reposted to the thumb's message
        // queue and retried after layout.
        if (thumbWidth == 0) {
            // 尚未完成布局，稍后再更新
            modeSwitchThumb.post(DelayedStartTask(this, 0))
            return
        }

        if (selectedRouteMode == 0) {
            modeSwitchThumb.translationX = 0f
            tvModeFast.setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent))
            tvModeGlobal.setTextColor(ContextCompat.getColor(ctx, R.color.colorText))
            return
        }
        // Mode 1 puts the thumb at the far end. Example: a 200 px track and a 90 px thumb give a
        // translation of 110 px. Mode 0 puts it at 0, with the fast label accented.
        modeSwitchThumb.translationX = (trackWidth - thumbWidth).toFloat()
        tvModeFast.setTextColor(ContextCompat.getColor(ctx, R.color.colorText))
        tvModeGlobal.setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent))
    }

    fun toggleRouteMode() {

        // The travel distance is read at call time, so the switch must already be laid out.
        // Otherwise the width difference is 0 and the thumb does not move.
        val totalDistance = modeSwitchTrack.width - modeSwitchThumb.width

        // Update selected mode to the target
        selectedRouteMode = if (selectedRouteMode == 0) 1 else 0

        // Save selected mode to MMKV
        MmkvDataManager.secureStore.putInt("ROUTE_MODE", selectedRouteMode)

        val targetX = if (selectedRouteMode == 0) 0f else totalDistance.toFloat()

        // The animation starts from the current translation, so a toggle during a running
        // animation continues from where the thumb is.
        val currentPosition = modeSwitchThumb.translationX


        // 使用统一的动画管理器
        thumbAnimationManager.animateThumb(
            modeSwitchThumb,
            modeSwitchTrack,
            currentPosition,
            targetX,
            tvModeFast,
            tvModeGlobal
        )

        // 根据当前连接状态弹窗
        if(YunbaoApplication.loadingState.value == true){
            // When connected, a mode change needs a reconnect, so the dialog is offered.
            showReconnectDialog()
        }
    }

    fun startVpnConnection() {
        // 先检查是否需要VPN权限，避免VPN启动过程中中断测速
        val intent = VpnService.prepare(requireContext())

        // VpnService.prepare returns an intent only when the user has not yet granted VPN
        // permission. null means permission is already held.
        if (intent != null) {
            // 需要VPN权限，先请求权限
            try {
                showConnectingState()
                buttonAnimationManager.isConnecting = true
                isConnecting = true
                isVpnStarting = true
                // 保存选中的服务器信息（用于重连）
                val useServerInfo = MmkvDataManager.getUseServerInfo()
                updateSelectedLine(useServerInfo ?: "")

                // 标记测速待定，并请求VPN权限
                MmkvDataManager.setSpeedTestPending(true)
                isVpnPermissionRequested = true
                vpnPermissionLauncher.launch(intent)

            } catch (e: ActivityNotFoundException) {
                // 捕获异常，表示没有应用可以处理 VPN 权限请求
                if (isAdded) {
                    // 显示一个对话框提示用户
                    val dialogTitle = getString(R.string.dialog_title)
                    val dialogMessage = getString(R.string.error_vpn_permission_dialog_not_found)
                    val dialogButton = getString(R.string.noted)

                    CommonDialogFragment.newInstance(
                        title = dialogTitle,
                        message = dialogMessage,
                        cancelText = "",
                        confirmText = dialogButton,
                        listener = PermissionErrorListener()
                    ).show(childFragmentManager, "vpnNotFoundDialog")
                }

                // 更新UI状态，表示VPN未启动
                buttonAnimationManager.resetState()
                isConnecting = false
                isVpnStarting = false
                if (isAdded) {
                    binding?.let {
                        it.powerStatus.text = getString(R.string.disconnected)
                    }
                    // VPN未连接且未在启动中时，恢复未连接状态
                    if (YunbaoApplication.loadingState.value != true && !isVpnStarting) {
                        buttonAnimationManager.setStatus(powerStatus, powerIcon, false)
                    }
                }
                // 清除因权限失败导致的测速待定标记，避免后续误判为已启动VPN
                MmkvDataManager.setSpeedTestPending(false)
            }
        } else {
            // VPN权限已经授予，直接开始测速
            showConnectingState()
            buttonAnimationManager.isConnecting = true
            isConnecting = true
            // With permission already held, no pending flag is set and the speed test starts at
            // once.
            isVpnStarting = true
            // 保存选中的服务器信息
            val useServerInfo = MmkvDataManager.getUseServerInfo()
            updateSelectedLine(useServerInfo ?: "")
            // 启动测速流程
            speedTestManager.performSpeedTestFlow(requireContext(), HomeSpeedTestCallback(this))
        }
    }

    /**
     * The URL and title are removed before the post, so a second call before the delay finds
     * nothing.
     */
    fun handlePendingNavigation() {
        // 读取 MMKV 中保存的导航URL
        val pendingUrl = MmkvDataManager.getAppMmkv()?.decodeString("PENDING_NAVIGATION_URL", "")?.takeIf { it.isNotEmpty() }

        pendingUrl?.let {
            // 清除 MMKV 中的临时数据，防止重复触发
            MmkvDataManager.getAppMmkv()?.remove("PENDING_NAVIGATION_URL")
            MmkvDataManager.getAppMmkv()?.remove("PENDING_NAVIGATION_TITLE")

            // 延迟 500ms 执行导航，等待首页UI完全加载完成
            Handler(Looper.getMainLooper()).postDelayed(DispatchRunnable(this, it, 8), 500)
        }
    }

    fun showConnectingState() {
        // 仅更新VPN状态文本
        buttonAnimationManager.startAnimation(powerIcon)

        // Strings and colours come from the context given to ButtonAnimationManager in
        // onViewCreated.
        val context = buttonAnimationManager.context
        powerStatus.text = context.getString(R.string.connecting)
        powerStatus.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.signal_green))

        // Both connecting flags are set here as well, so callers that set them again only repeat
        // the same values.
        buttonAnimationManager.isConnecting = true
        isConnecting = true
    }

    fun updateSelectedLine(serverInfo: String) {
        // Empty or short strings leave the line display unchanged. At least four fields separated
        // by "|" are required.
        if (serverInfo.isEmpty()) return
        // 格式：id|名称|国家代码|...
        val parts = serverInfo.split("|")
        if (parts.size < 4) return
        // The id "-1" stands for automatic selection and shows the auto-match text with the
        // default icon.
        if (parts[0] == "-1") {
            binding!!.lineNameText.text = getString(R.string.auto_match_fastest_line)
            binding!!.lineIcon.setImageResource(R.drawable.home_line_icon)
            return
        }
        // The code takes the name from index 3 and the country code from index 2. Example:
        // "12|a|JP|Tokyo" shows "Tokyo" with the flag looked up for "JP".
        val lineName = parts[3]
        val countryCode = parts[2]
        binding!!.lineNameText.text = lineName
        binding!!.lineIcon.setImageResource(Utils.getFlagResId(requireContext(), countryCode))
    }

    fun updateConnectionUi() {
        val useServer = MmkvDataManager.getUseServerInfo()
        // A saved server shows its line; otherwise the select-route prompt and default icon are
        // shown.
        if (!useServer.isNullOrEmpty()) {
            updateSelectedLine(useServer)
        } else {
            binding!!.lineNameText.text = getString(R.string.select_route)
            binding!!.lineIcon.setImageResource(R.drawable.home_line_icon)
        }

        // 根据模式切换开关状态
        modeSwitchTrack.onLayoutChanged(viewLifecycleOwner, HomeFragmentCallback(this, 4))

        // 根据当前 VPN 连接状态更新按钮状态
        if (YunbaoApplication.loadingState.value == true) {
            // Status priority is connected, then connecting, then disconnected. Only the connected
            // case also changes the power icon.
            binding!!.power.setImageResource(R.drawable.action_icon_on)
            binding!!.powerStatus.text = getString(R.string.connected)
            return
        } 

        if (isConnecting) {
            // 仅更新VPN状态文本
            binding!!.powerStatus.text = getString(R.string.connecting)
            return
        }

        // 默认显示断开状态文本
        binding!!.powerStatus.text = getString(R.string.disconnected)

    }

    fun requestStartVpn() {
        val intent = VpnService.prepare(requireContext())
        // With permission already held, this goes straight into startConnection. Unlike
        // startVpnConnection, it sets neither SPEED_TEST_PENDING nor isVpnPermissionRequested
        // before launching the request.
        if (intent == null) {
            // 已有VPN权限，直接继续连接流程
            startConnection()
        } else {
            try {
                vpnPermissionLauncher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                // 捕获异常，表示没有应用可以处理 VPN 权限请求
                if (isAdded) {
                    // 显示一个对话框提示用户
                    val dialogTitle = getString(R.string.dialog_title)
                    val dialogMessage = getString(R.string.error_vpn_permission_dialog_not_found)
                    val dialogButton = getString(R.string.noted)

                    CommonDialogFragment.newInstance(
                        title = dialogTitle,
                        message = dialogMessage,
                        cancelText = "",
                        confirmText = dialogButton,
                        listener = RequestStartVpnErrorListener()
                    ).show(childFragmentManager, "vpnNotFoundDialog")
                }

                // 更新UI状态，表示VPN未启动
                buttonAnimationManager.resetState()
                // On a missing permission handler, the connecting flags and button state are
                // rolled back so the screen shows disconnected.
                isConnecting = false
                isVpnStarting = false
                if (isAdded) {
                    binding?.let {
                        it.powerStatus.text = getString(R.string.disconnected)
                    }
                    // VPN未连接且未在启动中时，恢复未连接状态
                    if (YunbaoApplication.loadingState.value != true && !isVpnStarting) {
                        buttonAnimationManager.setStatus(powerStatus, powerIcon, false)
                    }
                }
            }
        }
    }
}
