/*
 * Stand-in for the host framework's UTSComponent (the framework is not served): the base of a
 * native component. The host constructs it, calls $init and the NV* lifecycle, sets $el to what
 * NVLoad returns, and receives $emit events through emitListener.
 */
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

class UTSSize

abstract class UTSComponent<T : View>(
    private val instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>,
) {
    var `$el`: T? = null
    val `$androidContext`: Context? get() = instance.context
    var emitListener: ((event: String, args: Array<out Any?>) -> Unit)? = null
    private val watchers = HashMap<String, (Any?, Any?) -> Unit>()
    private val watchedValues = HashMap<String, Any?>()

    fun `$emit`(event: String, vararg args: Any?) {
        emitListener?.invoke(event, args)
    }

    @Suppress("UNCHECKED_CAST")
    fun <V> `$watch`(name: String, callback: (V, V) -> Unit) {
        watchers[name] = callback as (Any?, Any?) -> Unit
    }

    fun `$componentWatchDispatch`(name: String, value: Any?) {
        val old = watchedValues.put(name, value)
        if (old != value) watchers[name]?.invoke(value, old)
    }

    open fun `$init`() {}
    open fun created() {}
    open fun unmounted() {}
    open fun NVBeforeLoad() {}
    abstract fun NVLoad(): T
    open fun NVLoaded() {}
    open fun NVLayouted() {}
    open fun NVMeasure(size: UTSSize): UTSSize? = size
    open fun NVBeforeUnload() {}
    open fun NVUnloaded() {}
}
