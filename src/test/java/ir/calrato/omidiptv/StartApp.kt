package ir.calrato.omidiptv

import androidx.leanback.widget.ListRow
import ir.calrato.omidiptv.data.iptv.models.IPTVChannel
import ir.calrato.omidiptv.feature.iptv.R
import ir.calrato.omidiptv.feature.iptv.view.pages.IptvActivity
import ir.calrato.omidiptv.feature.iptv.view.pages.IptvFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app, IptvActivity under Robolectric, against the server stand-in signed in as its
 * user demo, and prints the browse rows: each header with its cards' titles. The README's start
 * command runs it; the name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        useServer(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(IptvActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.iptv_browse_fragment) as IptvFragment
        waitUntil { fragment.adapter != null }
        println("== ${fragment.title} (${StubServer.address})")
        for (index in 0 until fragment.adapter.size()) {
            val row = fragment.adapter.get(index) as ListRow
            val cards = (0 until row.adapter.size()).map { (row.adapter.get(it) as? IPTVChannel)?.title ?: row.adapter.get(it) }
            println("${row.headerItem.name}: ${cards.joinToString(", ")}")
        }
    }
}
