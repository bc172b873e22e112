/* Stand-in for the host framework's script-method annotation (the framework is not served). */
package com.taobao.weex.annotation

annotation class JSMethod(val uiThread: Boolean = true)
