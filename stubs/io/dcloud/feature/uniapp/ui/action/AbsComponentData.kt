/* Stand-in for the host framework's component data (the framework is not served). */
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
