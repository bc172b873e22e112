/*
 * Adapts JS-side UTSCallback objects into Kotlin function values and passes them, with the
 * caller's arguments unchanged, to the AMap route searches and to getFileLocalPath. The three
 * route wrappers declare AMapException, so a search failure propagates to the JS caller.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.services.core.AMapException
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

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
