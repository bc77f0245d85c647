/*
 * Contract for an engine that is started with a delegate and later stopped.
 */
package com.fenlevio.heimdall.jni

import com.fenlevio.heimdall.EngineDelegate

interface NativeEngine {
    fun start(delegate: EngineDelegate)
    fun stop()
}
