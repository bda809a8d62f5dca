/*
 * Holds user-made channels in a Compose snapshot list, so readers of the list see changes, and
 * persists the whole list as JSON in the default shared preferences. The constructor decodes the
 * stored list once. addOrEdit and delete change the list and then re-encode all of it.
 * existsNumber lets a caller check a channel number before calling addOrEdit.
 */
package ir.calrato.omidiptv.data.iptv.repository

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.preference.PreferenceManager
import ir.calrato.omidiptv.data.iptv.models.IPTVChannel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class IptvCustomChannelsRepository(val context: Context) {

    var customChannels: SnapshotStateList<IPTVChannel> = mutableStateListOf()

    init {
        load()
    }

    private fun load(){
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val customChannelsString = preferences.getString("iptv_custom_channels", "null")

        // The literal text "null" or a blank value means nothing is stored yet. Otherwise the
        // string must decode as a JSON array of IPTVChannel.
        if (customChannelsString != "null" && customChannelsString!!.trim() != "") {
            for (channel in Json.decodeFromString<List<IPTVChannel>>(customChannelsString)) {
                customChannels.add(channel)
            }
            Log.d("Load Custom Channels", customChannels.toString())
        }
    }

    private fun save(){
        val customChannelsString = Json.encodeToString<List<IPTVChannel>>(customChannels.toList())

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.putString("iptv_custom_channels", customChannelsString)
        editor.apply()
    }

    /**
     * Returns one more than the largest id in the list, or 1 when the list is empty. For example,
     * ids 9995 and 3 give 9996.
     */
    private fun getNextId(): Long {
        return ((customChannels.maxOfOrNull { it.id }) ?: 0L) + 1
    }

    fun addOrEdit(id: Long, number: Int, title: String, url: String) {
        // The id argument is used only for this lookup, and an id that is not found takes the add
        // branch.
        val idx = customChannels.indexOfFirst { it.id==id }
        if (idx == -1) {
            Log.d("Add Custom Channel", "Add")
            // The new channel's id is built from the number, not from the id argument: number 5
            // gives 9995, or the next free id when an edited channel already holds that one.
            customChannels.add(
                IPTVChannel(
                    id = "999$number".toLong().let { numberId ->
                        if (customChannels.any { it.id == numberId }) getNextId() else numberId
                    },
                    number = number,
                    title = title,
                    videoUrl = url,
                    isCustom = true,
                )
            )
        }
        else {
            Log.d("Edit Custom Channel", "Edit")
            // The change is made on a copy and written back by index, so the snapshot list records
            // an element change. The id stays the same.
            val channel = customChannels[idx].copy()
            channel.title = title
            channel.number = number
            channel.videoUrl = url
            customChannels[idx] = channel
        }
        save()
    }

    fun delete(id: Long) {
        // An id that is not in the list leaves the list as it is and skips the save.
        val channel = customChannels.find { it.id == id }
        if (channel!=null) {
            customChannels.remove(channel)
            save()
        }
    }

    /**
     * Passing a channel's own id as excludeId lets an edit keep its current number without that
     * number counting as a clash.
     */
    fun existsNumber(number: Int, excludeId: Long): Boolean {
        return customChannels.any { it.number == number && it.id!=excludeId}
    }

    fun size(): Int {
        return customChannels.size
    }
}
