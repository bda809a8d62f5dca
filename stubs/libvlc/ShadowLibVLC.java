// Stand-in for libVLC's native side (its libraries are Android's and can't load here): a
// Robolectric shadow, registered in src/test/resources/robolectric.properties, that skips loading
// the native libraries and creating the native instance.
package libvlc;

import android.content.Context;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.LibVLC;

@Implements(LibVLC.class)
public class ShadowLibVLC {
    @Implementation
    protected void __constructor__(Context context, List<String> options) {
    }

    @Implementation
    public static void loadLibraries() {
    }
}
