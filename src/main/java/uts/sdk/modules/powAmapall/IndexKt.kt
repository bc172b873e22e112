/*
 * Wraps AMap location, navigation voice and Android permission handling for a uni-app plugin,
 * keeping module-level singletons that are shared across calls. Each permission helper checks one
 * runtime permission and, if it is missing, requests it, then reports through a callback with an
 * object whose errCode is 0 on grant and -1 on denial. prepareNaviPermissions chains fine location
 * and then background location, stopping at the first denial. amapTTS and globalClient both record
 * privacy consent before they touch the AMap SDK. buildNotification lazily creates one
 * notification channel for background location or navigation notices.
 */
package uts.sdk.modules.powAmapall

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build

import com.amap.api.location.AMapLocationClient
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.NaviSetting
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts._uA

/**
 * Created lazily by globalClient and reused afterwards; it stays null until the first call.
 */
var _globalClient: AMapLocationClient? = null

/**
 * Read by amapTTS to choose between speaking at once and queuing the text while attaching
 * amapInitListener; nothing in this file sets it to true.
 */
var amapInited = false

/** 创建通知渠道 */
var isCreateChannel = false;

var isInLocation = false;

/** 通知管理器 */
var notificationManager: NotificationManager? = null


/** 导航尚未初始化时暂存的待播放语音，初始化完成后在回调中播放 */
private var textToRead: String? = null

/**
 * One shared instance, so every queued amapTTS call attaches the same listener object.
 */
var amapInitListener: MyTTSAmapListener = MyTTSAmapListener()

/**
 * The callback runs either at once when the permission is already granted, or later from one of
 * the two lambdas passed to requestSystemPermission.
 */
fun checkAndRequestBackgroundLocationPermissionInside(callback: (struct: UTSJSONObject) -> Unit) {


  console.log("检查【后台】定位权限")
  // 定义后台定位权限
  val permissionName = _uA("android.permission.ACCESS_BACKGROUND_LOCATION")
 
  // 定义错误信息对象
  var errInfo: UTSJSONObject = object : UTSJSONObject() {
    // Starts as the success result; on denial the same object is changed to errCode -1 before it
    // is handed to the callback.
    var errCode: Number = 0
    var msg: String = "用户同意授权【后台】定位"
  }

  // 如果定位权限已授权
  if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, permissionName)) {
    console.log("用户已同意授权【后台】定位")
    callback(errInfo);
    return
  }

  // Both a false allOk in the first lambda and any call of the second lambda turn the result into
  // a denial with errCode -1; the two cases differ only in the msg text.
  UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissionName, { allOk, _ ->
    if (allOk) {
      console.log("用户同意授权【后台】定位")
    } else {
      console.log("用户拒绝授权【后台】定位")
      errInfo["errCode"] = -1
      errInfo["msg"] = "用户拒绝授权"
    }
    callback(errInfo);
  }, { _, _ ->
    console.log("用户拒绝授权【后台】定位")
    errInfo["errCode"] = -1
    errInfo["msg"] = "用户拒绝授权【后台】定位"
    callback(errInfo);
  })
  return
}
/**
 * Same flow as the background check, but for ACCESS_FINE_LOCATION; prepareNaviPermissions reads
 * errCode from this result to decide whether to continue.
 */
fun checkAndRequestLocationPermissionInside(callback: (struct: UTSJSONObject) -> Unit) {
  console.log("检查定位权限");

  // 定义权限这里先定义从定位权限
  val permissionName = _uA("android.permission.ACCESS_FINE_LOCATION")
  // 定义错误信息对象
  var errInfo: UTSJSONObject = object : UTSJSONObject() {
    var errCode: Number = 0
    var msg: String = "用户同意授权定位权限"
  }

  // 如果定位权限已授权
  if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, permissionName)) {
    console.log("用户同意授权定位权限")
    callback(errInfo);
    return
  }

  UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissionName, { allOk, _ ->
    if (allOk) {
      console.log("用户同意授权定位权限")
    } else {
      console.log("用户拒绝授权定位权限")
      errInfo["errCode"] = -1
      errInfo["msg"] = "用户拒绝授权定位权限"
    }
    callback(errInfo);
  }, { _, _ ->
    console.log("用户拒绝授权定位权限")
    errInfo["errCode"] = -1
    errInfo["msg"] = "用户拒绝授权定位权限"
    callback(errInfo);
  })
  return
}
fun checkAndRequestLocationPermission(callback: (struct: UTSJSONObject) -> Unit) {
  return checkAndRequestLocationPermissionInside(fun(res) {
    if (callback != null) {
      callback(res);
    }
  })
}
fun checkAndRequestBackgroundLocationPermission(callback: (struct: UTSJSONObject) -> Unit) {
  return checkAndRequestBackgroundLocationPermissionInside(fun(res) {
    if (callback != null) {
      callback(res);
    }
  })
}
fun checkAndRequestNotificationPermission(callback: (struct: UTSJSONObject) -> Unit) {
  return checkAndRequestNotificationPermissionInside(fun(res) {
    if (callback != null) {
      callback(res);
    }
  })
}
fun checkIgnoreBatteryOptimization(callback: ((struct: UTSJSONObject) -> Unit)) {
  return checkIgnoreBatteryOptimizationInside(callback)
}
fun requestIgnoreBatteryOptimization(callback: ((struct: UTSJSONObject) -> Unit)) {
  return requestIgnoreBatteryOptimizationInside(callback)
}

/**
 * The background request is made only after fine location succeeds. On full success the callback
 * receives a new, empty UTSJSONObject with no errCode field. On failure it receives the failing
 * step's errInfo.
 */
