/*
 * User profile with all-nullable fields, made java.io.Serializable, with a hand-written toString.
 */
package ir.calrato.omidiptv.data.iptv.models

import java.io.Serializable

data class User(
    var id: Long? = null,
    var type: String? = null,
    var name: String? = null,
    var username: String? = null,
    var email: String? = null,
    var phone: String? = null,
) : Serializable {
    /**
     * String fields are wrapped in single quotes, so a null name prints as name='null', while id
     * prints unquoted.
     */
    override fun toString(): String {
        return "User {" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                '}'
    }
}
