/*
 * Continues a permission chain once the background-location result arrives. It checks notification
 * permission, creates a notification channel once on Android 8.0 and later, and then reports
 * either success or the first failure to the optional callback.
 */
package uts.sdk.modules.powAmapall

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import io.dcloud.uts.UTSJSONObject

internal class BackgroundLocationPermissionCallback(private val callback: ((res: UTSJSONObject) -> Unit)?) : (UTSJSONObject) -> Unit {
	override fun invoke(bgLocRes: UTSJSONObject) {
			// An errCode of -1 means background location was denied, so the result is passed on
			// unchanged and the notification check is skipped.
			if (bgLocRes.getNumber("errCode")?.toInt() == -1) {
				callback?.invoke(bgLocRes)
				return
			}
			// 后台定位权限获取成功，检查通知权限
			checkAndRequestNotificationPermissionInside( callback = fun(notifyRes: UTSJSONObject){
				// 通知权限检查结果处理
				if (notifyRes.getNumber("errCode")?.toInt() == -1) {
					// 通知权限获取失败，返回错误
					callback?.invoke(notifyRes)
					return
				}
				// 通知权限获取成功，创建通知通道
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Build.VERSION_CODES.O = 26
					if (notificationManager === null) {
						notificationManager = appContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
					}
					val packageName = appContext().getPackageName()
					// isCreateChannel is shared state, so runs after the first skip channel
					// creation. The channel id is the app's package name.
					if (!isCreateChannel) {
						val name: CharSequence = "BackgroundLocation"
						val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
						val notificationChannel = NotificationChannel(packageName, name, importance)
						notificationChannel.enableLights(true)
						notificationChannel.lightColor = Color.BLUE
						notificationChannel.setShowBadge(true)
						notificationManager?.createNotificationChannel(notificationChannel)
						isCreateChannel = true
					}
				}
				callback?.invoke(object : UTSJSONObject() {
					var errCode: Number = 0
					var msg = "导航权限准备完成"
				})
				}
			)
		}
}
