/*
 * Builds a leanback browse screen of IPTV channel rows: a bookmarks row, one row per playlist
 * group (or a single retry tile when the fetch fails), and a custom-channels row that ends in a
 * configuration card. loadRows fetches the playlist off the main thread. Then, on Main, it creates
 * the row adapters and fills the bookmark and custom rows through loadFavorites and
 * loadCustomChannels, which onResume calls again to refresh those two rows. The click listener
 * sends channel cards to the player, the configuration card to the custom-channels screen and the
 * retry tile back into loadRows. A change to the playlist_url preference also reruns loadRows, and
 * standalone mode skips the playlist fetch and the group rows.
 */
package ir.calrato.omidiptv.feature.iptv.view.pages

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.android.volley.NoConnectionError
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import ir.calrato.omidiptv.data.iptv.ApiClient
import ir.calrato.omidiptv.data.iptv.models.IPTVChannel
import ir.calrato.omidiptv.data.iptv.repository.IptvBookmarksRepository
import ir.calrato.omidiptv.data.iptv.repository.IptvCustomChannelsRepository
import ir.calrato.omidiptv.feature.iptv.R

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IptvFragment : BrowseSupportFragment() {

    /**
     * Bound to the looper of the thread that constructs the fragment, so constructing it on a
     * thread without a looper throws here. UpdateBackgroundTask posts through this handler so the
     * background update leaves the Timer thread.
     */
    private val mHandler: Handler = Handler(Looper.myLooper()!!)
    /**
     * Image address that the delayed background update loads; it is read only when the timer task
     * fires.
     */
    private var mBackgroundUri: String? = null
    /**
     * Holds at most one pending background update: startBackgroundTimer cancels the previous timer
     * before scheduling, and onDestroy cancels it.
     */
    private var mBackgroundTimer: Timer? = null
    /**
     * Screen size in pixels, filled by prepareBackgroundManager and used as the target size for
     * background images.
     */
    private lateinit var mMetrics: DisplayMetrics
    private lateinit var pageTitle: String
    private var mDefaultBackground: Drawable? = null

    lateinit var mBackgroundManager: BackgroundManager
    var isStandalone: Boolean = false
    /**
     * Playlist from the last fetch. It stays null in standalone mode or after a failed first
     * fetch, which loadFavorites handles with orEmpty.
     */
    var iptvChannels: List<IPTVChannel>? = null
    /**
     * Null until loadRows reaches its Main block. The refresh calls from onResume are therefore
     * skipped on the first start, and loadRows fills these rows itself once the adapters exist.
     */
    var listRowAdapterCustomChannels: ArrayObjectAdapter? = null
    var listRowAdapterFavorites: ArrayObjectAdapter? = null
    // SharedPreferences holds its listeners weakly, so the fragment keeps this one alive.
    private val preferenceChangeListener = PreferenceChangeListener()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate")
        super.onActivityCreated(savedInstanceState)

        // Missing arguments fall back to non-standalone mode and the default browse title.
        isStandalone = arguments?.getBoolean(STANDALONE) ?: false
        pageTitle = arguments?.getString(CUSTOM_TITLE) ?: getString(R.string.iptv_browse_title)

        prepareBackgroundManager()
        setupUIElements()
        // Returns as soon as the fetch is launched; the rows appear later, when the coroutine sets
        // the adapter.
        loadRows()
        setupEventListeners()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes both rows on return from other screens, so channels added or bookmarked there
        // show up. Both calls do nothing while their adapters are null.
        loadCustomChannels()
        loadFavorites()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy: $mBackgroundTimer")
        // Stops a pending one-shot background update so it does not post work after the fragment
        // is gone.
        mBackgroundTimer?.cancel()
    }

    private fun prepareBackgroundManager() {
        mBackgroundManager = BackgroundManager.getInstance(activity)
        mBackgroundManager.attach(requireActivity().window)
        mMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(mMetrics)
    }

    private fun setupUIElements() {
        title = pageTitle
        // Shows the headers column, and Back from the rows returns focus to the headers.
        headersState = HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true
        brandColor = ContextCompat.getColor(requireActivity(), R.color.fastlane_background)
        searchAffordanceColor = ContextCompat.getColor(requireActivity(), R.color.search_opaque)
    }

    internal fun loadFavorites() {
        listRowAdapterFavorites?.let {
            // Clears the row first so repeated calls replace its contents rather than append to
            // them.
            it.removeItems(0, it.size())
            val dataSource = IptvBookmarksRepository(requireContext())
            // With no bookmarks the row is simply left empty.
            val dataSize = dataSource.size()

            if (dataSize > 0) {
                val ids: Set<Long> = dataSource.channelIds
                val favChannels: ArrayList<IPTVChannel> = ArrayList()
                // In standalone mode, or after a failed fetch, there is no playlist, so bookmarks
                // come only from custom channels.
                if (!isStandalone) {
                    favChannels.addAll(iptvChannels.orEmpty().filter { ids.contains(it.id) })
                }
                favChannels.addAll(
                    IptvCustomChannelsRepository(requireContext()).customChannels
                        .filter { ids.contains(it.id) })

                // Adds matching playlist channels in playlist order, then matching custom channels
                // in repository order.
                for (channel in favChannels) {
                    listRowAdapterFavorites!!.add(channel)
                }
            }
        }
    }

    internal fun loadCustomChannels() {
        listRowAdapterCustomChannels?.let {
            // Clears the row so each refresh rebuilds it from the repository.
            it.removeItems(0, it.size())
            for (channel in IptvCustomChannelsRepository(requireContext()).customChannels) {
                channel.cardImageUrl = ""
                listRowAdapterCustomChannels!!.add(channel)
            }
            // The trailing card with id -20 is not a stored channel; ItemViewClickedListener
            // checks that id to open the CustomChannels screen instead of playing.
            listRowAdapterCustomChannels!!.add(
                IPTVChannel(
                    -20,
                    getString(R.string.iptv_custom_channels_configuration),
                    cardImageUrl = ""
                )
            )
        }
    }

    private fun loadRows() {
        progressBarManager.show()
        // The playlist fetch runs on the IO dispatcher, in the fragment's lifecycle scope, so
        // leaving the screen cancels what is left of it. Every adapter, dialog and progress-bar
        // call below is moved onto Main.
        lifecycleScope.launch(Dispatchers.IO) {
            // Creates a fresh adapter on each run, so a reload (from the retry tile or a
            // playlist_url change) replaces every row rather than appending to them.
            val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
            var groupTitleChannels: Map<String, List<IPTVChannel>>? = null

            if (!isStandalone) {
                try {
                    // iptvChannels is set before grouping. If grouping throws, the field keeps the
                    // new list while groupTitleChannels stays null, and the retry tile is shown.
                    iptvChannels = ApiClient.INSTANCE.getAllIPTVChannels(requireContext(), true)
                    groupTitleChannels = ApiClient.INSTANCE.groupIPTVChannels(
                        requireContext(),
                        iptvChannels!!,
                        true,
                        getString(R.string.iptv_all_channels),
                        getString(R.string.iptv_ungrouped_channels)
                    )

                } catch (error: Exception) {
                    Log.e(TAG, "=======Error: $error")
                    withContext(Dispatchers.Main) {
                        val errorTitle: String
                        val errorMessage: String
                        // Volley's NoConnectionError gets a fixed hint about the connection and
                        // server address; any other exception shows its toString.
                        if (error is NoConnectionError) {
                            errorTitle = "Connection Error"
                            errorMessage =
                                "No connection to server.\nPlease check your connection, server address and try again."
                        } else {
                            errorTitle = "Error"
                            errorMessage = error.toString()
                        }
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setTitle(errorTitle).setMessage(errorMessage)
                            .setPositiveButton("Ok") { _, _ -> }
                        val dialog = builder.create()
                        dialog.show()
                    }
                }
            }

            // things dealing with UI should be in Main thread
            withContext(Dispatchers.Main) {
                //======================
                // Adding Bookmarks Category
                //======================
                var headerId = 10L
                // Rows appear in the order they are added, not by header id: bookmarks (id 10),
                // then the groups (100, 101, ...) or the retry row (id NUM_ROWS, which is 1), then
                // custom channels (id 9).
                val headerItem = HeaderItem(headerId, getString(R.string.iptv_bookmarks))
                val cardPresenterFavorites = IPTVCardPresenter()
                listRowAdapterFavorites = ArrayObjectAdapter(cardPresenterFavorites)

                val listRow = ListRow(headerItem, listRowAdapterFavorites)
                rowsAdapter.add(listRow)
                // Called right after its adapter is created, because the onResume call may already
                // have run while the adapter was null.
                loadFavorites()

                //=====================
                // Adding IPTV Channels
                //=====================
                if (!isStandalone) {
                    if (groupTitleChannels != null) {
                        var i = 100
                        // Rows follow the map's key order; with three groups they get header ids
                        // 100, 101 and 102.
                        for (groupTitle in groupTitleChannels!!.keys) {
                            headerId = i.toLong()
                            val channelsHeaderItem = HeaderItem(headerId, groupTitle)
                            val cardPresenter = IPTVCardPresenter()
                            val listRowAdapterTag = ArrayObjectAdapter(cardPresenter)
                            for (channel in groupTitleChannels!![groupTitle]!!) {
                                listRowAdapterTag.add(channel)
                            }
                            val listRow = ListRow(channelsHeaderItem, listRowAdapterTag)
                            rowsAdapter.add(listRow)
                            i++
                        }
                    } else {
                        headerId = NUM_ROWS.toLong()
                        val headerItem = HeaderItem(headerId, getString(R.string.iptv_channels))
                        val gridItemPresenter = GridItemPresenter()
                        val listRowAdapter = ArrayObjectAdapter(gridItemPresenter)
                        // GridItemPresenter renders this string tile, and clicking exactly this
                        // text reruns loadRows.
                        listRowAdapter.add("Try Reload")
                        val listRow = ListRow(headerItem, listRowAdapter)
                        rowsAdapter.add(listRow)
                    }
                }

                //======================
                // Adding CustomChannels Category
                //======================
                headerId = 9L
                val headerItemCustomChannels =
                    HeaderItem(headerId, getString(R.string.iptv_custom_channels))

                val cardPresenterCustomChannels =
                    IPTVCardPresenter()
                listRowAdapterCustomChannels = ArrayObjectAdapter(cardPresenterCustomChannels)

                val listRowCustomChannels =
                    ListRow(headerItemCustomChannels, listRowAdapterCustomChannels)
                rowsAdapter.add(listRowCustomChannels)

                loadCustomChannels()

                // Setting the adapter swaps in the whole row set at once. The spinner shown before
                // the fetch is hidden here on every path, including after the error dialog.
                adapter = rowsAdapter
                progressBarManager.hide()
            }
        }
    }

    private fun setupEventListeners() {
        setOnItemViewClickedListener(ItemViewClickedListener())
        setOnItemViewSelectedListener(ItemViewSelectedListener())
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    private inner class UpdateBackgroundTask : TimerTask() {
        override fun run() {
            mHandler.post { updateBackground(mBackgroundUri) }
        }
    }

    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            if (item is IPTVChannel) {
                // -20 marks the configuration card appended by loadCustomChannels.
                if (item.id == -20L) {
                    val intent = Intent(activity!!, CustomChannels::class.java)
                    startActivity(intent)
                } else {
                    // Passes the clicked row's header name as the group title, so a channel opened
                    // from the bookmarks row carries the bookmarks label rather than its playlist
                    // group.
                    onIPTVChannelClick(item, rowViewHolder.row.headerItem.name)
                }
            } else if (item is String) {
                if (item == "Try Reload") {
                    loadRows()
                } else if (item.contains(getString(R.string.error_fragment))) {
                    val intent = Intent(activity!!, IptvBrowseErrorActivity::class.java)
                    startActivity(intent)
                } else {
                    Toast.makeText(activity!!, item, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun onIPTVChannelClick(channel: IPTVChannel, groupTitle: String) {
        val url = channel.videoUrl

        //play the video now
        Log.d(TAG, "Start Playing URL: $url")
        val intent = Intent(requireActivity(), IptvPlayer::class.java)
        // Passes only the id, the group title and the mode; the video URL read above is used just
        // for logging.
        intent.putExtra(IptvPlayer.CHANNEL_ID, channel.id)
        intent.putExtra(IptvPlayer.GROUP_TITLE, groupTitle)
        intent.putExtra(IptvPlayer.STANDALONE, isStandalone)
        startActivity(intent)
    }

    private inner class ItemViewSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?, item: Any?,
            rowViewHolder: RowPresenter.ViewHolder, row: Row
        ) {
        }
    }

    private inner class PreferenceChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences?,
            key: String?
        ) {
            // Only a change to the playlist_url key triggers a full reload; other preference
            // changes are ignored.
            if (key == "playlist_url") loadRows()
        }
    }

    /**
     * Glide loads the image center-cropped at screen size and hands it to BackgroundManager,
     * falling back to mDefaultBackground if loading fails.
     */
    private fun updateBackground(uri: String?) {
        val width = mMetrics.widthPixels
        val height = mMetrics.heightPixels
        Glide.with(requireActivity())
            .load(uri)
            .centerCrop()
            .error(mDefaultBackground)
            .into(object : SimpleTarget<Drawable?>(width, height) {
                override fun onResourceReady(
                    drawable: Drawable,
                    transition: Transition<in Drawable?>?
                ) {
                    mBackgroundManager.drawable = drawable
                }
            })
        mBackgroundTimer?.cancel()
    }

    private fun startBackgroundTimer() {
        // Debounces updates: each call cancels any pending update and schedules one new update 300
        // ms later. For calls at 0, 100 and 250 ms, only the last fires, at 550 ms.
        mBackgroundTimer?.cancel()
        mBackgroundTimer = Timer()
        mBackgroundTimer!!.schedule(UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY.toLong())
    }

    /**
     * Plain text tile for string items such as the retry entry. onBindViewHolder casts the item to
     * String, so only strings belong in adapters that use this presenter.
     */
    inner class GridItemPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val view = TextView(parent.context)
            // The size is in raw pixels, 200 by 200, with no density scaling.
            view.layoutParams = ViewGroup.LayoutParams(GRID_ITEM_WIDTH, GRID_ITEM_HEIGHT)
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.default_background))
            view.setTextColor(Color.WHITE)
            view.gravity = Gravity.CENTER
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            (viewHolder.view as TextView).text = item as String
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
    }

    companion object {
        private const val TAG = "IptvFragment"

        private const val BACKGROUND_UPDATE_DELAY = 300
        private const val GRID_ITEM_WIDTH = 200
        private const val GRID_ITEM_HEIGHT = 200
        internal const val NUM_ROWS = 1
        private const val NUM_COLS = 15
        /**
         * Argument keys read in onActivityCreated.
         */
        private const val STANDALONE = "STANDALONE"
        private const val CUSTOM_TITLE = "CUSTOM_TITLE"
    }
}
