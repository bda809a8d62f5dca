/*
 * Shows a leanback error screen with a sad-cloud image, a translucent background, and a button
 * that removes this fragment from its fragment manager. The title is set in onCreate, but the
 * image, message and button appear only after setErrorContent runs. setErrorContent reads the
 * activity and resources, so it needs an attached fragment.
 */
package ir.calrato.omidiptv.feature.iptv.view.pages

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.leanback.R
import androidx.leanback.app.ErrorSupportFragment

/**
 * Error screen that removes itself when its button is clicked.
 */
class ErrorFragment : ErrorSupportFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Omid IPTV"
    }

    internal fun setErrorContent() {
        imageDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.lb_ic_sad_cloud)
        message = resources.getString(ir.calrato.omidiptv.feature.iptv.R.string.error_fragment_message)
        setDefaultBackground(TRANSLUCENT)

        buttonText = resources.getString(ir.calrato.omidiptv.feature.iptv.R.string.dismiss_error)
        buttonClickListener = View.OnClickListener { requireFragmentManager().beginTransaction().remove(this@ErrorFragment).commit() }
    }

    companion object {
        private val TRANSLUCENT = true
    }
}
