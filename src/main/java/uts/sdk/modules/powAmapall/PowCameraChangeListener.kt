/*
 * Emits cameraChange on the component when the camera stops moving, with lat, lng, zoom, tilt and
 * bearing as JSON. releaseComponent drops the component, which silences later changes.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.CameraPosition

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.component.UTSComponent

open class PowCameraChangeListener(comp: UTSComponent<MapView>) : AMap.OnCameraChangeListener {
	private var comp: UTSComponent<MapView>? = comp

	open fun releaseComponent() {
		this.comp = null
	}

	override fun onCameraChange(cameraPosition: CameraPosition) {
	}

	override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
		val res = object : UTSJSONObject() {
			var lat = cameraPosition.target.latitude
			var lng = cameraPosition.target.longitude
			var zoom = cameraPosition.zoom
			var tilt = cameraPosition.tilt
			var bearing = cameraPosition.bearing
		}
		comp?.`$emit`("cameraChange", JSON.stringify(res))
	}
}
