/*
 * Holds startup settings in a lazily created shared instance. load asks ApiClient for the
 * application settings and the current user, then fetches the logo and home background images with
 * disk and memory caching. It then copies the title, drawables, activated modules and sign-out
 * options into the fields, and can optionally wait afterwards. hasModule reads only the modules
 * list, so it returns false for every name until load or a caller assigns it.
 */
package ir.calrato.omidiptv.data.iptv.models

import android.content.Context
import android.graphics.drawable.Drawable
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import ir.calrato.omidiptv.data.iptv.ApiClient
import kotlinx.coroutines.delay
import org.json.JSONException
import kotlin.LazyThreadSafetyMode

class StarterData {
    var applicationTitle: String = ""
    var logo: Drawable? = null
    var homeBg: Drawable? = null
    var modules: List<String> = listOf()
    var user: User? = null
    var signOutWithPhrase = false
    var signOutPhrase = ""

    @Throws(JSONException::class)
    suspend fun load(
        context: Context,
        delayMillis: Long? = null,
    ) {
        val applicationSettings = ApiClient.INSTANCE.getApplicationSettings(context)
        // The user is set before the image requests, so a later throw leaves a new user next to
        // the old title, images and modules.
        this.user = ApiClient.INSTANCE.getCurrentUser(context)

        val logoRequest = ImageRequest.Builder(context)
            .data(applicationSettings.applicationLogoUrl)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .build()

        // Coil reports a failed load as an ErrorResult rather than throwing, so the drawable can
        // come out null.
        val logo = ImageLoader(context).execute(logoRequest)

        val homeBGRequest = ImageRequest.Builder(context)
            .data(applicationSettings.applicationHomeBackgroundUrl)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .build()

        val homeBG = ImageLoader(context).execute(homeBGRequest)

        // Fields other than user change only after both image requests return.
        this.applicationTitle = applicationSettings.applicationTitle
        this.logo = logo.drawable
        this.homeBg = homeBG.drawable

        this.modules = ApiClient.INSTANCE.getActivatedModules(context)
        // Only a case-insensitive "true" enables the sign-out phrase.
        this.signOutWithPhrase = applicationSettings.signOutWithPhrase.toBoolean()
        this.signOutPhrase = applicationSettings.signOutPhrase

        // Optionally hold the caller for a while after loading (e.g. splash screen)
        delayMillis?.let {
            delay(it)
        }
    }

    fun hasModule(modName: String): Boolean = this.modules.contains(modName)

    companion object {
        // SYNCHRONIZED makes all threads get one instance, but the fields themselves have no
        // guard.
        val INSTANCE: StarterData by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            StarterData()
        }
    }
}
