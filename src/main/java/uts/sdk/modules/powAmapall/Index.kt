/*
 * Helpers and shared module state for an AMap map plugin: they load marker icons from base64 or an
 * http URL, move or rotate the map camera, shift and measure coordinates, and turn numeric
 * location-type and GPS-accuracy codes into display text. The icon loaders decode base64 on the
 * calling thread. They fetch URLs on the io dispatcher, keep a PNG copy in the activity cache
 * directory, and hand each result to the callback through runInMain. The top-level vals and vars
 * are process-wide singletons, so every caller in the module shares the same listeners, location
 * clients, callbacks and offline-map state.
 */
package uts.sdk.modules.powAmapall

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.MapView
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Poi
import com.amap.api.maps.offlinemap.OfflineMapCity
import com.amap.api.maps.offlinemap.OfflineMapActivity
import com.amap.api.maps.offlinemap.OfflineMapManager
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviMarkerOptions
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviParams
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.AmapPageType
import com.amap.api.navi.NaviSetting
import com.amap.api.navi.model.AMapCarInfo
import com.amap.api.navi.model.NaviLatLng
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.poisearch.PoiSearch
import com.amap.api.services.route.DistanceSearch
import com.amap.api.services.route.RouteSearch
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import java.io.File
import java.util.HashMap
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
var amapInited = false
var textToRead = ""

val amapInitListener = MyTTSAmapListener()
var screenshotListener : PowOnMapScreenShotListener ?= null

/**
 * Wraps work in an async task on the UTS "main" dispatcher, which is how the icon loaders below
 * deliver their results.
 */
fun runInMain(codes : () -> Unit){
    UTSAndroid.getDispatcher("main").async { codes() }
}
/**
 * Produces a BitmapDescriptor for a map marker, passed to cb1 on the main dispatcher. Base64 takes
 * priority, and the URL is used only when base64 is null or fails to decode. An icon that does not
 * start with "http" reaches neither branch, so cb1 is not called; nor is it for an icon that can't
 * be downloaded or decoded.
 */
fun bitmapDescriptorFromUrlOrBase64(icon: String?, iconBase64: String?, cb1: (bitmapDescriptor: BitmapDescriptor) -> Unit) {
    val iconBitmap = if (iconBase64 != null) powuts.base64ToBitmap(iconBase64) else null
    if(iconBitmap != null) {
        val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(iconBitmap)
        runInMain {
            cb1(bitmapDescriptor)
        }

    } else {
        // Downloading and disk access run on the io dispatcher. Only the finished descriptor
        // crosses back to main.
        if (icon != null && icon.startsWith("http")) {
            UTSAndroid.getDispatcher("io").async {
                // downloaded icons are cached in the cache dir under the url's hash
                val cacheFile = File(UTSAndroid.getUniActivity()!!.cacheDir, icon.hashCode().toString())
                // A cache hit skips the network entirely, so the same URL is fetched once and
                // later decoded from disk.
                val realBitmap = if(cacheFile.exists()) {
                    BitmapFactory.decodeFile(cacheFile.absolutePath)
                } else {
                    powuts.downloadBitmap(icon, cacheFile)
                }
                if (realBitmap != null) {
                    val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(realBitmap);
                    runInMain {

                        cb1(bitmapDescriptor)
                    }
                }

            }
        }

    }
}

/**
 * Same source order as bitmapDescriptorFromUrlOrBase64, but it returns a plain Bitmap, optionally
 * scaled, and it always calls cb1. A non-http icon, or both inputs null, yields cb1(null).
 */
fun bitmapFromUrlOrBase64(icon: String?, iconBase64: String?, width: Number ?, height: Number ?, cb1: (bitmap: Bitmap ?) -> Unit) {
    val iconBitmap = if (iconBase64 != null) powuts.base64ToBitmap(iconBase64) else null
    if(iconBitmap != null) {
        var realBitmap : Bitmap ?
        if(width != null && height != null) {
            realBitmap = Bitmap.createScaledBitmap(iconBitmap, width.toInt(), height.toInt(), true)
        } else {
            realBitmap = iconBitmap;
        }
        runInMain {
            cb1(realBitmap)
        }
    } else {
        if (icon != null && icon.startsWith("http")) {
            UTSAndroid.getDispatcher("io").async {
                // downloaded icons are cached in the cache dir under the url's hash
                val cacheFile = File(UTSAndroid.getUniActivity()!!.cacheDir, icon.hashCode().toString())
                var realBitmap = if(cacheFile.exists()) {
                    BitmapFactory.decodeFile(cacheFile.absolutePath)
                } else {
                    powuts.downloadBitmap(icon, cacheFile)
                }
                // A null decode result is passed through unscaled, so cb1 can still receive null
                // on the URL path.
                if(realBitmap != null && width != null && height != null) {
                    realBitmap = Bitmap.createScaledBitmap(realBitmap, width.toInt(), height.toInt(), true)
                }
                runInMain {
                    cb1(realBitmap)
                }
            }
        }
        else if ( icon != null) {
            runInMain {
                cb1(null)
            }
        } else {
            runInMain {
                cb1(null)
            }
        }

    }
}
/**
 * Rotates the whole bitmap around its origin with bilinear filtering. For 90 degrees, a 100×50
 * source becomes 50×100. Other angles give the bounding box of the rotated image.
 */
fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(angle)
    return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
}


var notificationManager: NotificationManager? = null
var isCreateChannel = false

val globalListenerOnce = PowLocationListener()

val globalListener = PowLocationListener()

var isInLocation : Boolean = false;

/**
 * Keyed by String and shared by the whole module, so entries persist until removed.
 */
val _markerCacheMap = HashMap<String, AMapNaviMarkerOptions>()

var _globalClient: AMapLocationClient? = null
var _globalClientOnce: AMapLocationClient? = null
var _globalNaviClient: AMapLocationClient? = null

var _naviCb: ((res: UTSJSONObject) -> Unit)? = null
var _distanceSearchCB: ((res: UTSJSONObject) -> Unit)? = null
var _routeSearchCB: ((res: UTSJSONObject) -> Unit)? = null
var offlineMapCityHasNewVersionCB: ((res: UTSJSONObject) -> Unit)? = null

var offlineMapLoaded = false
var shareOfflineMapManager: OfflineMapManager? = null
/**
 * Callbacks that take an OfflineMapManager, collected in one shared array.
 */
val managerCBs = UTSArray<(manager: OfflineMapManager) -> Unit>()

val _distanceSearchListener = PowDistanceSearchListener()
val _routeSearchListener = PowRouteSearchListener()

var _poiSearchCB: ((res: UTSJSONObject) -> Unit)? = null
var _geocodeSearchCB: ((res: UTSJSONObject) -> Unit)? = null
val _poiSearchListener = PowPoiSearchListener()
val _geocodeSearchListener = PowGeocodeSearchListener()

/**
 * The location-type codes that getLocationTypeText switches on.
 */
val LOCATION_TYPE_GPS: Int = 1;
val LOCATION_TYPE_SAME_REQ: Int = 2;
val LOCATION_TYPE_FIX_CACHE: Int = 4;
val LOCATION_TYPE_WIFI: Int = 5;
val LOCATION_TYPE_CELL: Int = 6;
val LOCATION_TYPE_OFFLINE: Int = 8;
val LOCATION_TYPE_LAST_LOCATION_CACHE: Int = 9;
val LOCATION_TYPE_COARSE_LOCATION: Int = 11;

