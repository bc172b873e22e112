/*
 * Starts a smooth move of a marker along the given points over duration seconds. When
 * removeMarkerWhenFinish is true, it schedules a timer for the same duration that removes the
 * overlay's marker and the matching markersCache entry.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout

class SmoothMoveStarter(
    private val pointsLatLng: UTSArray<LatLng>,
    private val duration: Number,
    private val removeMarkerWhenFinish: Boolean?,
    private val component: PowAmapallComponent,
    private val id: String?
) : (MovingPointOverlay) -> Unit {
    override fun invoke(smoothMarker: MovingPointOverlay) {
        smoothMarker.setPoints(pointsLatLng)
        smoothMarker.setTotalDuration(duration.toInt());
        smoothMarker.startSmoothMove()
        // A null or false flag leaves the marker in place after the move.
        if (removeMarkerWhenFinish == true) {
            setTimeout(fun() {
                runInMain(fun() {
                    smoothMarker.removeMarker();
                    var markerIndexToRemove: Number = -1
                    // some stops at the first entry whose id matches, removes its Marker and keeps
                    // its index; -1 stays when nothing matches, and then no splice happens.
                    component.markersCache.some(fun(markerObj: Map<String, Any?>, index: Number): Boolean {
                        if ((markerObj["id"] as String) == id) {
                            markerIndexToRemove = index
                            (markerObj["marker"] as Marker).remove()
                            return true
                        }
                        return false
                    });
                    if (!numberEquals(markerIndexToRemove, -1)) {
                        component.markersCache.splice(markerIndexToRemove, 1);
                    }
                })
            }, duration.toInt() * 1000)
        }
    }
}
