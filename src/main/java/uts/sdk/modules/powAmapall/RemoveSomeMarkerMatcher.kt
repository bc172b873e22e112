/*
 * Visitor for markersCache.some that stops at the first entry whose "id" equals paramsObj's "id".
 * It removes that entry's Marker and stores its index in markerIndexToRemove for the caller to
 * splice. The field keeps its constructed value when nothing matches.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.model.Marker
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject

class RemoveSomeMarkerMatcher(private val paramsObj: UTSJSONObject, var markerIndexToRemove: Number?) :
    (Map<String, Any?>, Number) -> Boolean {
    override fun invoke(markerObj: Map<String, Any?>, index: Number): Boolean {
        if ((markerObj["id"] as String) == paramsObj.getString("id")) {
            markerIndexToRemove = index
            (markerObj["marker"] as Marker).remove()
            return true
        }
        return false
    }
}
