/*
 * Exercises the module's navigation entry points under Robolectric: the full-screen navigation
 * page opened from script options, markers placed on that page, queued and Russian voice output,
 * and the embeddable navigation component. The module keeps its state in globals that persist
 * between calls, such as the navigation location client, isInLocation, amapInited and the marker
 * cache. Each test therefore sets the globals it relies on before calling anything. Results go to
 * the recording callback from results(), and asynchronous work is given time with pump or by
 * idling the main looper before the asserts.
 */
package uts.sdk.modules.powAmapall

import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.view.AbstractNaviView
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NaviTest : HostTest() {
    /**
     * Builds options with a fixed start point and splices the extra members in after it. The comma
     * before extra is always written, so extra must hold at least one member.
     */
    private fun naviOptions(extra: String) = JSON.parseObject("""{"start":{"lat":39.9,"lon":116.4,"name":"起点"},$extra}""")!!

    @Test
    fun naviPageOpensWithTheOptionsAndPassesItsEventsOn() {
        grant("android.permission.ACCESS_FINE_LOCATION")
        // A recording client is installed as the navigation location client, so the test can read
        // the calls the page makes to it.
        val client = RecordingClient(activity)
        _globalNaviClient = client
        isInLocation = false
        val (got, callback) = results()
        // The second via point has no lon, and car, voice and broadcast settings ride along. The
        // page must still open with the walk type.
        startAmapNaviByJs(naviOptions(""""via":[{"lat":39.95,"lon":116.45},{"lat":39.96}],"end":{"lat":40.0,"lon":116.5,"name":"终点"},"naviType":"walk","startNaviDirectly":true,"carInfo":{"plateNumber":"京A12345","type":"1"},"useGaodeTts":false,"broadcastType":2"""), callback)
        // Starting from isInLocation false, the client is asked to enable background location with
        // id 20002 and then to start.
        assertEquals(listOf("bg20002", "start"), client.calls)
        assertEquals("正在导航", client.notification!!.extras.getString("android.text"))
        // The page opens asynchronously, so the test waits until AMap's page singleton has a
        // callback installed.
        pump { AmapNaviPage.getInstance().callback != null }
        val page = AmapNaviPage.getInstance()
        assertEquals(AmapNaviType.WALK, page.naviType)
        assertTrue(page.isNaviPage)
        // Firing the installed callback as the SDK would shows that each event is reshaped into a
        // type/info object and passed on in order. For example, onStartNavi(1) arrives as
        // startNavi with info naviType 1.
        page.callback.onStartNavi(1)
        page.callback.onCalculateRouteFailure(12)
        assertEquals("""{"type":"startNavi","info":{"naviType":1}}""", JSON.stringify(got[0]))
        assertEquals("""{"type":"calculateRouteFailure","info":{"errorCode":12}}""", JSON.stringify(got[1]))
    }

    @Test
    fun naviPageStaysClosedWithoutEndOrWithTooManyViaOrWithoutPermission() {
        grant("android.permission.ACCESS_FINE_LOCATION")
        _globalNaviClient = RecordingClient(activity)
        isInLocation = true
        // The singleton's current callback is kept, so any page that does open would show up as a
        // replaced callback.
        val before = AmapNaviPage.getInstance().callback
        val (got, callback) = results()
        // This call has no end point.
        startAmapNaviByJs(naviOptions(""""naviType":"ride""""), callback)
        // Four via points, from {"lat":39.91,"lon":116.41} through {"lat":39.94,"lon":116.44}.
        val via = (1..4).joinToString(",") { """{"lat":39.9$it,"lon":116.4$it}""" }
        startAmapNaviByJs(naviOptions(""""via":[$via],"end":{"lat":40.0,"lon":116.5}"""), callback)
        // The condition is never true, so this only gives any posted page open the full span to
        // run.
        pump(300) { false }
        assertSame(before, AmapNaviPage.getInstance().callback)
        shadowOf(activity.application).denyPermissions("android.permission.ACCESS_FINE_LOCATION")
        // With fine location denied, the request is answered no. The callback gets errCode -1 as
        // the only result, because the two earlier refusals reported nothing.
        startAmapNaviByJs(naviOptions(""""end":{"lat":40.0,"lon":116.5}"""), callback)
        answerPermission(false)
        assertEquals(-1, got.single().getNumber("errCode"))
    }

    @Test
    fun naviPageMarkersLoadTheirIconAndAreRemoved() {
        // Decoding data that is not an image now fails, so an icon that downloads as a non-image
        // yields no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // The marker cache is module-wide, so it is emptied before counting keys.
        _markerCacheMap.clear()
        // m3 has neither lng nor icon and is left out of the cache. m0 is cached even though its
        // icon cannot load.
        addMarkerToAmapNaviByJs("""[{"id":"m0","lat":39.6,"lng":116.1,"icon":"$pageUrl"},{"id":"m1","lat":39.9,"lng":116.4,"title":"一","icon":"$iconUrl","iconWidth":16,"iconHeight":16},{"id":"m2","lat":39.8,"lng":116.3,"icon":"$iconUrl"},{"id":"m3","lat":39.7}]""")
        assertEquals(setOf("m0", "m1", "m2"), _markerCacheMap.keys)
        // Icons load asynchronously, so the test waits until every cached marker except m0 has a
        // bitmap descriptor.
        assertTrue(pump { _markerCacheMap.filterKeys { it != "m0" }.values.all { it.bitmapDescriptor != null } })
        // A download is cached under the URL's hashCode in the cache dir. An icon that failed to
        // decode must not leave its file behind.
        assertFalse("no empty icon left in the cache", File(activity.cacheDir, pageUrl.hashCode().toString()).exists())
        // iconWidth 16 sets the descriptor width.
        assertEquals(16, _markerCacheMap["m1"]!!.bitmapDescriptor.width)
        assertEquals("一", _markerCacheMap["m1"]!!.title)
        // An unknown id is ignored without error, and only m1 goes.
        removeMarkerFromAmapNaviByJs("""["m1","unknown"]""")
        assertEquals(setOf("m0", "m2"), _markerCacheMap.keys)
        removeAllMarkersFromAmapNaviByJs()
        assertTrue(_markerCacheMap.isEmpty())
    }

    @Test
    fun voiceIsQueuedUntilNavigationIsReadyAndRussianIsSpoken() {
        // With init not done, the text is held in textToRead instead of being spoken.
        amapInited = false
        amapTTSByJs("前方路口右转")
        assertEquals("前方路口右转", textToRead)
        // Init success sets amapInited. After 600 ms of main-looper time, the held text has been
        // taken and textToRead is empty again.
        amapInitListener.onInitNaviSuccess()
        assertTrue(amapInited)
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals("", textToRead)

        // A platform TextToSpeech is created for "ru" at rate 1.2. The text is spoken only after
        // its init listener reports SUCCESS, which the shadow lets the test trigger.
        speakRuByJs("Привет", "ru", 1.2)
        ShadowLooper.idleMainLooper()
        val tts: ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener?.onInit(TextToSpeech.SUCCESS)
        assertEquals("Привет", tts.lastSpokenText)
    }

    /**
     * True if view, or any view below it, is an AbstractNaviView whose private isResume flag is
     * set, read by reflection. Other leaf views give false.
     */
    private fun resumed(view: View): Boolean = when (view) {
        is AbstractNaviView -> AbstractNaviView::class.java.getDeclaredField("isResume").apply { isAccessible = true }.getBoolean(view)
        is ViewGroup -> (0 until view.childCount).any { resumed(view.getChildAt(it)) }
        else -> false
    }

    @Test
    fun naviComponentCalculatesStartsAndStopsThroughItsEvents() {
        // The component is built on empty host objects and driven through its load lifecycle in
        // order.
        val component = PowAmapNaviComponent(UniSDKInstance(activity), AbsVContainer<Any>(), AbsComponentData<Any>())
        val events = mutableListOf<String>()
        // Each event is recorded as its name plus the detail entry of its first argument, for
        // example naviCallback {"event":"stopNavi","status":"stopped"}.
        component.emitListener = { name, args -> events.add(name + " " + (args[0] as io.dcloud.uts.Map<String, Any?>)["detail"]) }
        component.NVBeforeLoad()
        // Init is marked not done, so the first route request has to wait.
        amapInited = false
        val view = component.NVLoad()
        component.`$el` = view
        component.NVLoaded()
        assertNotNull(view.getChildAt(0))

        component.calculateDriveRoute("""{"startLat":39.9,"startLng":116.4,"endLat":40.0,"endLng":116.5}""")
        assertEquals("""naviCallback {"event":"calculateRoute","status":"waitingInit"}""", events.last())
        // The private naviImpl is read reflectively, so SDK callbacks can be fired on it.
        val impl = component.javaClass.getDeclaredField("naviImpl").apply { isAccessible = true }.get(component) as PowAmapNaviImpl
        // After init, the waiting drive request runs on the main looper and reports calculating.
        impl.onInitNaviSuccess()
        ShadowLooper.idleMainLooper()
        assertEquals("""naviCallback {"event":"calculateRoute","type":"drive","status":"calculating"}""", events.last())
        component.calculateWalkRoute("""{"startLat":39.9,"startLng":116.4,"endLat":40.0,"endLng":116.5}""")
        ShadowLooper.idleMainLooper()
        assertTrue(events.last().contains("\"type\":\"walk\""))
        // Switching to walk rebuilds the navigation view, and the rebuilt view must be in the
        // resumed state.
        assertTrue("the rebuilt walk view runs", resumed(impl.naviView!!))
        component.calculateRideRoute("""{"startLat":39.9,"startLng":116.4,"endLat":40.0,"endLng":116.5}""")
        ShadowLooper.idleMainLooper()
        assertTrue(events.last().contains("\"type\":\"ride\""))
        component.calculateTruckRoute("""{"startLat":39.9,"startLng":116.4,"endLat":40.0,"endLng":116.5}""")
        ShadowLooper.idleMainLooper()
        assertTrue(events.last().contains("\"type\":\"truck\""))
        // A second component loaded after init shares that state. Its first drive request reports
        // calculating, not waitingInit.
        val second = PowAmapNaviComponent(UniSDKInstance(activity), AbsVContainer<Any>(), AbsComponentData<Any>())
        second.emitListener = { name, args -> events.add(name + " " + (args[0] as io.dcloud.uts.Map<String, Any?>)["detail"]) }
        second.`$el` = second.NVLoad()
        second.calculateDriveRoute("""{"startLat":39.9,"startLng":116.4,"endLat":40.0,"endLng":116.5}""")
        ShadowLooper.idleMainLooper()
        assertEquals("""naviCallback {"event":"calculateRoute","type":"drive","status":"calculating"}""", events.last())
        // Text that is not JSON gives an error event instead of an exception.
        component.calculateDriveRoute("not json")
        assertTrue(events.last().contains("\"event\":\"error\""))

        // The second success right after the first is treated as a repeat. The last event still
        // carries routeIds [12,13], and routeSelected is emitted once.
        impl.onCalculateRouteSuccess(intArrayOf(12, 13))
        impl.onCalculateRouteSuccess(intArrayOf(14))
        assertEquals("""naviCallback {"event":"calculateRoute","success":true,"routeIds":[12,13]}""", events.last())
        assertEquals("the second success is a repeat", 1, events.count { it.contains("routeSelected") })
        component.startGPSNavi()
        assertTrue(events.last().contains("\"type\":\"GPS\""))
        component.startEmulatorNavi()
        assertTrue(events.last().contains("\"type\":\"EMULATOR\""))
        impl.onStartNavi(2)
        assertEquals("""naviCallback {"event":"startNavi","naviType":2}""", events.last())
        component.stopNavi()
        assertEquals("""naviCallback {"event":"stopNavi","status":"stopped"}""", events.last())

        // After unload the component emits nothing more, even when asked to start navigation.
        component.NVBeforeUnload()
        component.NVUnloaded()
        val sent = events.size
        component.startGPSNavi()
        assertEquals("unloaded: nothing more", sent, events.size)
    }
}
