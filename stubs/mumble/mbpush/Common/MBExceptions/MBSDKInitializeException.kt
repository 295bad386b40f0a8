// Stand-in for the MBurger push SDK's MBSDKInitializeException (not served by any registry): what
// the vendored push client (app/push) throws when it is used before its setup.
package mumble.mbpush.Common.MBExceptions

class MBSDKInitializeException(message: String) : RuntimeException(message)
