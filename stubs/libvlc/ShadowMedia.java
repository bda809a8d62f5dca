// Stand-in for libVLC's native side: a Robolectric shadow of Media that keeps the location it is
// made from instead of handing it to the native library.
package libvlc;

import android.net.Uri;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.ILibVLC;

@Implements(Media.class)
public class ShadowMedia {
    private Uri uri;

    @Implementation
    protected void __constructor__(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    @Implementation
    public Uri getUri() {
        return uri;
    }
}
