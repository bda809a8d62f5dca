/*
 * Serializable record that pairs a numeric group id with its display name.
 */
package ir.calrato.omidiptv.data.iptv.models

import kotlinx.serialization.Serializable

@Serializable
data class IPTVChannelGroup(
    var id: Long,
    var name: String,
)
