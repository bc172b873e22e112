/*
 * Turns geocoding results into replies for the callback in _geocodeSearchCB. Code 1000 sends
 * errCode 0 with the addresses (geocoding: formatAddress, lat, lon, adcode each; reverse
 * geocoding: formatAddress, province, city, district, adcode); any other code sends that code as
 * errCode with a message.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.services.core.AMapException
import com.amap.api.services.geocoder.GeocodeAddress
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

/**
 * Every reply goes through the global _geocodeSearchCB, so when it is null each reply, success or
 * failure, is dropped with no other trace than the log line.
 */
open class PowGeocodeSearchListener() : GeocodeSearch.OnGeocodeSearchListener {
	override fun onGeocodeSearched(geocodeResult: GeocodeResult?, errorCode: Int) {
		console.log("地理编码结果 errorCode:" + errorCode)
		if (errorCode != AMapException.CODE_AMAP_SUCCESS) {
			sendError(errorCode, "地理编码失败")
			return
		}
		val addresses = UTSArray<UTSJSONObject>()
		// A null result is read as an empty list, so a success code with no result still replies
		// with an empty results array.
		for (item in geocodeResult?.getGeocodeAddressList() ?: ArrayList<GeocodeAddress>()) {
			val address = UTSJSONObject()
			address.set("formatAddress", item.getFormatAddress())
			// A missing point gives that entry null lat and lon instead of skipping it.
			address.set("lat", item.getLatLonPoint()?.latitude)
			address.set("lon", item.getLatLonPoint()?.longitude)
			address.set("adcode", item.getAdcode())
			addresses.push(address)
		}
		_geocodeSearchCB?.invoke(object : UTSJSONObject() {
			var errCode: Number = 0
			var msg: String = "地理编码成功"
			var results = addresses
		})
	}

	override fun onRegeocodeSearched(regeocodeResult: RegeocodeResult?, errorCode: Int) {
		console.log("逆地理编码结果 errorCode:" + errorCode)
		val item = regeocodeResult?.getRegeocodeAddress()
		// A missing address takes the same path as a failed code, and sendError passes on whatever
		// errorCode arrived.
		if (errorCode != AMapException.CODE_AMAP_SUCCESS || item == null) {
			sendError(errorCode, "逆地理编码失败")
			return
		}
		val address = UTSJSONObject()
		address.set("formatAddress", item.getFormatAddress())
		address.set("province", item.getProvince())
		address.set("city", item.getCity())
		address.set("district", item.getDistrict())
		address.set("adcode", item.getAdCode())
		_geocodeSearchCB?.invoke(object : UTSJSONObject() {
			var errCode: Number = 0
			var msg: String = "逆地理编码成功"
			var address = address
		})
	}

	/**
	 * Failure replies carry only errCode and msg, with no results or address field.
	 */
	private fun sendError(errorCode: Int, message: String) {
		_geocodeSearchCB?.invoke(object : UTSJSONObject() {
			var errCode: Number = errorCode
			var msg: String = message
		})
	}
}
