package com.fenlevio.heimdall.jni

import com.fenlevio.heimdall.EngineDelegate

class JNIEngine : NativeEngine {

    /**
     * Implemented in native-lib, which the companion init loads beforehand.
     */
    external override fun start(delegate: EngineDelegate)

    external override fun stop()

    companion object {

        // Loads the 'native-lib' library when the class is initialized.
        init {
            System.loadLibrary("native-lib")
        }
    }
}
