/*
 * Adds a marker from the prepared options and wraps it in a MovingPointOverlay. It records id,
 * marker, overlay and params in component.markersCache, then passes the overlay to
 * startMoveAnimation.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.AMap
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject

class AddMoveIconFun(
    private val anchor: String,
    private val markerOption: MarkerOptions,
    private val aMap: AMap,
    private val id: String?,
    private val paramsObj: UTSJSONObject,
    private val component: PowAmapallComponent,
    private val startMoveAnimation: (MovingPointOverlay) -> Unit
) : () -> Unit {
    override fun invoke() {
        // "bottomCenter" puts the icon's bottom middle on the coordinate, and any other value
        // centers it.
        if (anchor == "bottomCenter") {
            markerOption.anchor(0.5F, 1F)
        } else {
            markerOption.anchor(0.5F, 0.5F)
        }
        val marker = aMap.addMarker(markerOption)
        val markerObj = Map<String, Any?>()
        val smoothMarker = MovingPointOverlay(aMap, marker)
        markerObj.set("id", id)
        markerObj.set("marker", marker)
        markerObj.set("smooth", smoothMarker)
        markerObj.set("info", paramsObj)
        // The entry is cached before the animation starts, so a timed removal can find it by id.
        component.markersCache.push(markerObj as Map<String, Any>)
        startMoveAnimation(smoothMarker)
    }
}
