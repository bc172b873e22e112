/*
 * Turns an asynchronous distance-search result into a JSON-like reply and passes it to the
 * callback in _distanceSearchCB, if one is set. Any code other than 1000 sends errCode and a
 * message, then stops. Otherwise each native distance entry becomes an object with distance,
 * duration, originId and destId, and these are sent as results with errCode 0.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.services.core.AMapException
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
		if (errorCode != AMapException.CODE_AMAP_SUCCESS) {
			console.log("距离搜索失败，错误码:"+errorCode);
			if(_distanceSearchCB != null){
				var res = object: UTSJSONObject(){
					var errCode:Int = errorCode;
					var msg:String= "距离搜索失败";
				}
				_distanceSearchCB!!(res);
			};
			return;
		};

		// 成功获取距离搜索结果
		var distanceResults = distanceResult?.getDistanceResults() ?: ArrayList();

		// 将距离结果转换为UTSJSONObject数组
		var nativeItems = UTSArray.fromNative(distanceResults);
		var disItems = UTSArray<UTSJSONObject>();
		var i: Number = 0;
		while (i < nativeItems.length) {
			var item = nativeItems[i];
			var itemObj = object: UTSJSONObject() {
				var distance:Float =  item.distance;
				var duration:Float =  item.duration;
				var originId:Int =  item.originId;
				var destId:Int =  item.destId;
			} 
			disItems.push(itemObj);
			i++;
		}

		if(_distanceSearchCB != null){
			var res = object: UTSJSONObject(){
				var errCode:Number = 0;
				var msg:String= "距离搜索成功";
				var results:UTSArray<UTSJSONObject> = disItems;
			}

			_distanceSearchCB!!(res);
		};
	}
}
