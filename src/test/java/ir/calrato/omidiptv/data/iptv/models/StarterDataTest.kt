package ir.calrato.omidiptv.data.iptv.models

import ir.calrato.omidiptv.await
import ir.calrato.omidiptv.useServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StarterDataTest {
    @Test
    fun loadFillsSettingsUserImagesAndModules() {
        val context = RuntimeEnvironment.getApplication()
        useServer(context)
        val starterData = StarterData()
        assertFalse(starterData.hasModule("iptv"))

        await { starterData.load(context) }

        assertEquals("Omid IPTV Demo", starterData.applicationTitle)
        assertEquals("demo", starterData.user!!.username)
        assertNotNull(starterData.logo)
        assertNotNull(starterData.homeBg)
        assertTrue(starterData.signOutWithPhrase)
        assertEquals("bye", starterData.signOutPhrase)
        assertTrue(starterData.hasModule("vod"))
        assertFalse(starterData.hasModule("radio"))
    }
}
