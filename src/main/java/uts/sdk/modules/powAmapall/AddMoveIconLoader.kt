/*
 * Loads the icon for a moving marker and sets it on the shared markerOption, then runs addIconFun
 * through runInMain. It uses the same hashCode-named cache file and download path as the static
 * marker loader. The icon must be on markerOption before addIconFun adds the marker.
 */
package uts.sdk.modules.powAmapall

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.MarkerOptions
import io.dcloud.uts.UTSAndroid
import java.io.File

class AddMoveIconLoader(
    private val icon: String,
    private val iconWidth: Number?,
    private val iconHeight: Number?,
    private val markerOption: MarkerOptions,
    private val addIconFun: () -> Unit
) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        var customMarkerBitmap: Bitmap?
        val cacheDir = UTSAndroid.getUniActivity()!!.cacheDir
        // This cache key matches AddMarkerIconLoader's, so both loaders share one cached file per
        // icon string.
        val cacheFile = File(cacheDir, icon.hashCode().toString())
        if (cacheFile.exists()) {
            // 缓存命中
            customMarkerBitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)
        } else {
            // 下载图片并缓存（下载失败时不写缓存，标记使用默认图标）
            customMarkerBitmap = powuts.downloadBitmap(icon, cacheFile)
        }
        // Both sizes must be given for scaling, and this path applies no corner rounding.
        if(iconWidth != null && iconHeight != null && customMarkerBitmap != null) {
            customMarkerBitmap = Bitmap.createScaledBitmap(
                customMarkerBitmap,
                iconWidth.toInt(),
                iconHeight.toInt(), true
            );
        }
        // This happens before the main-thread callback, so the marker built from markerOption
        // carries this icon.
        if (customMarkerBitmap != null) {
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(customMarkerBitmap));
        }
        runInMain(AddMoveIconOnMainThread(addIconFun))
    }
}
