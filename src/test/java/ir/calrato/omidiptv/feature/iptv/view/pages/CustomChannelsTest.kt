package ir.calrato.omidiptv.feature.iptv.view.pages

import ir.calrato.omidiptv.click
import ir.calrato.omidiptv.clickables
import ir.calrato.omidiptv.destroyAndSettle
import ir.calrato.omidiptv.composeNodes
import ir.calrato.omidiptv.data.iptv.repository.IptvCustomChannelsRepository
import ir.calrato.omidiptv.editableText
import ir.calrato.omidiptv.enter
import ir.calrato.omidiptv.fields
import ir.calrato.omidiptv.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CustomChannelsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<CustomChannels>

    private fun start(): CustomChannels {
        controller = Robolectric.buildActivity(CustomChannels::class.java).setup()
        return controller.get()
    }

    @After
    fun finish() = controller.destroyAndSettle()

    private fun stored() = IptvCustomChannelsRepository(context).customChannels.map { "${it.number} ${it.title} ${it.videoUrl}" }

    private fun texts(screen: CustomChannels) = composeNodes(screen).map { it.text }.filter { it.isNotEmpty() }

    private fun fillAndConfirm(screen: CustomChannels, title: String, url: String, number: String, confirm: String) {
        val (titleField, urlField, numberField) = composeNodes(screen).fields()
        titleField.enter(title)
        urlField.enter(url)
        numberField.enter(number)
        composeNodes(screen).clickables().last { it.text == confirm }.click()
    }

    @Test
    fun listsTheChannelsSortedByNumberOrSaysThereAreNone() {
        assertTrue(texts(start()).contains("No custom channel yet."))
        controller.destroyAndSettle()

        IptvCustomChannelsRepository(context).apply {
            addOrEdit(0, 100005, "Garden", "http://garden.local/live")
            addOrEdit(0, 100002, "Home Camera", "http://camera.local/live")
        }
        assertEquals(
            listOf("Custom channels", "Add", "100002", "Home Camera", "http://camera.local/live", "100005", "Garden", "http://garden.local/live"),
            texts(start())
        )
    }

    @Test
    fun addSavesAValidChannelAndRefusesEmptyFieldsOutOfRangeAndTakenNumbers() {
        IptvCustomChannelsRepository(context).addOrEdit(0, 100002, "Home Camera", "http://camera.local/live")
        val screen = start()
        composeNodes(screen).clickables().first { it.text == "Add" }.click()

        fillAndConfirm(screen, "", "", "", "Add")
        assertEquals(
            "Channel title is required.\r\nURL is required.\r\nChannel number is required.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message
        )
        for (number in listOf("99999", "12a")) {
            fillAndConfirm(screen, "Radio", "http://radio.local", number, "Add")
            assertEquals("Channel number must be between 100000 and 199999.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        }
        fillAndConfirm(screen, "Radio", "http://radio.local", "100002", "Add")
        assertEquals("Channel number is already taken.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(listOf("100002 Home Camera http://camera.local/live"), stored())

        fillAndConfirm(screen, "Radio", "http://radio.local", "100001", "Add")
        assertEquals(listOf("100002 Home Camera http://camera.local/live", "100001 Radio http://radio.local"), stored())
        assertEquals(listOf<String>(), composeNodes(screen).fields().map { it.text })
        assertEquals(listOf("100001", "100002"), texts(screen).filter { it.startsWith("1000") })
    }

    @Test
    fun editOpensTheDialogFilledWithTheChannelAndSavesUnderTheSameId() {
        IptvCustomChannelsRepository(context).addOrEdit(0, 100002, "Home Camera", "http://camera.local/live")
        val screen = start()
        val (_, edit) = composeNodes(screen).clickables()
        edit.click()

        assertEquals(listOf("Home Camera", "http://camera.local/live", "100002"), composeNodes(screen).fields().map { it.editableText })
        fillAndConfirm(screen, "Front Door", "http://door.local/live", "100003", "Update")

        val channel = IptvCustomChannelsRepository(context).customChannels.single()
        assertEquals(999100002L, channel.id)
        assertEquals("100003 Front Door http://door.local/live", stored().single())
    }

    @Test
    fun deleteAsksFirstAndNoKeepsTheChannelWhileYesRemovesIt() {
        IptvCustomChannelsRepository(context).addOrEdit(0, 100002, "Home Camera", "http://camera.local/live")
        val screen = start()
        val delete = { composeNodes(screen).clickables()[2].click() }

        delete()
        assertTrue(texts(screen).contains("Delete this custom channel?"))
        composeNodes(screen).clickables().first { it.text == "No" }.click()
        assertEquals(1, stored().size)

        delete()
        composeNodes(screen).clickables().first { it.text == "Yes" }.click()
        assertEquals(listOf<String>(), stored())
        assertTrue(texts(screen).contains("No custom channel yet."))
    }
}
