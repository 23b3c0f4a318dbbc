// Stand-in for Expo's Promise (expo-modules-core): what a module function settles, kept for the
// caller in JavaScript's place.
package expo.modules.kotlin

class Promise {
  /** How many times resolve or reject was called. */
  @Volatile var settleCount = 0
    private set
  @Volatile var value: Any? = null
    private set
  @Volatile var code: String? = null
    private set

  val isSettled: Boolean get() = settleCount > 0
  val isRejected: Boolean get() = code != null

  @Synchronized fun resolve(value: Any?) {
    if (settleCount++ == 0) this.value = value
  }

  @Synchronized fun reject(code: String, message: String?, cause: Throwable?) {
    if (settleCount++ == 0) this.code = code
  }
}
