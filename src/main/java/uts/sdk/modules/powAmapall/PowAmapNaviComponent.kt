/*
 * Hosts a PowAmapNaviImpl as a uni-app native component whose view is the impl's FrameLayout
 * container. The lifecycle hooks run in order: privacy consent is set, then the impl is built and
 * its view returned, then it is resumed, and finally it is destroyed and released. Navigation
 * results reach the page as "naviCallback" events. The JS-callable methods pass their arguments
 * straight to the impl and do nothing while it is null, which is before NVLoad or after
 * NVUnloaded.
 */
package uts.sdk.modules.powAmapall

import android.widget.FrameLayout

import com.amap.api.navi.NaviSetting
import com.taobao.weex.annotation.JSMethod

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.component.UTSSize
import io.dcloud.uts.console

class PowAmapNaviComponent : UTSComponent<FrameLayout> {
	private var naviImpl: PowAmapNaviImpl? = null;

	constructor(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) : super(instance, parent, componentData) {
	}

	override fun created() {
	}

	override fun unmounted() {
	}

	/**
	 * 组件视图被渲染前，走到此处
	 */
	override fun NVBeforeLoad() {
		// This runs before NVLoad constructs the navigation impl, so both privacy flags are
		// already set when it is built.
		NaviSetting.updatePrivacyShow(UTSAndroid.getUniActivity()!!, true, true)
		NaviSetting.updatePrivacyAgree(UTSAndroid.getUniActivity()!!, true)
	}

	/**
	 * 组件被渲染，走到此处
	 */
	override fun NVLoad(): FrameLayout {
		console.log("navi.vue NVLoad 开始");
		naviImpl = PowAmapNaviImpl(UTSAndroid.getUniActivity()!!);
		console.log("navi.vue naviImpl 创建完成:", naviImpl);
		
		// Each callback payload is serialized to a JSON string and emitted under "detail".
		naviImpl!!.onNaviCallback = { info: UTSJSONObject ->
			val map = Map<String, Any?>()
			map.put("detail", JSON.stringify(info))
			this.`$emit`("naviCallback", map)
		}
		
		console.log("navi.vue containerView:", naviImpl!!.containerView);
		return naviImpl!!.containerView;
	}

	/**
	 * 组件被渲染后，走到此处
	 */
	override fun NVLoaded() {
		console.log("navi.vue NVLoaded 开始");
		// The impl is resumed only after the view has been rendered.
		naviImpl?.onResume();
		console.log("navi.vue NVLoaded 完成");
	}

	/**
	 * 组件被重新布局后，走到此处
	 */
	override fun NVLayouted() {

	}

	/**
	 * 计算组件的尺寸
	 */
	override fun NVMeasure(size: UTSSize): UTSSize {
		return size
	}

	/**
	 * 组件视图即将释放时调用，一般在此处销毁原生对象，防止内存泄漏，移除事件监听等操作
	 */
	override fun NVBeforeUnload() {
		console.log("导航组件即将释放");
		// Destroying here while the reference still exists lets NVUnloaded simply drop it
		// afterwards.
		naviImpl?.destroy();
	}

	/**
	 * 组件视图已经释放时，走到此处
	 */
	override fun NVUnloaded() {
		naviImpl = null;
		console.log("pow-amap-navi 已销毁")
	}

	/**
	 * The params string is passed on unparsed, and uiThread = false means the call is not switched
	 * to the UI thread.
	 */
	@JSMethod(uiThread = false)
	public fun calculateDriveRoute(params: String) {
		console.log("驾车路线规划:", params);
		naviImpl?.calculateDriveRoute(params);
	}

	@JSMethod(uiThread = false)
	public fun calculateWalkRoute(params: String) {
		console.log("步行路线规划:", params);
		naviImpl?.calculateWalkRoute(params);
	}

	@JSMethod(uiThread = false)
	public fun calculateRideRoute(params: String) {
		console.log("骑行路线规划:", params);
		naviImpl?.calculateRideRoute(params);
	}

	@JSMethod(uiThread = false)
	public fun calculateTruckRoute(params: String) {
		console.log("货车路线规划:", params);
		naviImpl?.calculateTruckRoute(params);
	}

	@JSMethod(uiThread = false)
	public fun startGPSNavi() {
		console.log("开始GPS导航");
		naviImpl?.startGPSNavi();
	}

	@JSMethod(uiThread = false)
	public fun startEmulatorNavi() {
		console.log("开始模拟导航");
		naviImpl?.startEmulatorNavi();
	}

	@JSMethod(uiThread = false)
	public fun stopNavi() {
		console.log("停止导航");
		naviImpl?.stopNavi();
	}
}
