/*
 * Wraps a versioned REST API as one shared client whose suspend methods each send a single Volley
 * request and turn the JSON reply into app models or plain values. getUrl and postUrl read the
 * saved access token and send it as a bearer header. They queue an uncached request on the shared
 * queue and suspend until one of the listener classes resumes them with the body or an error.
 * Requests go to whatever address setServerAddress last stored. The channel list is cached on the
 * instance and fed to the grouping helpers, while the version checks turn a 404 into an empty or
 * false answer.
 */
package ir.calrato.omidiptv.data.iptv

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import com.android.volley.ClientError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import ir.calrato.omidiptv.data.iptv.models.ApplicationSettings
import ir.calrato.omidiptv.data.iptv.models.IPTVChannel
import ir.calrato.omidiptv.data.iptv.models.IPTVChannelGroup
import ir.calrato.omidiptv.data.iptv.models.User
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray
import org.json.JSONObject

class ApiClient private constructor() {

    companion object {
        /**
         * Built once under a lock, so every caller shares the same server address, request queue
         * and channel cache.
         */
        val INSTANCE: ApiClient by lazy (LazyThreadSafetyMode.SYNCHRONIZED) { ApiClient() }
    }

    private var serverAddress: String = ""

    /**
     * Only the address changes; channels cached from an earlier address stay until a forced fetch
     * or an empty cache triggers a reload.
     */
    fun setServerAddress(serverAddress: String) {
        this.serverAddress = serverAddress
    }

    /**
     * Rebuilt on every read, so a new address applies to the next request; paths are appended as
     * given, e.g. "/ping" becomes <address>/api/v1/ping.
     */
    val baseUrl: String get() = "${serverAddress}/api/v1"

    // One request queue for every call, started on first use; its dispatcher threads live as
    // long as the process.
    private var requestQueue: RequestQueue? = null

