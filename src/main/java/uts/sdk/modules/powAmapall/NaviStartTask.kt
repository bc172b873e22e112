/*
 * The task that startAmapNavi posts to the main dispatcher: it opens AMap's navigation page with the
 * prepared params from the current activity, and passes each event of the page on through
 * naviInfoCb, with the event's name as type and its values in info. No custom views are given.
 */
package uts.sdk.modules.powAmapall

import android.view.View
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviParams
import com.amap.api.navi.INaviInfoCallback
import com.amap.api.navi.model.AMapNaviLocation

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO

/**
 * The argument is ignored. Each call opens the route page from the activity given by
 * UTSAndroid.getUniActivity() with a new NaviInfoForwarder, so every page gets its own forwarder.
 */
class NaviStartTask(private val params: AmapNaviParams) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        AmapNaviPage.getInstance().showRouteActivity(UTSAndroid.getUniActivity(), params, NaviInfoForwarder())
    }
}

/**
 * Every navigation callback becomes naviInfoCb(type, info). The type is the callback's name
 * without its "on" prefix and with a lower-case first letter, and info holds the callback's
 * arguments under short keys. Callbacks with no arguments send an empty object.
 */
class NaviInfoForwarder : INaviInfoCallback {
    override fun onInitNaviFailure() = naviInfoCb("initNaviFailure", UTSJSONObject())
    override fun onGetNavigationText(text: String?) = naviInfoCb("getNavigationText", _uO("text" to text))
    /**
     * Fields are read through safe calls. A null location sends null for all four values, while a
     * null coord nulls only lat and lon and still sends speed and bearing.
     */
    override fun onLocationChange(location: AMapNaviLocation?) = naviInfoCb("locationChange", _uO("lat" to location?.coord?.latitude, "lon" to location?.coord?.longitude, "speed" to location?.speed, "bearing" to location?.bearing))
    override fun onArriveDestination(isEmulator: Boolean) = naviInfoCb("arriveDestination", _uO("isEmulator" to isEmulator))
    override fun onStartNavi(type: Int) = naviInfoCb("startNavi", _uO("naviType" to type))
    /**
     * The IntArray is turned into a list and wrapped as a UTSArray; a null array sends routeIds as
     * null.
     */
    override fun onCalculateRouteSuccess(routeIds: IntArray?) = naviInfoCb("calculateRouteSuccess", _uO("routeIds" to routeIds?.let { UTSArray.fromNative(it.toList()) }))
    override fun onCalculateRouteFailure(errorCode: Int) = naviInfoCb("calculateRouteFailure", _uO("errorCode" to errorCode))
    override fun onStopSpeaking() = naviInfoCb("stopSpeaking", UTSJSONObject())
    override fun onReCalculateRoute(type: Int) = naviInfoCb("reCalculateRoute", _uO("type" to type))
    override fun onExitPage(type: Int) = naviInfoCb("exitPage", _uO("type" to type))
    override fun onStrategyChanged(strategy: Int) = naviInfoCb("strategyChanged", _uO("strategy" to strategy))
    override fun onArrivedWayPoint(wayId: Int) = naviInfoCb("arrivedWayPoint", _uO("wayId" to wayId))
    override fun onMapTypeChanged(mapType: Int) = naviInfoCb("mapTypeChanged", _uO("mapType" to mapType))
    override fun onNaviDirectionChanged(direction: Int) = naviInfoCb("naviDirectionChanged", _uO("direction" to direction))
    override fun onDayAndNightModeChanged(mode: Int) = naviInfoCb("dayAndNightModeChanged", _uO("mode" to mode))
    override fun onBroadcastModeChanged(mode: Int) = naviInfoCb("broadcastModeChanged", _uO("mode" to mode))
    override fun onScaleAutoChanged(isScaleAuto: Boolean) = naviInfoCb("scaleAutoChanged", _uO("isScaleAuto" to isScaleAuto))
    override fun getCustomMiddleView(): View? = null
    override fun getCustomNaviView(): View? = null
    override fun getCustomNaviBottomView(): View? = null
}
