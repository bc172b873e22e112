/*
 * Exercises PowAmapallComponent after mounting it with the host's lifecycle calls before each
 * test, recording every emitted event as its name and its first argument. Tests reach private
 * listeners and caches by reflection through held, call listener callbacks directly in place of
 * map input, and read results from caches, the AMap instance or the recorded events. Main-thread
 * work the component posts is run with ShadowLooper.idleMainLooper. Where icons load
 * asynchronously, pump is used instead, so each assertion follows the work it checks. Icons come
 * from a generated base64 PNG and from HostTest's local server URLs.
 */
package uts.sdk.modules.powAmapall

import android.graphics.Bitmap
import android.util.Base64
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.TileOverlay
import com.amap.api.maps.model.TileOverlayOptions
import com.amap.api.maps.model.TileProvider
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MapComponentTest : HostTest() {
    private lateinit var component: PowAmapallComponent
    private lateinit var map: AMap
    /**
     * Each entry pairs an event name with its first argument, which these tests parse as a JSON
     * string; lookups by name take the last match.
     */
    private val events = mutableListOf<Pair<String, String>>()
    /**
     * A 6x6 PNG as a data URI, used wherever a marker, texture or location icon is given inline.
     */
    private val png = "data:image/png;base64," + Base64.encodeToString(
        ByteArrayOutputStream().also { Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), Base64.NO_WRAP)

    @Before
    fun mount() {
        component = PowAmapallComponent(UniSDKInstance(activity), AbsVContainer<Any>(), AbsComponentData<Any>())
        component.emitListener = { name, args -> events.add(name to args[0] as String) }
        component.`$init`()
        component.NVBeforeLoad()
        component.`$el` = component.NVLoad()
        component.NVLoaded()
        map = component.`$el`!!.map
    }

    /**
     * Reads a private field by name through reflection with an unchecked cast. A wrong name throws
     * NoSuchFieldException, while a wrong type fails only where the value is first used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> held(name: String): T = PowAmapallComponent::class.java.getDeclaredField(name).apply { isAccessible = true }.get(component) as T

    private fun ids(cache: UTSArray<Map<String, Any>>) = cache.map { it["id"] }

    /**
     * Parses the last recorded argument for that event name; it throws if no such event was
     * emitted.
     */
    private fun lastEvent(name: String) = JSON.parseObject(events.last { it.first == name }.second)!!

    @Test
    fun markersAreAddedMovedRemovedAndSendTheirEvents() {
        // Four markers are requested and three are expected (a, b, c), which shows that the entry
        // with no title is not cached.
        component.addMarkers("""[{"title":"甲","lat":39.9,"lng":116.4,"id":"a","iconBase64":"$png","draggable":true},{"title":"乙","lat":39.8,"lng":116.3,"id":"b","icon":"$iconUrl","anchor":"bottom"},{"lat":1,"lng":2,"id":"no-title"}]""")
        component.addMarkersWithHorizontalCallout("""[{"id":"c","lat":39.7,"lng":116.2,"height":40,"leftTitle":"1","rightTitle":"北京","leftBgColor":"#FF0000","rightFontSize":14}]""")
        // b's icon comes from a URL, so the cache fills only after loading finishes; pump waits
        // for it.
        assertTrue(pump { component.markersCache.size == 3 })
        assertEquals(listOf("a", "b", "c"), ids(component.markersCache).sortedBy { it as String })
        val a = component.markersCache.find { it["id"] == "a" }!!["marker"] as Marker
        assertTrue(a.isDraggable)
        // a has no anchor key yet gets a horizontal anchor of 0.5.
        assertEquals(0.5f, a.anchorU)

        // The unknown id is ignored. Moving updates both the Marker's position and the cached
        // info's lat, as the next asserts check.
        component.moveMarkerPosition("""[{"id":"a","lat":30.5,"lng":114.3,"rotate":45},{"id":"unknown","lat":1,"lng":1}]""")
        ShadowLooper.idleMainLooper()
        assertEquals(LatLng(30.5, 114.3), a.position)
        assertEquals(30.5, (component.markersCache.find { it["id"] == "a" }!!["info"] as io.dcloud.uts.UTSJSONObject).getNumber("lat"))
        component.setVisibleIncludeMarkers("""{"markers":[{"id":"a"},{"id":"c"}],"paddingTop":20,"animated":true}""")
        ShadowLooper.idleMainLooper()

        // The marker listeners are called directly. The click event carries the marker's title,
        // and the drag-end event its id, state and moved position.
        held<PowMarkerClickListener>("markerClickListener").onMarkerClick(a)
        assertEquals("甲", lastEvent("markerClick").getString("title"))
        held<PowMarkerDragListener>("markerDragListener").onMarkerDragEnd(a)
        // The compared string fixes the key order and shows that lat/lon are the moved position
        // 30.5, 114.3.
        assertEquals("""{"id":"a","dragState":"end","lat":30.5,"lon":114.3}""", events.last().second)

        // Removing an unknown id changes nothing, so only b leaves the cache.
        component.removeSomeMarkers("""[{"id":"b"},{"id":"unknown"}]""")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("a", "c"), ids(component.markersCache).sortedBy { it as String })
        component.removeAllMarkers()
        ShadowLooper.idleMainLooper()
        assertTrue(component.markersCache.isEmpty())
        // Besides emptying the cache, no visible marker remains at a's position on the map.
        assertTrue(map.mapScreenMarkers.none { it.isVisible && it.position == a.position })
    }

    @Test
    fun cameraAndClickEventsAndUnmountReleasesListeners() {
        component.componentSetInitlocation("116.4,39.9,12")
        // A location given without a third value is accepted.
        component.componentSetInitlocation("116.5,40.0")
        val camera = held<PowCameraChangeListener>("cameraListener")
        val click = held<PowAmapClickListener>("amapClickListener")
        // Target 39.9/116.4, zoom 12, tilt 30 and bearing 90 become the JSON below, with the float
        // values printed as whole numbers.
        camera.onCameraChangeFinish(CameraPosition(LatLng(39.9, 116.4), 12f, 30f, 90f))
        assertEquals("""{"lat":39.9,"lng":116.4,"zoom":12,"tilt":30,"bearing":90}""", events.last().second)
        click.onMapClick(LatLng(30.5, 114.3))
        assertEquals("mapClick" to """{"lat":30.5,"lng":114.3}""", events.last())

        component.addMarkers("""[{"title":"甲","lat":39.9,"lng":116.4,"id":"a","iconBase64":"$png"}]""")
        assertTrue(pump { component.markersCache.size == 1 })
        val marker = component.markersCache[0]["marker"] as Marker
        val markerClick = held<PowMarkerClickListener>("markerClickListener")
        // Unmounting empties markersCache and releases the listeners. Afterwards the camera and
        // click callbacks emit nothing, the marker click returns false and screenshotListener is
        // null.
        component.NVBeforeUnload()
        ShadowLooper.idleMainLooper()
        assertTrue(component.markersCache.isEmpty())
        val sent = events.size
        camera.onCameraChangeFinish(CameraPosition(LatLng(1.0, 1.0), 3f, 0f, 0f))
        click.onMapClick(LatLng(1.0, 1.0))
        assertFalse(markerClick.onMarkerClick(marker))
        assertEquals(sent, events.size)
        assertNull(screenshotListener)
    }

    @Test
    fun movingMarkerIsCreatedOnceAndReused() {
        // The second point has a space after its comma, and the path is still parsed.
        val move = """{"id":"mv","points":["116.40,39.90","116.41, 39.91"],"duration":2,"iconBase64":"$png","anchor":"center"}"""
        component.addMoveAnimation(move)
        assertTrue(pump { component.markersCache.size == 1 })
        val smooth = component.markersCache[0]["smooth"] as MovingPointOverlay
        // The pump lets the marker start moving, so its position is checked against the midpoint
        // 39.905, 116.405 within 0.0051. That range covers both ends of the path, 39.90 to 39.91
        // and 116.40 to 116.41.
        val start = (component.markersCache[0]["marker"] as Marker).position // already moving along the path
        assertEquals(39.905, start.latitude, 0.0051)
        assertEquals(116.405, start.longitude, 0.0051)
        // A second call with the same id adds no entry and keeps the same MovingPointOverlay.
        component.addMoveAnimation(move)
        ShadowLooper.idleMainLooper()
        assertEquals(1, component.markersCache.size)
        assertSame(smooth, component.markersCache[0]["smooth"])
        // A URL icon with a given size loads asynchronously, hence the pump until two entries
        // exist.
        component.addMoveAnimation("""{"id":"url","points":["116.40,39.90"],"duration":1,"icon":"$iconUrl","iconWidth":4,"iconHeight":4}""")
        assertTrue(pump { component.markersCache.size == 2 })
    }

    @Test
    fun iconsThatCannotBeLoadedLeaveTheDefaultIconAndAnyMarkerCanMove() {
        // With invalid image data disallowed, bytes that are not an image decode to no bitmap, so
        // the refused URL, the local path and the page URL all take their no-icon paths.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        component.addMarkers("""[{"title":"a","lat":39.9,"lng":116.4,"id":"refused","icon":"$refusedUrl"},{"title":"b","lat":39.8,"lng":116.3,"id":"plain","iconBase64":"$png"}]""")
        component.addMoveAnimation("""{"id":"local","points":["116.40,39.90"],"duration":1,"icon":"/static/car.png"}""")
        component.addMoveAnimation("""{"id":"offline","points":["116.40,39.90"],"duration":1,"icon":"$refusedUrl"}""")
        component.showMyLocation("""{"show":true}""")
        ShadowLooper.idleMainLooper()
        component.setMyLocationIcon("""{"icon":"$pageUrl"}""")
        component.addMarkers("""[{"title":"c","lat":39.7,"lng":116.2,"id":"last","icon":"$iconUrl"}]""")
        // Five entries are expected (refused, plain, local, offline, last), so every marker and
        // moving marker is cached even when its icon could not be loaded.
        assertTrue(pump { component.markersCache.size == 5 })
        // A page that is not an image must leave no file in the cache directory named by the URL's
        // hash.
        assertFalse("no empty icon left in the cache", File(activity.cacheDir, pageUrl.hashCode().toString()).exists())

        // Animating the existing plain marker wraps that same Marker in the overlay instead of
        // adding a new one.
        component.addMoveAnimation("""{"id":"plain","points":["116.30,39.80","116.31,39.81"],"duration":2}""")
        ShadowLooper.idleMainLooper()
        val plain = component.markersCache.find { it["id"] == "plain" }!!
        assertSame(plain["marker"], (plain["smooth"] as MovingPointOverlay).`object`)
    }

    @Test
    fun shapesAreDrawnAndRemovedById() {
        // Points are longitude,latitude strings: "116.4,39.9" becomes LatLng(39.9, 116.4), as
        // asserted below.
        component.drawPolyline("""{"id":"l1","points":["116.4,39.9","116.5,40.0"],"width":5,"color":"#FF0000","isDottedLine":true,"texture":"$png"}""")
        component.drawPolyline("""{"id":"l2","points":["116.4,39.9","116.6,40.1"]}""")
        component.drawCircle("""{"id":"c1","lat":39.9,"lng":116.4,"radius":100,"fillColor":"#3300FF00","strokeColor":"#0000FF","lineWidth":2}""")
        // c2 has no radius, and the later check shows that only c1 is cached.
        component.drawCircle("""{"id":"c2","lat":39.9,"lng":116.4}""")
        component.drawPolygon("""{"id":"p1","points":["116.4,39.9","116.5,40.0","116.5,39.9"],"fillColor":"#330000FF"}""")
        ShadowLooper.idleMainLooper()
        val lines = held<UTSArray<Map<String, Any>>>("polylinesCache")
        val circles = held<UTSArray<Map<String, Any>>>("circlesCache")
        val polygons = held<UTSArray<Map<String, Any>>>("polygonsCache")
        val l1 = lines[0]["polyline"] as Polyline
        assertEquals(listOf(LatLng(39.9, 116.4), LatLng(40.0, 116.5)), l1.points)
        assertEquals(5f, l1.width)
        // "#FF0000" has no alpha and is read as opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), l1.color)
        assertEquals(listOf("c1"), ids(circles))
        assertEquals(100.0, (circles[0]["circle"] as Circle).radius, 0.0)
        assertEquals(3, (polygons[0]["polygon"] as Polygon).points.size)

        component.removePolyline("""{"id":"l1"}""")
        // Removing an unknown circle id leaves c1 in place.
        component.removeCircle("""{"id":"unknown"}""")
        component.removePolygon("""{"id":"p1"}""")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("l2"), ids(lines))
        assertEquals(listOf("c1"), ids(circles))
        assertTrue(polygons.isEmpty())
        component.removeAllPolylines()
        component.removeAllCircles()
        component.removeAllPolygons()
        ShadowLooper.idleMainLooper()
        assertTrue(lines.isEmpty() && circles.isEmpty())
    }

    @Test
    fun heatMapAndLocalTilesAreLayeredById() {
        // h1 is still built even though its third point has no lng; its two colours match its two
        // start points.
        component.showHeatMap("""{"id":"h1","points":[{"lat":39.9,"lng":116.4,"intensity":3},{"lat":39.91,"lng":116.41},{"lat":39.92}],"gradient":{"colors":["#00FF00","#FF0000"],"startPoints":[0.2,1.0]}}""")
        component.showHeatMap("""{"id":"h2","points":[{"lat":39.9,"lng":116.4}],"gradient":{"colors":["#00FF00"],"startPoints":[0.2,1.0]}}""")
        ShadowLooper.idleMainLooper()
        val heat = held<Map<String, TileOverlay>>("heatMapLayers")
        val provider = (TileOverlay::class.java.getDeclaredField("options").apply { isAccessible = true }.get(heat["h1"]) as TileOverlayOptions).tileProvider
        // At zoom 12 there are 4096 tiles per side. (116.4+180)/360×4096 ≈ 3372.4 gives x 3372,
        // and latitude 39.9 maps to y ≈ 1552.2, giving 1552. That tile lies over the points, so it
        // must hold data 256 pixels wide.
        val tile = provider.getTile(3372, 1552, 12)
        assertTrue("a tile over the points", tile !== TileProvider.NO_TILE && tile.width == 256)
        // h2 has one colour but two start points, so no layer is stored under h2.
        assertNull("colours and start points differ in number", heat["h2"])
        component.removeHeatMap("{}")
        ShadowLooper.idleMainLooper()

        val dir = File(activity.filesDir, "tiles")
        File(dir, "12/3").mkdirs()
        // The file sits at zoom 12, x 3, y 4. getTile(3, 4, 12) returns its three bytes, while the
        // swapped getTile(4, 3, 12) finds no file and gives NO_TILE.
        File(dir, "12/3/4.png").writeBytes(byteArrayOf(1, 2, 3))
        component.addTileOverlay("""{"id":"t1","dir":"${dir.absolutePath}","width":256,"zIndex":3}""")
        ShadowLooper.idleMainLooper()
        assertEquals(3f, held<Map<String, TileOverlay>>("tileOverlayCache")["t1"]!!.zIndex)
        component.removeTileOverlay("""{"id":"t1"}""")
        ShadowLooper.idleMainLooper()

        val tiles = LocalTileProvider(dir.absolutePath, 256, activity)
        assertEquals(listOf<Byte>(1, 2, 3), tiles.getTile(3, 4, 12).data.toList())
        assertEquals(256, tiles.getTile(3, 4, 12).width)
        assertSame(TileProvider.NO_TILE, tiles.getTile(4, 3, 12))
    }

    @Test
    fun cameraLookControlsAndMyLocationReachTheMap() {
        // Only setMapType is read back before the idle, so it takes effect at once. An unknown
        // type keeps the previous satellite type.
        component.zoomTo("""{"zoomLevel":14}""")
        component.moveTo("""{"lat":39.9,"lng":116.4,"animate":true}""")
        component.changeCameraDegree("""{"degree":45}""")
        component.setMinAndZoomLevel("""{"min":5,"max":15}""")
        component.setMapType("""{"mapType":"Satellite"}""")
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.mapType)
        component.setMapType("""{"mapType":"unknown"}""")
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.mapType)
        component.setCustomMapStyle("""{"styleId":"style-1","styleDataPath":""}""")
        component.changeLanguage("""{"switchToLanguage":"英"}""")
        component.showTraffic(true)
        component.showScaleSize(true)
        component.showZoomBtn(false)
        component.showCompassBtn(true)
        component.showMyLocationBtn(true)
        component.enableRotateGesture(false)
        component.enableTiltGesture(false)
        component.enableScrollGesture(false)
        component.enableZoomGesture(false)
        component.hideLogo()
        component.showMyLocation("""{"show":true,"updatingMapCenter":true}""")
        ShadowLooper.idleMainLooper()
        assertEquals(5f, map.minZoomLevel)
        assertEquals(15f, map.maxZoomLevel)
        val ui = map.uiSettings
        assertTrue(ui.isScaleControlsEnabled && ui.isCompassEnabled && ui.isMyLocationButtonEnabled)
        assertFalse(ui.isZoomControlsEnabled || ui.isRotateGesturesEnabled || ui.isTiltGesturesEnabled || ui.isScrollGesturesEnabled || ui.isZoomGesturesEnabled)
        assertTrue(map.isMyLocationEnabled)
        // Showing the location with updatingMapCenter true selects the
        // LOCATION_TYPE_LOCATION_ROTATE style.
        assertEquals(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE, map.myLocationStyle.myLocationType)

        component.setMyLocationIcon("""{"iconBase64":"$png"}""")
        ShadowLooper.idleMainLooper()
        assertTrue(map.myLocationStyle.myLocationIcon != null)
        component.showMyLocation("""{"show":false}""")
        ShadowLooper.idleMainLooper()
        assertFalse(map.isMyLocationEnabled)

        // getCameraInfo's values match map.cameraPosition field by field.
        val info = component.getCameraInfo()
        val camera = map.cameraPosition
        assertEquals(camera.target.latitude, info.getNumber("lat"))
        assertEquals(camera.zoom, info.getNumber("zoom"))
        assertEquals(camera.bearing, info.getNumber("bearing"))
    }

    @Test
    fun screenshotAndProjectionAnswerThroughEvents() {
        // mapScreenshot sets the global screenshotListener. Feeding it a 4x4 bitmap with status 1
        // emits mapScreenshotRes with that status and the path of a non-empty file.
        component.mapScreenshot()
        screenshotListener!!.onMapScreenShot(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 1)
        val shot = lastEvent("mapScreenshotRes")
        assertEquals(1, shot.getNumber("statusCode"))
        assertTrue(File(shot.getString("tempFilePath")!!).length() > 0)

        component.getLngLatByScreenPoint("""[{"x":10,"y":20,"tag":"p"}]""")
        component.getScreenPointByLngLat("""[{"lat":39.9,"lng":116.4,"tag":"q"}]""")
        // A point without lng emits no second result, because single expects
        // screenPointByLngLatRes exactly once.
        component.getScreenPointByLngLat("""[{"lat":39.9}]""")
        ShadowLooper.idleMainLooper()
        // Projection answers are JSON arrays with one object per input point, each echoing that
        // point's tag.
        val point = JSON.parseArray(events.single { it.first == "latLngByscreenPointRes" }.second)!![0] as io.dcloud.uts.UTSJSONObject
        assertEquals("p", point.getString("tag"))
        assertTrue(point.getNumber("lat") != null && point.getNumber("lng") != null)
        val screen = JSON.parseArray(events.single { it.first == "screenPointByLngLatRes" }.second)!![0] as io.dcloud.uts.UTSJSONObject
        assertEquals("q", screen.getString("tag"))
        assertTrue(screen.getNumber("x") != null && screen.getNumber("y") != null)
    }
}
