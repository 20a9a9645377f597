/*
 * A callback that resolves the held promise with the boolean it receives.
 */
package expo.modules.xraycore

import expo.modules.kotlin.Promise

internal class ResolveBooleanTask(
    private val promise: Promise
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        promise.resolve(granted)
    }
}
