/*
 * Turns an asynchronous distance-search result into a JSON-like reply and passes it to the
 * callback in _distanceSearchCB, if one is set. Any code other than 1000 sends errCode and a
 * message, then stops. Otherwise each native distance entry becomes an object with distance,
 * duration, originId and destId, and these are sent as results with errCode 0.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.services.route.DistanceResult
import com.amap.api.services.route.DistanceSearch

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc

open class PowDistanceSearchListener():
	DistanceSearch.OnDistanceSearchListener {
		
		
	override fun onDistanceSearched(distanceResult: DistanceResult?, errorCode: Int) {
		console.log("距离搜索结果 errorCode:" + errorCode);
		// 1000 表示搜索成功
		if (errorCode != 1000) {
			console.log("距离搜索失败，错误码:"+errorCode);
			if(_distanceSearchCB != null){
				var _defRes = object: UTSJSONObject(){
					var errCode:Int = errorCode;
					var msg:String= "距离搜索失败";
				}
				_distanceSearchCB!!(_defRes);
			};
			return;
		};

		// 成功获取距离搜索结果
		var _defdistanceResults = distanceResult?.getDistanceResults() ?: ArrayList();

		// 将距离结果转换为UTSJSONObject数组
		var _nthdisItems = UTSArray.fromNative(_defdistanceResults);
		var _defdisItems = UTSArray<UTSJSONObject>();
		var i: Number = 0;
		while (i < _nthdisItems.length) {
			var _defitem = _nthdisItems[i];
			var _defitemObj = object: UTSJSONObject() {
				var distance:Float =  _defitem.distance;
				var duration:Float =  _defitem.duration;
				var originId:Int =  _defitem.originId;
				var destId:Int =  _defitem.destId;
			} 
			_defdisItems.push(_defitemObj);
			i++;
		}

		if(_distanceSearchCB != null){
			var _defRes = object: UTSJSONObject(){
				var errCode:Number = 0;
				var msg:String= "距离搜索成功";
				var results:UTSArray<UTSJSONObject> = _defdisItems;
			}

			_distanceSearchCB!!(_defRes);
		};
	}
}
