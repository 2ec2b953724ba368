// Stand-in for the Flutter embedding's DartExecutor: the messenger between the Dart side and the
// handlers the app sets, keeping one handler a channel.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger
        get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Runs the handler at once on the caller's thread; real Flutter delivers messages
        // asynchronously.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
