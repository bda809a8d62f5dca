package ir.calrato.omidiptv.feature.iptv.view.pages

import android.content.Intent
import ir.calrato.omidiptv.StubServer
import ir.calrato.omidiptv.useServer
import ir.calrato.omidiptv.waitUntil
import libvlc.ShadowMediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.MediaPlayer

@RunWith(RobolectricTestRunner::class)
class IptvPlayerTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun start(channelId: Long, groupTitle: String): IptvPlayer {
        useServer(context)
        val intent = Intent(context, IptvPlayer::class.java)
            .putExtra("CHANNEL_ID", channelId)
            .putExtra("GROUP_TITLE", groupTitle)
            .putExtra("STANDALONE", false)
        return Robolectric.buildActivity(IptvPlayer::class.java, intent).setup().get()
    }

    private fun mediaPlayer(player: IptvPlayer): ShadowMediaPlayer =
        Shadow.extract(ReflectionHelpers.getField<MediaPlayer>(player, "mMediaPlayer"))

    private fun playingUrl(player: IptvPlayer): String? = mediaPlayer(player).media?.uri?.toString()

    @Test
    fun opensTheChannelOfTheIntentAndHidesTheLoadingOverlay() {
        val player = start(12, "News")
        waitUntil { playingUrl(player) == "${StubServer.address}/streams/news-two.m3u8" }
        waitUntil { !player.isWaiting.value }
        assertEquals("News Two", player.channel.value.title)
    }
}
