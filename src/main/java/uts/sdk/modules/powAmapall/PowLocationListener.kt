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
		var _defJson = UTSJSONObject();
		_defJson.set("lon",amapLocation.longitude);
		_defJson.set("lat",amapLocation.latitude);
		_defJson.set("altitude",amapLocation.altitude);
		_defJson.set("heading",amapLocation.bearing);
		_defJson.set("speed",amapLocation.speed);
		_defJson.set("timestamp",amapLocation.time);
		
		// 添加更多定位信息
		_defJson.set("floor",amapLocation.floor);
		_defJson.set("accuracy",amapLocation.accuracy);
		_defJson.set("locationType",amapLocation.locationType);
		// The helper output is stored under a second key, and the raw numeric locationType is kept
		// too.
		_defJson.set("locationTypeText",getLocationTypeText(amapLocation.locationType));
		_defJson.set("adCode",amapLocation.adCode);
		_defJson.set("address",amapLocation.address);
		_defJson.set("aoiName",amapLocation.aoiName);
		_defJson.set("buildingId",amapLocation.buildingId);
		_defJson.set("city",amapLocation.city);
		_defJson.set("cityCode",amapLocation.cityCode);
		_defJson.set("coordType",amapLocation.coordType);
		_defJson.set("country",amapLocation.country);
		_defJson.set("district",amapLocation.district);
		_defJson.set("gpsAccuracyStatus",amapLocation.gpsAccuracyStatus);
		_defJson.set("gpsAccuracyStatusText",getGpsAccuracyStatusText(amapLocation.gpsAccuracyStatus));
		_defJson.set("satellites",amapLocation.satellites);
		_defJson.set("locationDetail",amapLocation.locationDetail);
		_defJson.set("poiName",amapLocation.poiName);
		_defJson.set("provider",amapLocation.provider);
		_defJson.set("province",amapLocation.province);
		_defJson.set("street",amapLocation.street);
		_defJson.set("streetNum",amapLocation.streetNum);
		
		// 添加错误信息
		_defJson.set("errorCode",amapLocation.errorCode);
		_defJson.set("errorInfo",amapLocation.errorInfo);
		
		if(cb != null){
			cb!!.invoke(_defJson);
		} else {
			console.log("cb为空");
		};
	}
}
