/*
 * Serves pre-cut tile images from a local folder: one file per tile at <dir>/<zoom>/<x>/<y>.png,
 * width by width pixels. A tile with no file is NO_TILE.
 */
package uts.sdk.modules.powAmapall

import android.content.Context
import com.amap.api.maps.model.Tile
import com.amap.api.maps.model.TileProvider
import java.io.File

class LocalTileProvider(private val dir: String, private val width: Int, context: Context) : TileProvider {
    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        val file = File(dir, "$zoom/$x/$y.png")
        if (!file.exists()) {
            return TileProvider.NO_TILE
        }
        return Tile(width, width, file.readBytes())
    }

    override fun getTileWidth(): Int = width

    override fun getTileHeight(): Int = width
}
