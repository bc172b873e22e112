/*
 * Checks the module's search functions. Each search call must reach AMap's search services and
 * hand the service error to the script callback. Each result listener must turn an AMap result
 * object into the JSON the script side receives. The listener tests point the module's callback
 * variables at the recording callback and fire the listeners directly with hand-built results and
 * code 1000, which the listeners report as errCode 0.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeAddress
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.RegeocodeAddress
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.route.DistanceItem
import com.amap.api.services.route.DistanceResult
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.DriveStep
import com.amap.api.services.route.RidePath
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RideStep
import com.amap.api.services.route.WalkPath
import com.amap.api.services.route.WalkRouteResult
import com.amap.api.services.route.WalkStep
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest : HostTest() {
    /**
     * These two points form each step's polyline. The outputs list them as "lon,lat" strings.
     */
    private val line = listOf(LatLonPoint(39.90, 116.40), LatLonPoint(39.91, 116.41))

    @Test
    fun everySearchHandsTheServiceErrorToItsCallback() {
        // The second origin has no lon.
        @Suppress("UNCHECKED_CAST")
        val origins = JSON.parseArray("""[{"lat":39.9,"lon":116.4},{"lat":39.8}]""") as UTSArray<UTSJSONObject>
        // One entry for each search function, each taking only the callback to fill.
        val searches = listOf<(UTSCallback) -> Unit>(
            { searchAmapDrivingRouteByJs(39.9, 116.4, 39.8, 116.3, 0, it) },
            { searchAmapWalkingRouteByJs(39.9, 116.4, 39.8, 116.3, it) },
            { searchAmapRidingRouteByJs(39.9, 116.4, 39.8, 116.3, it) },
            { searchAmapDrivingDistanceByJs(origins, 39.8, 116.3, 0, it) },
            { searchAmapPoisWithKeywordsByJs("咖啡", "010", it) },
            { searchAmapPoisWithKeywordsSortNearbyByJs("咖啡", "010", 39.9, 116.4, it) },
            { searchAmapPoisNearbyByJs(39.9, 116.4, 500, it) },
            { searchAmapGeocodeByJs("天安门", "北京", it) },
            { searchAmapRegeocodeByJs(39.9, 116.4, it) },
        )
        // Each search gets a fresh result list and is awaited until its callback fires. The single
        // result must carry errCode 1804 from the service.
        for (search in searches) {
            val (got, callback) = results()
            search(callback)
            assertTrue(pump { got.isNotEmpty() })
            assertEquals(1804, got.single().getNumber("errCode"))
        }
    }

    @Test
    fun routeResultsBecomePathsOfLonLatPoints() {
        val (got, callback) = results()
        // The module's route callback is pointed at the recorder, so listener output lands in got.
        _routeSearchCB = { callback.invoke(it) }
        val drive = DrivePath().apply { distance = 1200f; duration = 300L; steps = listOf(DriveStep().apply { polyline = line }) }
        _routeSearchListener.onDriveRouteSearched(DriveRouteResult().apply { paths = listOf(drive) }, 1000)
        val walk = WalkPath().apply { distance = 800f; steps = listOf(WalkStep().apply { polyline = line }) }
        _routeSearchListener.onWalkRouteSearched(WalkRouteResult().apply { paths = listOf(walk) }, 1000)
        val ride = RidePath().apply { distance = 900f; steps = listOf(RideStep().apply { polyline = line }) }
        _routeSearchListener.onRideRouteSearched(RideRouteResult().apply { paths = listOf(ride) }, 1000)
        // An empty path list gives errCode -1 instead of an empty paths array.
        _routeSearchListener.onRideRouteSearched(RideRouteResult().apply { paths = listOf() }, 1000)
        // Drive paths add strategy, toll and traffic-light fields. On the built path these are
        // unset, so strategy is null and the numbers are 0. Each polyline point is written lon
        // first, for example LatLonPoint(39.90, 116.40) becomes "116.4,39.9".
        assertEquals(
            """{"errCode":0,"msg":"驾车路线规划成功","paths":[{"distance":1200,"duration":300,"strategy":null,"tollDistance":0,"tolls":0,"trafficLightCount":0,"points":["116.4,39.9","116.41,39.91"]}]}""",
            JSON.stringify(got[0]))
        // Walk paths have only distance, duration and points. Duration was never set, so it is 0.
        assertEquals("""[{"distance":800,"duration":0,"points":["116.4,39.9","116.41,39.91"]}]""", JSON.stringify(got[1]["paths"]))
        assertEquals(900, (got[2].getArray("paths")!![0] as UTSJSONObject).getNumber("distance")!!.toInt())
        assertEquals(-1, got[3].getNumber("errCode"))
    }

    @Test
    fun distanceResultsListEachOrigin() {
        val (got, callback) = results()
        // Each DistanceItem becomes one entry with distance, duration and the origin and
        // destination ids.
        _distanceSearchCB = { callback.invoke(it) }
        val item = DistanceItem().apply { originId = 1; destId = 1; distance = 5000f; duration = 600f }
        _distanceSearchListener.onDistanceSearched(DistanceResult().apply { distanceResults = listOf(item) }, 1000)
        assertEquals("""{"errCode":0,"msg":"距离搜索成功","results":[{"distance":5000,"duration":600,"originId":1,"destId":1}]}""", JSON.stringify(got.single()))
    }

    @Test
    fun poiAndAddressResultsCarryTheirFields() {
        val (got, callback) = results()
        _poiSearchCB = { callback.invoke(it) }
        val poi = PoiItem("B000A", LatLonPoint(39.9, 116.4), "咖啡店", "长安街1号").apply { distance = 120 }
        // A paged POI result of size 20 on page 1 holds one item. Its id, name, address, point and
        // distance are flattened into one object.
        _poiSearchListener.onPoiSearched(PoiResult.createPagedResult(null, null, null, null, 20, 1, arrayListOf(poi)), 1000)
        assertEquals("""[{"id":"B000A","name":"咖啡店","address":"长安街1号","lat":39.9,"lon":116.4,"distance":120}]""", JSON.stringify(got[0]["results"]))

        _geocodeSearchCB = { callback.invoke(it) }
        val address = GeocodeAddress().apply { formatAddress = "北京市东城区"; latLonPoint = LatLonPoint(39.9, 116.4); adcode = "110101" }
        // Geocode results flatten each address's point into lat and lon and keep its adcode.
        _geocodeSearchListener.onGeocodeSearched(GeocodeResult(null, listOf(address)), 1000)
        assertEquals("""[{"formatAddress":"北京市东城区","lat":39.9,"lon":116.4,"adcode":"110101"}]""", JSON.stringify(got[1]["results"]))
        // The empty city string is passed through unchanged.
        val reverse = RegeocodeAddress().apply { formatAddress = "北京市东城区"; province = "北京市"; city = ""; district = "东城区"; adCode = "110101" }
        _geocodeSearchListener.onRegeocodeSearched(RegeocodeResult(null, reverse), 1000)
        assertEquals("""{"formatAddress":"北京市东城区","province":"北京市","city":"","district":"东城区","adcode":"110101"}""", JSON.stringify(got[2]["address"]))
        // A null result with code 1802 still reaches the callback, as errCode 1802.
        _geocodeSearchListener.onRegeocodeSearched(null, 1802)
        assertEquals(1802, got[3].getNumber("errCode"))
    }
}
