// Stand-in for the Expo host's Promise (expo-modules-core): the JS promise of an AsyncFunction.
// The host that calls the module supplies the implementation.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
