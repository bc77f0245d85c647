package standin.ble;

import com.fenlevio.heimdall.Engine;
import com.fenlevio.heimdall.EngineDelegate;
import com.fenlevio.heimdall.jni.JNIEngine;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the engine half of the maker's native library native-lib (JNIEngine's external
 * functions): start keeps the delegate the extractors report to and reports SCANNING; stop
 * releases it, which aborts a running extraction. The library itself is never loaded.
 */
@Implements(JNIEngine.class)
public class ShadowJNIEngine {
    /** The delegate of the started engine, or null. */
    static volatile EngineDelegate delegate;

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("native-lib"): this stand-in is the library
    }

    @Implementation
    protected void start(EngineDelegate engineDelegate) {
        delegate = engineDelegate;
        engineDelegate.onStatusUpdated(Engine.Status.SCANNING);
    }

    @Implementation
    protected void stop() {
        delegate = null;
    }
}