/**
 * Maps a location-type code to Chinese display text. Codes without a case, such as 3, 7 or 10,
 * fall to the else branch.
 */
fun getLocationTypeText(locationType: Int) : String {
    when(locationType){
        LOCATION_TYPE_GPS ->	//1-卫星定位结果
                return "卫星定位";
        LOCATION_TYPE_SAME_REQ ->	//2-前次定位结果
                return "前次定位结果";
        LOCATION_TYPE_FIX_CACHE ->	//4-缓存定位结果
                return "缓存定位";
        LOCATION_TYPE_WIFI ->	//5-Wifi定位结果
            return "Wifi定位";
        LOCATION_TYPE_CELL ->	//6-基站定位结果
            return "基站定位";
        LOCATION_TYPE_OFFLINE ->	//8-离线定位结果
            return "离线定位";
        LOCATION_TYPE_LAST_LOCATION_CACHE ->	//9-最后位置缓存
            return "最后位置缓存";
        LOCATION_TYPE_COARSE_LOCATION -> //11-模糊定位结果
            return "模糊定位";
        else ->
            return "未知";
    }
}

val GPS_ACCURACY_BAD: Int = 0;
val GPS_ACCURACY_GOOD: Int = 1;
val GPS_ACCURACY_UNKNOWN: Int = -1;
/**
 * Codes 0 and 1 match GPS_ACCURACY_BAD and GPS_ACCURACY_GOOD. GPS_ACCURACY_UNKNOWN (-1) and any
 * other value take the else branch.
 */
fun getGpsAccuracyStatusText(status: Int) : String {
    when(status){
        GPS_ACCURACY_BAD ->	//不好
            return "信号弱";
        GPS_ACCURACY_GOOD ->	//好
            return "信号强"
        else ->
            return "未知"
    }
}
/**
 * Starts from the current camera position, so target, zoom and tilt are kept and only the bearing
 * changes. isInstant chooses a jump over an animation.
 */
fun rotateCameraByHeading(mapView: MapView, heading: Float, isInstant: Boolean = false) {
    if(isInstant) {
        mapView.map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(mapView.map.cameraPosition).bearing(heading).build()))
    } else {
        mapView.map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(mapView.map.cameraPosition).bearing(heading).build()))
    }
}
/**
 * Builds a fresh CameraPosition, so tilt and bearing are reset to 0 along with the new target and
 * zoom.
 */
fun amapMoveCameraTo(mapView: MapView, lat: Number, lng: Number, zoom: Number) {
    mapView.map.moveCamera(CameraUpdateFactory.newCameraPosition(
        CameraPosition(LatLng(lat.toDouble(), lng.toDouble()), zoom.toFloat(), 0.0f, 0.0f)
    ))
}
fun amapAnimateCameraTo(mapView: MapView, lat: Number, lng: Number, zoom: Number) {
    mapView.map.animateCamera(CameraUpdateFactory.newCameraPosition(
        CameraPosition(LatLng(lat.toDouble(), lng.toDouble()), zoom.toFloat(), 0.0f, 0.0f)
    ))
}
/**
 * Offsets a point by deltas from transformLat and transformLng, which take the input relative to
 * lng 105 and lat 35. Traced for lat 35, lng 105: x = y = 0, so the raw deltas are -100 and 300.
 * They scale to about -0.000901 and +0.003286 degrees, giving roughly (34.999099, 105.003286).
 */
