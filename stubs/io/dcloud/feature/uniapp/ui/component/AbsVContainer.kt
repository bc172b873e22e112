/* Stand-in for the host framework's parent container (the framework is not served). */
package io.dcloud.feature.uniapp.ui.component

open class AbsVContainer<T>
