/*
 * Ends a POST suspended in ApiClient.postUrl with an exception. A 422 reply becomes
 * ValidationError holding the raw UTF-8 body text. Any other failure, including one without a
 * network response, is rethrown as the Volley error itself.
 */
package ir.calrato.omidiptv.data.iptv

import com.android.volley.Response
import com.android.volley.VolleyError
import ir.calrato.omidiptv.data.iptv.errors.ValidationError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import org.json.JSONObject

internal class PostUrlErrorListener(
    private val continuation: Continuation<JSONObject>,
): Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        // 422 responses carry validation messages in the body
        if (e != null && e.networkResponse != null) {
            when (e.networkResponse.statusCode) {
                422 -> {
                    continuation.resumeWithException(
                        ValidationError(e.networkResponse.data.toString(Charsets.UTF_8))
                    )
                    return
                }
            }
        }

        continuation.resumeWithException(e)
    }
}
