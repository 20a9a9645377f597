// Stand-in for libXray's DialerController (the Xray engine's Go bindings): the app's hook that
// protects each socket the engine opens from being routed back into the VPN.
package libXray

abstract class DialerController {
  abstract fun protectFd(fd: Long): Boolean
}
