/*
 * Checks the offline-map functions against AMap's offline map manager. Calls made before the
 * shared manager has loaded are parked in managerCBs and answered once it is ready. Later calls
 * read the city list, download percentages and version flags, or pass download, delete and manage
 * requests through to the manager. offlineMapLoaded and managerCBs are module-wide, so the first
 * test resets them to make the queueing visible.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.offlinemap.OfflineMapActivity
import com.amap.api.maps.offlinemap.OfflineMapStatus
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineMapTest : HostTest() {
    @Test
    fun callsWaitForTheManagerThenReadItsCityList() {
        offlineMapLoaded = false
        managerCBs.clear()
        val (got, callback) = results()
        // Both calls are queued, then answered together, and the queue is left empty.
        offlineMapCitiesByJs(callback)
        offlineMapCityDownloadPercentByJs("北京市", callback)
        assertTrue("queued until the manager is ready", got.isEmpty())
        assertTrue(pump { got.size == 2 })
        assertTrue(managerCBs.isEmpty())
        // Each city entry carries name, adcode and pinyin. A city that is not downloaded reports
        // percent 0.
        val cities = got[0].getArray("list")!!.map { it as UTSJSONObject }
        val beijing = cities.single { it["name"] == "北京市" }
        assertEquals("110000", beijing["adcode"])
        assertEquals("beijing", beijing["pinyin"])
        assertEquals(0, got[1].getNumber("percent"))

        // The overview-map name is found and reports 0, while an unknown name reports -1.
        offlineMapCityDownloadPercentByJs("全国概要图", callback)
        offlineMapCityDownloadPercentByJs("不存在的城市", callback)
        assertEquals(0, got[2].getNumber("percent"))
        assertEquals(-1, got[3].getNumber("percent"))
    }

    @Test
    fun downloadUpdateDeleteAndManageReachTheManager() {
        // An empty callback is enough to start loading the shared manager.
        globalOfflineMapManager { }
        assertTrue(pump { offlineMapLoaded })
        val manager = shareOfflineMapManager!!
        val (got, callback) = results()
        offlineMapCityHasNewVersionByJs("上海市", callback)
        assertTrue(pump { got.isNotEmpty() })
        assertEquals("""{"hasNewVersion":true,"name":"上海市"}""", io.dcloud.uts.JSON.stringify(got.single()))
        offlineMapDownloadCityByJs("北京市")
        offlineMapDownloadCityByJs("全国概要图")
        // The download counts as started once Beijing is in the downloading list past WAITING.
        // Deleting it then removes it from that list.
        assertTrue(pump { manager.downloadingCityList.any { it.city == "北京市" && it.state != OfflineMapStatus.WAITING } })
        offlineMapDeleteCityByJs("北京市")
        assertTrue(pump { manager.downloadingCityList.none { it.city == "北京市" } })
        manageOfflineMapByJs()
        // Managing opens AMap's offline map activity.
        assertEquals(OfflineMapActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
