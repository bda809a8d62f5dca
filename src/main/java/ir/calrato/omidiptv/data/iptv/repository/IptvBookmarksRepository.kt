/*
 * Keeps the ids of bookmarked channels in memory and mirrors them to the default shared
 * preferences as one comma-separated string. The constructor loads the stored ids once. bookmark
 * and unbookmark change the set and then rewrite the whole string, while the queries read only the
 * in-memory set.
 */
package ir.calrato.omidiptv.data.iptv.repository

import android.content.Context
import androidx.preference.PreferenceManager
import ir.calrato.omidiptv.data.iptv.models.IPTVChannel

class IptvBookmarksRepository(val context: Context) {
    /**
     * LinkedHashSet keeps ids in the order they were first added, so the saved string keeps that
     * order, and adding an id that is already present changes nothing.
     */
    val channelIds: MutableSet<Long> = LinkedHashSet()

    init {
        load()
    }

    private fun load(){
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val bookmarkedChannelsString = preferences.getString("iptv_bookmarked_channels", "null")

        // The literal text "null" or a blank value means no bookmarks. Otherwise each
        // comma-separated piece must parse as a Long, for example "12, 7" gives 12 and 7.
        if (bookmarkedChannelsString != "null" && bookmarkedChannelsString!!.trim() != "") {
            for (channelId in bookmarkedChannelsString.split(",")) {
                channelIds.add(channelId.trim().toLong())
            }
        }
    }

    private fun save(){
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.putString("iptv_bookmarked_channels", channelIds.joinToString(","))
        editor.apply()
    }

    fun bookmark(channel: IPTVChannel){
        channelIds.add(channel.id)
        save()
    }

    fun unbookmark(channel: IPTVChannel){
        channelIds.remove(channel.id)
        save()
    }

    fun isBookmarkedChannel(channel: IPTVChannel): Boolean {
        return channelIds.contains(channel.id)
    }

    fun size(): Int {
        return channelIds.size
    }

}
