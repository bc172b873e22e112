/*
 * Stand-in for the host framework's UTSCallback (the framework is not served): a script function
 * that the host hands in; fnJS is the slot where the module caches its typed adapter.
 */
package io.dcloud.uts

open class UTSCallback(private val body: (Array<out Any?>) -> Unit) {
    var fnJS: Any? = null

    open fun invoke(vararg args: Any?) {
        body(args)
    }
}
