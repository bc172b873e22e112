/*
 * Wraps the AMap navigation SDK for a UTS module: it owns a FrameLayout holding an AMapNaviView,
 * calculates drive, walk, ride and truck routes from JSON parameter strings, starts GPS or
 * simulated navigation, and forwards SDK listener events to the single onNaviCallback as
 * UTSJSONObjects tagged with an "event" key. Every route request passes through
 * executeRouteCalculation, which holds it until onInitNaviSuccess if the SDK is not ready yet.
 * Each route type then switches the view between drive and travel mode on the UI thread before
 * calling the SDK. onStartNavi turns on background location with an ongoing notification, and
 * stopping, arrival or the end of simulation turn it off again. destroy tears everything down,
 * including the shared AMapNavi instance, and the host must forward onResume and onPause to the
 * view.
 */
package uts.sdk.modules.powAmapall

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log
import android.widget.FrameLayout

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviListener
import com.amap.api.navi.AMapNaviView
import com.amap.api.navi.AMapNaviViewListener
import com.amap.api.navi.enums.NaviType
import com.amap.api.navi.model.AMapCalcRouteResult
import com.amap.api.navi.model.AMapCarInfo
import com.amap.api.navi.model.AMapLaneInfo
import com.amap.api.navi.model.AMapModelCross
import com.amap.api.navi.model.AMapNaviCameraInfo
import com.amap.api.navi.model.AMapNaviCross
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.AMapNaviRouteNotifyData
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo
import com.amap.api.navi.model.AMapServiceAreaInfo
import com.amap.api.navi.model.AimLessModeCongestionInfo
import com.amap.api.navi.model.AimLessModeStat
import com.amap.api.navi.model.NaviInfo
import com.amap.api.navi.model.NaviLatLng

import io.dcloud.uts.UTSJSONObject

/**
 * 高德全能模块原生导航实现
 * 使用 NaviView 渲染高德导航UI
 * 支持后台定位
 */
class PowAmapNaviImpl(private val activity: Activity) : AMapNaviListener, AMapNaviViewListener {

    // 包含 NaviView 的容器
    val containerView: FrameLayout = FrameLayout(activity)

    // 高德导航视图
    var naviView: AMapNaviView? = null

    // 高德导航核心
    private var aMapNavi: AMapNavi? = null

    // 导航是否已初始化（等待 onInitNaviSuccess 回调）
    private var isNaviInitialized = false

    // 待处理的路线计算请求（在初始化完成后执行）
    private var pendingRouteCalculation: (() -> Unit)? = null

    // 回调函数
    var onNaviCallback: ((UTSJSONObject) -> Unit)? = null

    // 当前导航类型
    private var currentNaviType = "drive"

    // NaviView 当前初始化的模式 (true=步行, false=驾车, null=未初始化)
    private var isNaviViewInitializedForTravelMode: Boolean? = null

    // 是否已发送过成功回调
    private var hasRouteSuccessSent = false

    // 后台定位客户端
    private var locationClient: AMapLocationClient? = null

    // 后台定位服务是否已启用
    private var isBackgroundEnabled = false

    // 宿主是否处于前台（onResume 之后、onPause 之前），重建的 NaviView 据此恢复
    private var isResumed = false

    // 通知相关常量
    companion object {
        /**
         * Passed as the notification id to AMapLocationClient.enableBackgroundLocation, so every
         * enable cycle reuses the same ongoing notification slot.
         */
        private const val NOTIFICATION_ID = 20003
        private const val CHANNEL_ID_SUFFIX = ".navi"

        // 通知管理器单例
        private var notificationManager: NotificationManager? = null
        /**
         * Companion state is shared by every instance in the process, so the channel is created at
         * most once per process, even across destroy and re-creation of this class.
         */
        private var isChannelCreated = false

        // 共享的 AMapNavi 是否已回调过 onInitNaviSuccess（该回调只发一次），destroy 时复位
        private var isEngineInitialized = false
    }

