/* Stand-in for the host framework's page instance (the framework is not served). */
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context)
