package ir.calrato.omidiptv.feature.iptv.view.pages

import androidx.leanback.widget.ListRow
import ir.calrato.omidiptv.data.iptv.models.IPTVChannel
import ir.calrato.omidiptv.feature.iptv.R
import ir.calrato.omidiptv.useServer
import ir.calrato.omidiptv.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IptvActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun rows(fragment: IptvFragment): List<Pair<String, List<Any>>> =
        (0 until fragment.adapter.size()).map { index ->
            val row = fragment.adapter.get(index) as ListRow
            row.headerItem.name to (0 until row.adapter.size()).map { row.adapter.get(it) }
        }

    @Test
    fun startShowsBookmarksPlaylistGroupsAndCustomRows() {
        useServer(context)
        val activity = Robolectric.buildActivity(IptvActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.iptv_browse_fragment) as IptvFragment
        waitUntil { fragment.adapter != null }

        val rows = rows(fragment).map { (header, items) -> header to items.map { (it as IPTVChannel).title } }
        assertEquals(
            listOf(
                "Bookmarks" to listOf(),
                "All channels" to listOf("News One", "News Two", "Sport", "Music"),
                "News" to listOf("News One", "News Two"),
                "Sports & News" to listOf("News Two", "Sport"),
                "Ungrouped" to listOf("Music"),
                "Custom channels" to listOf("Configuration"),
            ),
            rows
        )
    }
}
