/*
 * Exposes the module's AMap search, location, permission, navigation, offline-map and speech
 * helpers to the JavaScript side as top-level functions. Each wrapper passes its arguments
 * unchanged to the same-named helper without the ByJs suffix, which is called unqualified. When a
 * wrapper takes a UTSCallback, it turns that callback into a Kotlin function taking one
 * UTSJSONObject. Results then flow from the helper to that function, then to callback.invoke, then
 * back to JS. The wrappers keep no state of their own; the only shared state is the fnJS slot on
 * each callback object passed in.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.services.core.AMapException
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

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
 * Both platform keys are forwarded together in the order ios, then android1. The wrapper itself
 * does not pick one.
 */
fun setAmapKeyByJs(ios: String, android1: String): Unit {
    setAmapKey(ios, android1)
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
