/*
 * Wraps the AMap location and navigation libraries for the UTS layer, offering one-shot and
 * continuous location, a separate navigation location client, and custom markers on the navigation
 * page. Location results reach JavaScript through two listener objects that each hold the most
 * recent callback. getAmapLocation and startAmapLocation run a permission check first, then build
 * an AMapLocationClientOption from the options object, store the callback on the matching
 * listener, and start a lazily created client. Markers are parsed from a JSON array and cached by
 * id so they can be removed later; their icons load on the io dispatcher through a file cache and
 * are attached on the main thread.
 */
package uts.sdk.modules.powAmapall

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode
import com.amap.api.navi.AMapNaviMarkerOptions
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.model.NaviLatLng

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.toString

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.HashMap

/**
 * Holds the one-shot client; it stays null until globalClientOnce first runs, and every later call
 * reuses the same instance.
 */
var _globalClientOnce: AMapLocationClient? = null
/**
 * On first use, agreeUserPrivacy runs before the client is built, and the client is bound to
 * globalListenerOnce, so one-shot results always go to whatever callback that listener holds at
 * the time.
 */
fun globalClientOnce(): AMapLocationClient {
        if (_globalClientOnce == null) {
            agreeUserPrivacy()
            _globalClientOnce = AMapLocationClient(appContext()).apply {
                setLocationListener(globalListenerOnce)
            }
        }

        return _globalClientOnce!!
    }

// Listener for single location requests
var globalListenerOnce: PowLocationListener = object : PowLocationListener {
    // Holds one callback at a time; each setCb overwrites the one before, so two overlapping
    // getAmapLocation calls share the same slot.
    private var _cb: ((res: UTSJSONObject) -> Unit)? = null;

    override fun getCb(): ((res: UTSJSONObject) -> Unit)? {
        return _cb;
    }

    override fun setCb(followUpCallback: ((res: UTSJSONObject) -> Unit)?) {
        _cb = followUpCallback;
    }

}

// Define the getAmapLocation function
fun getAmapLocation(
    options: UTSJSONObject,
    callback: (res: UTSJSONObject) -> Unit    // Callback function to handle the result
) {
    console.log("传入的options:" + JSON.stringify(options))
    // Options are read only inside the permission callback; an errCode of -1 goes back to the
    // caller unchanged, and then no client is configured or started.
    checkAndRequestLocationPermissionInside(fun(errInfo: UTSJSONObject) {
        if (errInfo.getNumber("errCode")?.toInt() == -1) {
            callback(errInfo)
            return
        }
        // Create an instance of AMapLocationClientOption to configure location options
        val mLocationOption = AMapLocationClientOption()

        // Debugging: Check if options['needAddress'] is provided
        if (options["needAddress"] != null) {
            // needAddress must be a real Boolean, because the cast on the next lines fails for any
            // other type.
            console.log("options['needAddress']是" + options["needAddress"].toString(10))
            // Set whether to include address information in the location result
            mLocationOption.setNeedAddress(options["needAddress"] as Boolean)
        } else {
            console.log("不需要address")
            // If 'needAddress' is not provided, default to false (no address info)
            mLocationOption.setNeedAddress(false)
        }

        // Debugging: Check if options['accuracy'] is provided
        if (options["accuracy"] != null) {
            console.log("options['accuracy']是" + options["accuracy"].toString(10))
            // The accuracy number picks the mode: 10 gives high accuracy, 50 gives device sensors
            // and 150 gives battery saving. A missing value falls through to high accuracy.
            val accuracyEnum = options.getNumber("accuracy")!!.toDouble()

            // When the distance error is less than or equal to 10 meters, use the high accuracy mode
            if (accuracyEnum <= 10) {
                // High accuracy mode
                mLocationOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
            } else if (accuracyEnum <= 100) {
                // When the distance error is less than or equal to 100 meters, use the device sensors mode
                mLocationOption.setLocationMode(AMapLocationMode.Device_Sensors);
            } else {
                // For errors greater than 100 meters, use the battery saving mode
                mLocationOption.setLocationMode(AMapLocationMode.Battery_Saving);
            }
        } else {
            // If 'accuracy' is not provided, default to high accuracy mode
            mLocationOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
        }

        // Requests a single fix, so the client stops after one result instead of repeating.
        mLocationOption.setOnceLocation(true)

        // Set the listener to receive location results via the callback
        globalListenerOnce.setCb(callback)

        // Apply the configured options to the location client
        globalClientOnce().setLocationOption(mLocationOption)

        // Start the location service
        globalClientOnce().startLocation()

    })

}

