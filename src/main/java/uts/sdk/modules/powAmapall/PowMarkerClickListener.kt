/*
 * Looks up a clicked marker in a shared cache of entries that hold the marker, its id and its
 * info. It then emits markerClick on the component with that entry's info as a JSON string.
 * releaseComponent drops both references, and later clicks are not handled here.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Marker

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.inc

open class PowMarkerClickListener(comp: UTSComponent<MapView>, markersCache: UTSArray<Map<String, Any>>?): AMap.OnMarkerClickListener {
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

	override fun onMarkerClick(marker: Marker): Boolean {
		// After release, returning false leaves the click unconsumed. Every other path returns
		// true, even when no cached entry matches.
		if (markersCache == null) {
			return false
		};
		var index: Number = 0;
		while (index < markersCache!!.length) {
			var cachedMarker = markersCache!!.get(index).get("marker") as Marker;
			var id = markersCache!!.get(index).get("id") as String;
			var info = markersCache!!.get(index).get("info") as UTSJSONObject;
			// Markers are compared with equals, and only the first matching entry is emitted.
			if (cachedMarker == marker) {
				if(comp != null){
					comp!!.`$emit`("markerClick", JSON.stringify(info));
				}
				break;
			}
			index++;
		}
		return true;
	}
}