    /**
     * The order matters here: the shared navi object is fetched and configured before initNaviView
     * runs, because initNaviView calls setIsNaviTravelView on it.
     */
    init {
        println("PowAmapNavi: 开始初始化导航组件")

        try {
            // 使用单例模式获取 AMapNavi
            aMapNavi = AMapNavi.getInstance(activity.applicationContext)

            // 先停止旧的导航，释放资源
            try {
                // getInstance can hand back an instance still driven by an earlier wrapper, so any
                // navigation already running on it is stopped before this object registers as a
                // listener.
                aMapNavi?.stopNavi()
                println("PowAmapNavi: 已停止旧导航")
            } catch (e: Exception) {
                println("PowAmapNavi: 停止旧导航时出错: ${e.message}")
            }

            // 添加导航监听
            aMapNavi?.addAMapNaviListener(this)

            // 配置导航参数 - 使用内置TTS语音播报
            aMapNavi?.setUseInnerVoice(true) // 启用内置语音播报

            // 模拟导航速度设置
            aMapNavi?.setEmulatorNaviSpeed(60)

            println("PowAmapNavi: aMapNavi 创建完成: $aMapNavi")

            // 检查是否已经初始化完成（单例模式下可能之前已初始化）
            if (aMapNavi?.isGpsReady() == true || isEngineInitialized || amapInited) {
                // When the reused instance already reports ready, or already reported its one
                // onInitNaviSuccess to another listener, requests are run immediately instead of
                // being queued for onInitNaviSuccess.
                println("PowAmapNavi: AMapNavi 已经初始化完成（单例重用）")
                isNaviInitialized = true
            }
        } catch (e: Exception) {
            // Failures are only logged; aMapNavi may then stay null, every later ?. call on it
            // becomes a no-op, and initNaviView below still builds the view.
            println("PowAmapNavi: 初始化异常: ${e.message}")
            e.printStackTrace()
        }

        // 初始化 NaviView（默认驾车模式）
        initNaviView(false)
    }

    /**
     * 初始化 NaviView（根据导航类型设置模式）
     * @param isTravelMode true=步行/骑行(Travel视图), false=驾车(DriveView)
     */
    private fun initNaviView(isTravelMode: Boolean) {
        println("PowAmapNavi: initNaviView 被调用, isTravelMode=$isTravelMode, 当前isNaviViewInitializedForTravelMode=$isNaviViewInitializedForTravelMode")

        // 如果已经是相同模式，跳过
        if (isNaviViewInitializedForTravelMode == isTravelMode && naviView != null) {
            println("PowAmapNavi: NaviView 已经为当前模式初始化，跳过")
            // Returns early only when a view exists and was built for the requested mode; a null
            // mode, as at construction, always builds one.
            return
        }

        // 在创建NaviView之前设置视图模式
        aMapNavi?.setIsNaviTravelView(isTravelMode)
        // The travel-view flag is set on the shared navi object before the old view is torn down
        // and the new one created, so the new view is built in the requested mode.
        println("PowAmapNavi: 设置 setIsNaviTravelView($isTravelMode)")

        // 如果已经有NaviView，先销毁
        naviView?.let {
            // The old view is destroyed and detached before a replacement is added, so the
            // container never holds more than one navi view.
            println("PowAmapNavi: 销毁旧的 NaviView")
            it.onDestroy()
            containerView.removeView(it)
        }

        // 创建新的 NaviView
        naviView = AMapNaviView(activity)
        // onCreate gets no saved state; the view is always started fresh.
        naviView?.onCreate(null)
        // A view rebuilt while the host is in the foreground is resumed at once.
        if (isResumed) naviView?.onResume()
        naviView?.setAMapNaviViewListener(this)
        println("PowAmapNavi: naviView 创建完成: $naviView")

        // 设置 NaviView 填充整个容器
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // The view fills the container, so callers size and place containerView, not the navi
        // view.
        containerView.addView(naviView, layoutParams)

        // 设置 NaviView 选项
        val options = naviView?.getViewOptions()
        // The options object is read from the view, changed, and written back; setViewOptions
        // applies the change.
        options?.setSettingMenuEnabled(false) // 隐藏设置菜单
        naviView?.setViewOptions(options)

        // 如果是步行模式，设置导航视图模式
        if (isTravelMode) {
            // This navi mode is applied only for travel views; drive views keep the SDK default.
            naviView?.setNaviMode(1)
        }

        // The mode is recorded only after the new view is attached; the route methods compare
        // against it to decide whether a rebuild is needed.
        isNaviViewInitializedForTravelMode = isTravelMode
        println("PowAmapNavi: NaviView 初始化完成, isTravelMode=$isTravelMode")
    }

    /**
     * 获取应用名称
     */
    private fun getApplicationName(): String {
        // Prefers the label resource so the name is localized. With labelRes 0 it falls back to
        // nonLocalizedLabel, and then to the fixed "导航" text when that is null too.
        val applicationInfo = activity.applicationContext.applicationInfo
        val stringId = applicationInfo.labelRes
        return if (stringId == 0) {
            applicationInfo.nonLocalizedLabel?.toString() ?: "导航"
        } else {
            activity.applicationContext.getString(stringId)
        }
    }

    /**
     * 构建后台通知
     */
    private fun buildNotification(title: String): Notification {
        val context = activity.applicationContext
        // The channel id is derived from the package, e.g. "com.example.app" gives
        // "com.example.app.navi".
        val channelId = "${context.packageName}$CHANNEL_ID_SUFFIX"

        // 创建通知渠道 (Android O+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The manager is looked up lazily and cached in the companion; it is only needed for
            // channel creation on Android O and above.
            if (notificationManager == null) {
                notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }

            // IMPORTANCE_LOW keeps the ongoing notification silent; after the first creation the
            // isChannelCreated flag skips this block.
            if (!isChannelCreated) {
                val channel = NotificationChannel(
                    channelId,
                    "导航服务",
                    NotificationManager.IMPORTANCE_LOW // 使用低优先级，不发出声音
                )
                channel.enableLights(true)
                channel.lightColor = Color.BLUE
                channel.setShowBadge(false)
                channel.description = "导航后台运行通知"
                notificationManager?.createNotificationChannel(channel)
                isChannelCreated = true
                println("PowAmapNavi: 通知渠道已创建")
            }
        }

