/*
 * Flattens each incoming location fix into one UTSJSONObject and hands it to cb. The object
 * carries coordinates, altitude, bearing as heading, speed, time, address parts, GPS status and
 * error fields. Readable texts are added next to the numeric location type and GPS accuracy
 * status. When cb is unset, the fix is only logged and then dropped.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

open class PowLocationListener(): AMapLocationListener {
	/**
	 * Read anew on each update, so replacing or clearing it takes effect with the next fix.
	 */
	public open var cb: ((res: UTSJSONObject) -> Unit)? = null;
	override fun onLocationChanged(amapLocation: AMapLocation) {
		var json = UTSJSONObject();
		json.set("lon",amapLocation.longitude);
		json.set("lat",amapLocation.latitude);
		json.set("altitude",amapLocation.altitude);
		json.set("heading",amapLocation.bearing);
		json.set("speed",amapLocation.speed);
		json.set("timestamp",amapLocation.time);
		
		// 添加更多定位信息
		json.set("floor",amapLocation.floor);
		json.set("accuracy",amapLocation.accuracy);
		json.set("locationType",amapLocation.locationType);
		// The helper output is stored under a second key, and the raw numeric locationType is kept
		// too.
		json.set("locationTypeText",getLocationTypeText(amapLocation.locationType));
		json.set("adCode",amapLocation.adCode);
		json.set("address",amapLocation.address);
		json.set("aoiName",amapLocation.aoiName);
		json.set("buildingId",amapLocation.buildingId);
		json.set("city",amapLocation.city);
		json.set("cityCode",amapLocation.cityCode);
		json.set("coordType",amapLocation.coordType);
		json.set("country",amapLocation.country);
		json.set("district",amapLocation.district);
		json.set("gpsAccuracyStatus",amapLocation.gpsAccuracyStatus);
		json.set("gpsAccuracyStatusText",getGpsAccuracyStatusText(amapLocation.gpsAccuracyStatus));
		json.set("satellites",amapLocation.satellites);
		json.set("locationDetail",amapLocation.locationDetail);
		json.set("poiName",amapLocation.poiName);
		json.set("provider",amapLocation.provider);
		json.set("province",amapLocation.province);
		json.set("street",amapLocation.street);
		json.set("streetNum",amapLocation.streetNum);
		
		// 添加错误信息
		json.set("errorCode",amapLocation.errorCode);
		json.set("errorInfo",amapLocation.errorInfo);
		
		if(cb != null){
			cb!!.invoke(json);
		} else {
			console.log("cb为空");
		};
	}
}
