/*
 * Listens to the offline map manager: update checks go to offlineMapCityHasNewVersionCB as
 * {hasNewVersion, name}; download progress and removals are logged.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.offlinemap.OfflineMapManager

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

open class PowOfflineMapDownloadListener() : OfflineMapManager.OfflineMapDownloadListener {
	override fun onDownload(status: Int, completeCode: Int, downName: String?) {
		console.log("离线地图下载:" + downName + ", 状态:" + status + ", 进度:" + completeCode)
	}

	override fun onCheckUpdate(hasNew: Boolean, name: String?) {
		val res = UTSJSONObject()
		res.set("hasNewVersion", hasNew)
		res.set("name", name)
		offlineMapCityHasNewVersionCB?.invoke(res)
	}

	override fun onRemove(success: Boolean, name: String?, describe: String?) {
		console.log("离线地图删除:" + name + ", 结果:" + success + ", " + describe)
	}
}
