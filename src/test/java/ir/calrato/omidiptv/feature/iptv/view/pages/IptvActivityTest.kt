package ir.calrato.omidiptv.feature.iptv.view.pages

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import androidx.preference.PreferenceManager
import ir.calrato.omidiptv.StubServer
import ir.calrato.omidiptv.destroyAndSettle
import ir.calrato.omidiptv.data.iptv.models.IPTVChannel
import ir.calrato.omidiptv.data.iptv.repository.IptvBookmarksRepository
import ir.calrato.omidiptv.data.iptv.repository.IptvCustomChannelsRepository
import ir.calrato.omidiptv.feature.iptv.R
import ir.calrato.omidiptv.useServer
import ir.calrato.omidiptv.waitUntil
import java.net.ServerSocket
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class IptvActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    @After
    fun resetLocale() {
        Locale.setDefault(Locale.US)
    }

    private fun start(intent: Intent = Intent(context, IptvActivity::class.java)): Pair<IptvActivity, IptvFragment> {
        val activity = Robolectric.buildActivity(IptvActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.iptv_browse_fragment) as IptvFragment
        waitUntil { fragment.adapter != null }
        return activity to fragment
    }

    private fun rows(fragment: IptvFragment): List<ListRow> =
        (0 until fragment.adapter.size()).map { fragment.adapter.get(it) as ListRow }

    private fun items(adapter: ObjectAdapter): List<Any> = (0 until adapter.size()).map { adapter.get(it) }

    private fun titles(fragment: IptvFragment): List<Pair<String, List<Any?>>> = rows(fragment).map { row ->
        row.headerItem.name to items(row.adapter).map { if (it is IPTVChannel) it.title else it }
    }

    private fun click(fragment: IptvFragment, row: ListRow, item: Any) {
        val rowViewHolder = RowPresenter.ViewHolder(View(context))
        ReflectionHelpers.setField(rowViewHolder, "mRow", row)
        fragment.onItemViewClickedListener.onItemClicked(Presenter.ViewHolder(View(context)), item, rowViewHolder, row)
    }

    private fun closedAddress() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    private fun noServerAndABookmarkedCustomChannel() {
        preferences.edit().putString("server_address", closedAddress()).commit()
        val custom = IptvCustomChannelsRepository(context)
        custom.addOrEdit(0, 100002, "Garden", "http://garden.local/live")
        IptvBookmarksRepository(context).bookmark(custom.customChannels[0])
    }

    @Test
    fun startShowsBookmarksPlaylistGroupsAndCustomRows() {
        useServer(context)
        IptvCustomChannelsRepository(context).addOrEdit(0, 100001, "Home Camera", "http://camera.local/live")
        val (_, fragment) = start()

        assertEquals(
            listOf(
                "Bookmarks" to listOf(),
                "All channels" to listOf("News One", "News Two", "Sport", "Music"),
                "News" to listOf("News One", "News Two"),
                "Sports & News" to listOf("News Two", "Sport"),
                "Ungrouped" to listOf("Music"),
                "Custom channels" to listOf("Home Camera", "Configuration"),
            ),
            titles(fragment)
        )
    }

    @Test
    fun cardShowsTitleNumberAndLogoOrThePlaceholderAndTheConfigurationCardTheSettingsImage() {
        useServer(context)
        val (activity, _) = start()
        val presenter = IPTVCardPresenter()
        val holder = presenter.onCreateViewHolder(FrameLayout(activity))
        val card = holder.view as ImageCardView

        presenter.onBindViewHolder(holder, IPTVChannel(13, "Sport", 3, cardImageUrl = "${StubServer.address}/files/missing.png"))
        waitUntil { card.mainImage != null }
        assertEquals("Sport", card.titleText)
        assertEquals("3", card.contentText)
        assertEquals(R.drawable.ip_tv_channel2, shadowOf(card.mainImage).createdFromResId)

        presenter.onUnbindViewHolder(holder)
        presenter.onBindViewHolder(holder, IPTVChannel(-20, "Configuration", cardImageUrl = ""))
        waitUntil { card.mainImage != null }
        assertEquals("", card.contentText)
        assertNotEquals(R.drawable.ip_tv_channel2, shadowOf(card.mainImage).createdFromResId)

        presenter.onUnbindViewHolder(holder)
        presenter.onBindViewHolder(holder, IPTVChannel(11, "News One", 1, cardImageUrl = "${StubServer.address}/files/logo.png"))
        waitUntil { card.mainImage != null }
        assertNotEquals(R.drawable.ip_tv_channel2, shadowOf(card.mainImage).createdFromResId)
    }

    @Test
    fun withNoServerTheErrorDialogAndTryReloadRowShowAndReloadLoadsTheRows() {
        noServerAndABookmarkedCustomChannel()
        val (_, fragment) = start()

        assertEquals("Connection Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        val reloadRow = rows(fragment)[1]
        assertEquals(
            listOf("Bookmarks" to listOf("Garden"), "Channels" to listOf<Any>("Try Reload")),
            titles(fragment).take(2)
        )

        useServer(context)
        val failedAdapter = fragment.adapter
        click(fragment, reloadRow, "Try Reload")
        waitUntil { fragment.adapter !== failedAdapter }
        assertEquals("All channels", rows(fragment)[1].headerItem.name)
    }

    @Test
    fun aRefusedTokenShowsTheErrorDialog() {
        useServer(context, username = null)
        preferences.edit().putString("access_token", "refused").commit()
        val (_, fragment) = start()

        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(listOf("Bookmarks", "Channels", "Custom channels"), rows(fragment).map { it.headerItem.name })
    }

    @Test
    fun leavingBeforeTheFetchEndsCrashesNothing() {
        val unanswered = ServerSocket(0)
        useServer(context, "http://127.0.0.1:${unanswered.localPort}", username = null)
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes.add(error) }
        val controller = Robolectric.buildActivity(IptvActivity::class.java).setup()
        val connection = unanswered.accept()
        controller.pause().stop().destroy()

        // The fetch fails only now that the screen is gone.
        connection.close()
        unanswered.close()
        runCatching { waitUntil(2000) { crashes.isNotEmpty() } }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun standaloneFetchesNothingAndTakesTheCustomTitle() {
        noServerAndABookmarkedCustomChannel()
        val (_, fragment) = start(
            Intent(context, IptvActivity::class.java)
                .putExtra(IptvActivity.STANDALONE, true)
                .putExtra(IptvActivity.CUSTOM_TITLE, "Home TV")
        )

        assertEquals("Home TV", fragment.title)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(
            listOf("Bookmarks" to listOf("Garden"), "Custom channels" to listOf("Garden", "Configuration")),
            titles(fragment)
        )
    }

    @Test
    fun clickingAChannelStartsThePlayerAndTheConfigurationCardCustomChannels() {
        useServer(context)
        val (activity, fragment) = start()
        val sportsRow = rows(fragment)[3]
        click(fragment, sportsRow, items(sportsRow.adapter)[1])

        val playerIntent = shadowOf(activity).nextStartedActivity
        assertEquals(IptvPlayer::class.java.name, playerIntent.component!!.className)
        assertEquals(13L, playerIntent.getLongExtra("CHANNEL_ID", 0))
        assertEquals("Sports & News", playerIntent.getStringExtra("GROUP_TITLE"))
        assertEquals(false, playerIntent.getBooleanExtra("STANDALONE", true))

        val customRow = rows(fragment).last()
        click(fragment, customRow, items(customRow.adapter).last())
        assertEquals(CustomChannels::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun resumeShowsABookmarkMadeMeanwhile() {
        useServer(context)
        val controller = Robolectric.buildActivity(IptvActivity::class.java).setup()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.iptv_browse_fragment) as IptvFragment
        waitUntil { fragment.adapter != null }

        controller.pause()
        IptvBookmarksRepository(context).bookmark(IPTVChannel(id = 13))
        controller.resume()

        assertEquals("Bookmarks" to listOf("Sport"), titles(fragment)[0])
    }

    @Test
    fun changingThePlaylistUrlReloadsTheRows() {
        useServer(context)
        val (_, fragment) = start()
        val firstAdapter = fragment.adapter

        System.gc()
        preferences.edit().putString("playlist_url", "${StubServer.address}/other").commit()

        waitUntil { fragment.adapter !== firstAdapter }
        assertEquals(6, fragment.adapter.size())
    }

    @Test
    fun languageSetsLocaleAndLayoutDirectionOnEveryScreen() {
        val (activity, _) = start(Intent(context, IptvActivity::class.java).putExtra(IptvActivity.STANDALONE, true))
        assertEquals("system", preferences.getString("language", null))
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.resources.configuration.layoutDirection)

        preferences.edit().putString("language", "persian").commit()
        val screens = listOf(
            Robolectric.buildActivity(IptvActivity::class.java, Intent(context, IptvActivity::class.java).putExtra(IptvActivity.STANDALONE, true)),
            Robolectric.buildActivity(CustomChannels::class.java),
            Robolectric.buildActivity(IptvBrowseErrorActivity::class.java),
            Robolectric.buildActivity(
                IptvPlayer::class.java,
                Intent(context, IptvPlayer::class.java).putExtra("STANDALONE", true).putExtra("GROUP_TITLE", "Custom channels")
            ),
        )
        for (screen in screens) {
            val configuration = screen.setup().get().resources.configuration
            assertEquals("fa", configuration.locales[0].language)
            assertEquals(View.LAYOUT_DIRECTION_RTL, configuration.layoutDirection)
            screen.destroyAndSettle()
        }
    }
}
