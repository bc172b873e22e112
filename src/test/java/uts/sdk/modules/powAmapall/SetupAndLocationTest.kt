/*
 * Covers the module's setup and location functions: the notification built from the app label, key
 * and privacy agreement before AMap searches, permission and battery-optimisation checks, one-shot
 * and continuous location, coordinate helpers and local file paths. RecordingClient is assigned to
 * the module's client globals. Each test can then read the option it set and the ordered start,
 * stop and background calls, with no real location running.
 */
package uts.sdk.modules.powAmapall

import android.app.Notification
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.PowerManager
import android.provider.Settings
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.ServiceSettings
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the module asks of AMap's location client, recorded as it goes through. */
class RecordingClient(context: Context) : AMapLocationClient(context) {
    /**
     * Calls in order: "start", "stop", "nobg", and "bg" followed by the notification id.
     */
    val calls = mutableListOf<String>()
    var option: AMapLocationClientOption? = null
    var notification: Notification? = null
    /**
     * The option is kept for the test and still handed to the base client.
     */
    override fun setLocationOption(option: AMapLocationClientOption) { this.option = option; super.setLocationOption(option) }
    /**
     * Start and stop only record.
     */
    override fun startLocation() { calls.add("start") }
    override fun stopLocation() { calls.add("stop") }
    /**
     * The notification is kept, so its title and text can be checked.
     */
    override fun enableBackgroundLocation(id: Int, notification: Notification) { calls.add("bg$id"); this.notification = notification }
    override fun disableBackgroundLocation(remove: Boolean) { calls.add("nobg") }
}

@RunWith(RobolectricTestRunner::class)
class SetupAndLocationTest : HostTest() {
    private val fine = "android.permission.ACCESS_FINE_LOCATION"
    private val background = "android.permission.ACCESS_BACKGROUND_LOCATION"
    private val notify = "android.permission.POST_NOTIFICATIONS"

