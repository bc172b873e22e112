/*
 * Handles the foreground-location result. On failure it forwards the error; otherwise it requests
 * background permission and battery-optimization exemption, then starts background location with a
 * notification titled from bg_title when given.
 */
package uts.sdk.modules.powAmapall

import io.dcloud.uts.UTSJSONObject

internal class StartAmapLocationCallback(
	private val callback: ((res: UTSJSONObject) -> Unit)?,
	private val options: UTSJSONObject,
	private val bgTitle: kotlin.jvm.internal.Ref.ObjectRef<kotlin.String>,
) : Function1<UTSJSONObject, Unit>{
	override fun invoke(errInfo: UTSJSONObject) {
		if (errInfo.getNumber("errCode")?.toInt() == -1) {
			callback?.invoke(errInfo)
			return
		}
		checkAndRequestBackgroundLocationPermissionInside(fun(errInfo: UTSJSONObject){
			requestIgnoreBatteryOptimizationInside(null)
			if (options["bg_title"] !== null) {
				// Without bg_title, the title already held in bgTitle is kept.
				bgTitle.element = options.getString("bg_title")!!
			}
			val notification = buildNotification(bgTitle.element, 0)
			globalClient().enableBackgroundLocation(20001, notification)
			isInLocation = true
			globalClient().startLocation()
		})
	}
}
