/*
 * Starts IptvBrowseErrorActivity under Robolectric and checks the leanback ErrorFragment it hosts
 * in iptv_browse_fragment. The fragment must show the message text, an image and a Dismiss button,
 * and clicking that button must leave no fragment in the container.
 */
package ir.calrato.omidiptv.feature.iptv.view.pages

import android.widget.Button
import android.widget.TextView
import ir.calrato.omidiptv.feature.iptv.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class IptvBrowseErrorActivityTest {
    @Test
    fun showsTheErrorWhoseButtonRemovesIt() {
        val activity = Robolectric.buildActivity(IptvBrowseErrorActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.iptv_browse_fragment) as ErrorFragment
        val view = fragment.requireView()

        assertEquals("An error occurred.", view.findViewById<TextView>(androidx.leanback.R.id.message)!!.text)
        assertNotNull(fragment.imageDrawable)
        val button = view.findViewById<Button>(androidx.leanback.R.id.button)!!
        assertEquals("Dismiss", button.text)

        button.performClick()
        // Idling runs the work the click queued on the main looper, so the container is checked
        // only after the click's change has been applied.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.iptv_browse_fragment))
    }
}
