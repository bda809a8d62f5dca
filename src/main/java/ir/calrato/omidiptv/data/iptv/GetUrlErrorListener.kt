/*
 * Resumes a GET suspended in ApiClient.getUrl with the Volley error, so the failure is thrown
 * where the caller awaits.
 */
package ir.calrato.omidiptv.data.iptv

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import org.json.JSONObject

internal class GetUrlErrorListener(
    private val continuation: Continuation<JSONObject>,
): Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        continuation.resumeWithException(e)
    }
}
