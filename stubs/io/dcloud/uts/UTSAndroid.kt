/*
 * Stand-in for the host framework's UTSAndroid (the framework is not served): the activity the
 * module runs in, its dispatchers, runtime permissions and file paths. The host sets hostActivity
 * and hands each permission answer to onRequestPermissionsResult, as the framework's activity does.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

class UTSTaskDispatcher(private val onMain: Boolean) {
    fun async(action: (Any?) -> Unit) = async(action, null)

    fun async(action: (Any?) -> Unit, param: Any?) {
        if (onMain) Handler(Looper.getMainLooper()).post { action(param) } else io.execute { action(param) }
    }

    private companion object {
        // One io worker: tasks run in order, so the icon cache's check-then-write holds.
        val io = Executors.newSingleThreadExecutor { Thread(it, "uts-io").apply { isDaemon = true } }
    }
}

object UTSAndroid {
    var hostActivity: Activity? = null

    private class PermissionRequest(
        val success: (Boolean, UTSArray<String>) -> Unit,
        val fail: (Boolean, UTSArray<String>) -> Unit,
    )

    private val pending = HashMap<Int, PermissionRequest>()
    private var nextRequestCode = 1000

    fun getUniActivity(): Activity? = hostActivity

    @get:JvmName("uniActivity")
    val uniActivity: Activity? get() = hostActivity

    fun getAppContext(): Context? = hostActivity?.applicationContext

    fun getDispatcher(name: String): UTSTaskDispatcher = UTSTaskDispatcher(name == "main")

    fun checkSystemPermissionGranted(context: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Asks the system; the answer arrives through onRequestPermissionsResult. */
    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit,
    ) {
        val code = nextRequestCode++
        pending[code] = PermissionRequest(success, fail)
        context.requestPermissions(permissions.toTypedArray(), code)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val request = pending.remove(requestCode) ?: return
        val granted = UTSArray<String>()
        val denied = UTSArray<String>()
        permissions.forEachIndexed { i, p -> (if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) granted else denied).add(p) }
        if (granted.isEmpty()) request.fail(false, denied) else request.success(denied.isEmpty(), granted)
    }

    /** A path of the app's own files as an absolute path; absolute paths stay as they are. */
    fun convert2AbsFullPath(path: String): String =
        if (path.startsWith("/")) path else File(getAppContext()!!.filesDir, path.removePrefix("./")).absolutePath
}