fun prepareNaviPermissions(callback: (struct: UTSJSONObject) -> Unit) {
  checkAndRequestLocationPermissionInside { locRes ->
    val code = locRes.getNumber("errCode");
    // getNumber can return null, and a null code is treated as success, so the background step
    // still runs.
    if (code != null && code.toInt() == -1) {
      if (callback != null) {
        callback(locRes);
      }
      return@checkAndRequestLocationPermissionInside
    }
    checkAndRequestBackgroundLocationPermissionInside { resultBg ->
      if (resultBg.getNumber("errCode")!!.toInt() == -1) {
        if (callback != null) {
          callback(resultBg);
        }
        return@checkAndRequestBackgroundLocationPermissionInside
      }
      if (callback != null) {
        callback(UTSJSONObject());
      }
    }
  }
}
/**
 * The privacy flags are set again on every call, before AMapNavi.getInstance is used. When
 * amapInited is false, the text goes into textToRead and overwrites any earlier unread text, so
 * only the latest request is kept.
 */
@Throws(com.amap.api.maps.AMapException::class)
fun amapTTS(ttsText: String) {
  console.log("插件收到了播放请求：" + ttsText);
  /**
   * 同意隐私合规：必需！
   */
  NaviSetting.updatePrivacyShow(UTSAndroid.getUniActivity(), true, true);
  NaviSetting.updatePrivacyAgree(UTSAndroid.getUniActivity(), true);


  /** 获取单例 */
  val manager = AMapNavi.getInstance(appContext());

  if (amapInited) {
    // 播放语音
    manager.playTTS(ttsText, true);
  } else {
    // 添加监听器
    textToRead = ttsText;
    manager.addAMapNaviListener(amapInitListener)
  }
}
/** 获取全局 appContext */
fun appContext(): android.content.Context {
  // The non-null assertion throws if UTSAndroid has no app context yet.
  return UTSAndroid.getAppContext()!!
}
/** 静态方法同意用户隐私 */
fun agreeUserPrivacy() {
  AMapLocationClient.updatePrivacyShow(UTSAndroid.getUniActivity(), true, true);
  AMapLocationClient.updatePrivacyAgree(UTSAndroid.getUniActivity(), true);
}
var globalListener: PowLocationListener = PowLocationListener()

/** 创建全局定位客户端（单例） */
fun globalClient(): AMapLocationClient {
  // Privacy consent is recorded before the AMapLocationClient is constructed, and globalListener
  // is attached only once, when the client is first created.
  if (_globalClient == null) {
    agreeUserPrivacy();
    _globalClient = AMapLocationClient(appContext());
    _globalClient!!.setLocationListener(globalListener)
  }
  return _globalClient!!
}

/** 获取应用名称 */
fun getApplicationName(): String {
  val application: android.content.pm.ApplicationInfo = appContext().getApplicationInfo();
  val stringId = application.labelRes
  // A labelRes of 0 means the label was given as a literal string, so nonLocalizedLabel is used;
  // otherwise the label is resolved from resources.
  return if (stringId == 0) application.nonLocalizedLabel.toString() else appContext().getString(
    stringId
  )
}

/** 构建【后台】通知信息 */
fun buildNotification(bgTitle: String, isNavi: Int): android.app.Notification {
  // When isNavi is 1, tapping the notice opens AmapRouteActivity; any other value opens the
  // current uni activity class.
  var builder: android.app.Notification.Builder
  // 针对8.0设备适配
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

    if (notificationManager == null) {
      notificationManager =
        appContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
    }
    val packageName = appContext().getPackageName()
    // The channel id is the package name, and the builder below uses that same id. The channel is
    // created once per process, because isCreateChannel is then set to true.
    if (!isCreateChannel) {
      // 构建通知渠道
      val notificationChannel = android.app.NotificationChannel(
        packageName,
        "BackgroundLocation",
        android.app.NotificationManager.IMPORTANCE_DEFAULT
      );

      notificationChannel.enableLights(true);// 开启指示灯
      notificationChannel.lightColor = android.graphics.Color.BLUE;// 指示灯颜色
      notificationChannel.setShowBadge(true)// 允许在桌面图标上显示角标

      notificationManager?.createNotificationChannel(notificationChannel);
      isCreateChannel = true;
    }


    // 使用该渠道构建通知构造器
    builder = android.app.Notification.Builder(appContext(), packageName)
  } else {
    builder = android.app.Notification.Builder(appContext())
  }
  // Class.forName throws ClassNotFoundException if the navigation activity is not on the
  // classpath.
  var cls: Class<*> = UTSAndroid.getUniActivity()!!.javaClass
  if (isNavi == 1) {
    // 创建一个跳转到【导航】的Intent
    cls = Class.forName("com.amap.api.navi.AmapRouteActivity")
  }
  val notificationIntent = Intent(appContext(), cls);
  // notificationIntent:在点击通知后，启动被打开的Activity类，这个的值又作为PendingIntent
  notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

  // 创建不可变的PendingIntent，已存在时更新其内容，写入builder.setContentIntent()
  builder.setContentIntent(
    PendingIntent.getActivity(
      UTSAndroid.getUniActivity(),
      0,
      notificationIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  )
  // 设置作为APP图标的图片
  val largeIcon =
    (appContext().getApplicationInfo().loadIcon(appContext().getPackageManager()) as BitmapDrawable).bitmap;
  // The title is always the app name from getApplicationName, and the caller's bgTitle becomes the
  // body text.
  builder
    .setSmallIcon(appContext().getApplicationInfo().icon)
    .setLargeIcon(largeIcon)
    // 设置标题Title
    .setContentTitle(getApplicationName()) // 使用的是APP的应用名称
    .setWhen(System.currentTimeMillis())
    .setContentText(bgTitle);

  // 将构建好的Notification构造器转化为Notification
  return builder.build();
}
