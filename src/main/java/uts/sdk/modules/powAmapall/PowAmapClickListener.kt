/*
 * Emits mapClick on the component with the clicked lat and lng as JSON. releaseComponent drops the
 * component, which silences later clicks.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng

import io.dcloud.uts.JSON
import io.dcloud.uts._uO
import io.dcloud.uts.component.UTSComponent

open class PowAmapClickListener(comp: UTSComponent<MapView>) : AMap.OnMapClickListener {
	private var comp: UTSComponent<MapView>? = comp

	open fun releaseComponent() {
		this.comp = null
	}

	override fun onMapClick(latLng: LatLng) {
		comp?.`$emit`("mapClick", JSON.stringify(_uO("lat" to latLng.latitude, "lng" to latLng.longitude)))
	}
}
