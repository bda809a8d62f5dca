/*
 * Hosts the IPTV browse screen. It points the shared ApiClient at the server address saved in
 * preferences, inflates the layout, and on a first creation adds IptvFragment with arguments
 * copied from the launching intent. The base context is first passed through
 * LocaleHelper.INSTANCE.onAttach.
 */
package ir.calrato.omidiptv.feature.iptv.view.pages

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import ir.calrato.omidiptv.data.iptv.ApiClient
import ir.calrato.omidiptv.feature.iptv.R
import ir.calrato.omidiptv.utility.LocaleHelper

/*
 * Activity that hosts IptvFragment
 */

class IptvActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val defaultServerAddress = "http://your_domain:8080"
        val serverAddress = preferences.getString("server_address", defaultServerAddress)
        // This is set before the layout and the fragment transaction, so the address is in place
        // before IptvFragment is created.
        ApiClient.INSTANCE.setServerAddress(serverAddress!!)

        setContentView(R.layout.activity_iptv)

        // On recreation the fragment manager restores the existing fragment, so the fragment is
        // added only here. STANDALONE defaults to false, and CUSTOM_TITLE is copied only when the
        // intent has it.
        if (savedInstanceState == null) {
            val nestedBundle = Bundle()
            nestedBundle.putBoolean(STANDALONE, intent.getBooleanExtra(STANDALONE, false))
            val customTitle = intent.getStringExtra(CUSTOM_TITLE)
            if (customTitle != null) nestedBundle.putString(CUSTOM_TITLE, customTitle)

            supportFragmentManager.beginTransaction()
                .replace(R.id.iptv_browse_fragment, IptvFragment::class.java, nestedBundle)
                .commitNow()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        val context = LocaleHelper.INSTANCE.onAttach(newBase)
        super.attachBaseContext(context)
    }

    companion object {
        const val STANDALONE = "STANDALONE"
        const val CUSTOM_TITLE = "CUSTOM_TITLE"
    }
}
