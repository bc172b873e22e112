/*
 * Builds the bitmap for a map marker and then hands marker creation to AddMarkerOnMainThread
 * through runInMain. A pre-decoded base64 bitmap is used when one is given. Otherwise the icon URL
 * is looked up in a file in the activity cache directory, and on a miss it is downloaded and saved
 * there as PNG. The bitmap is then scaled by iconWidth/iconHeight and rounded by iconRadius from
 * paramsObj.
 */
package uts.sdk.modules.powAmapall

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.amap.api.maps.AMap
import com.amap.api.maps.model.MarkerOptions
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.io.File

class AddMarkerIconLoader(
    private val iconBase64Bitmap: Bitmap?,
    private val icon: String,
    private val paramsObj: UTSJSONObject,
    private val markerOption: MarkerOptions,
    private val anchor: String,
    private val aMap: AMap,
    private val id: String?,
    private val component: PowAmapallComponent
) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        var customMarkerBitmap: Bitmap? = null
        if (iconBase64Bitmap != null) {
            customMarkerBitmap = iconBase64Bitmap
        } else {
            val cacheDir = UTSAndroid.getUniActivity()!!.cacheDir
            // The file name is the decimal hashCode of the icon string, so the same URL always
            // maps to the same file and is reused on later calls.
            val cacheFile = File(cacheDir, icon.hashCode().toString())
            if (cacheFile.exists()) {
                // 缓存命中
                customMarkerBitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)
            } else {
                // 下载图片并缓存（下载失败时不写缓存，标记使用默认图标）
                customMarkerBitmap = powuts.downloadBitmap(icon, cacheFile)
            }
        }
        val iconWidth = paramsObj.getNumber("iconWidth")
        val iconHeight = paramsObj.getNumber("iconHeight")
        // Scaling happens only when both dimensions are present; values are truncated by toInt, so
        // an iconWidth of 40.7 becomes 40 px.
        if (iconWidth != null && iconHeight != null && customMarkerBitmap != null) {
            customMarkerBitmap = Bitmap.createScaledBitmap(
                customMarkerBitmap,
                iconWidth.toInt(),
                iconHeight.toInt(),
                true
            )
        }
        val iconRadius = paramsObj.getNumber("iconRadius")
        // Rounding runs after scaling, so the radius is measured in the final pixel size.
        if (iconRadius != null && customMarkerBitmap != null) {
            customMarkerBitmap = powuts.getRoundedCornerBitmap(customMarkerBitmap, iconRadius.toInt())
        }
        runInMain(AddMarkerOnMainThread(
            paramsObj,
            customMarkerBitmap,
            markerOption,
            anchor,
            aMap,
            id,
            component
        ))
    }
}
