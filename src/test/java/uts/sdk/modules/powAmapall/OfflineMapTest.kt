package uts.sdk.modules.powAmapall

import com.amap.api.maps.offlinemap.OfflineMapActivity
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        offlineMapCitiesByJs(callback)
        offlineMapCityDownloadPercentByJs("北京市", callback)
        assertTrue("queued until the manager is ready", got.isEmpty())
        assertTrue(pump { got.size == 2 })
        assertTrue(managerCBs.isEmpty())
        val cities = got[0].getArray("list")!!.map { it as UTSJSONObject }
        val beijing = cities.single { it["name"] == "北京市" }
        assertEquals("110000", beijing["adcode"])
        assertEquals("beijing", beijing["pinyin"])
        assertEquals(0, got[1].getNumber("percent"))

        offlineMapCityDownloadPercentByJs("全国概要图", callback)
        offlineMapCityDownloadPercentByJs("不存在的城市", callback)
        assertEquals(0, got[2].getNumber("percent"))
        assertEquals(-1, got[3].getNumber("percent"))
    }

    @Test
    fun downloadUpdateDeleteAndManageReachTheManager() {
        globalOfflineMapManager { }
        assertTrue(pump { offlineMapLoaded })
        val (got, callback) = results()
        offlineMapDownloadCityByJs("北京市")
        offlineMapDownloadCityByJs("全国概要图")
        offlineMapCityHasNewVersionByJs("北京市", callback)
        PowOfflineMapDownloadListener().onCheckUpdate(false, "北京市")
        assertEquals("""{"hasNewVersion":false,"name":"北京市"}""", io.dcloud.uts.JSON.stringify(got.last()))
        offlineMapDeleteCityByJs("北京市")
        offlineMapCityDownloadPercentByJs("北京市", callback)
        assertFalse(got.last().getNumber("percent")!!.toInt() > 0)
        manageOfflineMapByJs()
        assertEquals(OfflineMapActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
