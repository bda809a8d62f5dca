/*
 * Parses the error text as JSON when the exception is built, so malformed text throws from the
 * constructor. It then flattens every message array under the "errors" object into
 * newline-separated text.
 */
package ir.calrato.omidiptv.data.iptv.errors

import org.json.JSONException
import org.json.JSONObject

// Holds validation errors as JSON and renders their messages as readable text
class ValidationError(errorsText: String) : Throwable() {

    val errorsJSON: JSONObject = JSONObject(errorsText)

    @Throws(JSONException::class)
    fun toHumanReadableString(): String {
        val errors = errorsJSON.getJSONObject("errors")
        val errorsKeys = errors.keys()
        var humanReadableString = ""

        while (errorsKeys.hasNext()) {
            val errorType = errorsKeys.next()
            val errorMessagesArray = errors.getJSONArray(errorType)

            for (i in 0 until errorMessagesArray.length()) {
                // Each message gets its own trailing newline, so messages "a" and "b" give
                // "a\nb\n". An empty "errors" object gives an empty string.
                humanReadableString += errorMessagesArray.getString(i) + "\n"
            }
        }

        return humanReadableString
    }
}
