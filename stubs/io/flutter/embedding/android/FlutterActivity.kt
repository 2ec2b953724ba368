// Stand-in for the Flutter embedding's FlutterActivity: the Flutter engine is not served by any
// registry, so the activity gets a FlutterEngine stand-in whose Dart side is whoever sends calls
// to its messenger (the start, or a test).
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    val activity: Activity
        get() = this

    fun getContext(): Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
    }
}
