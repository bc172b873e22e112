/*
 * Drives the map module end to end under Robolectric and prints what it sees instead of asserting.
 * It builds an activity, registers it as the host activity and gives the privacy answers. It then
 * mounts a PowAmapallComponent through the host's lifecycle calls, draws on it, queries it, calls
 * two asynchronous module functions and unmounts it. Work posted to the main thread runs only when
 * the main looper is idled, so each step that posts work is followed by an idle before its result
 * is read.
 */
package example

import android.app.Activity
import android.os.Looper
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.powAmapall.PowAmapallComponent
import uts.sdk.modules.powAmapall.amapLineDistanceByJs
import uts.sdk.modules.powAmapall.amapPrivacyDidShowByJs
import uts.sdk.modules.powAmapall.amapUserDidAgreePrivacyByJs
import uts.sdk.modules.powAmapall.offlineMapCityDownloadPercentByJs
import uts.sdk.modules.powAmapall.searchAmapGeocodeByJs
import uts.sdk.modules.powAmapall.setAmapKeyByJs

/** Does the host framework's part: runs an activity, mounts the map component, calls module functions. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * Polls until done() holds or 20 seconds pass, idling the main looper between checks so posted
     * callbacks can run. On timeout it returns silently, so a missing answer shows only as absent
     * output.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        setAmapKeyByJs("", "your-android-key")
        amapPrivacyDidShowByJs()
        amapUserDidAgreePrivacyByJs()

        // The lifecycle order follows the host: `$init`, then NVBeforeLoad, then `$el` assigned
        // from NVLoad's result, then NVLoaded.
        val map = PowAmapallComponent(UniSDKInstance(activity), AbsVContainer<Any>(), AbsComponentData<Any>())
        map.emitListener = { name, args -> println("event $name: ${args.joinToString()}") }
        map.`$init`()
        map.NVBeforeLoad()
        map.`$el` = map.NVLoad()
        map.NVLoaded()
        map.componentSetInitlocation("116.397,39.909,12")
        map.drawCircle("""{"id":"c1","lat":39.909,"lng":116.397,"radius":500,"fillColor":"#330000FF"}""")
        map.addMarkersWithHorizontalCallout("""[{"id":"m1","lat":39.909,"lng":116.397,"height":40,"leftTitle":"1","rightTitle":"天安门"}]""")
        // Marker adds finish on the main thread, so the looper is idled before markersCache is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        println("markers on the map: " + map.markersCache.map { it["id"] })
        println("camera: " + JSON.stringify(map.getCameraInfo()))
        map.getLngLatByScreenPoint("""[{"x":100,"y":200}]""")
        shadowOf(Looper.getMainLooper()).idle()

        println("line distance: " + amapLineDistanceByJs(39.909, 116.397, 31.230, 121.473) + " m")
        // Both asynchronous calls share one callback that counts replies; waitFor stops once two
        // have arrived.
        var answers = 0
        val print = UTSCallback { println("callback: " + JSON.stringify(it[0])); answers++ }
        searchAmapGeocodeByJs("天安门", "北京", print)
        offlineMapCityDownloadPercentByJs("北京市", print)
        waitFor { answers == 2 }

        // The final idle lets the unmount work queued on the main thread run before the markers
        // left in markersCache are counted.
        map.NVBeforeUnload()
        map.NVUnloaded()
        shadowOf(Looper.getMainLooper()).idle()
        println("unmounted; markers left: " + map.markersCache.size)
    }
}
