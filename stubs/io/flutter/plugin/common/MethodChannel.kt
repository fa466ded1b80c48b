// Stand-in for Flutter's embedding: method channels without Dart or message codecs. A call comes in
// through BinaryMessenger.send, as the Dart side's call would, and goes to the channel's handler.
package io.flutter.plugin.common

/**
 * Unlike Flutter's, setMethodCallHandler takes no null to clear a handler, and calls reach
 * handlers directly with no codec for arguments or results.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}

/**
 * The arguments are what the Dart side sent: a map of names to strings, numbers, booleans, lists
 * and maps.
 */
class MethodCall(val method: String, val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * A channel with no handler answers notImplemented, as Flutter does.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
