package ir.calrato.omidiptv.data.iptv

import androidx.preference.PreferenceManager
import com.android.volley.NetworkDispatcher
import ir.calrato.omidiptv.StubServer
import ir.calrato.omidiptv.await
import ir.calrato.omidiptv.data.iptv.errors.ValidationError
import ir.calrato.omidiptv.useServer
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val api = ApiClient.INSTANCE

    private fun validationMessages(username: String, password: String): String = try {
        await { api.getAccessToken(context, username, password) }
        fail("no ValidationError")
        ""
    } catch (e: ValidationError) {
        e.toHumanReadableString()
    }

    @Test
    fun accessTokenIsIssuedForARightPairAndRefusedWithTheServersMessages() {
        useServer(context, username = null)
        assertEquals(40, await { api.getAccessToken(context, "demo", "demo-pass") }.length)
        assertEquals("These credentials do not match our records.\n", validationMessages("demo", "wrong"))
        assertEquals(
            "The username field is required.\nThe password field is required.\n",
            validationMessages("", "")
        )
    }

    @Test
    fun currentUserWithNullEmailBecomesEmpty() {
        useServer(context, username = "second", password = "second-pass")
        val user = await { api.getCurrentUser(context) }
        assertEquals(8L, user.id)
        assertEquals("admin", user.type)
        assertEquals("Second Viewer", user.name)
        assertEquals("second", user.username)
        assertEquals("", user.email)
        assertEquals("+100200300", user.phone)
    }

    @Test
    fun applicationSettingsPingAndModules() {
        useServer(context)
        val settings = await { api.getApplicationSettings(context) }
        assertEquals("Omid IPTV Demo", settings.applicationTitle)
        assertEquals("${StubServer.address}/files/logo.png", settings.applicationLogoUrl)
        assertEquals("${StubServer.address}/files/background.png", settings.applicationHomeBackgroundUrl)
        assertEquals("true", settings.signOutWithPhrase)
        assertEquals("bye", settings.signOutPhrase)
        assertTrue(await { api.pingServer(context) })
        assertEquals(listOf("iptv", "vod"), await { api.getActivatedModules(context) })

        // Every call goes through one request queue, so its dispatcher threads don't pile up.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val before = dispatchers()
        repeat(3) { await { api.pingServer(context) } }
        assertEquals(before, dispatchers())
    }

    @Test
    fun withNoServerPingIsFalseAndModulesAreEmpty() {
        val closedPort = ServerSocket(0).use { it.localPort }
        useServer(context, "http://127.0.0.1:$closedPort", username = null)
        assertFalse(await { api.pingServer(context) })
        assertEquals(listOf<String>(), await { api.getActivatedModules(context) })
    }

    @Test
    fun channelsAreCachedUnlessForcedAndGroupedWithAllAndUngrouped() {
        useServer(context)
        val channels = await { api.getAllIPTVChannels(context, forceFetch = true) }
        assertEquals(listOf(11L, 12L, 13L, 14L), channels.map { it.id })
        assertEquals("${StubServer.address}/files/logo.png", channels[0].cardImageUrl)
        assertEquals("", channels[1].cardImageUrl)
        assertEquals("${StubServer.address}/streams/news-two.m3u8", channels[1].videoUrl)
        assertEquals(listOf("News", "Sports & News"), channels[1].groups.map { it.name })

        // The second user has no channels: the cache answers until a fetch is forced.
        useServer(context, username = "second", password = "second-pass")
        val grouped = await { api.getGroupedIPTVChannels(context, withAllGroup = true) }
        assertEquals(listOf("All", "News", "Sports & News", "Ungrouped"), grouped.keys.toList())
        assertEquals(listOf(12L, 13L), grouped["Sports & News"]!!.map { it.id })
        assertEquals(listOf(14L), grouped["Ungrouped"]!!.map { it.id })
        assertEquals(4, grouped["All"]!!.size)
        assertEquals(mapOf<String, Any>(), await { api.getGroupedIPTVChannels(context, forceFetch = true) })
    }

    @Test
    fun versionsFollowVersionOrderAndA404MeansNone() {
        useServer(context)
        assertEquals("1.10.0", await { api.getLatestVersion(context, "omidiptv", "android-tv") })
        assertEquals("", await { api.getLatestVersion(context, "omidiptv", "ios") })
        assertEquals("1.10.0", await { api.getLatestNewerVersion(context, "omidiptv", "android-tv", "1.2.0") })
        assertEquals("", await { api.getLatestNewerVersion(context, "omidiptv", "android-tv", "1.10.0") })
        assertTrue(await { api.isRequiredForceUpdate(context, "omidiptv", "android-tv", "1.0.0") })
        assertFalse(await { api.isRequiredForceUpdate(context, "omidiptv", "android-tv", "1.2.0") })
        assertFalse(await { api.isRequiredForceUpdate(context, "omidiptv", "android-tv", "1.10.0") })
    }
}