    /**
     * Synchronized so two threads asking at once cannot each build a queue; the application
     * context keeps the queue from holding an activity.
     */
    @Synchronized
    private fun requestQueue(context: Context): RequestQueue =
        requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }

    // Cached channel list, refreshed on forceFetch or while empty
    private var _allIPTVChannels = listOf<IPTVChannel>()

    private suspend fun getUrl(
        context: Context,
        url: String,
    ): JSONObject {
        // suspendCoroutine cannot be cancelled while waiting, so the caller resumes only when
        // GetUrlResponseListener or GetUrlErrorListener fires.
        return suspendCoroutine { continuation ->
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val accessToken = sharedPreferences.getString("access_token", null)
            val requestQueue = requestQueue(context)
            // With no saved token the header is still sent, as the bare "Bearer " prefix.
            var authorizationHeader = "Bearer "
            if (accessToken != null) {
                authorizationHeader += accessToken
            }

            val request = MyJsonObjectRequest(
                Request.Method.GET,
                baseUrl.plus(url),
                null,
                mapOf(
                    "Authorization" to authorizationHeader
                ),
                GetUrlResponseListener(continuation),
                GetUrlErrorListener(continuation),
            )
            // Caching is off so every call reaches the server; a ping or a forced channel refresh
            // never gets a stored reply.
            request.setShouldCache(false)
            requestQueue.add(request)
        }
    }

    private suspend fun postUrl(
        context: Context,
        url: String,
        params: Map<String, String>,
    ): JSONObject {
        // Same flow as getUrl, but it sends params and uses the POST listeners, whose error
        // listener turns a 422 into ValidationError.
        return suspendCoroutine { continuation ->
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val accessToken = sharedPreferences.getString("access_token", null)
            val requestQueue = requestQueue(context)
            var authorizationHeader = "Bearer "
            if (accessToken != null) {
                authorizationHeader += accessToken
            }

            val request = MyJsonObjectRequest(
                Request.Method.POST,
                baseUrl.plus(url),
                params,
                mapOf(
                    "Authorization" to authorizationHeader
                ),
                PostUrlResponseListener(continuation),
                PostUrlErrorListener(continuation),
            )
            request.setShouldCache(false)
            requestQueue.add(request)
        }
    }

    // Recursively converts nested JSON objects and arrays into maps and lists
    fun JSONObject.toMap(): Map<String, Any> = keys().asSequence().associateWith {
        when (val value = get(it)) {
            is JSONArray -> value.toList()
            is JSONObject -> value.toMap()
            else -> value
        }
    }

    /**
     * Index-based partner of toMap; the two call each other for nested values, and primitives and
     * JSONObject.NULL pass through unchanged.
     */
    fun JSONArray.toList(): List<Any> = (0 until length()).asSequence().map {
        when (val value = get(it)) {
            is JSONArray -> value.toList()
            is JSONObject -> value.toMap()
            else -> value
        }
    }.toList()

    /**
     * Returns the cache unless forceFetch is set or the cache is empty, so an account with no
     * channels refetches on every call. Only the data array of the single perPage=-1 reply is
     * read.
     */
    suspend fun getAllIPTVChannels(context: Context, forceFetch: Boolean = false): List<IPTVChannel> {
        if (forceFetch || _allIPTVChannels.isEmpty()) {
            val response = getUrl(context, "/users/me/iptv-channels?perPage=-1")
            // A missing or non-array data value throws here, before the cache is touched.
            val data = response["data"] as JSONArray
            val iptvChannels: List<IPTVChannel> = (0 until data.length()).map {
                val iptvChannelData = data.getJSONObject(it)
                val iptvChannel = IPTVChannel()
                iptvChannel.id = iptvChannelData.getLong("id")
                iptvChannel.title = iptvChannelData.getString("title")
                // isNull is true for both an absent key and JSON null, so either case gives an
                // empty logo URL.
                iptvChannel.cardImageUrl = if (!iptvChannelData.isNull("logoUrl")) {
                    iptvChannelData.getString("logoUrl")
                } else {
                    ""
                }
                iptvChannel.backgroundImageUrl = ""
                iptvChannel.videoUrl = iptvChannelData.getString("url")
                iptvChannel.number = iptvChannelData.getInt("number")
                // getJSONArray throws if IptvChannelGroups is absent; an empty array makes the
                // channel ungrouped in groupIPTVChannels.
                iptvChannel.groups = iptvChannelData.getJSONArray("IptvChannelGroups").let { jsonArray ->
                    (0 until jsonArray.length()).map {
                        val iptvChannelGroupJson = jsonArray.getJSONObject(it)
                        IPTVChannelGroup(
                            id = iptvChannelGroupJson.getLong("id"),
                            name = iptvChannelGroupJson.getString("name"),
                        )
                    }
                }
                iptvChannel
            }
            // The cache is replaced only after every channel has parsed, so a failure partway
            // through keeps the previous list.
            _allIPTVChannels = iptvChannels
            return iptvChannels
        }
        return _allIPTVChannels
    }

    /**
     * Maps group names to channels, merging groups that share a name, and lists a channel in
     * several groups under each one. Keys keep first-seen order, with All first when requested.
     * Example: A{News}, B{} and C{News, Sport} with withAllGroup give All=[A,B,C], News=[A,C],
     * Sport=[C], Ungrouped=[B]. context is not read.
     */
    fun groupIPTVChannels(
        context: Context,
        iptvChannels: List<IPTVChannel>,
        withAllGroup: Boolean = false,
        allGroupTitle: String = "All",
        ungroupedGroupTitle: String = "Ungrouped",
    ): Map<String, List<IPTVChannel>> {
        val groupedIPTVChannels = mutableMapOf<String, MutableList<IPTVChannel>>()
        if (withAllGroup) {
            groupedIPTVChannels[allGroupTitle] = iptvChannels.toMutableList()
        }
        val ungroupedIPTVChannels = mutableListOf<IPTVChannel>()
        for (iptvChannel in iptvChannels) {
            if (iptvChannel.groups.isEmpty()) {
                ungroupedIPTVChannels.add(iptvChannel)
                continue
            }

            for (iptvChannelGroup in iptvChannel.groups) {
                if (! groupedIPTVChannels.containsKey(iptvChannelGroup.name)) {
                    groupedIPTVChannels[iptvChannelGroup.name] = mutableListOf()
                }

                // Non-null because the key was created just above if it was missing.
                groupedIPTVChannels[iptvChannelGroup.name]!!.add(iptvChannel)
            }
        }

        // The Ungrouped key is added last and only when some channel has no groups; a group of the
        // same name takes them in.
        if (ungroupedIPTVChannels.isNotEmpty()) {
            groupedIPTVChannels.getOrPut(ungroupedGroupTitle) { mutableListOf() }.addAll(ungroupedIPTVChannels)
        }

        return groupedIPTVChannels
    }

    suspend fun getGroupedIPTVChannels(
        context: Context,
        withAllGroup: Boolean = false,
        forceFetch: Boolean = false,
    ): Map<String, List<IPTVChannel>> {
        // Honours the cache rule of getAllIPTVChannels and uses the default All and Ungrouped
        // titles.
        val iptvChannels = getAllIPTVChannels(context, forceFetch = forceFetch)
        return groupIPTVChannels(context, iptvChannels, withAllGroup)
    }

    suspend fun getApplicationSettings(context: Context): ApplicationSettings {
        val url = "/app/settings"
        val response = getUrl(context, url)
        // Each field is cast straight to String, so a missing key throws and a JSON null fails the
        // cast; both errors reach the caller.
        val data = response["data"] as JSONObject
        return ApplicationSettings(
            applicationTitle = data["application_title"] as String,
            applicationLogoUrl = data["application_logo_url"] as String,
            applicationHomeBackgroundUrl = data["application_home_background_image_url"] as String,
            signOutWithPhrase = data["sign_out_with_phrase"] as String,
            signOutPhrase = data["sign_out_phrase"] as String,
        )
    }

    suspend fun pingServer(context: Context): Boolean {
        // Any failure, network or parsing, is logged and reported as false; the result is true
        // only when message is exactly "pong".
        return try {
            val url = "/ping"
            val response = getUrl(context, url)
            val message = response["message"] as String
            message == "pong"
        } catch (e: Exception) {
            Log.d("Ping error", e.toString())
            false
        }
    }

    suspend fun getActivatedModules(context: Context): List<String> {
        // Any failure yields an empty list, so callers cannot tell an error from having no
        // activated modules.
        return try {
            val url = "/modules/activated-list"
            val response = getUrl(context, url)
            val data = response["data"] as JSONArray
            data.toList() as List<String>
        } catch (e: Exception) {
            listOf()
        }
    }

    suspend fun getAccessToken(
        context: Context,
        username: String,
        password: String,
    ): String {
        val url = "/access-token"
        val params = mapOf(
            "username" to username,
            "password" to password,
        )
        // A 422 reply arrives here as ValidationError; the token is returned, not saved, while
        // requests read theirs from the access_token preference.
        val result = postUrl(context, url, params)
        return result["token"] as String
    }

    suspend fun getCurrentUser(context: Context): User {
        val url = "/users/me"
        val result = getUrl(context, url)
        val user = User()
        // The id must arrive as an Int-sized number, because the cast happens before widening to
        // Long.
        user.id = (result["id"] as Int).toLong()
        user.type = result["type"] as String
        user.name = result["name"] as String
        user.username = result["username"] as String
        // An absent or null email or phone becomes an empty string, while the other fields are
        // required.
        user.email = if (!result.isNull("email")) { result["email"] as String } else { "" }
        user.phone = if (!result.isNull("phone")) { result["phone"] as String } else { "" }
        return user
    }

    // A 404 from the server means no version is available
    suspend fun getLatestVersion(context: Context, application: String, type: String): String {
        val url = "/client-apps/latest-version/${application}/${type}"
        // Only ClientError, the 4xx case, is caught: a 404 yields an empty string, and other
        // client, server or network errors propagate.
        return try {
            val result = getUrl(context, url)
            val data = result.getJSONObject("data")
            data["version"] as String
        } catch (e: ClientError) {
            if (e.networkResponse.statusCode == 404) {
                ""
            } else {
                throw e
            }
        }
    }

    suspend fun getLatestNewerVersion(
        context: Context,
        application: String,
        type: String,
        currentVersion: String,
    ): String {
        // currentVersion goes into the query as given, without URL encoding; a 404 is treated the
        // same way as in getLatestVersion.
        val url = "/client-apps/latest-newer-version/${application}/${type}?currentVersion=${currentVersion}"
        return try {
            val result = getUrl(context, url)
            val data = result.getJSONObject("data")
            data["version"] as String
        } catch (e: ClientError) {
            if (e.networkResponse.statusCode == 404) {
                ""
            } else {
                throw e
            }
        }
    }

    suspend fun isRequiredForceUpdate(
        context: Context,
        application: String,
        type: String,
        currentVersion: String,
    ): Boolean {
        val url = "/client-apps/force-update-required/${application}/${type}?currentVersion=${currentVersion}"
        return try {
            val result = getUrl(context, url)
            // getBoolean accepts a JSON boolean or the strings "true" and "false"; a 404 below
            // means no forced update.
            result.getBoolean("data")
        } catch (e: ClientError) {
            if (e.networkResponse.statusCode == 404) {
                false
            } else {
                throw e
            }
        }
    }
}
