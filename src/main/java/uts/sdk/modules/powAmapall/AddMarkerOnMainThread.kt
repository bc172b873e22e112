/*
 * The main-thread step of AddMarkerIconLoader: adds the marker with the loaded bitmap and anchor and
 * caches it in the component's markersCache, as addMarkers does.
 */
package uts.sdk.modules.powAmapall

import android.graphics.Bitmap
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.MarkerOptions
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject

class AddMarkerOnMainThread(
    private val paramsObj: UTSJSONObject,
    private val bitmap: Bitmap?,
    private val markerOption: MarkerOptions,
    private val anchor: String,
    private val aMap: AMap,
    private val id: String?,
    private val component: PowAmapallComponent
) : () -> Unit {
    override fun invoke() {
        if (bitmap != null) {
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        }
        if (anchor == "center") {
            markerOption.anchor(0.5f, 0.5f)
        }
        val marker = aMap.addMarker(markerOption)
        val markerData = Map<String, Any?>()
        markerData.set("id", id)
        markerData.set("marker", marker)
        markerData.set("info", paramsObj)
        component.markersCache.push(markerData as Map<String, Any>)
    }
}
