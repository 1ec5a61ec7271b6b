package jp.co.zenvanex.iabplugin

import android.util.Log

/**
 * The plug-in's logger on android.util.Log. Debug lines are written only while [debug] is on
 * (Unity turns it on with useDebugLog).
 */
class IABPluginLogger {

    companion object {
        var debug = false
    }

    fun debug(tag: String, message: String) {
        if (debug) {
            Log.d(tag, message)
        }
    }

    fun information(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
