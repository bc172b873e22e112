/*
 * Marks the shared offline map manager as ready once it has verified its city list, then runs each
 * block that was queued in managerCBs before that, once and in arrival order.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.offlinemap.OfflineMapManager

import io.dcloud.uts.UTSArray
import io.dcloud.uts.console

open class PowOfflineLoadedListener() : OfflineMapManager.OfflineLoadedListener {
	override fun onVerifyComplete() {
		console.log("离线地图加载完成")
		offlineMapLoaded = true
		val queued = UTSArray.fromNative(managerCBs)
		managerCBs.clear()
		for (cb in queued) {
			cb(shareOfflineMapManager!!)
		}
	}
}
