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
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.offlinemap.OfflineMapManager
import com.amap.api.navi.AMapNaviMarkerOptions
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.URL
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
 * start with "http" reaches neither branch, so cb1 is not called.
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
                    val bitmap = BitmapFactory.decodeStream(URL(icon).openStream())
                    val fos = FileOutputStream(cacheFile)
                    // PNG is lossless, so the 100 quality argument does not change the stored
                    // pixels.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100 , fos)
                    fos.close()
                    bitmap
                }
                val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(realBitmap);
                runInMain {

                    cb1(bitmapDescriptor)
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
                    val bitmap = BitmapFactory.decodeStream(URL(icon).openStream())
                    val fos = FileOutputStream(cacheFile)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100 , fos)
                    fos.close()
                    bitmap;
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

/**
 * These values are the same numbers that getLocationTypeText switches on as literals.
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
        1 ->	//1-卫星定位结果
                return "卫星定位";
        2 ->	//2-前次定位结果
                return "前次定位结果";
        4 ->	//4-缓存定位结果
                return "缓存定位";
        5 ->	//5-Wifi定位结果
            return "Wifi定位";
        6 ->	//6-基站定位结果
            return "基站定位";
        8 ->	//8-离线定位结果
            return "离线定位";
        9 ->	//9-最后位置缓存
            return "最后位置缓存";
        11-> //11-模糊定位结果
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
        0 ->	//不好
            return "信号弱";
        1 ->	//好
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
 * Behaves exactly like runInMain, posting to the UTS "main" dispatcher.
 */
fun runInMain1(codes : () -> Unit){
    UTSAndroid.getDispatcher("main").async { codes() }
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
