/*
 * Defers a bitmap callback, passing whatever Bitmap the shared reference holds when invoked.
 */
package uts.sdk.modules.powAmapall

import android.graphics.Bitmap

internal class BitmapReadyAction(
	private val cb1: (android.graphics.Bitmap) -> Unit,
	private val bitmap: kotlin.jvm.internal.Ref.ObjectRef<Bitmap>,
) : Function0<Unit>
{
	override fun invoke() {
		cb1(bitmap.element)
	}
}
