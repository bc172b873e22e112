/*
 * Turns a POI search result into a reply for the callback in _poiSearchCB. Code 1000 sends
 * errCode 0 with one object per POI (id, name, address, lat, lon, distance); any other code sends
 * that code as errCode with a message.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.services.core.AMapException
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

open class PowPoiSearchListener() : PoiSearch.OnPoiSearchListener {
	override fun onPoiSearched(poiResult: PoiResult?, errorCode: Int) {
		console.log("POI搜索结果 errorCode:" + errorCode)
		if (errorCode != AMapException.CODE_AMAP_SUCCESS) {
			_poiSearchCB?.invoke(object : UTSJSONObject() {
				var errCode: Number = errorCode
				var msg: String = "POI搜索失败"
			})
			return
		}
		val pois = UTSArray<UTSJSONObject>()
		for (item in poiResult?.getPois() ?: ArrayList<PoiItem>()) {
			val poi = UTSJSONObject()
			poi.set("id", item.getPoiId())
			poi.set("name", item.getTitle())
			poi.set("address", item.getSnippet())
			poi.set("lat", item.getLatLonPoint()?.latitude)
			poi.set("lon", item.getLatLonPoint()?.longitude)
			poi.set("distance", item.getDistance())
			pois.push(poi)
		}
		_poiSearchCB?.invoke(object : UTSJSONObject() {
			var errCode: Number = 0
			var msg: String = "POI搜索成功"
			var results = pois
		})
	}

	override fun onPoiItemSearched(poiItem: PoiItem?, errorCode: Int) {
	}
}
