/*
 * Drives the IptvPlayer activity under Robolectric against the stub server. Keys go in through
 * onKeyDown, and private fields and Compose states are read by name through reflection. Playback
 * is read from the ShadowMediaPlayer behind the player's mMediaPlayer field. Each test opens the
 * activity through controller(), which waits until the channel groups are loaded, and then waits
 * for the chosen channel and the URL on the media player to agree before acting. finish() runs
 * after each test to cancel the two timer jobs and destroy the activity if the test has not.
 */
package ir.calrato.omidiptv.feature.iptv.view.pages

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import ir.calrato.omidiptv.StubServer
import ir.calrato.omidiptv.click
import ir.calrato.omidiptv.destroyAndSettle
import ir.calrato.omidiptv.clickables
import ir.calrato.omidiptv.composeNodes
import ir.calrato.omidiptv.data.iptv.models.IPTVChannel
import ir.calrato.omidiptv.data.iptv.repository.IptvBookmarksRepository
import ir.calrato.omidiptv.data.iptv.repository.IptvCustomChannelsRepository
import ir.calrato.omidiptv.text
import ir.calrato.omidiptv.useServer
import ir.calrato.omidiptv.waitUntil
import java.time.Duration
import libvlc.ShadowMediaPlayer
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

@RunWith(RobolectricTestRunner::class)
class IptvPlayerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Set by controller() and read by finish() after each test.
     */
    private var controller: ActivityController<IptvPlayer>? = null

    /**
     * useServer is called before the activity is built. The wait means each test starts with
     * allGroupedChannels filled, so group lookups such as Bookmarks see loaded data.
     */
    private fun controller(intent: Intent): ActivityController<IptvPlayer> {
        useServer(context)
        val controller = Robolectric.buildActivity(IptvPlayer::class.java, intent).setup()
        this.controller = controller
        waitUntil { controller.get().allGroupedChannels.isNotEmpty() }
        return controller
    }

    /** The player's timers would write to its state in the next test. */
    @After
    fun finish() {
        val player = controller!!.get()
        // Both jobs are read as nullable, so a timer that never started is skipped. The activity
        // is destroyed only if the test has not already done so, as
        // backFromAStopPlaysTheChannelAgain does.
        ReflectionHelpers.getField<Job?>(player, "controlTimeout")?.cancel()
        ReflectionHelpers.getField<Job?>(player, "navNumberTimer")?.cancel()
        if (!player.isDestroyed) controller!!.destroyAndSettle()
    }

    /**
     * Sets the three extras: the channel id, its group title and STANDALONE as false.
     * backFromAStopPlaysTheChannelAgain builds its own intent without STANDALONE.
     */
    private fun start(channelId: Long, groupTitle: String): IptvPlayer = controller(
        Intent(context, IptvPlayer::class.java)
            .putExtra("CHANNEL_ID", channelId)
            .putExtra("GROUP_TITLE", groupTitle)
            .putExtra("STANDALONE", false)
    ).get()

    /**
     * Gives the shadow behind the private mMediaPlayer field, whose media, playing and attached
     * values the tests check.
     */
    private fun mediaPlayer(player: IptvPlayer): ShadowMediaPlayer =
        Shadow.extract(ReflectionHelpers.getField<MediaPlayer>(player, "mMediaPlayer"))

    /**
     * Null while no media is set; otherwise the URI that the Media was made from.
     */
    private fun playingUrl(player: IptvPlayer): String? = mediaPlayer(player).media?.uri?.toString()

    /**
     * Reads the current value of a private Compose state by field name. T is not checked here, so
     * a wrong type shows up only where the value is used.
     */
    private fun <T> state(player: IptvPlayer, name: String): T =
        ReflectionHelpers.getField<MutableState<T>>(player, name).value

    private fun groupTitle(player: IptvPlayer): String? = ReflectionHelpers.getField(player, "groupTitle")

    /**
     * Sends only key-down events, in the order given, and no key-up.
     */
    private fun press(player: IptvPlayer, vararg keyCodes: Int) {
        for (keyCode in keyCodes) player.onKeyDown(keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    }

    /**
     * Both the player's channel and the URL actually set on the media player must match, so a test
     * does not act between a channel switch and the start of its stream.
     */
    private fun waitForChannel(player: IptvPlayer, id: Long) {
        waitUntil { player.channel.value.id == id && playingUrl(player) == player.channel.value.videoUrl }
    }

    @Test
    fun opensTheChannelOfTheIntentHidesTheLoadingOverlayAndShowsMediaInfo() {
        val player = start(12, "News")
        waitUntil { playingUrl(player) == "${StubServer.address}/streams/news-two.m3u8" }
        waitUntil { !player.isWaiting.value }
        assertEquals("News Two", player.channel.value.title)

        // Height 1080, width 1920 and a frame rate of 25000/1000 are meant to read as 1920x1080
        // and 25.0fps. The channel-up press then plays another stream, and mediaInfo is awaited
        // after it.
        mediaPlayer(player).videoTrack =
            IMedia.VideoTrack("h264-avc1", "h264", 0, 0, 0, 0, 0, "", "", 1080, 1920, 1, 1, 25000, 1000, 0, 0)
        press(player, KeyEvent.KEYCODE_CHANNEL_UP)
        waitUntil { state<String>(player, "mediaInfo") == "h264 1920x1080 25.0fps" }
    }

    @Test
    fun channelUpAndDownAndTheOnScreenButtonsWrapWithinTheGroup() {
        val player = start(12, "News")
        waitForChannel(player, 12)

        press(player, KeyEvent.KEYCODE_CHANNEL_UP)
        waitForChannel(player, 11)
        press(player, KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitForChannel(player, 12)

        // The first clickable is the bookmark toggle, as the bookmark test also uses. From 12,
        // next reaches 11 and previous reaches 12 and then 11 again, so stepping past either end
        // of the group wraps round.
        val (_, previous, next) = composeNodes(player).clickables()
        next.click()
        waitForChannel(player, 11)
        previous.click()
        waitForChannel(player, 12)
        previous.click()
        waitForChannel(player, 11)
    }

    @Test
    fun aTypedNumberIsFoundInTheGroupThenInAllChannelsThenInTheCustomRange() {
        IptvCustomChannelsRepository(context).addOrEdit(0, 100001, "Home Camera", "http://camera.local/live")
        val player = start(11, "News")
        waitForChannel(player, 11)

        // DPAD_CENTER applies the typed number at once, without waiting for the timer. 2 reaches
        // channel 12 inside News, so the group stays.
        press(player, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_DPAD_CENTER)
        waitForChannel(player, 12)
        assertEquals("News", groupTitle(player))

        // 3 is not found in News, so the player takes channel 13 from the All channels group.
        press(player, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_DPAD_CENTER)
        waitForChannel(player, 13)
        assertEquals("All channels", groupTitle(player))

        // Over two press calls the digits spell 100001, the number given to the custom channel.
        // The test expects that channel's id as 999100001, which is 999000000 plus 100001.
        press(player, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0)
        press(player, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_DPAD_CENTER)
        waitForChannel(player, 999100001)
        assertEquals("Custom channels", groupTitle(player))
        assertEquals("", state<String>(player, "navNumber"))
    }

    @Test
    fun aTypedNumberAppliesAfterThreeSecondsAnUnknownOneToastsAndBackClearsIt() {
        val player = start(11, "News")
        waitForChannel(player, 11)

        // No channel answers to 9, so the toast shows and the typed number is dropped straight
        // away.
        press(player, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Channel not found", ShadowToast.getTextOfLatestToast())
        assertEquals("", state<String>(player, "navNumber"))

        // BACK while a number is pending clears only that number.
        press(player, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_BACK)
        assertEquals("", state<String>(player, "navNumber"))

        // Without DPAD_CENTER the number stays pending until the player's own timer applies it and
        // then empties navNumber.
        press(player, KeyEvent.KEYCODE_2)
        assertEquals("2", state<String>(player, "navNumber"))
        waitUntil { player.channel.value.id == 12L }
        assertEquals("", state<String>(player, "navNumber"))
    }

    @Test
    fun theChannelMenuListsEveryGroupAndItsChoiceSwitchesChannelAndGroup() {
        val player = start(12, "News")
        waitForChannel(player, 12)

        press(player, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(state(player, "showChannelMenu"))
        // The menu entries are awaited, as they appear only once the menu is composed.
        waitUntil { composeNodes(player).any { it.text == "Ungrouped" } }
        val texts = composeNodes(player).map { it.text }
        assertTrue(texts.containsAll(listOf("News", "Sports & News", "Ungrouped", "4. Music")))
        // Nothing is bookmarked in this test, and no Bookmarks entry is listed.
        assertFalse(texts.contains("Bookmarks"))

        // last picks the final node with this text in case the title appears more than once. After
        // the click the group must be Sports & News and the menu closed.
        composeNodes(player).last { it.text == "3. Sport" }.click()
        waitForChannel(player, 13)
        assertEquals("Sports & News", groupTitle(player))
        assertFalse(state(player, "showChannelMenu"))
    }

    @Test
    fun backClosesTheMenuThenTheNumberThenTheControlsWhichInfoShowsUntilTheirTimeout() {
        val player = start(12, "News")
        waitForChannel(player, 12)
        // Center opens the channel menu and 7 starts a typed number, so each BACK below has its
        // own layer to close.
        press(player, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_7)

        press(player, KeyEvent.KEYCODE_BACK)
        assertFalse(state(player, "showChannelMenu"))
        assertEquals("7", state<String>(player, "navNumber"))
        press(player, KeyEvent.KEYCODE_BACK)
        assertEquals("", state<String>(player, "navNumber"))
        assertTrue(state(player, "showPlayerControls"))
        press(player, KeyEvent.KEYCODE_BACK)
        assertFalse(state(player, "showPlayerControls"))

        press(player, KeyEvent.KEYCODE_INFO)
        assertTrue(state(player, "showPlayerControls"))
        // 8000 is the limit of this wait, so the controls must hide on their own within it with no
        // key pressed.
        waitUntil(8000) { !state<Boolean>(player, "showPlayerControls") }
        press(player, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(state(player, "showPlayerControls"))
    }

    @Test
    fun theBookmarkToggleIsStoredAndTheBookmarksGroupFollowsIt() {
        val player = start(12, "News")
        waitForChannel(player, 12)
        // The bookmark toggle is taken to be the first clickable node.
        val bookmark = { composeNodes(player).clickables().first().click() }

        bookmark()
        assertTrue(IptvBookmarksRepository(context).isBookmarkedChannel(IPTVChannel(id = 12)))
        assertEquals(listOf(12L), player.allGroupedChannels["Bookmarks"]!!.map { it.id })
        assertTrue(state(player, "isBookmarked"))

        // After the second toggle the Bookmarks key stays, holding an empty list. The group must
        // end as All channels, although the player was opened in News.
        bookmark()
        assertFalse(IptvBookmarksRepository(context).isBookmarkedChannel(IPTVChannel(id = 12)))
        assertEquals(listOf<Long>(), player.allGroupedChannels["Bookmarks"]!!.map { it.id })
        assertEquals("All channels", groupTitle(player))
    }

    @Test
    fun anotherAppStartsTheChannelOfItsDataUri() {
        // The data path alone names group News and channel 11. The intent has no extras, and
        // setClass aims it at IptvPlayer while keeping its action and data.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/iptv/groups/News/channels/11"))
        val player = controller(intent.setClass(context, IptvPlayer::class.java)).get()
        waitForChannel(player, 11)
        assertEquals("News", groupTitle(player))
    }

    @Test
    fun backFromAStopPlaysTheChannelAgain() {
        val controller = controller(
            Intent(context, IptvPlayer::class.java).putExtra("CHANNEL_ID", 13L).putExtra("GROUP_TITLE", "All channels")
        )
        val player = controller.get()
        waitForChannel(player, 13)
        waitUntil { mediaPlayer(player).isPlaying }

        // Stopping the activity must both stop playback and detach the views from the shadow
        // player.
        controller.pause().stop()
        assertFalse(mediaPlayer(player).isPlaying)
        assertFalse(mediaPlayer(player).attached)

        // Restart and resume must play channel 13 again, whose stream is sport.m3u8, with views
        // attached once more.
        controller.restart().resume()
        waitUntil { mediaPlayer(player).isPlaying && mediaPlayer(player).attached }
        assertEquals("${StubServer.address}/streams/sport.m3u8", playingUrl(player))

        // Leaving before the reload's 3 s are up plays nothing on the released player.
        controller.destroyAndSettle()
        // Idling 2 s and then waiting up to 1 s covers the 3 s. runCatching keeps the expected
        // timeout of the wait from failing the test, so only the assertion below decides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        runCatching { waitUntil(1000) { mediaPlayer(player).isPlaying } }
        assertFalse(mediaPlayer(player).isPlaying)
    }
}
