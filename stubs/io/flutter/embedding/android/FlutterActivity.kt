// Stand-in for Flutter's embedding, which no registry here serves: an Activity whose onCreate makes
// an engine and hands it to configureFlutterEngine, as Flutter's does. No Dart code runs.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

/**
 * Flutter's default configureFlutterEngine registers the generated plugins, but this empty one
 * registers none.
 */
open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(engine: FlutterEngine) {}
}
