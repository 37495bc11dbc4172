/*
 * Writes the module's messages to the Android log under one fixed tag.
 */
package com.bralanix.forwarder.hook

import android.util.Log

object HookEntry {
    fun log(message: String) {
        Log.i("WeworkForwarder", message)
    }
}
