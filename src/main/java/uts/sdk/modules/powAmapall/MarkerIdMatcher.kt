/*
 * Predicate that is true when a markersCache entry's "id" string equals the given id.
 */
package uts.sdk.modules.powAmapall

import io.dcloud.uts.Map

class MarkerIdMatcher(private val id: String?) : (Map<String, Any?>) -> Boolean {
    override fun invoke(markerObj: Map<String, Any?>): Boolean {
        return (markerObj["id"] as String) == id
    }
}