    @Test
    fun appLabelAndIconServeTheNotification() {
        val info = activity.applicationInfo
        // buildNotification puts the app label in EXTRA_TITLE and the given text in EXTRA_TEXT.
        assertEquals("Talsatix", info.loadLabel(activity.packageManager).toString())
        assertTrue(info.loadIcon(activity.packageManager) is BitmapDrawable)
        val notification = buildNotification("正在持续定位", 0)
        assertEquals("Talsatix", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("正在持续定位", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun privacyAgreementLetsSearchesStartAndWorldMapToggles() {
        // Before the privacy agreement, the search call throws AMapException out of the module.
        ServiceSettings.updatePrivacyAgree(activity, false)
        val (_, callback) = results()
        try {
            searchAmapPoisWithKeywordsByJs("咖啡", "010", callback)
            fail("a search before privacy agreement is refused by the SDK")
        } catch (expected: AMapException) {
        }
        // After the key is set and the show and agree calls are made, the same search no longer
        // throws.
        setAmapKeyByJs("ios-key", "android-key")
        amapPrivacyDidShowByJs()
        amapUserDidAgreePrivacyByJs()
        searchAmapPoisWithKeywordsByJs("咖啡", "010", callback)
        loadWorldVectorMapByJs(true)
        assertTrue(MapsInitializer.isLoadWorldVectorMap())
        loadWorldVectorMapByJs(false)
        assertFalse(MapsInitializer.isLoadWorldVectorMap())
    }

    @Test
    fun eachPermissionCheckPassesWhenGrantedAndReportsADenial() {
        val checks = listOf<Pair<String, (UTSCallback) -> Unit>>(
            fine to ::checkAndRequestLocationPermissionByJs,
            background to ::checkAndRequestBackgroundLocationPermissionByJs,
            notify to ::checkAndRequestNotificationPermissionByJs,
        )
        // Each check requests only its own permission. A denial answers -1 and a grant answers 0.
        // Once granted, a third call answers at once without a new request, which makes three
        // results.
        for ((permission, check) in checks) {
            val (got, callback) = results()
            check(callback)
            assertEquals(permission, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
            answerPermission(false)
            assertEquals(-1, got.single().getNumber("errCode"))
            check(UTSCallback { got.add(it[0] as UTSJSONObject) })
            answerPermission(true)
            assertEquals(0, got.last().getNumber("errCode"))
            check(UTSCallback { got.add(it[0] as UTSJSONObject) })
            assertEquals("granted now, asked no more", 3, got.size)
        }
    }

    @Test
    fun naviPermissionsStopAtTheFirstDenial() {
        // Fine location is asked for first, and a denial stops there with -1.
        val (got, callback) = results()
        prepareNaviPermissionsByJs(callback)
        answerPermission(false)
        assertEquals(-1, got.last().getNumber("errCode"))
        grant(fine)
        prepareNaviPermissionsByJs(callback)
        answerPermission(false)
        // With fine granted, the next request is for background location.
        assertEquals(background, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(-1, got.last().getNumber("errCode"))
        grant(background)
        // With both granted, the answer has no errCode at all. It is the third result.
        prepareNaviPermissionsByJs(callback)
        assertNull(got.last().getNumber("errCode"))
        assertEquals(3, got.size)
    }

    @Test
    fun batteryOptimisationIsCheckedAndRequestedOnlyWhenNeeded() {
        val power = shadowOf(activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
        val (got, callback) = results()
        // When optimisations are not ignored, the check reports -1.
        checkIgnoreBatteryOptimizationByJs(callback)
        assertEquals(-1, got.last().getNumber("errCode"))
        requestIgnoreBatteryOptimizationByJs(UTSCallback { got.add(it[0] as UTSJSONObject) })
        // The request opens the system settings action with a package URI, whose scheme-specific
        // part is the app's package.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("net.talsatix.clientApp", intent.data!!.schemeSpecificPart)
        // Once ignored, the check reports 0, and the request starts no activity but still calls
        // back, which gives four results.
        power.setIgnoringBatteryOptimizations(activity.packageName, true)
        checkIgnoreBatteryOptimizationByJs(UTSCallback { got.add(it[0] as UTSJSONObject) })
        assertEquals(0, got.last().getNumber("errCode"))
        requestIgnoreBatteryOptimizationByJs(UTSCallback { got.add(it[0] as UTSJSONObject) })
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(4, got.size)
    }

    @Test
    fun oneShotLocationConfiguresTheClientAndHandsOnTheFix() {
        val client = RecordingClient(activity)
        _globalClientOnce = client
        val (got, callback) = results()
        getAmapLocationByJs(JSON.parseObject("""{"needAddress":false,"accuracy":10}""")!!, callback)
        // A denied permission answers -1 before any option is set on the client.
        answerPermission(false)
        assertEquals(-1, got.single().getNumber("errCode"))
        assertNull("denied: no client work", client.option)

        grant(fine)
        // Accuracy picks the mode: 10 gives Hight_Accuracy, 50 gives Device_Sensors and 150 gives
        // Battery_Saving.
        for ((accuracy, mode) in listOf(10 to AMapLocationMode.Hight_Accuracy, 50 to AMapLocationMode.Device_Sensors, 150 to AMapLocationMode.Battery_Saving)) {
            getAmapLocationByJs(JSON.parseObject("""{"needAddress":true,"accuracy":$accuracy}""")!!, callback)
            assertEquals(mode, client.option!!.locationMode)
        }
        assertTrue(client.option!!.isNeedAddress)
        assertTrue(client.option!!.isOnceLocation)
        // Each granted request sets a one-shot option and starts the client once, so there are
        // three starts.
        assertEquals(listOf("start", "start", "start"), client.calls)

        val fix = AMapLocation("gps")
        fix.latitude = 39.9
        fix.longitude = 116.4
        fix.locationType = 1
        // The fix is handed on with lat, lon and a text for its locationType. Type 1 reads "卫星定位".
        globalListenerOnce.onLocationChanged(fix)
        assertEquals(39.9, got.last().getNumber("lat"))
        assertEquals(116.4, got.last().getNumber("lon"))
        assertEquals("卫星定位", got.last().getString("locationTypeText"))
    }

    @Test
    fun continuousLocationStartsInForegroundOrWithABackgroundNoticeAndStops() {
        val client = RecordingClient(activity)
        _globalClient = client
        grant(fine)
        val (got, callback) = results()
        // With need_bg false, background location is disabled first and then started with a 5000
        // ms interval, and isInLocation stays false.
        startAmapLocationByJs(JSON.parseObject("""{"interval":5000,"need_bg":false}""")!!, callback)
        assertEquals(5000L, client.option!!.interval)
        assertEquals(listOf("nobg", "start"), client.calls)
        assertFalse(isInLocation)

        client.calls.clear()
        // With need_bg left out, two permission prompts are answered yes. Background is then
        // enabled with id 20001 and notification text from bg_title, and isInLocation is set.
        startAmapLocationByJs(JSON.parseObject("""{"bg_title":"后台定位中"}""")!!, callback)
        answerPermission(true)
        answerPermission(true)
        assertEquals(listOf("bg20001", "start"), client.calls)
        assertEquals("后台定位中", client.notification!!.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(isInLocation)
        // Exactly one result arrives, for the fix.
        globalListener.onLocationChanged(AMapLocation("gps").apply { latitude = 31.2; longitude = 121.5 })
        assertEquals(121.5, got.single().getNumber("lon"))

        // Stopping disables background, then stops the client, clears isInLocation and drops the
        // listener's callback.
        stopAmapLocationByJs()
        assertEquals(listOf("bg20001", "start", "nobg", "stop"), client.calls)
        assertFalse(isInLocation)
        assertNull(globalListener.cb)
    }

    @Test
    fun coordinatesConvertAndMeasure() {
        // Converting from "gps", 39.9,116.4 becomes about 39.9014,116.4062.
        val gcj = amapCoordFromOtherCoordByJs("gps", 39.9, 116.4)
        assertEquals(39.9014, gcj.getNumber("lat")!!.toDouble(), 0.001)
        assertEquals(116.4062, gcj.getNumber("lon")!!.toDouble(), 0.001)
        // One degree of latitude along a meridian is about 111195 m, with 500 m allowed either
        // way.
        assertEquals(111195.0, amapLineDistanceByJs(39.0, 116.0, 40.0, 116.0).toDouble(), 500.0)
        // The rectangle from 39 to 40 N and 116 to 117 E covers about 9.56e9 square metres. The
        // absolute value is taken, so the sign of the result does not matter.
        assertEquals(9.56e9, Math.abs(amapCaculateAreaByJs(39.0, 116.0, 40.0, 117.0).toDouble()), 0.1e9)
    }

    @Test
    fun fileLocalPathIsAbsoluteOrFails() {
        val paths = mutableListOf<Any?>()
        // A relative path is resolved under filesDir and goes to the success callback.
        getFileLocalPathByJs("static/a.png", UTSCallback { paths.add(it[0]) }, null)
        assertEquals(activity.filesDir.absolutePath + "/static/a.png", paths.single())
        // An empty path goes to the failure callback with errCode -1.
        getFileLocalPathByJs("", null, UTSCallback { paths.add(it[0]) })
        assertEquals(-1, (paths.last() as UTSJSONObject).getNumber("errCode"))
    }
}
