package ir.calrato.omidiptv.feature.iptv.view.pages

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import ir.calrato.omidiptv.feature.iptv.R
import ir.calrato.omidiptv.utility.LocaleHelper

/*
 * Activity that shows ErrorFragment
 */

class IptvBrowseErrorActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iptv)

        val errorFragment = ErrorFragment()
        supportFragmentManager.beginTransaction()
            .add(R.id.iptv_browse_fragment, errorFragment)
            .commitNow()
        errorFragment.setErrorContent()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.INSTANCE.onAttach(newBase))
    }
}