        // 创建 Intent，点击通知返回应用
        val intent = activity.intent?.apply {
            // The activity's own launch intent object is reused and its flags are set on it; only
            // when the activity has no intent is an explicit intent for the same activity class
            // built.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        } ?: Intent(context, activity.javaClass).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated builds update one PendingIntent
        // rather than adding new ones; FLAG_IMMUTABLE is required for PendingIntents on Android 12
        // and above.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 获取应用图标
        val iconDrawable = context.applicationInfo.loadIcon(context.packageManager)
        // Only a BitmapDrawable yields a bitmap; other drawables such as adaptive icons give null,
        // and the notification then has no large icon.
        val bitmap = if (iconDrawable is BitmapDrawable) {
            iconDrawable.bitmap
        } else null

        // Android O and above need the channel-aware builder; older versions use the deprecated
        // constructor, hence the suppression below.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            Notification.Builder(context)
        }

        @Suppress("DEPRECATION")
        builder.setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(getApplicationName())
            .setContentText(title)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .setOngoing(true) // 设为不可滑动取消

        // setLargeIcon is skipped rather than given null when no bitmap could be taken from the
        // app icon.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
        }

        return builder.build()
    }

    /**
     * 启用后台定位服务
     */
    fun enableBackgroundLocation() {
        // Idempotent: onStartNavi calls this on every start, and repeated starts while the service
        // is active do nothing.
        if (isBackgroundEnabled) {
            println("PowAmapNavi: 后台定位服务已启用，跳过")
            return
        }

        try {
            println("PowAmapNavi: 启用后台定位服务")

            // 创建或获取定位客户端
            if (locationClient == null) {
                // The privacy-show and privacy-agree calls are made before the location client is
                // constructed.
                AMapLocationClient.updatePrivacyShow(activity.applicationContext, true, true)
                AMapLocationClient.updatePrivacyAgree(activity.applicationContext, true)

                // The client is created once and reused across enable and disable cycles; only
                // destroy releases it and sets it back to null.
                locationClient = AMapLocationClient(activity.applicationContext)

                val option = AMapLocationClientOption()
                option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                // The interval is in milliseconds, so high-accuracy fixes are requested every 2
                // seconds, without address lookup.
                option.interval = 2000
                option.isNeedAddress = false

                locationClient?.setLocationOption(option)
            }

            // 根据导航类型设置通知标题
            val notifyText = when (currentNaviType) {
                "ride" -> "骑行导航中"
                "walk" -> "步行导航中"
                "truck" -> "货车导航中"
                else -> "驾车导航中"
            }

            // 启用后台定位
            val notification = buildNotification(notifyText)
            // The notification title follows currentNaviType, which the last route calculation
            // set, e.g. "truck" gives "货车导航中".
            locationClient?.enableBackgroundLocation(NOTIFICATION_ID, notification)
            locationClient?.startLocation()

            // The flag is set only after both calls return; if either throws, it stays false and
            // the next call retries with the client already created.
            isBackgroundEnabled = true
            println("PowAmapNavi: 后台定位服务已启用，通知标题: $notifyText")
        } catch (e: Exception) {
            println("PowAmapNavi: 启用后台定位服务失败: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 禁用后台定位服务
     */
    fun disableBackgroundLocation() {
        // Called from stopNavi, destroy, onEndEmulatorNavi and onArriveDestination, so repeated
        // calls must be harmless; when nothing is enabled it returns at once.
        if (!isBackgroundEnabled) {
            println("PowAmapNavi: 后台定位服务未启用，跳过")
            return
        }

        try {
            println("PowAmapNavi: 禁用后台定位服务")

            locationClient?.stopLocation()
            // The client itself is kept alive here so a later enableBackgroundLocation can reuse
            // it.
            locationClient?.disableBackgroundLocation(true)

            isBackgroundEnabled = false
            println("PowAmapNavi: 后台定位服务已禁用")
        } catch (e: Exception) {
            println("PowAmapNavi: 禁用后台定位服务失败: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 执行路线计算（带初始化检查）
     */
    private fun executeRouteCalculation(calculation: () -> Unit) {
        // isNaviInitialized is set by onInitNaviSuccess, or by the constructor when the shared
        // instance already reports ready.
        if (isNaviInitialized) {
            println("PowAmapNavi: AMapNavi已初始化，直接执行路线计算")
            calculation()
        } else {
            println("PowAmapNavi: AMapNavi未初始化，缓存路线计算请求")
            // Only one request is queued: if a drive and then a walk request both arrive before
            // initialization, only the walk calculation runs later.
            pendingRouteCalculation = calculation
            // 通知前端正在等待初始化
            sendCallback("calculateRoute", mapOf("status" to "waitingInit"))
        }
    }

    /**
     * 计算驾车路线
     */
    fun calculateDriveRoute(paramsJson: String) {
        executeRouteCalculation {
            doCalculateDriveRoute(paramsJson)
        }
    }

    /**
     * 实际执行驾车路线计算
     */
    private fun doCalculateDriveRoute(paramsJson: String) {
        // Any exception while parsing or building the request becomes an "error" event; exceptions
        // inside the posted UI-thread block are not caught here.
        try {
            // 重置成功标志
            hasRouteSuccessSent = false

            // optDouble yields NaN for missing or non-numeric keys, so absent coordinates reach
            // the SDK as NaN rather than throwing.
            val params = org.json.JSONObject(paramsJson)
            val startLat = params.optDouble("startLat")
            val startLng = params.optDouble("startLng")
            val endLat = params.optDouble("endLat")
            val endLng = params.optDouble("endLng")

            // The SDK takes lists of start and end points; each list here holds exactly one point.
            val sList = ArrayList<NaviLatLng>().apply {
                add(NaviLatLng(startLat, startLng))
            }
            val eList = ArrayList<NaviLatLng>().apply {
                add(NaviLatLng(endLat, endLng))
            }
            val wList = ArrayList<NaviLatLng>()

            // 解析途经点
            val wayPointsArray = params.optJSONArray("wayPoints")
            // Waypoints are optional; each entry must be an object with "lat" and "lng", and
            // getJSONObject throws for any other entry type, which the catch turns into an "error"
            // event.
            wayPointsArray?.let {
                for (i in 0 until it.length()) {
                    val wp = it.getJSONObject(i)
                    wList.add(NaviLatLng(wp.optDouble("lat"), wp.optDouble("lng")))
                }
            }

            // Strategy defaults to 0 when "strategy" is absent.
            var styleNum = params.optInt("strategy", 0)

            // 如果当前NaviView不是驾车模式，需要重新初始化
            if (isNaviViewInitializedForTravelMode != false) {
                // The rebuild branch runs when the view is in travel mode or was never built
                // (null); view work must happen on the UI thread, so the calculation is queued
                // after the rebuild there.
                println("PowAmapNavi: 驾车导航需要drive模式，重新初始化NaviView")
                activity.runOnUiThread {
                    initNaviView(false) // 驾车模式
                    doCalculateDriveRouteInternal(sList, eList, wList, styleNum)
                }
            } else {
                // The view is already in drive mode, so the calculation runs at once on the
                // caller's thread.
                doCalculateDriveRouteInternal(sList, eList, wList, styleNum)
            }

        } catch (e: Exception) {
            sendCallback("error", mapOf("message" to e.message))
        }
    }

    /**
     * 内部方法：执行驾车路线计算
     */
    private fun doCalculateDriveRouteInternal(
        sList: ArrayList<NaviLatLng>,
        eList: ArrayList<NaviLatLng>,
        wList: ArrayList<NaviLatLng>,
        styleNum: Int
    ) {
        // 上一次是货车路线时，车型恢复为小客车
        if (currentNaviType == "truck") aMapNavi?.setCarInfo(AMapCarInfo())
        // currentNaviType is set when a calculation is issued, not when it succeeds;
        // enableBackgroundLocation reads it for the notification title.
        currentNaviType = "drive"
        println("PowAmapNavi: 开始计算驾车路线, 策略=$styleNum")
        aMapNavi?.calculateDriveRoute(sList, eList, wList, styleNum)
        // This "calculating" event is sent right after the request is made, before any success or
        // failure listener event for it.
        sendCallback("calculateRoute", mapOf("type" to "drive", "status" to "calculating"))
    }

    /**
     * 计算步行路线
     */
    fun calculateWalkRoute(paramsJson: String) {
        executeRouteCalculation {
            doCalculateWalkRoute(paramsJson)
        }
    }

    /**
     * 实际执行步行路线计算
     */
    private fun doCalculateWalkRoute(paramsJson: String) {
        try {
            // 重置成功标志
            hasRouteSuccessSent = false

            val params = org.json.JSONObject(paramsJson)
            val startLat = params.optDouble("startLat")
            val startLng = params.optDouble("startLng")
            val endLat = params.optDouble("endLat")
            val endLng = params.optDouble("endLng")

            val startLatLng = NaviLatLng(startLat, startLng)
            val endLatLng = NaviLatLng(endLat, endLng)

            // 步行需要Travel视图
            if (isNaviViewInitializedForTravelMode != true) {
                // Walk needs a travel-mode view, so a drive-mode or never-built view is rebuilt
                // first on the UI thread.
                println("PowAmapNavi: 步行导航需要travel模式，重新初始化NaviView")
                activity.runOnUiThread {
                    initNaviView(true) // 步行模式
                    doCalculateWalkRouteInternal(startLatLng, endLatLng)
                }
            } else {
                doCalculateWalkRouteInternal(startLatLng, endLatLng)
            }

        } catch (e: Exception) {
            sendCallback("error", mapOf("message" to e.message))
        }
    }

    /**
     * 内部方法：执行步行路线计算
     */
    private fun doCalculateWalkRouteInternal(startLatLng: NaviLatLng, endLatLng: NaviLatLng) {
        currentNaviType = "walk"
        println("PowAmapNavi: 开始计算步行路线 from (${startLatLng.latitude}, ${startLatLng.longitude}) to (${endLatLng.latitude}, ${endLatLng.longitude})")
        // Unlike drive, walk takes single start and end points and no waypoints or strategy.
        aMapNavi?.calculateWalkRoute(startLatLng, endLatLng)
        sendCallback("calculateRoute", mapOf("type" to "walk", "status" to "calculating"))
    }

    /**
     * 计算骑行路线
     */
    fun calculateRideRoute(paramsJson: String) {
        executeRouteCalculation {
            doCalculateRideRoute(paramsJson)
        }
    }

    /**
     * 实际执行骑行路线计算
     */
    private fun doCalculateRideRoute(paramsJson: String) {
        try {
            // 重置成功标志
            hasRouteSuccessSent = false

            val params = org.json.JSONObject(paramsJson)
            val startLat = params.optDouble("startLat")
            val startLng = params.optDouble("startLng")
            val endLat = params.optDouble("endLat")
            val endLng = params.optDouble("endLng")

            val startLatLng = NaviLatLng(startLat, startLng)
            val endLatLng = NaviLatLng(endLat, endLng)

            // 骑行也需要Travel视图
            if (isNaviViewInitializedForTravelMode != true) {
                // Ride shares the travel-mode view with walk, so switching between walk and ride
                // never rebuilds the view.
                println("PowAmapNavi: 骑行导航需要travel模式，重新初始化NaviView")
                activity.runOnUiThread {
                    initNaviView(true) // 骑行模式
                    doCalculateRideRouteInternal(startLatLng, endLatLng)
                }
            } else {
                doCalculateRideRouteInternal(startLatLng, endLatLng)
            }

        } catch (e: Exception) {
            sendCallback("error", mapOf("message" to e.message))
        }
    }

    /**
     * 内部方法：执行骑行路线计算
     */
    private fun doCalculateRideRouteInternal(startLatLng: NaviLatLng, endLatLng: NaviLatLng) {
        currentNaviType = "ride"
        println("PowAmapNavi: 开始计算骑行路线 from (${startLatLng.latitude}, ${startLatLng.longitude}) to (${endLatLng.latitude}, ${endLatLng.longitude})")
        // Ride, like walk, takes single start and end points and no waypoints or strategy.
        aMapNavi?.calculateRideRoute(startLatLng, endLatLng)
        sendCallback("calculateRoute", mapOf("type" to "ride", "status" to "calculating"))
    }

    /**
     * 计算货车路线
     */
    fun calculateTruckRoute(paramsJson: String) {
        executeRouteCalculation {
            doCalculateTruckRoute(paramsJson)
        }
    }

    /**
     * 实际执行货车路线计算
     */
    private fun doCalculateTruckRoute(paramsJson: String) {
        try {
            // 重置成功标志
            hasRouteSuccessSent = false

            val params = org.json.JSONObject(paramsJson)
            val startLat = params.optDouble("startLat")
            val startLng = params.optDouble("startLng")
            val endLat = params.optDouble("endLat")
            val endLng = params.optDouble("endLng")

            val sList = ArrayList<NaviLatLng>().apply {
                add(NaviLatLng(startLat, startLng))
            }
            val eList = ArrayList<NaviLatLng>().apply {
                add(NaviLatLng(endLat, endLng))
            }

            // The truck request has its own default strategy of 4 when "strategy" is absent,
            // unlike drive's 0.
            val styleNum = params.optInt("strategy", 4) // 货车默认策略

            // 货车使用驾车模式（DriveView）
            if (isNaviViewInitializedForTravelMode != false) {
                // Truck uses the drive-mode view, so switching between drive and truck never
                // rebuilds it.
                println("PowAmapNavi: 货车导航需要drive模式，重新初始化NaviView")
                activity.runOnUiThread {
                    initNaviView(false) // 货车使用驾车模式
                    doCalculateTruckRouteInternal(sList, eList, styleNum)
                }
            } else {
                doCalculateTruckRouteInternal(sList, eList, styleNum)
            }

        } catch (e: Exception) {
            sendCallback("error", mapOf("message" to e.message))
        }
    }

    /**
     * 内部方法：执行货车路线计算
     */
    private fun doCalculateTruckRouteInternal(
        sList: ArrayList<NaviLatLng>,
        eList: ArrayList<NaviLatLng>,
        styleNum: Int
    ) {
        // The request goes through calculateDriveRoute with an empty waypoint list, so truck
        // routes never include waypoints.
        currentNaviType = "truck"
        // 车型设为货车（carType "1"），路线才会按货车限行计算
        aMapNavi?.setCarInfo(AMapCarInfo().apply { carType = "1" })
        println("PowAmapNavi: 开始计算货车路线, 策略=$styleNum")
        // 货车路线查询使用驾车API
        aMapNavi?.calculateDriveRoute(sList, eList, ArrayList<NaviLatLng>(), styleNum)
        sendCallback("calculateRoute", mapOf("type" to "truck", "status" to "calculating"))
    }

    /**
     * 启动真实GPS导航
     */
    fun startGPSNavi() {
        println("PowAmapNavi: startGPSNavi 被调用, aMapNavi = $aMapNavi, naviView = $naviView")
        // This startNavi event with type "GPS" is sent as soon as the request is made; onStartNavi
        // later sends a second startNavi event carrying naviType.
        aMapNavi?.startNavi(NaviType.GPS)
        sendCallback("startNavi", mapOf("type" to "GPS"))
    }

    /**
     * 启动模拟导航
     */
    fun startEmulatorNavi() {
        println("PowAmapNavi: startEmulatorNavi 被调用, aMapNavi = $aMapNavi, naviView = $naviView")
        // As with GPS, the front end receives this immediate event and, later, the listener's own
        // startNavi event.
        aMapNavi?.startNavi(NaviType.EMULATOR)
        sendCallback("startNavi", mapOf("type" to "EMULATOR"))
    }

    /**
     * 停止导航
     */
    fun stopNavi() {
        try {
            // Stopping also turns off background location; the "stopped" event is sent only if
            // neither call throws.
            aMapNavi?.stopNavi()
            // 停止导航时禁用后台定位
            disableBackgroundLocation()
            sendCallback("stopNavi", mapOf("status" to "stopped"))
        } catch (e: Exception) {
            println("PowAmapNavi: stopNavi error: ${e.message}")
        }
    }

    /**
     * 销毁导航
     */
    fun destroy() {
        // The order of teardown is: stop navigation, release location, unregister the listener,
        // destroy the view, then destroy the shared AMapNavi.
        try {
            // 停止导航
            aMapNavi?.stopNavi()
            // 禁用后台定位
            disableBackgroundLocation()
            // 销毁定位客户端
            locationClient?.onDestroy()
            // Setting the client to null makes a later enableBackgroundLocation build a new
            // client.
            locationClient = null
            // 移除监听
            aMapNavi?.removeAMapNaviListener(this)
            // 销毁 NaviView
            naviView?.onDestroy()
            naviView = null
            // 销毁单例
            AMapNavi.destroy()
            isEngineInitialized = false
            amapInited = false
            aMapNavi = null
            Log.d("PowAmapNavi", "导航已销毁")
        } catch (e: Exception) {
            Log.e("PowAmapNavi", "destroy error: ${e.message}")
        }
    }

    /**
     * 恢复导航（应用从后台返回）
     */
    fun onResume() {
        println("PowAmapNavi: onResume 被调用")
        // The host has to forward its lifecycle here; the navi view is not told about resume or
        // pause otherwise.
        isResumed = true
        naviView?.onResume()
    }

    /**
     * 暂停导航（应用进入后台）
     */
    fun onPause() {
        println("PowAmapNavi: onPause 被调用")
        isResumed = false
        naviView?.onPause()
    }

    /**
     * 发送回调到前端
     */
    private fun sendCallback(event: String, data: Map<String, Any?>) {
        // "event" is written first and then each data entry, so a data key named "event" would
        // overwrite it. For example, event "calculateRoute" with status "waitingInit" becomes
        // {event: calculateRoute, status: waitingInit}.
        val json = UTSJSONObject()
        json["event"] = event
        data.forEach { (key, value) ->
            json[key] = value
        }
        // With no callback set, the event is built and then dropped.
        onNaviCallback?.invoke(json)
    }

    // ==================== AMapNaviListener 回调实现 ====================

    override fun onInitNaviFailure() {
        println("PowAmapNavi: onInitNaviFailure 导航初始化失败")
        // A failure leaves any queued request in place; it stays queued until a later
        // onInitNaviSuccess or is replaced by a newer request.
        isNaviInitialized = false
        sendCallback("initNavi", mapOf("success" to false))
    }

    override fun onInitNaviSuccess() {
        println("PowAmapNavi: onInitNaviSuccess 导航初始化成功")
        // The flag is set before the queued request runs, so that request's own path through
        // executeRouteCalculation would run directly instead of queuing again.
        isNaviInitialized = true
        isEngineInitialized = true
        sendCallback("initNavi", mapOf("success" to true))

        // 执行等待中的路线计算请求
        pendingRouteCalculation?.let { pending ->
            println("PowAmapNavi: 执行待处理的路线计算")
            // The slot is cleared before invoking, so the queued calculation runs exactly once.
            pendingRouteCalculation = null
            pending.invoke()
        }
    }

    override fun onStartNavi(type: Int) {
        println("PowAmapNavi: 导航已开始, type=$type")
        // 启用后台定位
        enableBackgroundLocation()
        sendCallback("startNavi", mapOf("naviType" to type))
    }

    /**
     * Null locations are ignored; otherwise the coordinate, speed and bearing are forwarded as one
     * event.
     */
    override fun onLocationChange(location: AMapNaviLocation?) {
        location?.let {
            sendCallback("locationChange", mapOf(
                "lat" to it.coord.latitude,
                "lng" to it.coord.longitude,
                "speed" to it.speed,
                "bearing" to it.bearing
            ))
        }
    }

    /**
     * The one-argument overload is left empty; text is forwarded only through the overload that
     * also carries a type.
     */
    override fun onGetNavigationText(text: String?) {
    }

    override fun onGetNavigationText(type: Int, text: String?) {
        sendCallback("navigationText", mapOf("type" to type, "text" to text))
    }

    override fun onEndEmulatorNavi() {
        println("PowAmapNavi: 模拟导航结束")
        // Simulation ending releases background location just as arrival does.
        disableBackgroundLocation()
        sendCallback("endNavi", mapOf("type" to "emulator"))
    }

    override fun onArriveDestination() {
        println("PowAmapNavi: 已到达目的地")
        disableBackgroundLocation()
        sendCallback("arriveDestination", mapOf("status" to "arrived"))
    }

    /**
     * The int-based failure overload forwards the raw error code unchanged.
     */
    override fun onCalculateRouteFailure(errorInfo: Int) {
        sendCallback("calculateRoute", mapOf("success" to false, "errorCode" to errorInfo))
    }

    override fun onReCalculateRouteForYaw() {
        sendCallback("recalculateRoute", mapOf("reason" to "yaw"))
    }

    override fun onReCalculateRouteForTrafficJam() {
        sendCallback("recalculateRoute", mapOf("reason" to "trafficJam"))
    }

    override fun onArrivedWayPoint(wayID: Int) {
        sendCallback("arrivedWayPoint", mapOf("wayPointId" to wayID))
    }

    override fun onGpsOpenStatus(enabled: Boolean) {
        sendCallback("gpsStatus", mapOf("enabled" to enabled))
    }

    override fun onNaviInfoUpdate(naviinfo: NaviInfo?) {
        naviinfo?.let {
            sendCallback("naviInfoUpdate", mapOf(
                "curRoadName" to it.currentRoadName,
                "nextRoadName" to it.nextRoadName,
                "remainDistance" to it.pathRetainDistance,
                "remainTime" to it.pathRetainTime,
                "curSpeed" to it.currentSpeed
            ))
        }
    }

    /**
     * Both success overloads can fire for one calculation and share hasRouteSuccessSent, so only
     * the first one delivers events. For example, ids [12, 13] select route 12 and send
     * routeSelected and then a single calculateRoute success.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCalculateRouteSuccess(ints: IntArray?) {
        println("PowAmapNavi: onCalculateRouteSuccess(IntArray): routeIds = ${ints?.toList()}, currentNaviType = $currentNaviType, hasRouteSuccessSent = $hasRouteSuccessSent")

        // 如果已经发送过成功回调，忽略重复的回调
        if (hasRouteSuccessSent) {
            println("PowAmapNavi: 已发送过成功回调，跳过本次 IntArray 回调")
            return
        }

        // 设置路线（关键步骤）
        if (ints != null && ints.isNotEmpty()) {
            // Only the first route id is used; with several candidates the others are never
            // selected.
            val routeId = ints[0]
            println("PowAmapNavi: 选择路线: $routeId")
            val selectResult = aMapNavi?.selectRouteId(routeId)
            println("PowAmapNavi: selectRouteId 结果: $selectResult")

            // 验证路线是否设置成功
            val naviPath = aMapNavi?.getNaviPath()
            // The path length logged here is the same value sent as "length" in the routeSelected
            // event.
            println("PowAmapNavi: 导航路径: $naviPath, 路线长度: ${naviPath?.getAllLength()}米")

            sendCallback("routeSelected", mapOf("routeId" to routeId, "length" to naviPath?.getAllLength()))
        }

        // 标记已发送成功回调
        hasRouteSuccessSent = true
        // An empty or null id array still sends calculateRoute success, just without a
        // routeSelected event first.
        sendCallback("calculateRoute", mapOf("success" to true, "routeIds" to ints?.toList()))
    }

    /**
     * This overload selects the first route the same way but sends no route length.
     */
    override fun onCalculateRouteSuccess(aMapCalcRouteResult: AMapCalcRouteResult?) {
        println("PowAmapNavi: onCalculateRouteSuccess(AMapCalcRouteResult), currentNaviType = $currentNaviType, hasRouteSuccessSent = $hasRouteSuccessSent")

        // 如果已经发送过成功回调，忽略重复的回调
        if (hasRouteSuccessSent) {
            println("PowAmapNavi: 已发送过成功回调，跳过本次 AMapCalcRouteResult 回调")
            return
        }

        // 获取路线ID并设置路线
        val routeIds = aMapCalcRouteResult?.routeid
        println("PowAmapNavi: 路线IDs: $routeIds")

        // With no ids, nothing is selected, yet success is still sent and later duplicates are
        // still suppressed.
        if (routeIds != null && routeIds.isNotEmpty()) {
            val routeId = routeIds[0]
            println("PowAmapNavi: 选择路线ID: $routeId")
            aMapNavi?.selectRouteId(routeId)
            sendCallback("routeSelected", mapOf("routeId" to routeId))
        }

        // 标记已发送成功回调
        hasRouteSuccessSent = true
        sendCallback("calculateRoute", mapOf("success" to true))
    }

    override fun onCalculateRouteFailure(aMapCalcRouteResult: AMapCalcRouteResult?) {
        // The failure does not touch hasRouteSuccessSent; it is reset only when a new calculation
        // starts.
        sendCallback("calculateRoute", mapOf("success" to false, "errorCode" to aMapCalcRouteResult?.errorCode))
    }

    /**
     * The weak flag is forwarded unchanged on each change of GPS signal strength.
     */
    override fun onGpsSignalWeak(b: Boolean) {
        sendCallback("gpsSignal", mapOf("weak" to b))
    }

    /**
     * Left empty: these SDK events are received but not forwarded to the front end.
     */
    override fun notifyParallelRoad(parallelRoad: Int) {
    }

    override fun OnUpdateTrafficFacility(aMapNaviTrafficFacilityInfo: AMapNaviTrafficFacilityInfo?) {
    }

    override fun OnUpdateTrafficFacility(aMapNaviTrafficFacilityInfos: Array<AMapNaviTrafficFacilityInfo>?) {
    }

    override fun updateCameraInfo(aMapCameraInfos: Array<AMapNaviCameraInfo>?) {
    }

    override fun updateIntervalCameraInfo(aMapNaviCameraInfo: AMapNaviCameraInfo?, aMapNaviCameraInfo1: AMapNaviCameraInfo?, i: Int) {
    }

    override fun onServiceAreaUpdate(amapServiceAreaInfos: Array<AMapServiceAreaInfo>?) {
    }

    override fun onNaviSetting() {
    }

    override fun onTrafficStatusUpdate() {
    }

    // ==================== AMapNaviViewListener 回调实现 ====================

    override fun onNaviCancel() {
        // Cancel and back both map to a "goBack" event and differ only in status.
        sendCallback("goBack", mapOf("status" to "cancelled"))
    }

    override fun onNaviBackClick(): Boolean {
        sendCallback("goBack", mapOf("status" to "back"))
        // Returning true keeps the SDK from acting on the back click itself; the front end decides
        // what to do with "goBack".
        return true  // 返回 true 表示我们处理了返回事件，不要关闭窗口
    }

    override fun onNaviMapMode(isLock: Int) {
    }

    override fun onNaviTurnClick() {
    }

    override fun onNextRoadClick() {
    }

    override fun onScanViewButtonClick() {
    }

    override fun onLockMap(isLock: Boolean) {
    }

    /**
     * Forwarded so the front end knows the view finished loading.
     */
    override fun onNaviViewLoaded() {
        sendCallback("naviViewLoaded", mapOf("status" to "loaded"))
    }

    override fun onMapTypeChanged(mapType: Int) {
    }

    override fun onNaviViewShowMode(showMode: Int) {
    }

    // ==================== 其他回调方法空实现 ====================

    override fun onNaviRouteNotify(aMapNaviRouteNotifyData: AMapNaviRouteNotifyData?) {
    }

    /**
     * Aimless-mode and lane or cross display events are received but not forwarded.
     */
    override fun updateAimlessModeStatistics(aimLessModeStat: AimLessModeStat?) {
    }

    override fun updateAimlessModeCongestionInfo(aimLessModeCongestionInfo: AimLessModeCongestionInfo?) {
    }

    override fun onPlayRing(ringType: Int) {
    }

    override fun showCross(aMapNaviCross: AMapNaviCross?) {
    }

    override fun hideCross() {
    }

    override fun hideLaneInfo() {
    }

    override fun showLaneInfo(aMapLaneInfo: AMapLaneInfo?) {
    }

    override fun showLaneInfo(naviLaneInfos: Array<AMapLaneInfo>?, naviLaneInfo: ByteArray?, ints: ByteArray?) {
    }

    override fun showModeCross(aMapModelCross: AMapModelCross?) {
    }

    override fun hideModeCross() {
    }
}