fun transformPoint(lat: Double, lng: Double): LatLng {
    var dLat = transformLat(lng - 105.0, lat - 35.0)
    var dLng = transformLng(lng - 105.0, lat - 35.0)
    // Converts latitude to radians for sin and cos. The latitude-dependent factors convert the raw
    // deltas into degrees.
    val radLat = (lat / 180.0) * Math.PI
    var magic = sin(radLat)
    magic = 1 - 0.00669342162296594323 * magic * magic
    val sqrtMagic = sqrt(magic)
    dLat = (dLat * 180.0) / ((6378245.0 * (1 - 0.00669342162296594323)) / (magic * sqrtMagic) * Math.PI)
    // Dividing by cos(radLat) makes the longitude offset grow as latitude moves away from the
    // equator.
    dLng = (dLng * 180.0) / (6378245.0 / sqrtMagic * cos(radLat) * Math.PI)


    val mgLng = lng + dLng
    val mgLat = lat + dLat
    return LatLng(mgLat, mgLng)
}
fun transformLat(x: Double, y: Double) : Double  {
    // abs keeps sqrt defined for points west of lng 105, where x is negative.
    var ret = (-100.0 + 2.0 * x) + (3.0 * y) + (0.2 * y * y) + (0.1 * x * y) + (0.2 * sqrt(abs(x)))
    ret += (20.0 * sin(6.0 * x * Math.PI) + 20.0 * sin(2.0 * x * Math.PI)) * 2.0 / 3.0
    ret += (20.0 * sin(y * Math.PI) + 40.0 * sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
    ret += (160.0 * sin(y / 12.0 * Math.PI) + 320 * sin(y * Math.PI / 30.0)) * 2.0 / 3.0
    return ret
}
/**
 * Same structure as transformLat, with a different polynomial and sine terms driven mostly by x.
 */
fun transformLng(x: Double , y: Double ): Double {
    var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
    ret += (20.0 * sin(6.0 * x * Math.PI) + 20.0 * sin(2.0 * x * Math.PI)) * 2.0 / 3.0
    ret += (20.0 * sin(x * Math.PI) + 40.0 * sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
    ret += (150.0 * sin(x / 12.0 * Math.PI) + 300.0 * sin(x / 30.0 * Math.PI)) * 2.0 / 3.0
    return ret
}
/**
 * Converts a point from the named source system with AMap's CoordinateConverter. Strings not
 * listed skip the from call, and the point is converted with the converter's default setting.
 */
fun amapCoordFromOtherCoord(from: String, lat: Number, lon: Number): UTSJSONObject {
    val coordinateConverter = CoordinateConverter(UTSAndroid.getUniActivity()!!)
    when(from){
        "sosomap"-> coordinateConverter.from(CoordinateConverter.CoordType.SOSOMAP)
        "aliyun"-> coordinateConverter.from(CoordinateConverter.CoordType.ALIYUN)
        "google"-> coordinateConverter.from(CoordinateConverter.CoordType.GOOGLE)
        "mapabc"-> coordinateConverter.from(CoordinateConverter.CoordType.MAPABC)
        "mapbar"-> coordinateConverter.from(CoordinateConverter.CoordType.MAPBAR)
        "gps"-> coordinateConverter.from(CoordinateConverter.CoordType.GPS)
        "baidu"-> coordinateConverter.from(CoordinateConverter.CoordType.BAIDU)
    }
    coordinateConverter.coord(LatLng(lat.toDouble(), lon.toDouble()))
    val desLatLng = coordinateConverter.convert()
    var jsonObject = UTSJSONObject()
    // The result uses the keys "lat" and "lon", not "lng".
    jsonObject.set("lat", desLatLng.latitude)
    jsonObject.set("lon", desLatLng.longitude)
    return jsonObject
}
/**
 * Passes the two points to AMapUtils.calculateArea in the order given and returns its result as a
 * Number.
 */
fun amapCaculateArea(lat1: Number, lng1: Number, lat2: Number, lng2: Number): Number {
    return AMapUtils.calculateArea( LatLng(lat1.toDouble(), lng1.toDouble()),  LatLng(lat2.toDouble(), lng2.toDouble()));
}
/**
 * Returns the straight-line distance between the two points from AMapUtils.calculateLineDistance
 * as a Number.
 */
fun amapLineDistance(lat1: Number, lng1: Number, lat2: Number, lng2: Number): Number {
    return AMapUtils.calculateLineDistance(
        LatLng(lat1.toDouble(), lng1.toDouble()),
        LatLng(lat2.toDouble(), lng2.toDouble())
    )
}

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
            val accuracy = options.getNumber("accuracy")!!.toDouble()

            // When the distance error is less than or equal to 10 meters, use the high accuracy mode
            if (accuracy <= 10) {
                // High accuracy mode
                mLocationOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
            } else if (accuracy <= 100) {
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
        globalListenerOnce.cb = callback

        // Apply the configured options to the location client
        globalClientOnce().setLocationOption(mLocationOption)

        // Start the location service
        globalClientOnce().startLocation()

    })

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
        globalListener.cb = callback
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
    globalListener.cb = null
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

            val activity = UTSAndroid.getUniActivity()!!
            // 获取 cacheDir
            val cacheDir = activity.cacheDir
            // 将 URL 转换为本地文件路径
            val fileName =  iconUrl.hashCode().toString() // 使用 URL 的哈希值作为文件名
            val cacheFile = File(cacheDir, fileName)
            // 检查文件是否存在
            if (cacheFile.exists()) {
                console.log("存在本地缓存图片")
                // 文件存在，直接读取
                // A cache hit decodes the saved file straight from disk, with no network access.
                bitmapRet = BitmapFactory.decodeFile(cacheFile.absolutePath)
            } else {
                console.log("本地无缓存图片，从网络获取")
                // 文件不存在，从网络获取并存储
                // On a miss, the image is downloaded, decoded and written to the cache as PNG
                // (下载失败时不写缓存，标记使用默认图标).
                bitmapRet = powuts.downloadBitmap(iconUrl, cacheFile)
            }

            val width = marker?.getNumber("iconWidth")
            val height = marker?.getNumber("iconHeight")
            if (width != null && height != null && bitmapRet != null) {
                console.log("icon图片转成宽"+width.toString(10)+"px,高"+height.toString(10)+"px")
                // Scaling happens only when both sizes are given: iconWidth 40 and iconHeight 60
                // give a 40×60 bitmap, and if either is missing the decoded size is kept.
                bitmapRet = Bitmap.createScaledBitmap(bitmapRet, width.toInt(), height.toInt(), true)
            }

            // 在主线程设置标记图标
            runInMain(addMarkerIconInMain(bitmapRet,markerOption))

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

/**
 * The main-thread step of addMarkerToAmapNavi: the loaded icon goes on the marker options, then the
 * marker is added to the navigation page.
 */
fun addMarkerIconInMain(bitmap: Bitmap?, markerOption: AMapNaviMarkerOptions): () -> Unit {
    return {
        if (bitmap != null) {
            markerOption.setBitmapDescriptor(BitmapDescriptorFactory.fromBitmap(bitmap))
        }
        AmapNaviPage.getInstance().addMarker(markerOption)
    }
}

fun removeMarkerFromAmapNaviPage(id: String, marker: AMapNaviMarkerOptions) {
    AmapNaviPage.getInstance().removeMarker(marker)
    console.log("移除标记" + id)
}

fun removeAllMarkersFromAmapNavi() {
    console.log("移除所有标记")
    // Each cache entry is passed to removeMarkerFromAmapNaviPage before the map is cleared, so
    // the helper still sees every entry.
    _markerCacheMap.forEach(::removeMarkerFromAmapNaviPage)
    _markerCacheMap.clear()
}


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

/*
 * Exposes AMap-based search and geometry helpers to the JS side. Distance and route functions
 * build DistanceSearch or RouteSearch queries from plain numbers and JSON points, start them
 * asynchronously and park the caller's callback in top-level variables next to shared listener
 * objects. Offline map helpers act on the shared offline map manager that globalOfflineMapManager
 * hands to its block. getFileLocalPath turns a path into an absolute one and falls back to the
 * input. The ByJs functions adapt a UTSCallback into a typed Kotlin function and cache that
 * adapter on the callback so later calls reuse it.
 */
fun offlineMapCityHasNewVersion(cityname: String, cb1: Function1<UTSJSONObject, Unit>) {
    globalOfflineMapManager {
        // The callback is registered before the update is requested, so it is already set when the
        // manager reports on this city.
        setOfflineMapCityHasNewVersionCB(cb1)
        it.updateOfflineCityByName(cityname)
    }
}

// The JVM name keeps it apart from the property's own setter.
@JvmName("storeOfflineMapCityHasNewVersionCB")
fun setOfflineMapCityHasNewVersionCB(cb: (res: UTSJSONObject) -> Unit) {
    offlineMapCityHasNewVersionCB = cb
}

/**
 * 打开高德离线地图管理页面
 */
fun manageOfflineMap() {
    val activity = UTSAndroid.getUniActivity()!!
    activity.startActivity(Intent(activity, OfflineMapActivity::class.java))
}

fun offlineMapDeleteCity(cityname: String) {
    globalOfflineMapManager {
        // Removal is by the same city name string, and nothing is reported back to the caller.
        it.remove(cityname)
    }
}

/**
 * 播放俄语
 */
fun speakRu(text: String, language: String, speed: Number) {
    console.log("插件收到了播放外语请求2：" +text + ", 语速：" + speed.toString(10))
    // The speed is narrowed to Float, so a value such as 1.25 passes unchanged but a Double with
    // more digits loses precision.
    powuts.speakRusia(text, language, speed.toFloat())
}

/**
 * 计算多点到终点的行驶距离
 * @param origins 起点数组, 数组元素为 {lon: number, lat: number}
 * @param destLat 终点纬度
 * @param destLon 终点经度
 * @param type 计算类型, 为 0 时按类型 0 计算, 否则按类型 1 计算
 * @param callback 回调函数
 */
fun searchAmapDrivingDistance(
	origins: UTSArray<UTSJSONObject>,
	destLat: Number,
	destLon: Number,
	type: Number,
	callback: Function1<UTSJSONObject, Unit>
) {
	console.log(
		"计算行驶里程，起点数量:" + origins.length.toString(10) + ", 终点:(" + destLat.toString(10) + ", " + destLon.toString(10) +
		"), 类型:" + type.toString(10)
	)
	// Stored before the query starts, because the result arrives later through the shared listener
	// rather than from this call.
	_distanceSearchCB = callback
	val distanceSearch = DistanceSearch(UTSAndroid.getAppContext())
	distanceSearch.setDistanceSearchListener(_distanceSearchListener)
	val query = DistanceSearch.DistanceQuery()
	val originsList = ArrayList<LatLonPoint> ()
	var i: Number = 0
	// The index is a UTS Number, compared and incremented through the imported compareTo and inc
	// operators.
	while (i < origins.length) {
		val origin = origins[i]
		val lat = origin.getNumber("lat");
		val lon = origin.getNumber("lon");
		// Entries lacking lat or lon are skipped silently. With three origins where one has no
		// lat, only two points are sent, and the result has fewer entries than the input array.
		if (lat != null && lon != null) {
			originsList.add(LatLonPoint(lat.toDouble(), lon.toDouble()))
		}
		i++
	}
	query.setOrigins(originsList)
	query.setDestination(LatLonPoint(destLat.toDouble(), destLon.toDouble()))
	// Only a type equal to 0 selects 0, and any other value, such as 2 or -1, becomes 1.
	if (numberEquals(type, 0)) {
		query.setType(0)
	} else {
		query.setType(1)
	}
	// Returns at once, and the distances reach the caller only through the listener.
	distanceSearch.calculateRouteDistanceAsyn(query)
}

/**
 * 驾车路线规划
 */
fun searchAmapDrivingRoute(
	startLat: Number, 
	startLng: Number, 
	endLat: Number, 
	endLng: Number, 
	strategy: Number,
	callback: Function1<UTSJSONObject, Unit>
) {
	console.log("驾车路线规划，起点:(" + startLat.toString(10) + ", " + startLng.toString(10) + "), 终点:(" + endLat.toString(10) + ", " + endLng.toString(10) + "), 策略:" + strategy.toString(10))
	// Walking and riding searches write this same slot, so starting any route kind replaces the
	// callback of any other pending one.
	_routeSearchCB = callback
	val routeSearch = RouteSearch(UTSAndroid.getAppContext())
	routeSearch.setRouteSearchListener(_routeSearchListener)
	val fromAndTo = RouteSearch.FromAndTo(
        LatLonPoint(startLat.toDouble(), startLng.toDouble()),
        LatLonPoint(endLat.toDouble(), endLng.toDouble())
    )
	// strategy is truncated to an Int, so 2.9 becomes 2, and this code does no range check before
	// passing it to the SDK.
	val driveRouteQuery = RouteSearch.DriveRouteQuery(fromAndTo, strategy.toInt(), null, null, "")
	routeSearch.calculateDriveRouteAsyn(driveRouteQuery)
}

/**
 * 步行路线规划
 */
fun searchAmapWalkingRoute(
	startLat: Number, 
	startLng: Number, 
	endLat: Number, 
	endLng: Number, 
	callback: Function1<UTSJSONObject, Unit>
) {
	console.log("步行路线规划，起点:(" + startLat.toString(10) + ", " + startLng.toString(10) + "), 终点:(" + endLat.toString(10) + ", " + endLng.toString(10) + ")")
	_routeSearchCB = callback
	val routeSearch = RouteSearch(UTSAndroid.getAppContext())
	routeSearch.setRouteSearchListener(_routeSearchListener)
	val fromAndTo = RouteSearch.FromAndTo(
        LatLonPoint(startLat.toDouble(), startLng.toDouble()),
        LatLonPoint(endLat.toDouble(), endLng.toDouble())
    )
	// Unlike driving, walking and riding queries take only the two endpoints and no strategy.
	val walkRouteQuery = RouteSearch.WalkRouteQuery(fromAndTo)
	routeSearch.calculateWalkRouteAsyn(walkRouteQuery)
}

/**
 * 骑行路线规划
 */
fun searchAmapRidingRoute(
	startLat: Number, 
	startLng: Number, 
	endLat: Number, 
	endLng: Number, 
	callback: Function1<UTSJSONObject, Unit>
) {
	console.log("骑行路线规划，起点:(" + startLat.toString(10) + ", " + startLng.toString(10) + "), 终点:(" + endLat.toString(10) + ", " + endLng.toString(10) + ")")
	_routeSearchCB = callback
	val routeSearch = RouteSearch(UTSAndroid.getAppContext())
	routeSearch.setRouteSearchListener(_routeSearchListener)
	val fromAndTo = RouteSearch.FromAndTo(
        LatLonPoint(startLat.toDouble(), startLng.toDouble()),
        LatLonPoint(endLat.toDouble(), endLng.toDouble())
    )
	val rideRouteQuery = RouteSearch.RideRouteQuery(fromAndTo)
	routeSearch.calculateRideRouteAsyn(rideRouteQuery)
}

/**
 * 关键字搜索POI
 */
fun searchAmapPoisWithKeywords(keywords: String, cityCode: String, callback: (res: UTSJSONObject) -> Unit) {
	console.log("关键字搜索POI:" + keywords + ", 城市:" + cityCode)
	startPoiSearch(PoiSearch.Query(keywords, "", cityCode), null, callback)
}

/**
 * 关键字搜索POI，按距离 lat/lng 由近到远排序
 */
fun searchAmapPoisWithKeywordsSortNearby(keywords: String, cityCode: String, lat: Number, lng: Number, callback: (res: UTSJSONObject) -> Unit) {
	console.log("关键字搜索POI(由近到远):" + keywords + ", 城市:" + cityCode)
	val query = PoiSearch.Query(keywords, "", cityCode)
	query.setLocation(LatLonPoint(lat.toDouble(), lng.toDouble()))
	query.setDistanceSort(true)
	startPoiSearch(query, null, callback)
}

/**
 * 周边搜索：lat/lng 周围 radius 米内的POI
 */
fun searchAmapPoisNearby(lat: Number, lng: Number, radius: Number, callback: (res: UTSJSONObject) -> Unit) {
	console.log("周边搜索POI，中心:(" + lat.toString(10) + ", " + lng.toString(10) + "), 半径:" + radius.toString(10))
	startPoiSearch(PoiSearch.Query("", "", ""), PoiSearch.SearchBound(LatLonPoint(lat.toDouble(), lng.toDouble()), radius.toInt()), callback)
}

/**
 * Parks the callback like the route searches do; the result arrives through _poiSearchListener.
 */
fun startPoiSearch(query: PoiSearch.Query, bound: PoiSearch.SearchBound?, callback: (res: UTSJSONObject) -> Unit) {
	_poiSearchCB = callback
	val poiSearch = PoiSearch(UTSAndroid.getAppContext(), query)
	poiSearch.setOnPoiSearchListener(_poiSearchListener)
	if (bound != null) {
		poiSearch.setBound(bound)
	}
	poiSearch.searchPOIAsyn()
}

/**
 * 地理编码：地名转坐标
 */
fun searchAmapGeocode(locationName: String, city: String, callback: (res: UTSJSONObject) -> Unit) {
	console.log("地理编码:" + locationName + ", 城市:" + city)
	_geocodeSearchCB = callback
	val geocodeSearch = GeocodeSearch(UTSAndroid.getAppContext())
	geocodeSearch.setOnGeocodeSearchListener(_geocodeSearchListener)
	geocodeSearch.getFromLocationNameAsyn(GeocodeQuery(locationName, city))
}

/**
 * 逆地理编码：坐标转地址
 */
fun searchAmapRegeocode(lat: Number, lng: Number, callback: (res: UTSJSONObject) -> Unit) {
	console.log("逆地理编码:(" + lat.toString(10) + ", " + lng.toString(10) + ")")
	_geocodeSearchCB = callback
	val geocodeSearch = GeocodeSearch(UTSAndroid.getAppContext())
	geocodeSearch.setOnGeocodeSearchListener(_geocodeSearchListener)
	geocodeSearch.getFromLocationAsyn(RegeocodeQuery(LatLonPoint(lat.toDouble(), lng.toDouble()), 200f, GeocodeSearch.AMAP))
}

fun getFileLocalPath(imgPath:String, success:((path: String) -> Unit)?, fail:((err: Any) -> Unit)?) {
    // An empty path fails with errCode -1 and never reaches convert2AbsFullPath or success.
    if (imgPath.length == 0) {
        if (fail != null) {
            fail(object : UTSJSONObject() {
                var errCode: Number = -1;
                var msg: String = "imgPath为空";
            })
        }
        return
    }
    try {
        // Both success and fail are optional, so with both null this function has no observable
        // effect.
        val path = UTSAndroid.convert2AbsFullPath(imgPath)
        if (path != null && path.length > 0) {
            if (success != null) {
                success(path)
            }
        } else {
            //如果转换出来是空字符串 则默认返回原始字符串
            if (success != null) {
                success(imgPath)
            }
        }
    } catch (e: Throwable) {
        console.log("getFileLocalPath: 转换失败 " + JSON.stringify(e))
        // fail receives the Throwable itself rather than the errCode object used for an empty
        // path, so callers see two different error shapes.
        fail?.invoke(e)
    }
}

/**
 * These three wrappers forward synchronously and return the helper's result unchanged.
 */
fun amapCoordFromOtherCoordByJs(from: String, lat: Number, lon: Number): UTSJSONObject {
    return amapCoordFromOtherCoord(from, lat, lon)
}
fun amapCaculateAreaByJs(lat1: Number, lng1: Number, lat2: Number, lng2: Number): Number {
    return amapCaculateArea(lat1, lng1, lat2, lng2)
}
fun amapLineDistanceByJs(lat1: Number, lng1: Number, lat2: Number, lng2: Number): Number {
    return amapLineDistance(lat1, lng1, lat2, lng2)
}
// js
fun searchAmapGeocodeByJs(locationName: String, city: String, callback: UTSCallback) {
    // The adapter is created only once per UTSCallback and stored in fnJS, so repeated calls with
    // the same callback reuse one function. The cast gives it the typed signature the search
    // expects.
    searchAmapGeocode(locationName, city, (if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit
    )
}
fun searchAmapRegeocodeByJs(lat: Number, lng: Number, callback: UTSCallback) {
    // Same cached-adapter pattern as the geocode wrapper, and results flow back through
    // callback.invoke.
    searchAmapRegeocode(lat, lng, (if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit
    )
}

fun searchAmapPoisNearbyByJs(lat: Number, lng: Number, radius: Number, callback: UTSCallback) {
    // radius is passed through untouched, so any unit or limit is whatever searchAmapPoisNearby
    // applies.
    searchAmapPoisNearby(lat, lng, radius, (if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit
    )
}

fun searchAmapPoisWithKeywordsSortNearbyByJs(keywords: String, cityCode: String, lat: Number, lng: Number, callback: UTSCallback) {
    // cityCode is handed on unchanged, and the callback adapter is cached in fnJS as above.
    searchAmapPoisWithKeywordsSortNearby(keywords, cityCode, lat, lng, (if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit
    )
}

/*
 * Exposes the module's AMap search, location, permission, navigation, offline-map and speech
 * helpers to the JavaScript side as top-level functions. Each wrapper passes its arguments
 * unchanged to the same-named helper without the ByJs suffix, which is called unqualified. When a
 * wrapper takes a UTSCallback, it turns that callback into a Kotlin function taking one
 * UTSJSONObject. Results then flow from the helper to that function, then to callback.invoke, then
 * back to JS. The wrappers keep no state of their own; the only shared state is the fnJS slot on
 * each callback object passed in.
 */
// JS-facing wrappers that forward calls to the AMap helpers, wiring each UTSCallback to a function value.
// A callback's function value is created once and cached in its fnJS, so repeated calls reuse it.
@Throws(AMapException::class)
fun searchAmapPoisWithKeywordsByJs(keywords: String, cityCode: String, callback: UTSCallback): Unit {
    // The cast only succeeds if fnJS holds a function of one UTSJSONObject argument returning
    // Unit. A value already stored in fnJS is reused as is, so whatever first filled that slot
    // decides the type.
    return searchAmapPoisWithKeywords(keywords, cityCode, (if (callback.fnJS != null) {
        callback.fnJS
    } else {
        // The anonymous function captures callback, so every result the helper hands to it is
        // forwarded through callback.invoke with the same UTSJSONObject.
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        // The branch reads fnJS back rather than using the literal. That way it yields the exact
        // reference the next call on this callback will find and reuse.
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
/**
 * Wrappers with no callback simply forward and return Unit; any result stays inside the helper.
 */
fun manageOfflineMapByJs(): Unit {
    manageOfflineMap()
}
fun amapPrivacyDidShowByJs(): Unit {
    amapPrivacyDidShow()
}
fun amapUserDidAgreePrivacyByJs(): Unit {
    amapUserDidAgreePrivacy()
}
/**
 * Both platform keys are forwarded together in the order ios, then androidKey. The wrapper itself
 * does not pick one.
 */
fun setAmapKeyByJs(ios: String, androidKey: String): Unit {
    setAmapKey(ios, androidKey)
}
fun loadWorldVectorMapByJs(enable: Boolean): Unit {
    loadWorldVectorMap(enable)
}
fun checkAndRequestLocationPermissionByJs(callback: UTSCallback): Unit {
    // This uses the same fnJS caching as the keyword search. Passing the same UTSCallback to
    // several wrappers would make them share one function value.
    return checkAndRequestLocationPermission((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
fun checkAndRequestBackgroundLocationPermissionByJs(callback: UTSCallback): Unit {
    return checkAndRequestBackgroundLocationPermission((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
fun checkAndRequestNotificationPermissionByJs(callback: UTSCallback): Unit {
    return checkAndRequestNotificationPermission((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
fun checkIgnoreBatteryOptimizationByJs(callback: UTSCallback): Unit {
    return checkIgnoreBatteryOptimization((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
fun requestIgnoreBatteryOptimizationByJs(callback: UTSCallback): Unit {
    return requestIgnoreBatteryOptimization((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
fun prepareNaviPermissionsByJs(callback: UTSCallback): Unit {
    return prepareNaviPermissions((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
@Throws(com.amap.api.maps.AMapException::class)
fun amapTTSByJs(ttsText: String): Unit {
    amapTTS(ttsText)
}
fun getAmapLocationByJs(options: UTSJSONObject, callback: UTSCallback): Unit {
    // The options object goes to the helper untouched, so any defaults or validation happen there.
    return getAmapLocation(options, (if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
fun startAmapLocationByJs(options: UTSJSONObject, callback: UTSCallback): Unit {
    return startAmapLocation(options, (if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
/**
 * This takes no callback, so stopping has no confirmation path through this wrapper.
 */
fun stopAmapLocationByJs(): Unit {
    stopAmapLocation()
}
/**
 * Marker parameters cross as a String, not a UTSJSONObject. Any parsing is left to the helper.
 */
fun addMarkerToAmapNaviByJs(params: String): Unit {
    addMarkerToAmapNavi(params)
}
fun removeMarkerFromAmapNaviByJs(options: String): Unit {
    removeMarkerFromAmapNavi(options)
}
fun removeAllMarkersFromAmapNaviByJs(): Unit {
    removeAllMarkersFromAmapNavi()
}
fun startAmapNaviByJs(options: UTSJSONObject, naviCb: UTSCallback): Unit {
    // The navigation callback uses the same single cached function value as the other callbacks.
    return startAmapNavi(options, (if (naviCb.fnJS != null) {
        naviCb.fnJS
    } else {
        naviCb.fnJS = fun(res: UTSJSONObject) {
            naviCb.invoke(res)
        }
        naviCb.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
/**
 * The offline-map wrappers declare the general Exception, so any exception from their helpers is
 * declared to callers.
 */
@Throws(Exception::class)
fun offlineMapCitiesByJs(cb1: UTSCallback): Unit {
    return offlineMapCities((if (cb1.fnJS != null) {
        cb1.fnJS
    } else {
        cb1.fnJS = fun(res: UTSJSONObject) {
            cb1.invoke(res)
        }
        cb1.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
@Throws(Exception::class)
fun offlineMapDownloadCityByJs(cityname: String): Unit {
    offlineMapDownloadCity(cityname)
}
@Throws(Exception::class)
fun offlineMapCityDownloadPercentByJs(cityname: String, cb1: UTSCallback): Unit {
    return offlineMapCityDownloadPercent(cityname, (if (cb1.fnJS != null) {
        cb1.fnJS
    } else {
        cb1.fnJS = fun(res: UTSJSONObject) {
            cb1.invoke(res)
        }
        cb1.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
@Throws(Exception::class)
fun offlineMapCityHasNewVersionByJs(cityname: String, cb1: UTSCallback): Unit {
    return offlineMapCityHasNewVersion(cityname, (if (cb1.fnJS != null) {
        cb1.fnJS
    } else {
        cb1.fnJS = fun(res: UTSJSONObject) {
            cb1.invoke(res)
        }
        cb1.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
@Throws(Exception::class)
fun offlineMapDeleteCityByJs(cityname: String): Unit {
    offlineMapDeleteCity(cityname)
}
fun speakRuByJs(text: String, language: String, speed: Number): Unit {
    // speed is passed as a Number without conversion.
    speakRu(text, language, speed)
}
@Throws(AMapException::class)
fun searchAmapDrivingDistanceByJs(origins: UTSArray<UTSJSONObject>, destLat: Number, destLon: Number, type: Number, callback: UTSCallback): Unit {
    // The origins array and the destination coordinates are passed in the order the helper
    // expects. type is passed on as a Number without conversion.
    return searchAmapDrivingDistance(origins, destLat, destLon, type, (if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun(res: UTSJSONObject) {
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}

/*
 * Adapts JS-side UTSCallback objects into Kotlin function values and passes them, with the
 * caller's arguments unchanged, to the AMap route searches and to getFileLocalPath. The three
 * route wrappers declare AMapException, so a search failure propagates to the JS caller.
 */
// JS-facing wrappers for the AMap route searches and the local file path lookup.
// Each wrapper turns a UTSCallback into a function value, caching it in fnJS so the
// same function is reused on later calls, and delegates to the core function.
@Throws(AMapException::class)
fun searchAmapDrivingRouteByJs(startLat: Number, startLng: Number, endLat: Number, endLng: Number, strategy: Number, callback: UTSCallback) {
    // On a first call, run stores the new function in fnJS and reads it back, so the elvis yields
    // that function. Later calls yield the stored one.
    return searchAmapDrivingRoute(startLat, startLng, endLat, endLng, strategy, (callback.fnJS ?: run {
        callback.fnJS = fun(res: UTSJSONObject){
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
/**
 * 步行路线规划搜索接口
 */
@Throws(AMapException::class)
fun searchAmapWalkingRouteByJs(startLat: Number, startLng: Number, endLat: Number, endLng: Number, callback: UTSCallback) {
    return searchAmapWalkingRoute(startLat, startLng, endLat, endLng, (callback.fnJS ?: run {
        callback.fnJS = fun(res: UTSJSONObject){
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
@Throws(AMapException::class)
fun searchAmapRidingRouteByJs(startLat: Number, startLng: Number, endLat: Number, endLng: Number, callback: UTSCallback) {
    // Riding follows the same pattern as walking, with no strategy argument.
    return searchAmapRidingRoute(startLat, startLng, endLat, endLng, (callback.fnJS ?: run {
        callback.fnJS = fun(res: UTSJSONObject){
            callback.invoke(res)
        }
        callback.fnJS
    }) as (res: UTSJSONObject) -> Unit)
}
fun getFileLocalPathByJs(imgPath: String, success: UTSCallback?, fail: UTSCallback?) {
    // success and fail are wrapped independently. A null callback is passed as null rather than
    // wrapped.
    return getFileLocalPath(imgPath, if (success != null) {
        (success.fnJS ?: run {
            success.fnJS = fun(path: String){
                success.invoke(path)
            }
            success.fnJS
        }) as (path: String) -> Unit
    } else {
        null
    }, if (fail != null) {
        (fail.fnJS ?: run {
            // The error value is forwarded as is, whatever its type.
            fail.fnJS = fun(err: Any){
                fail.invoke(err)
            }
            fail.fnJS
        }) as (err: Any) -> Unit
    } else {
        null
    })
}

/*
 * Wraps AMap location, navigation voice and Android permission handling for a uni-app plugin,
 * keeping module-level singletons that are shared across calls. Each permission helper checks one
 * runtime permission and, if it is missing, requests it, then reports through a callback with an
 * object whose errCode is 0 on grant and -1 on denial. prepareNaviPermissions chains fine location
 * and then background location, stopping at the first denial. amapTTS and globalClient both record
 * privacy consent before they touch the AMap SDK. buildNotification lazily creates one
 * notification channel for background location or navigation notices.
 */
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
  checkAndRequestPermissionInside("android.permission.ACCESS_FINE_LOCATION", "定位权限", callback)
}
/**
 * Same flow and result shape as the location check, for POST_NOTIFICATIONS.
 */
fun checkAndRequestNotificationPermissionInside(callback: (struct: UTSJSONObject) -> Unit) {
  checkAndRequestPermissionInside("android.permission.POST_NOTIFICATIONS", "通知权限", callback)
}
/**
 * The location and notification checks: errCode 0 when the permission is held or granted, else -1,
 * with msg naming the permission.
 */
fun checkAndRequestPermissionInside(permission: String, name: String, callback: (struct: UTSJSONObject) -> Unit) {
  console.log("检查" + name);

  val permissionName = _uA(permission)
  // 定义错误信息对象
  var errInfo: UTSJSONObject = object : UTSJSONObject() {
    var errCode: Number = 0
    var msg: String = "用户同意授权" + name
  }

  // 如果权限已授权
  if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, permissionName)) {
    console.log("用户同意授权" + name)
    callback(errInfo);
    return
  }

  UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissionName, { allOk, _ ->
    if (allOk) {
      console.log("用户同意授权" + name)
    } else {
      console.log("用户拒绝授权" + name)
      errInfo["errCode"] = -1
      errInfo["msg"] = "用户拒绝授权" + name
    }
    callback(errInfo);
  }, { _, _ ->
    console.log("用户拒绝授权" + name)
    errInfo["errCode"] = -1
    errInfo["msg"] = "用户拒绝授权" + name
    callback(errInfo);
  })
  return
}
/**
 * errCode 0 when the app is exempt from battery optimisation, else -1.
 */
fun checkIgnoreBatteryOptimizationInside(callback: (struct: UTSJSONObject) -> Unit) {
  val powerManager = appContext().getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
  val res = UTSJSONObject()
  if (powerManager.isIgnoringBatteryOptimizations(appContext().getPackageName())) {
    res["errCode"] = 0
    res["msg"] = "已忽略电池优化"
  } else {
    res["errCode"] = -1
    res["msg"] = "未忽略电池优化"
  }
  callback(res)
}
/**
 * Asks the system to exempt this package when it is not exempt yet; the callback, when given, gets
 * the state found before asking.
 */
fun requestIgnoreBatteryOptimizationInside(callback: ((struct: UTSJSONObject) -> Unit)?) {
  checkIgnoreBatteryOptimizationInside { res ->
    if (res.getNumber("errCode")!!.toInt() == -1) {
      val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + appContext().getPackageName()))
      UTSAndroid.getUniActivity()!!.startActivity(intent)
      res["msg"] = "已请求忽略电池优化"
    }
    callback?.invoke(res)
  }
}
/**
 * What runs once the notification permission is answered: StartAmapLocationCallback, whose
 * notification title starts as msg.
 */
fun startAmapLocationNotifier(callback: (res: UTSJSONObject) -> Unit, options: UTSJSONObject, msg: String): (res: UTSJSONObject) -> Unit {
  val bgTitle = Ref.ObjectRef<String>()
  bgTitle.element = msg
  return StartAmapLocationCallback(callback, options, bgTitle)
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
/**
 * Only the Android key is used: it goes to the map, location, search and navigation parts.
 */
fun setAmapKey(ios: String, androidKey: String) {
  MapsInitializer.setApiKey(androidKey)
  AMapLocationClient.setApiKey(androidKey)
  ServiceSettings.getInstance().setApiKey(androidKey)
  AMapNavi.setApiKey(appContext(), androidKey)
}
/** 隐私政策已展示：告知每个高德组件 */
fun amapPrivacyDidShow() {
  MapsInitializer.updatePrivacyShow(appContext(), true, true)
  AMapLocationClient.updatePrivacyShow(appContext(), true, true)
  ServiceSettings.updatePrivacyShow(appContext(), true, true)
  NaviSetting.updatePrivacyShow(appContext(), true, true)
}
/** 用户已同意隐私政策：告知每个高德组件 */
fun amapUserDidAgreePrivacy() {
  MapsInitializer.updatePrivacyAgree(appContext(), true)
  AMapLocationClient.updatePrivacyAgree(appContext(), true)
  ServiceSettings.updatePrivacyAgree(appContext(), true)
  NaviSetting.updatePrivacyAgree(appContext(), true)
}
fun loadWorldVectorMap(enable: Boolean) {
  MapsInitializer.loadWorldVectorMap(enable)
}
/** 静态方法同意用户隐私 */
fun agreeUserPrivacy() {
  AMapLocationClient.updatePrivacyShow(UTSAndroid.getUniActivity(), true, true);
  AMapLocationClient.updatePrivacyAgree(UTSAndroid.getUniActivity(), true);
}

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

/*
 * Connects script-side JSON options to the AMap navigation and offline-map SDKs. startAmapNavi
 * first checks location permission, starts background location if it is not already running, then
 * turns the start, via, end and vehicle options into AmapNaviParams and posts a NaviStartTask to
 * the main dispatcher. The offline-map functions all reach the SDK through
 * globalOfflineMapManager, which shares one OfflineMapManager. Until offlineMapLoaded is true,
 * callers' callbacks are queued in managerCBs instead of being run. The module-level variables
 * hold the only state these functions share.
 */
/**
 * The result reaches naviCb only through the stored _naviCb, so the latest call replaces the
 * callback of any earlier one.
 */
fun startAmapNavi(options: UTSJSONObject, naviCb: (res: UTSJSONObject) -> Unit) {
  console.log("传入的options:" + JSON.stringify(options))
  _naviCb = naviCb;
  checkAndRequestLocationPermissionInside(fun(res: UTSJSONObject) {
    /**
		 * 没有权限
		 */
    val errCode = res.getNumber("errCode")
    // An errCode of -1 from the permission check means location is not allowed; it is reported
    // through safeNaviCb and stops before any location or navigation work.
    if (errCode != null && errCode.toInt() == -1) {
      safeNaviCb(res);
      return;
    }
    // Location is started only when it is not already running, so repeated navigation calls do not
    // reconfigure the shared client.
    val isLocation = isInLocation;
    if (!isLocation) {
      val option = AMapLocationClientOption();
      option.setNeedAddress(false);
      globalNaviClient().setLocationOption(option);
      // 设置后台定位服务
      val notification = buildNotification("正在导航", 1);
      globalNaviClient().enableBackgroundLocation(20002, notification);
      globalNaviClient().startLocation();
    };
    // 构建起点
    var poiStart:Poi? = null;
    var poiEnd:Poi? = null;
    if (options["start"] != null) {
      console.log("options['start']是" + JSON.stringify(options["start"]));
      val start = options["start"]
      if ((start as UTSJSONObject).getNumber("lat") == null) {
        console.log("start缺少lat ，使用当前位置作为起点");
      } else {
        if (start.getNumber("lon") == null) {
          console.log("start缺少lon ，使用当前位置作为起点");
        } else {
          // Poi takes the name, then LatLng with latitude first, then poiId; {lat: 39.9, lon:
          // 116.4} becomes LatLng(39.9, 116.4).
          poiStart = Poi(getStrOfJson(start, "name"), LatLng(start.getNumber("lat")!!.toDouble(), start.getNumber("lon")!!.toDouble()), getStrOfJson(start, "poiId"));
        }
      }
    } else {
      console.log("未传入起点，以当前位置为起点导航");
    }
    // 构建途径点，最多3个
    val pois:UTSArray<Poi> = UTSArray<Poi>();
    if (options["via"] != null) {
      console.log("options['via']是" + JSON.stringify(options["via"]));
      val via = options.getArray("via") as UTSArray<Any>;
      for (idx in 0 until via.length.toInt() step 1) {
        if (idx > 2) {
          console.log("只允许传入最多3个途经点");
          return;
        }
        val item = via[idx];
        // An entry missing lat or lon is dropped and the rest keep their order, so via [a, {no
        // lat}, c] yields pois [a, c].
        if ((item as UTSJSONObject).getNumber("lat") == null) {
          console.log("第" + (idx + 1).toString(10) + "个途经点缺少lat ，抛弃");
          continue;
        }
        if (item.getNumber("lon") == null) {
          console.log("第" + (idx + 1).toString(10) + "个途经点缺少lon ，抛弃");
          continue;
        }
        console.log("组装第" + (idx + 1).toString(10) + "个终点");
        // A one-element array is spread into push, so each valid entry adds exactly one Poi.
        val p = arrayOf<Poi>(Poi(getStrOfJson(item, "name"), LatLng(item.getNumber("lat")!!.toDouble(), item.getNumber("lon")!!.toDouble()), getStrOfJson(item, "poiId")));
        pois.push(*p);
      }
    } else {
      console.log("未传入途径点");
    };
    // 构建终点
    if (options.get("end") != null) {
      console.log("options['end']是" + JSON.stringify(options["end"]));
      val end = options["end"];
      if ((end as UTSJSONObject).getNumber("lat") == null) {
        console.log("end缺少lat ，无法开始导航");
      } else if (end.getNumber("lon") == null) {
        console.log("end缺少lon ，无法开始导航");
      } else {
        console.log("组装终点");
        poiEnd = Poi(getStrOfJson(end, "name"), LatLng(end.getNumber("lat")!!.toDouble(), end.getNumber("lon")!!.toDouble()), getStrOfJson(end, "poiId"));
      }
    } else {
      console.log("未传入终点，导航失败");
      return;
    };
    // 驾车导航
    var naviType = AmapNaviType.DRIVER;
    if (options["naviType"] == "ride") {
      naviType = AmapNaviType.RIDE;
      console.log("开启骑行导航");
    } else if (options["naviType"] == "walk") {
      naviType = AmapNaviType.WALK;
      console.log("开启步行导航");
    } else if (options["naviType"] == "moto") {
      naviType = AmapNaviType.MOTORCYCLE;
      console.log("开启摩托车导航");
    } else {
      console.log("开启驾车导航");
    };
    // 是否直接开始导航
    var pageType = AmapPageType.ROUTE;
    if (options["startNaviDirectly"] != null) {
      console.log("options['startNaviDirectly']是" + options["startNaviDirectly"].toString(10) + " ");
      if (options["startNaviDirectly"] == true) {
        console.log("设置直接导航");
        pageType = AmapPageType.NAVI;
      }
    };
    val params = AmapNaviParams(poiStart, pois, poiEnd, naviType, pageType);
    params.setCarDirectionMode(UTSAndroid.getAppContext(), 2);
    if (options["carInfo"] != null) {
      val carInfo = AMapCarInfo();
      console.log("options['carInfo']是" + JSON.stringify(options["carInfo"]));
      // Each vehicle field is copied only when its key is present, so absent keys keep
      // AMapCarInfo's own values.
      val carinfoJSON = options.getJSON("carInfo") as UTSJSONObject;
      if (carinfoJSON["plateNumber"] != null) carInfo.setCarNumber(carinfoJSON.getString("plateNumber")!!);
      if (carinfoJSON["type"] != null) carInfo.setCarType(carinfoJSON.getString("type")!!);
      if (carinfoJSON["size"] != null) carInfo.setVehicleSize(carinfoJSON.getString("size")!!);
      if (carinfoJSON["width"] != null) carInfo.setVehicleWidth(carinfoJSON.getString("width")!!);
      if (carinfoJSON["height"] != null) carInfo.setVehicleHeight(carinfoJSON.getString("height")!!);
      if (carinfoJSON["length"] != null) carInfo.setVehicleLength(carinfoJSON.getString("length")!!);
      if (carinfoJSON["load"] != null) carInfo.setVehicleLoad(carinfoJSON.getString("load")!!);
      if (carinfoJSON["weight"] != null) carInfo.setVehicleWeight(carinfoJSON.getString("weight")!!);
      if (carinfoJSON["axis"] != null) carInfo.setVehicleAxis(carinfoJSON.getString("axis")!!);
      if (carinfoJSON["restriction"] != null) carInfo.setRestriction(carinfoJSON.getBoolean("restriction") as Boolean);
      if (carinfoJSON["loadSwitch"] != null) carInfo.setVehicleLoadSwitch(carinfoJSON.getBoolean("loadSwitch") as Boolean);
      params.setCarInfo(carInfo);
    };
    // Inner voice is on unless useGaodeTts is exactly false: absent gives true, false gives false,
    // and a non-boolean such as "no" makes getBoolean return null, which is not false, so true.
    val isUseDeviceTTS = options["useGaodeTts"] == null || options.getBoolean("useGaodeTts") != false;
    console.log("设置是否使用高德内置播报12：" + isUseDeviceTTS);
    params.setUseInnerVoice(isUseDeviceTTS);
    // broadcastType 1 maps to mode 1 and 2 maps to mode 3; any other number leaves the mode unset.
    if (options["broadcastType"] != null) {
      if (options.getNumber("broadcastType")!!.toInt() == 1) {
        params.setBroadcastMode(UTSAndroid.getAppContext(), 1);
      } else if (options.getNumber("broadcastType")!!.toInt() == 2) {
        params.setBroadcastMode(UTSAndroid.getAppContext(), 3);
      }
    };
    // Navigation is launched from the main dispatcher, not from the permission callback's thread.
    UTSAndroid.getDispatcher("main").async(NaviStartTask(params),null);
  });
}
/**
 * 离线获取城市列表
 */
fun offlineMapCities(cb1: (res: UTSJSONObject) -> Unit) {
  // Result shape is {list: [{name, adcode, jianpin, pinyin, size, completeCode}]}, one entry per
  // city the manager reports.
  globalOfflineMapManager(fun(mgr: OfflineMapManager) {
    // 全国城市列表
    val list = mgr.getOfflineMapCityList();
    val array = UTSArray.fromNative<OfflineMapCity>(list);
    val cities = UTSArray<UTSJSONObject>();
    for (idx in 0 until array.length.toInt() step 1) {
      val item = array[idx];
      val offlineCity = UTSJSONObject()
      offlineCity.set("name", item.getCity())
      offlineCity.set("adcode", item.getAdcode())
      offlineCity.set("jianpin", item.getJianpin())
      offlineCity.set("pinyin", item.getPinyin())
      offlineCity.set("size", item.getSize())
      // 完成进度
      offlineCity.set("completeCode", item.getcompleteCode())
      cities.push(offlineCity);
    };
    val res = UTSJSONObject();
    res.set("list", cities);
    cb1(res);
  });
}
/**
 * 下载地图
 */
fun offlineMapDownloadCity(cityname: String) {
  console.log("下载:" + cityname);
  globalOfflineMapManager(fun(mgr: OfflineMapManager) {
    // The nationwide overview map is looked up by province name, not city name; every other name
    // goes to downloadByCityName.
    if (cityname == "全国概要图") {
      mgr.downloadByProvinceName(cityname);
      return;
    };
    mgr.downloadByCityName(cityname);
  });
}
/**
 * 查询当前城市已下载完成的百分比
 */
fun offlineMapCityDownloadPercent(cityname: String, cb1: (res: UTSJSONObject) -> Unit) {
  globalOfflineMapManager(fun(mgr: OfflineMapManager) {
    val obj = UTSJSONObject();
    // The nationwide overview is queried by province name, matching how it was downloaded.
    if (cityname == "全国概要图") {
      val item = mgr.getItemByProvinceName(cityname);
      if (item != null) {
        obj.set("percent", item.getcompleteCode());
      } else {
        // -1 marks a name the manager does not know, so callers can tell it apart from a real
        // progress of 0.
        obj.set("percent", -1);
      };
      cb1(obj);
      return;
    };
    val item = mgr.getItemByCityName(cityname);
    if (item != null) {
      obj.set("percent", item.getcompleteCode());
    } else {
      obj.set("percent", -1);
    };
    cb1(obj);
  });
}
/**
 * 单例模式使全局对象；未加载完成前回调先缓存
 */
fun globalOfflineMapManager(cb1: (manager: OfflineMapManager) -> Unit) {
  // Before loading finishes, the callback is only queued, not run, and the manager is built with
  // the download and loaded listeners.
  if (!offlineMapLoaded) {
    managerCBs.push(cb1);
    shareOfflineMapManager = OfflineMapManager(UTSAndroid.getAppContext(), PowOfflineMapDownloadListener());
    shareOfflineMapManager!!.setOnOfflineLoadedListener(PowOfflineLoadedListener());
    return;
  };
  // Once loaded, the callback runs at once, before this function returns, with the shared manager.
  cb1(shareOfflineMapManager!!);
}
