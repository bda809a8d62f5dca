/*
 * Hands a successful POST's JSON body back to the coroutine suspended in ApiClient.postUrl.
 */
package ir.calrato.omidiptv.data.iptv

import com.android.volley.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class PostUrlResponseListener(
    private val continuation: Continuation<JSONObject>,
): Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        continuation.resume(response)
    }
}
