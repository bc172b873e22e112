/*
 * Checks one cached marker entry: when its id equals the shared marker id, it adds the entry's
 * lat/lng to the shared bounds builder and returns true. Both values sit in Ref boxes, so the
 * caller sees the builder grow.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

// 找到 id 匹配的 marker 时，把它的坐标加入到可视范围中
internal class MarkerIncludePredicate (private val markerId: Ref.ObjectRef<String>, private val latlngBounds: Ref.ObjectRef<LatLngBounds.Builder>): Function2<Map<String, Any>, Number, Boolean?> {
	override fun invoke(marker: Map<String, Any>, index: Number): Boolean? {
		// Each entry must hold a String under "id" and a UTSJSONObject with numeric lat and lng
		// under "info", or the casts throw.
		val id = marker.get("id") as String
		if (id == markerId.element) {
			val info = marker.get("info") as UTSJSONObject
			val latLng = LatLng((info.getNumber("lat") as Number).toDouble(), (info.getNumber("lng") as Number).toDouble());
			latlngBounds.element.include(latLng);
			return true;
		}
		return false;
	}
}
