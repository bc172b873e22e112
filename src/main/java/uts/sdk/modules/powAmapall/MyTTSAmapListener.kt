/*
 * Implements the AMap navigation listener only to bring up voice playback. Once the navigator
 * initializes, it marks AMap as ready, switches to the built-in voice and starts speech. Half a
 * second later it plays any text that was queued in textToRead before initialization finished.
 * Every other navigation event is accepted and ignored, so the listener can be registered without
 * reacting to routes, guidance or camera data.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviListener
import com.amap.api.navi.model.AMapCalcRouteResult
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

import io.dcloud.uts.setTimeout
import io.dcloud.uts.console

open class MyTTSAmapListener : AMapNaviListener {
	override fun onInitNaviSuccess() {
		console.log("高德初始化成功")
		// amapInited is set before the speech engine starts, so anything reading it sees AMap as
		// ready from this point on.
		amapInited = true
		val naviInstance = AMapNavi.getInstance(appContext())
		naviInstance.setUseInnerVoice(true, false)
		naviInstance.startSpeak()
		// The queued text plays 500 ms after startSpeak rather than at once. Only one pending
		// string exists, so at most one queued message is spoken.
		setTimeout({
			if (textToRead != "") {
				console.log("初始化成功后播放'" + textToRead + "'")
				naviInstance.playTTS(textToRead, true)
				// Clearing textToRead means the queued text plays only once. An empty string marks
				// that nothing is pending.
				textToRead = ""
			}
		}, 500)
	}

	/**
	 * The remaining overrides are empty because every abstract method of AMapNaviListener must be
	 * implemented.
	 */
	override fun OnUpdateTrafficFacility(aMapNaviTrafficFacilityInfo: AMapNaviTrafficFacilityInfo) {}

	override fun OnUpdateTrafficFacility(aMapNaviTrafficFacilityInfos: Array<AMapNaviTrafficFacilityInfo>) {}

	override fun hideCross() {}

	override fun hideLaneInfo() {}

	override fun hideModeCross() {}

	override fun notifyParallelRoad(i: Int) {}

	override fun onArriveDestination() {}

	override fun onArrivedWayPoint(i: Int) {}

	override fun onCalculateRouteFailure(i: Int) {}

	override fun onCalculateRouteFailure(aMapCalcRouteResult: AMapCalcRouteResult) {}

	override fun onCalculateRouteSuccess(aMapCalcRouteResult: AMapCalcRouteResult) {}

	override fun onCalculateRouteSuccess(ints: IntArray) {}

	override fun onEndEmulatorNavi() {}

	override fun onGetNavigationText(i: Int, s: String) {}

	override fun onGetNavigationText(s: String) {}

	override fun onGpsOpenStatus(b: Boolean) {}

	override fun onGpsSignalWeak(b: Boolean) {}

	/**
	 * Initialization failure is ignored: amapInited is left unchanged and any queued text stays in
	 * textToRead.
	 */
	override fun onInitNaviFailure() {}

	override fun onLocationChange(aMapNaviLocation: AMapNaviLocation) {}

	override fun onNaviInfoUpdate(naviInfo: NaviInfo) {}

	override fun onNaviRouteNotify(aMapNaviRouteNotifyData: AMapNaviRouteNotifyData) {}

	override fun onPlayRing(i: Int) {}

	override fun onReCalculateRouteForTrafficJam() {}

	override fun onReCalculateRouteForYaw() {}

	override fun onServiceAreaUpdate(aMapServiceAreaInfos: Array<AMapServiceAreaInfo>) {}

	override fun onStartNavi(i: Int) {}

	override fun onTrafficStatusUpdate() {}

	override fun showCross(aMapNaviCross: AMapNaviCross) {}

	override fun showLaneInfo(aMapLaneInfo: AMapLaneInfo) {}

	override fun showLaneInfo(aMapLaneInfos: Array<AMapLaneInfo>, bytes: ByteArray, bytes1: ByteArray) {}

	override fun showModeCross(aMapModelCross: AMapModelCross) {}

	override fun updateAimlessModeCongestionInfo(aimLessModeCongestionInfo: AimLessModeCongestionInfo) {}

	override fun updateAimlessModeStatistics(aimLessModeStat: AimLessModeStat) {}

	override fun updateCameraInfo(aMapNaviCameraInfos: Array<AMapNaviCameraInfo>) {}

	override fun updateIntervalCameraInfo(aMapNaviCameraInfo: AMapNaviCameraInfo, aMapNaviCameraInfo1: AMapNaviCameraInfo, i: Int) {}
}
