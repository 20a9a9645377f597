/*
 * Relays a running flag to JS as an onVpnStateChanged event, then calls
 * NordaRixTileService.notifyStateChange.
 */
package expo.modules.xraycore

internal class CoreVpnStateNotifier(
    private val module: XrayCoreModule
) : (Boolean) -> Unit {
    override fun invoke(running: Boolean) {
        module.sendEvent(
            "onVpnStateChanged",
            mapOf("running" to running)
        )
        NordaRixTileService.notifyStateChange()
    }
}