// Global listener to handle location changes
var globalListener: PowLocationListener = object : PowLocationListener {
    // Callback slot for continuous location; startAmapLocation sets it and stopAmapLocation resets
    // it to null.
    private var _cb: ((res: UTSJSONObject) -> Unit)? = null;

    override fun getCb(): ((res: UTSJSONObject) -> Unit)? {
        return _cb;
    }

    override fun setCb(followUpCallback: ((res: UTSJSONObject) -> Unit)?) {
        _cb = followUpCallback;
    }

}
// Define the startAmapLocation function
fun startAmapLocation(
    options: UTSJSONObject,
    callback: (res: UTSJSONObject) -> Unit    // Callback function to handle the result
) {
    console.log("传入的options:" + JSON.stringify(options))
    checkAndRequestLocationPermissionInside(fun(errInfo: UTSJSONObject) {
        if (errInfo.getNumber("errCode")?.toInt() == -1) {
            callback(errInfo)
            return
        }
        // Create an instance of AMapLocationClientOption to configure location options
        val mLocationOption = AMapLocationClientOption()

        // Debugging: Check if options['interval'] is provided
        if (options["interval"] != null) {
            console.log("options['interval']是" + options["interval"].toString(10))
            // Set the location interval in milliseconds (continuous location updates)
            mLocationOption.setInterval(options.getNumber("interval")!!.toLong())
        } else {
            console.log("2000间隔")
            // If 'interval' is not provided, default to 2000 milliseconds (2 seconds)
            mLocationOption.setInterval(2000)
        }

        // Debugging: Check if options['needAddress'] is provided
        if (options["needAddress"] != null) {
            console.log("options['needAddress']是" + options["needAddress"].toString(10))
            // Set whether to include address information in the location result
            mLocationOption.setNeedAddress(options["needAddress"] as Boolean)
        } else {
            console.log("不需要address")
            // If 'needAddress' is not provided, default to false (no address info)
            mLocationOption.setNeedAddress(false)
        }
        var msg = "正在持续定位"
        // The callback is registered before either start path below, so the first update has a
        // receiver.
        globalListener.setCb(callback)
        mLocationOption.setSelfStartServiceEnable(true)
   
        globalClient().setLocationOption(mLocationOption)
        // Only an explicit false for need_bg starts foreground-only location at once and returns.
        // A missing value or true continues to the notification-permission path.
        if (options["need_bg"] != null) {
            if (options["need_bg"]==false) {
                console.log("options['need_bg']是" + options["need_bg"].toString(10))
                globalClient().disableBackgroundLocation(true)
                globalClient().startLocation()
                return
            }
        }

        // The callback, options and status message are handed to startAmapLocationNotifier, and
        // its result is what runs after the notification permission check.
        checkAndRequestNotificationPermissionInside(startAmapLocationNotifier(callback,options,msg))

    })

}
/**
 * Reset to false by stopAmapLocation.
 */
private var isInLocation = false

/**
 * 停止高德地图定位
 */
fun stopAmapLocation(
) {
    console.log("点击了停止定位")
    // Background location is disabled before stopping, and the callback is cleared afterward, so
    // the continuous listener holds no callback once this returns.
    globalClient().disableBackgroundLocation(true)
    globalClient().stopLocation()
    isInLocation = false
    globalListener.setCb(null)
}
/**
 * Returns an empty string when the key is absent or null; a present value must be a String, or the
 * cast fails.
 */
fun getStrOfJson(obj:UTSJSONObject, key:String) :String {
    if(obj[key] == null) {
        return ""
    }

    return obj[key] as String
}
var _globalNaviClient: AMapLocationClient? = null
/**
 * Lazily creates the navigation client the same way as globalClientOnce, but attaches no listener
 * to it.
 */
fun globalNaviClient(): AMapLocationClient {
        if (_globalNaviClient == null) {
            agreeUserPrivacy()
            _globalNaviClient = AMapLocationClient(appContext())
        }

        return _globalNaviClient!!
    }

/**
 * Maps a marker id to the options added for it. A repeated id overwrites the entry, so only the
 * newest options for that id can be removed through the map.
 */
var _markerCacheMap: HashMap<String, AMapNaviMarkerOptions?> = HashMap()

