package uts.sdk.modules.powAmapall

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

/** The host's part: the activity the module runs in, its main loop and its permission answers. */
open class HostTest {
    lateinit var activity: Activity

    @Before
    fun startHost() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        amapPrivacyDidShowByJs()
        amapUserDidAgreePrivacyByJs()
    }

    /** Runs the main loop until done() holds or the time is up. */
    fun pump(ms: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /** The user's answer to the last permission dialog, handed on as the host activity does. */
    fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        if (granted) grant(*request.requestedPermissions)
        UTSAndroid.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    fun results(): Pair<MutableList<UTSJSONObject>, UTSCallback> {
        val got = mutableListOf<UTSJSONObject>()
        return got to UTSCallback { got.add(it[0] as UTSJSONObject) }
    }

    companion object {
        /** A PNG icon served on this machine. */
        val iconUrl: String by lazy {
            val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/icon.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
            server.createContext("/page.html") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write("<html>gone</html>".toByteArray()) } }
            server.start()
            "http://127.0.0.1:" + server.address.port + "/icon.png?" + System.nanoTime()
        }

        /** A page that is no image, on the same server, and an address that refuses connections. */
        val pageUrl: String get() = iconUrl.replace("/icon.png", "/page.html")
        const val refusedUrl = "http://127.0.0.1:1/icon.png"
    }
}
