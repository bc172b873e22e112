/*
 * Turns the map's three drag callbacks into markerDrag events on the component. Each callback
 * passes a state (start, dragging or end) to onMarkerDragCallback. That method finds the marker in
 * the shared cache and emits its id, the state and the marker's current latitude and longitude as
 * JSON. releaseComponent clears the component and the cache, which silences later drags.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Marker

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.inc

open class PowMarkerDragListener(comp: UTSComponent<MapView>, markersCache: UTSArray<Map<String, Any>>?): AMap.OnMarkerDragListener {
	public open var markersCache: UTSArray<Map<String, Any>>? = null;
	private var comp: UTSComponent<MapView>? = null;

	init {
		this.comp = comp;
		this.markersCache = markersCache;
	}

	open fun releaseComponent() {
		this.comp = null;
		this.markersCache = null;
	}
	/**
	 *  {
	 * 		id:"",
	 * 		lat: 1
	 * 		lon: 1 ,
	 * 		dragState:"dragging"
	 * 	}
	 */

	open fun onMarkerDragCallback(marker: Marker, state: String) {
		// After releaseComponent the cache is null, so all drag callbacks return without emitting.
		if (markersCache == null) {
			return
		};
		var index: Number = 0;
		while (index < markersCache!!.length) {
			var cachedMarker = markersCache!!.get(index).get("marker") as Marker;
			var id = markersCache!!.get(index).get("id") as String;
			var info = markersCache!!.get(index).get("info") as UTSJSONObject;
			if (cachedMarker == marker) {
				// The position is read from the live marker when the callback runs, not from the
				// cached info. While dragging, it gives the marker's present spot.
				var latLng = marker.position;
				var lat: Number = latLng.latitude;
				var lon: Number = latLng.longitude;
				// Example: dragging the marker with id a to 30.5, 114.3 emits {id: a, dragState:
				// dragging, lat: 30.5, lon: 114.3}.
				var markerState = _uO(
					"id" to id,
					"dragState" to state,
					"lat" to lat,
					"lon" to lon

				);
				if(comp != null){
					comp!!.`$emit`("markerDrag", JSON.stringify(markerState));
				}
				break;
			}
			index++;
		}
	}

	override fun onMarkerDragStart(marker: Marker) {
		this.onMarkerDragCallback(marker, "start")
	}

	override fun onMarkerDrag(marker: Marker) {
		// The map calls this repeatedly while the marker moves, so one event goes out per position
		// update.
		this.onMarkerDragCallback(marker, "dragging")
	}

	override fun onMarkerDragEnd(marker: Marker) {
		this.onMarkerDragCallback(marker, "end")
	}

	/**
	 * markerId <string>地图中marker的id
	 * 	marker的状态：
	 * 	| state | 描述 | 备注 |
	 * 	|  ----  | ----  | ---- |
	 * 	| start | 拖动开始 |  |
	 * 	| dragging | 拖动中 |  |
	 * 	| end | 拖动结束 |  |
	 */

}