fun addMarkerToAmapNavi(params: String) {

    console.log("传入的params:"+params)
    // Expects a JSON array of marker objects; if parsing gives null, nothing is added.
    val options = JSON.parseArray(params)

    if (options == null) {
        console.log("错误，addMarkerToAmapNavi方法需要markers参数")
        return
    }
    console.log("插件层添加marker:"+params)

    var i: Number = 0
    // A validation failure returns from the whole call, so markers earlier in the array stay
    // cached with their icon tasks already dispatched, and later ones are skipped.
    while (i < options.length) {
        val marker=options[i] as UTSJSONObject
        if (marker == null) {
            console.log("错误，addMarker方法需要marker参数")
            return
        }
        val title = marker.getString("title")
        val lat = marker.getNumber("lat")
        val lng = marker.getNumber("lng")
        val id = marker.getString("id")
        val zIndex = marker.getNumber("zIndex")

        if (lat == null) {
            console.log("错误，addMarker方法需要lat参数，数字类型")
            return
        }
        if (lng == null) {
            console.log("错误，addMarker方法需要lng参数，数字类型")
            return
        }
        if (id == null) {
            console.log("错误，addMarker方法需要id参数")
            return
        }


        val lngLat = NaviLatLng(lat.toDouble(), lng.toDouble())
        // 创建自定义样式的标记
        val markerOption = AMapNaviMarkerOptions()
        markerOption.setPosition(lngLat)
        if (title != null) {
            markerOption.setTitle(title)
        }
        if (zIndex != null) {
            markerOption.setzIndex(zIndex.toFloat())
        }
        // The options are cached before the icon loads, so a removal by id works even while the
        // icon download is still pending.
        _markerCacheMap[id] = markerOption


        // 非 http 开头的图标地址使用默认图标
        var iconUrl = marker.getString("icon")?.let { it.takeIf {
            // Any icon value that does not start with http, or a missing icon, is replaced by the
            // fixed default icon URL.
            it.startsWith("http")
        } } ?: "https://a.amap.com/jsapi_demos/static/demo-center/icons/poi-marker-default.png"

        // Use IO thread for asynchronous network operations
        UTSAndroid.getDispatcher("io").async({ _ ->
            var bitmapRet: Bitmap? = null
            console.log("读取本地缓存")

            val activity1 = UTSAndroid.getUniActivity()!!
            // 获取 cacheDir
            val cacheDir = activity1.cacheDir
            // 将 URL 转换为本地文件路径
            val fileName =  iconUrl.hashCode().toString() // 使用 URL 的哈希值作为文件名
            val cacheFile = File(cacheDir, fileName)
            // 检查文件是否存在
            if (cacheFile.exists()) {
                console.log("存在本地缓存图片")
                // 文件存在，直接读取
                val inputStream = cacheFile.absolutePath
                // A cache hit decodes the saved file straight from disk, with no network access.
                bitmapRet = (BitmapFactory.decodeFile(inputStream))
            } else {
                console.log("本地无缓存图片，从网络获取")
                // 文件不存在，从网络获取并存储
                val inputStream = URL(iconUrl as Any as String).openStream() // 从网络下载图片
                // On a miss, the image is downloaded, decoded and written to the cache as PNG. The
                // quality argument of 100 has no effect for PNG, which is lossless.
                val bitmap = (BitmapFactory.decodeStream(inputStream)) // 解码为 Bitmap
                // 将图片存储到缓存目录
                val outputStream = FileOutputStream(cacheFile)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream) // 保存为 PNG 格式
                outputStream.close()
                // 继续处理图片
                bitmapRet = bitmap
            }

            val width = marker?.getNumber("iconWidth")
            val height = marker?.getNumber("iconHeight")
            if (width != null && height != null) {
                console.log("icon图片转成宽"+width.toString(10)+"px,高"+height.toString(10)+"px")
                // Scaling happens only when both sizes are given: iconWidth 40 and iconHeight 60
                // give a 40×60 bitmap, and if either is missing the decoded size is kept.
                bitmapRet = Bitmap.createScaledBitmap(bitmapRet, width.toInt(), height.toInt(), true)
            }

            // 在主线程设置标记图标
            runInMain1(addMarkerIconInMain(bitmapRet,markerOption))

        }, null)
        i++
    }
}

/**
 * Takes a JSON array of id strings. Null entries and ids not in the cache are skipped, and each
 * match is removed from both the navigation page and the cache.
 */
fun removeMarkerFromAmapNavi(options: String) {
    console.log("removeMarkerFromAmapNavi 传入的options:" + options)
    val ids = JSON.parseArray(options)
    if (ids == null) {
        console.log("error removeMarkerFromAmapNavi 传入的options期望是数组")
        return
    }
    var i: Number = 0
    while (i < ids.length) {
        val id = ids[i] as String?
        if (id != null) {
            var marker = _markerCacheMap[id]
            if (marker != null) {
                AmapNaviPage.getInstance().removeMarker(marker)
                _markerCacheMap.remove(id)
                console.log("移除标记" + id)

            }

        }
        i++
    }
}

fun removeAllMarkersFromAmapNavi() {
    console.log("移除所有标记")
    // Each cache entry is passed to removeAllMarkersFromAmapNavi1 before the map is cleared, so
    // the helper still sees every entry.
    _markerCacheMap.forEach(::removeAllMarkersFromAmapNavi1)
    _markerCacheMap.clear()
}

/**
 * Receives navigation events; while it is null, safeNaviCb drops them silently.
 */
var _naviCb: ((res: UTSJSONObject) -> Unit)? = null

fun safeNaviCb(res: UTSJSONObject) {
    if (_naviCb != null) {
        _naviCb?.invoke(res)
    }
}

/**
 * Wraps each navigation event as an object with a type string and an info object before sending it
 * to the callback.
 */
fun naviInfoCb(type: String, info: UTSJSONObject) {
    val res = UTSJSONObject()
    res["type"] = type
    res["info"] = info
    safeNaviCb(res)
}
