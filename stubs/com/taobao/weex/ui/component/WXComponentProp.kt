/* Stand-in for the host framework's component-property annotation (the framework is not served). */
package com.taobao.weex.ui.component

annotation class WXComponentProp(val name: String)
