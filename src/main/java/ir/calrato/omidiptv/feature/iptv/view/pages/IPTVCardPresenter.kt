/*
 * Builds leanback image cards for IPTVChannel items and fills them in on bind with the title, the
 * channel number and a Glide-loaded picture that falls back to a default drawable. Each
 * onCreateViewHolder reloads the colors and the fallback from the parent's context, so they are
 * set before any bind or selection change reads them. A channel whose id is -20 gets the settings
 * drawable and empty content text instead of its number and cardImageUrl.
 */
package ir.calrato.omidiptv.feature.iptv.view.pages

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import ir.calrato.omidiptv.data.iptv.models.IPTVChannel
import ir.calrato.omidiptv.feature.iptv.R
import kotlin.properties.Delegates

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 * It contains an ImageCardView.
 */
class IPTVCardPresenter : Presenter() {
    private var mDefaultCardImage: Drawable? = null
    /**
     * Delegates.notNull throws if these are read before being set. onCreateViewHolder assigns both
     * before its first updateCardBackgroundColor call.
     */
    private var sSelectedBackgroundColor: Int by Delegates.notNull()
    private var sDefaultBackgroundColor: Int by Delegates.notNull()

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
        sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
        mDefaultCardImage = ContextCompat.getDrawable(parent.context, R.drawable.ip_tv_channel2)

        val cardView = object : ImageCardView(parent.context) {
            // The card is recolored before the base class handles the new state, so a selected
            // card uses selected_background and a deselected card uses default_background.
            override fun setSelected(selected: Boolean) {
                updateCardBackgroundColor(this, selected)
                super.setSelected(selected)
            }
        }

        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        // New cards start in the unselected color.
        updateCardBackgroundColor(cardView, false)
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val channel = item as IPTVChannel
        val cardView = viewHolder.view as ImageCardView
        cardView.titleText = channel.title
        if (channel.id!=-20L) {
            // موقع کارت همه کانالها
            cardView.contentText = channel.number.toString()
        } else
            cardView.contentText = ""
        cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
        if (channel.id!=-20L) {
            // If loading cardImageUrl fails, Glide shows mDefaultCardImage.
            Glide.with(viewHolder.view.context)
                .load(channel.cardImageUrl)
                .centerCrop()
                .error(mDefaultCardImage)
                .into(cardView.mainImageView)
        } else {
            // کارت تنظیمات
            Glide.with(viewHolder.view.context)
                .load(R.drawable.settings)
                .centerCrop()
                .error(mDefaultCardImage)
                .into(cardView.mainImageView)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        // Clearing both images on unbind drops the loaded pictures before the view is bound to
        // another item.
        cardView.badgeImage = null
        cardView.mainImage = null
    }

    private fun updateCardBackgroundColor(view: ImageCardView, selected: Boolean) {
        val color = if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor

        // Both the card and its info area get the color
        view.setBackgroundColor(color)
        view.setInfoAreaBackgroundColor(color)
    }

    companion object {
        private const val TAG = "CardPresenter"

        private const val CARD_WIDTH = 250
        private const val CARD_HEIGHT = 250
    }
}
