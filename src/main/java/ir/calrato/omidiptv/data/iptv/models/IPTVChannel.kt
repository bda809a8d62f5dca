package ir.calrato.omidiptv.data.iptv.models

import kotlinx.serialization.Serializable

/**
 * A playlist or custom channel; encoded with kotlinx.serialization for the custom-channels
 * preference, so every field has a default.
 */
@Serializable
data class IPTVChannel(
    var id: Long = 0,
    var title: String? = null,
    var number: Int = 0,
    var videoUrl: String? = null,
    var cardImageUrl: String = "",
    var backgroundImageUrl: String = "",
    var groups: List<IPTVChannelGroup> = listOf(),
    var isCustom: Boolean = false,
)
