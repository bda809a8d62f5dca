package ir.calrato.omidiptv.data.iptv.repository

import androidx.preference.PreferenceManager
import ir.calrato.omidiptv.data.iptv.models.IPTVChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun bookmarksKeepTheirOrderAcrossLoadsAndABlankPreferenceHoldsNone() {
        val bookmarks = IptvBookmarksRepository(context)
        listOf(13L, 11L, 12L, 11L).forEach { bookmarks.bookmark(IPTVChannel(id = it)) }
        bookmarks.unbookmark(IPTVChannel(id = 11))

        assertEquals("13,12", PreferenceManager.getDefaultSharedPreferences(context).getString("iptv_bookmarked_channels", null))
        assertEquals(listOf(13L, 12L), IptvBookmarksRepository(context).channelIds.toList())

        bookmarks.unbookmark(IPTVChannel(id = 13))
        bookmarks.unbookmark(IPTVChannel(id = 12))
        assertEquals(0, IptvBookmarksRepository(context).size())
    }

    @Test
    fun customChannelsTakeTheirIdFromTheNumberKeepItOnEditAndAreStoredAsJson() {
        val custom = IptvCustomChannelsRepository(context)
        custom.addOrEdit(0, 100005, "Garden", "http://garden.local/live")
        custom.addOrEdit(0, 100002, "Home Camera", "http://camera.local/live")
        custom.addOrEdit(999100005, 100007, "Back Garden", "http://garden.local/back")
        custom.delete(42)

        val loaded = IptvCustomChannelsRepository(context).customChannels
        assertEquals(listOf(999100005L, 999100002L), loaded.map { it.id })
        assertEquals(IPTVChannel(999100005, "Back Garden", 100007, "http://garden.local/back", isCustom = true), loaded[0])
        assertTrue(custom.existsNumber(100002, 999100005))
        assertFalse(custom.existsNumber(100002, 999100002))

        custom.delete(999100002)
        assertEquals(listOf("Back Garden"), IptvCustomChannelsRepository(context).customChannels.map { it.title })

        // The edited channel's former number makes a new id, not a second 999100005.
        custom.addOrEdit(0, 100005, "Pond", "http://pond.local/live")
        assertEquals(2, IptvCustomChannelsRepository(context).customChannels.map { it.id }.toSet().size)
    }
}
