/*
 * Converts AMap route search results for driving, walking and riding into plain data and passes it
 * to the shared callback `_routeSearchCB`. Each handler first checks the result code. It then
 * walks every path, every step of that path and every polyline point of that step, building one
 * object per path with its distance, its duration and a flat list of "longitude,latitude" strings.
 * Outcomes come in three shapes: errCode 0 with the paths, errCode -1 when the search succeeded
 * but found no path, or the search's own error code. Bus results are only logged, and when
 * `_routeSearchCB` is null every result is dropped after logging.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.services.core.AMapException
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

/**
 * 路径规划监听器
 */
class PowRouteSearchListener : RouteSearch.OnRouteSearchListener {
    // 驾车路线规划结果
    override fun onDriveRouteSearched(driveRouteResult: DriveRouteResult?, errorCode: Int) {
        console.log("驾车路线规划结果 errorCode:" + errorCode)
        
        // 1000 is the only code treated as success; any other value goes to the failure branch,
        // where it is sent on unchanged as errCode.
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            val paths = driveRouteResult?.getPaths()
            // A null or empty path list counts as "no route found" and is reported as errCode -1,
            // not as an empty paths array.
            if (paths != null && paths.size != 0) {
                // 构建返回的路线数组
                val pathsArray = UTSArray.fromNative(paths)
                // Holds one object per path, in the order the search returned them, so index 0 in
                // the callback is the first path of the result.
                val routes = UTSArray<UTSJSONObject>()
                for (i in pathsArray) {
                    val drivePath = i
                    val routeObj = UTSJSONObject()
                    //获取路径总距离（单位：米）
                    routeObj.set("distance",drivePath.getDistance())
                    //获取路径的驾车预计时间（单位：秒）
                    routeObj.set("duration",drivePath.getDuration())
                    //获取导航策略
                    routeObj.set("strategy",drivePath.getStrategy())
                    // 收费距离、费用和红绿灯数
                    routeObj.set("tollDistance",drivePath.getTollDistance())
                    // Toll distance, tolls and the traffic-light count are set only for driving
                    // routes; walking and riding objects carry just distance, duration and points.
                    routeObj.set("tolls",drivePath.getTolls())
                    routeObj.set("trafficLightCount",drivePath.getTotalTrafficlights())
                    // 添加坐标点集合
                    val steps = drivePath.getSteps()
                    var stepsArray = UTSArray.fromNative(steps)
                    // Points from all steps go into one flat list, so step boundaries are lost:
                    // the route line is each step's polyline joined in step order.
                    var pointsArray: UTSArray<String> = UTSArray()
                    for(j in stepsArray){
                        val step = j
                        var points = step.getPolyline()
                        var  pointsWebArray= UTSArray.fromNative(points)
                        for(k in pointsWebArray){
                            var point = k
                            // Longitude comes first in each pair; for example, longitude 116.4 and
                            // latitude 39.9 give "116.4,39.9".
                            var pointJson: String = point.longitude.toString()+","+point.latitude.toString()
                            pointsArray.push(pointJson)
                        }
                    }
                    routeObj.set("points",pointsArray)

                    // Pushed only after its points list is complete, so each route object is whole
                    // when added.
                    routes.push(routeObj)
                }
                // 调用回调
                if (_routeSearchCB != null) {
                    // Success payload: errCode 0, a message, and paths holding the route objects
                    // built above.
                    val successData = object : UTSJSONObject() {
                        var errCode: Number = 0
                        var msg = "驾车路线规划成功"
                        var paths = routes
                    }
                    // The non-null assertion rests on the null check just above it.
                    _routeSearchCB!!.invoke(successData)
                }
            } else {
                // 调用回调
                if (_routeSearchCB != null) {
                    // Despite the variable name, this payload reports no route to the caller
                    // through errCode -1 and has no paths field.
                    val successData = object : UTSJSONObject() {
                        var errCode: Number = -1
                        var msg = "未找到驾车路线"
                    }
                    _routeSearchCB!!.invoke(successData)
                }
            }
        } else {
            console.log("驾车路线规划失败，错误码:" + errorCode)
            // 调用回调
            if (_routeSearchCB != null) {
                val errorData = object : UTSJSONObject() {
                    // The search's own error code is sent on as is, so callers can tell it apart
                    // from the -1 used for an empty result.
                    var errCode = errorCode
                    var msg = "驾车路线规划失败"
                }
                _routeSearchCB!!.invoke(errorData)
            }
        }
    }

    // 步行路线规划结果
    override fun onWalkRouteSearched(walkRouteResult: WalkRouteResult?, errorCode: Int) {
        console.log("步行路线规划结果 errorCode:" + errorCode)
        
        // Same success test, traversal and payload shapes as the driving handler, with walking
        // messages.
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            val paths = walkRouteResult?.getPaths()
            if (paths != null && paths.size != 0) {
                // 构建返回的路线数组
                val pathsArray = UTSArray.fromNative(paths)
                val routes = UTSArray<UTSJSONObject>()
                for (i in pathsArray) {
                    val walkPath = i
                    // Walking route objects have only distance, duration and points.
                    val routeObj = UTSJSONObject()
                    //获取路径总距离（单位：米）
                    routeObj.set("distance",walkPath.getDistance())
                    //获取路径的步行预计时间（单位：秒）
                    routeObj.set("duration",walkPath.getDuration())
                    // 添加坐标点集合
                    val steps = walkPath.getSteps()
                    var stepsArray = UTSArray.fromNative(steps)
                    var pointsArray: UTSArray<String> = UTSArray()
                    for(j in stepsArray){
                        val step = j
                        var points = step.getPolyline()
                        var  pointsWebArray= UTSArray.fromNative(points)

                        for(k in pointsWebArray){
                            var point = k
                            // Same longitude-first "lon,lat" text as the driving points.
                            var pointJson: String = point.longitude.toString()+","+point.latitude.toString()
                            pointsArray.push(pointJson)
                        }
                    }
                    routeObj.set("points",pointsArray)
                    // One object per walking path, in result order.
                    routes.push(routeObj)
                }
                // 调用回调
                if (_routeSearchCB != null) {
                    // errCode 0 with paths is the only payload that carries route data.
                    val successData = object : UTSJSONObject() {
                        var errCode: Number = 0
                        var msg = "步行路线规划成功"
                        var paths = routes
                    }
                    _routeSearchCB!!.invoke(successData)
                }
            } else {
                // 调用回调
                if (_routeSearchCB != null) {
                    // errCode -1 means the search succeeded but returned no walking path.
                    val successData = object : UTSJSONObject() {
                        var errCode: Number = -1
                        var msg = "未找到步行路线"
                    }
                    _routeSearchCB!!.invoke(successData)
                }
            }
        } else {
            console.log("步行路线规划失败，错误码:" + errorCode)
            // 调用回调
            if (_routeSearchCB != null) {
                val errorData = object : UTSJSONObject() {
                    // Non-1000 codes are passed through, which keeps them distinct from 0 and -1.
                    var errCode = errorCode
                    var msg = "步行路线规划失败"
                }
                _routeSearchCB!!.invoke(errorData)
            }
        }
    }

    // 公交路线规划结果
    override fun onBusRouteSearched(busRouteResult: BusRouteResult?, errorCode: Int) {
        // 公交路线规划暂不支持，仅输出提示
        console.log("公交路线规划暂不支持")
    }

    // 骑行路线规划结果
    override fun onRideRouteSearched(rideRouteResult: RideRouteResult?, errorCode: Int) {
        console.log("骑行路线规划结果 errorCode:" + errorCode)

        // Mirrors the walking handler: 1000 means success, an empty result gives -1, and any other
        // code is passed through.
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            val paths = rideRouteResult?.getPaths()
            if (paths != null && paths.size != 0) {
                // 构建返回的路线数组
                val pathsArray = UTSArray.fromNative(paths)
                val routes = UTSArray<UTSJSONObject>()
                for (i in pathsArray) {
                    val ridePath = i
                    // Each ride path yields distance, duration and the flattened points list, with
                    // no driving-only fields.
                    val routeObj = UTSJSONObject()
                    //获取路径总距离（单位：米）
                    routeObj.set("distance",ridePath.getDistance())
                    //获取路径的骑行预计时间（单位：秒）
                    routeObj.set("duration",ridePath.getDuration())
                    // 添加坐标点集合
                    val steps = ridePath.getSteps()
                    var stepsArray = UTSArray.fromNative(steps)
                    var pointsArray: UTSArray<String> = UTSArray()
                    for(j in stepsArray){
                        val step = j
                        var points = step.getPolyline()
                        var  pointsWebArray= UTSArray.fromNative(points)
                        for(k in pointsWebArray){
                            var point = k
                            // Same longitude-first pair format as the other handlers, so callers
                            // can parse all three modes the same way.
                            var pointJson: String = point.longitude.toString()+","+point.latitude.toString()
                            pointsArray.push(pointJson)
                        }
                    }
                    routeObj.set("points",pointsArray)
                    routes.push(routeObj)
                }
                // 调用回调
                if (_routeSearchCB != null) {
                    // Success payload with the ride routes under paths.
                    val successData = object : UTSJSONObject() {
                        var errCode: Number = 0
                        var msg = "骑行路线规划成功"
                        var paths = routes
                    }
                    _routeSearchCB!!.invoke(successData)
                }
            } else {
                // 调用回调
                if (_routeSearchCB != null) {
                    // Same -1 shape as the other handlers, with no paths field.
                    val successData = object : UTSJSONObject() {
                        var errCode: Number = -1
                        var msg = "未找到骑行路线"
                    }
                    _routeSearchCB!!.invoke(successData)
                }
            }
        } else {
            console.log("骑行路线规划失败，错误码:" + errorCode)
            // 调用回调
            if (_routeSearchCB != null) {
                val errorData = object : UTSJSONObject() {
                    var errCode = errorCode
                    var msg = "骑行路线规划失败"
                }
                // This is the last of the three reporting paths; bus results never reach the
                // callback.
                _routeSearchCB!!.invoke(errorData)
            }
        }
    }
}
