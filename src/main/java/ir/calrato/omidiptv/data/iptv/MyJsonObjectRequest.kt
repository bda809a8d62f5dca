package ir.calrato.omidiptv.data.iptv

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the given headers, and params (when not null) as the form body; hands the response body
 * to the listener as a JSONObject.
 */
class MyJsonObjectRequest(
    method: Int,
    url: String,
    private val params: Map<String, String>?,
    private val headers: Map<String, String>,
    private val listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener,
) : Request<JSONObject>(method, url, errorListener) {

    override fun getHeaders(): Map<String, String> = headers

    override fun getParams(): Map<String, String>? = params

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        return try {
            val json = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
            Response.success(JSONObject(json), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: JSONException) {
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: JSONObject) {
        listener.onResponse(response)
    }
}
