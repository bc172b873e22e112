/*
 * Saves the map screenshot bitmap as a PNG in the activity's cache directory. It then emits
 * mapScreenshotRes with the file path and status code as JSON. The file name carries the current
 * time in milliseconds, so successive shots normally get separate files. After releaseComponent,
 * results are still saved but not emitted.
 */
package uts.sdk.modules.powAmapall

import android.graphics.Bitmap

import com.amap.api.maps.AMap
import com.amap.api.maps.MapView

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.toString

import java.io.File
import java.io.FileOutputStream

open class PowOnMapScreenShotListener(comp: UTSComponent<MapView>): AMap.OnMapScreenShotListener {
	private var comp: UTSComponent<MapView>? = null;

	init {
		this.comp = comp
	}
	open fun releaseComponent() {
		this.comp = null;
	}

	override fun onMapScreenShot(bitmap: Bitmap,
		 status: Int) {
		 	var fileName = "powuts_" + Date().valueOf().toString(10) + ".png";
		 	var tempImage: String = UTSAndroid.getUniActivity()!!.getCacheDir()!!
				.getAbsolutePath() + '/' + fileName;
				var file = File(tempImage)
				var outputStream = FileOutputStream(file)
			// PNG is lossless, so it ignores the quality value of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
			// The stream is flushed and closed before the event goes out, so the file is complete
			// when the receiver reads the path.
			outputStream.flush()
			outputStream.close()
			var res = object: UTSJSONObject() {
				var tempFilePath: String = tempImage;
				var statusCode: Int = status;
			}
			
			if(comp != null){
				
				comp!!.`$emit`("mapScreenshotRes", JSON.stringify(res));
			}; 
	}

	// 截图结果只在带状态码的回调中处理
	override fun onMapScreenShot(bitmap: Bitmap) {
		 
	}
}
