/*
 * Exposes AMap-based search and geometry helpers to the JS side. Distance and route functions
 * build DistanceSearch or RouteSearch queries from plain numbers and JSON points, start them
 * asynchronously and park the caller's callback in top-level variables next to shared listener
 * objects. Offline map helpers act on the shared offline map manager that globalOfflineMapManager
 * hands to its block. getFileLocalPath turns a path into an absolute one and falls back to the
 * input. The ByJs functions adapt a UTSCallback into a typed Kotlin function and cache that
 * adapter on the callback so later calls reuse it.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DistanceSearch
import com.amap.api.services.route.RouteSearch
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

// This file shows part of the top-level declarations in Index.kt: the distance and route search
// entry points, the offline map helpers, the file path lookup and the JS-facing wrappers.
// Members used here but declared in other parts:
// fun amapCoordFromOtherCoord(from: String, lat: Number, lon: Number): UTSJSONObject
// fun amapCaculateArea(lat1: Number, lng1: Number, lat2: Number, lng2: Number): Number
// fun amapLineDistance(lat1: Number, lng1: Number, lat2: Number, lng2: Number): Number
// fun searchAmapGeocode(locationName: String, city: String, callback: Function1<in UTSJSONObject, Unit>)
// fun searchAmapRegeocode(lat: Number, lng: Number, callback: Function1<in UTSJSONObject, Unit>)
// fun searchAmapPoisNearby(lat: Number, lng: Number, radius: Number, callback: Function1<in UTSJSONObject, Unit>)
// fun searchAmapPoisWithKeywordsSortNearby(keywords: String, reassignedCityCode: String, lat: Number, lng: Number, callback: Function1<in UTSJSONObject, Unit>)
// fun globalOfflineMapManager(cb1: Function1<in OfflineMapManager, Unit>)
// fun setOfflineMapCityHasNewVersionCB(offlineMapCityHasNewVersionCB: Function1<in UTSJSONObject, Unit>)
var _distanceSearchCB: Function1<UTSJSONObject, Unit>? = null
/**
 * Each callback slot is a single top-level variable, so every search call overwrites it. If a
 * second distance or route search starts before the first one answers, only the latest callback is
 * held.
 */
var _routeSearchCB: Function1<UTSJSONObject, Unit>? = null
/**
 * One listener instance is shared by every DistanceSearch created below, and the next line does
 * the same for route searches.
 */
var _distanceSearchListener: PowDistanceSearchListener = PowDistanceSearchListener()
var _routeSearchListener: PowRouteSearchListener = PowRouteSearchListener()
fun offlineMapCityHasNewVersion(cityname: String, cb1: Function1<UTSJSONObject, Unit>) {
    globalOfflineMapManager {
        // The callback is registered before the update is requested, so it is already set when the
        // manager reports on this city.
        setOfflineMapCityHasNewVersionCB(cb1)
        it.updateOfflineCityByName(cityname)
    }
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

fun getFileLocalPath(imgPath:String, success:((path: String?) -> Unit)?, fail:((err: Any) -> Unit)?) {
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
    // cityCode is handed on as the reassignedCityCode argument, and the callback adapter is cached
    // in fnJS as above.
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
