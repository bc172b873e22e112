/*
 * A visitor shaped as (value, key, map) that removes each tile overlay it receives; the key and
 * map are ignored.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.model.TileOverlay
import io.dcloud.uts.Map

object HeatMapRemover : (TileOverlay, String, Map<String, TileOverlay>) -> Unit {

    override fun invoke(heatLayerObj: TileOverlay, id: String, cache: Map<String, TileOverlay>) {
        heatLayerObj.remove()
    }

}
