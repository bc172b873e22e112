/* Stand-in for androidx.core's ViewCompat (androidx.core is not on Maven Central): the one call used. */
package androidx.core.view

import android.graphics.drawable.Drawable
import android.view.View

object ViewCompat {
    @JvmStatic
    fun setBackground(view: View, background: Drawable?) {
        view.background = background
    }
}
