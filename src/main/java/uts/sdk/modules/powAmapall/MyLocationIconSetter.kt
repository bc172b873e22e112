/*
 * Takes the bitmap for the location dot and applies a MyLocationStyle to aMap. The style uses the
 * given locationType, a centered anchor and a 2000 ms update interval. Location display is enabled
 * after that.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.MyLocationStyle

class MyLocationIconSetter(private val locationType: Int, private val aMap: AMap) :
    (BitmapDescriptor) -> Unit {
    override fun invoke(bitmapDescriptor: BitmapDescriptor) {
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.interval(2000)
        myLocationStyle.myLocationIcon(bitmapDescriptor); // 自定义系统定位小蓝点
        myLocationStyle.myLocationType(locationType)
        myLocationStyle.anchor(0.5F, 0.5F)
        aMap.setMyLocationStyle(myLocationStyle)
        aMap.setMyLocationEnabled(true);

    }
}
