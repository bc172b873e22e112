/*
 * The main-thread step of AddMoveIconLoader: runs the function that adds the moving marker.
 */
package uts.sdk.modules.powAmapall

class AddMoveIconOnMainThread(private val addIconFun: () -> Unit) : () -> Unit {
    override fun invoke() {
        addIconFun()
    }
}
