/*
 * Carries the title, logo and home background URLs and sign-out settings as mutable, serializable
 * values. The companion holds a fixed serialVersionUID and a mutable counter.
 */
package ir.calrato.omidiptv.data.iptv.models

import java.io.Serializable

data class ApplicationSettings(
    var applicationTitle: String,
    var applicationLogoUrl: String,
    var applicationHomeBackgroundUrl: String,
    var signOutWithPhrase: String,
    var signOutPhrase: String
) : Serializable {

    /**
     * Replaces the data class toString, so every field except applicationTitle is wrapped in
     * single quotes.
     */
    override fun toString(): String {
        return "ApplicationSettings{" +
                "applicationTitle=" + applicationTitle +
                ", applicationLogoUrl='" + applicationLogoUrl + '\'' +
                ", applicationHomeBackgroundUrl='" + applicationHomeBackgroundUrl + '\'' +
                ", signOutWithPhrase='" + signOutWithPhrase + '\'' +
                ", signOutPhrase='" + signOutPhrase + '\'' +
                '}'
    }

    companion object {

        /**
         * A fixed value keeps serialized instances matching this class's version instead of
         * relying on a computed one.
         */
        const val serialVersionUID = 727566175075960653L
        var idCounter: Long = 1
    }
}
