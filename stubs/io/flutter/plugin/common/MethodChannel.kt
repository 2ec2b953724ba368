// Stand-in for the Flutter embedding's method channels. Calls are passed as MethodCall objects,
// not encoded, from the Dart side through a BinaryMessenger to the channel's handler.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Hands a call from the Dart side to the channel's handler; notImplemented when it has none. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under key when the arguments are a map, null when there are none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        // Unlike Flutter's MethodCall, a JSONObject argument throws here instead of giving its
        // value under key.
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException("The arguments are not a map")
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }
}
