/*
 * Runs a full-screen IPTV player activity that takes a group title and channel id from intent
 * extras or from a path-style data URI, loads the channel lists, and plays the chosen stream
 * through libVLC into a VLCVideoLayout hosted in Compose. All lists live in allGroupedChannels,
 * keyed by group title in insertion order, and currentGroupChannels points at one of them for
 * next, previous and typed-number navigation. loadData starts the first channel; later switches go
 * through setChannel or setChannelAndGroup into onChannelChange, which resets the overlay state
 * and hands new media to the player. Remote keys are routed through processKey, while libVLC
 * events and coroutine timers only write the Compose state fields that drive the overlays.
 */
package ir.calrato.omidiptv.feature.iptv.view.pages

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import ir.calrato.omidiptv.core.ui.theme.OmidiptvTheme
import ir.calrato.omidiptv.data.iptv.ApiClient
import ir.calrato.omidiptv.data.iptv.models.IPTVChannel
import ir.calrato.omidiptv.data.iptv.repository.IptvBookmarksRepository
import ir.calrato.omidiptv.data.iptv.repository.IptvCustomChannelsRepository
import ir.calrato.omidiptv.feature.iptv.R
import ir.calrato.omidiptv.utility.LocaleHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import java.io.IOException

/**
 * The lifecycle creates libVLC, the player and the layout in onCreate, attaches and plays in
 * onStart, stops and detaches in onStop, and releases both native objects in onDestroy, so the
 * player fields are non-null from onCreate until onDestroy.
 */
class IptvPlayer : ComponentActivity() {

    companion object {
        /**
         * Intent extra keys read in onCreate: STANDALONE skips loading channels from ApiClient,
         * and the other two pick the starting group and channel when the intent carries no data
         * URI.
         */
        const val STANDALONE = "STANDALONE"
        const val GROUP_TITLE = "GROUP_TITLE"
        const val CHANNEL_ID = "CHANNEL_ID"
    }

    private var isStandalone: Boolean = false
    private var groupTitle: String? = null
    /**
     * Set to -1 when the extra is missing; loadData then starts nothing unless some channel in the
     * group has id -1.
     */
    private var channelId: Long? = null

    private lateinit var bookmarkService: IptvBookmarksRepository

    // Channels
    private var allChannels = listOf<IPTVChannel>()
    /**
     * Maps group title to channel list. mutableMapOf keeps insertion order, and that order sets
     * both the menu layout and the flat indexes used for scrolling.
     */
    var allGroupedChannels = mutableMapOf<String, List<IPTVChannel>>()
    private var currentGroupChannels: List<IPTVChannel> = listOf()
    /**
     * After loadData this is the same list object stored under the bookmarks key, so edits made by
     * toggleBookmark are also seen through the map.
     */
    private var favoriteChannels: MutableList<IPTVChannel> = mutableListOf()
    /**
     * Searched by applyNavNumber for numbers from 100000 to 199999, and stored as the custom
     * channels group.
     */
    private var customChannels: MutableList<IPTVChannel> = mutableListOf()

    // VLC Properties
    private var mLibVLC: LibVLC? = null
    private var mMediaPlayer: MediaPlayer? = null
    private var mVideoLayout: VLCVideoLayout? = null

    // Player UI properties
    var channel = mutableStateOf(IPTVChannel())
    /**
     * Holds codec, resolution and frame-rate text rebuilt by refreshMediaInfo on each TimeChanged
     * event; it is cleared on every channel change.
     */
    private var mediaInfo = mutableStateOf("")
    private var isBookmarked = mutableStateOf(false)
    private var showChannelMenu = mutableStateOf(false)
    /**
     * Starts visible. showControls and hideControls write it, and a pending controlTimeout job
     * clears it when it fires.
     */
    private var showPlayerControls = mutableStateOf(true)
    /**
     * At most one pending hide job is kept, because each showControls call cancels the previous
     * job before it starts a new one.
     */
    private var controlTimeout: Job? = null

    // Nav Number Properties
    private var navNumber = mutableStateOf("")
    private var navNumberTimer: Job? = null

    // First Resume
    private var firstResume = true

    // Media events
    private var isPlaying = mutableStateOf(true)

    // Buffer properties
    var isWaiting = mutableStateOf(false)
    /**
     * Reset on each channel change, so only the first full buffer of a new stream hides the
     * loading overlay; later buffering events leave isWaiting unchanged.
     */
    private var isFirstBuffering = true

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("IptvPlayer", "onCreate")
        super.onCreate(savedInstanceState)
        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        isStandalone = intent.getBooleanExtra(STANDALONE, false)
        bookmarkService = IptvBookmarksRepository(baseContext)

        enableEdgeToEdge()

        setContent {
            OmidiptvTheme {
                PlayerBody()
            }
        }

        // Server address
        ApiClient.INSTANCE.setServerAddress(
            PreferenceManager.getDefaultSharedPreferences(baseContext).getString(
                "server_address", "http://your_domain:8080"
            )!!
        )

        // Player
        val uri = intent.data
        Log.d("IPTV Player", uri.toString())

        // With no data URI, the extras decide where playback starts. Otherwise the URI string is
        // split on '/' and must give at least eight parts, or the index access below throws.
        if (uri == null) {
            // Player started from within the app by user itself
            groupTitle = intent.getStringExtra(GROUP_TITLE)
            channelId = intent.getLongExtra(CHANNEL_ID, -1)
        } else {
            // Player started by other app
            val parts = "$uri".split("/")
            // The '//' after the scheme gives an empty part at index 1 and the host at index 2, so
            // index 5 is the third path segment and index 7 the fifth. The fifth segment must be
            // numeric, or toLong throws.
            val group = parts[5]
            val channel = parts[7]

            Log.d("IPTV Player", "group: $group | channel: $channel")

            groupTitle = group
            channelId = channel.toLong()
        }

        // Init VLC
        val options = arrayListOf("-vvv") // Verbose logging

        // A new LibVLC and player are built on each creation. The layout is created here so that
        // PlayerBody's AndroidView hosts the same instance the player attaches to.
        mLibVLC = LibVLC(this, options)
        mMediaPlayer = MediaPlayer(mLibVLC)
        mVideoLayout = VLCVideoLayout(this)
    }

    override fun onStart() {
        Log.d("IptvPlayer", "onStart")
        super.onStart()

        // Bind the MediaPlayer to a VLCVideoLayout
        mMediaPlayer!!.attachViews(mVideoLayout!!, null, false, false)

        // Views are attached before the listener is set and play is called. onStop detaches them,
        // so every start has to attach them again.
        try {
            registerMediaPlayerEvents()
        } catch (e1: IOException) {
            throw RuntimeException("Invalid media url.")
        }
        mMediaPlayer!!.play()
    }

    override fun onResume() {
        Log.d("IptvPlayer", "onResume")
        super.onResume()

        // The first resume is skipped because loadData starts the initial channel. Later resumes
        // reload the current channel after 3 s, since onStop stopped the player; a destroy before
        // then cancels the reload.
        if (!firstResume) {
            Log.d("IptvPlayer", "Not first resume. doing set channel.")

            lifecycleScope.launch {
                delay(3000)
                withContext(Dispatchers.Main) {
                    setChannel(channel.value)
                }
            }
        } else {
            Log.d("IptvPlayer", "This is first resume.")
            firstResume = false
        }
    }

    override fun onStop() {
        Log.d("IptvPlayer", "onStop")
        super.onStop()

        // Because the player is stopped here, a later onResume reloads the channel; detaching
        // pairs with attachViews in onStart.
        mMediaPlayer!!.stop()
        mMediaPlayer!!.detachViews()
    }

    override fun onDestroy() {
        Log.d("IptvPlayer", "onDestroy")
        super.onDestroy()
        // The player is released before the LibVLC instance it was built from.
        mMediaPlayer!!.release()
        mLibVLC!!.release()
    }

    /**
     * Resets per-channel UI state before the stream switches: the bookmark flag is re-read, the
     * typed number is cleared, the controls stay up with no timeout (-1), the loading cover shows
     * and buffering counts as first again. The media swap then runs in a coroutine on the Default
     * dispatcher, off the main thread, using a new scope on each call.
     */
    private fun onChannelChange(channel: IPTVChannel) {
        isBookmarked.value = bookmarkService.isBookmarkedChannel(channel)
        mediaInfo.value = ""
        clearNavNumber()
        showControls(-1)
        isWaiting.value = true
        isFirstBuffering = true

        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            val m = Media(mLibVLC, Uri.parse(channel.videoUrl))
            mMediaPlayer!!.media = m
            // The local Media handle is released once the player has been given it, and play
            // starts the new stream.
            m.release()

            play()

        }
    }

    /**
     * Builds allGroupedChannels in a fixed order: bookmarks, then the groups returned by
     * groupIPTVChannels, then custom channels. It then selects the starting group and channel. In
     * standalone mode allChannels stays empty, so bookmarks can come only from custom channels and
     * the grouping gets an empty list.
     */
    private suspend fun loadData() {
        // Load all channels
        if (!isStandalone) {
            allChannels = ApiClient.INSTANCE.getAllIPTVChannels(this)
        }

        // Load all bookmarks
        val bookmarksRepository = IptvBookmarksRepository(baseContext)
        // With no bookmarks, favoriteChannels keeps its empty list, but the bookmarks key is still
        // added; the menu skips it because it has no rows.
        if (bookmarksRepository.size() > 0) {
            val bookmarkIds = bookmarksRepository.channelIds
            // Bookmarked server channels come first, followed by bookmarked custom channels.
            favoriteChannels = allChannels.filter { it.id in bookmarkIds }.toMutableList()
            favoriteChannels.addAll(
                IptvCustomChannelsRepository(baseContext)
                    .customChannels
                    .filter { it.id in bookmarkIds }
            )
        }
        allGroupedChannels[getString(R.string.iptv_bookmarks)] = favoriteChannels

        // Load other channels
        allGroupedChannels.putAll(
            ApiClient.INSTANCE.groupIPTVChannels(
                baseContext,
                allChannels,
                true,
                getString(R.string.iptv_all_channels),
                getString(R.string.iptv_ungrouped_channels)
            )
        )

        // Load custom channels
        val customChannelsService = IptvCustomChannelsRepository(baseContext)
        if (customChannelsService.size() > 0) {
            customChannels = customChannelsService.customChannels.toMutableList()
        }
        allGroupedChannels[getString(R.string.iptv_custom_channels)] = customChannels

        // Set current group
        currentGroupChannels = allGroupedChannels[groupTitle]!!

        // Set initial Channel
        val initialChannel = currentGroupChannels.find { it.id == channelId }
        // groupTitle must be one of the keys built above, or the !! lookup just before this
        // throws. If channelId matches no channel in that group, nothing starts playing and
        // channel keeps its default value.
        if (initialChannel != null) {
            channel.value = initialChannel
            onChannelChange(channel.value)
        }
    }

    /**
     * Closes the menu and switches currentGroupChannels when the group differs; the new title must
     * be a map key or !! throws. The channel is compared by number, not by identity, so choosing
     * the playing number from another group changes the group but keeps the stream and shows the
     * controls for 5 s.
     */
    internal fun setChannelAndGroup(channel: IPTVChannel, groupTitle: String) {
        showChannelMenu.value = false
        // Change Group
        if (groupTitle != this.groupTitle) {
            currentGroupChannels = allGroupedChannels[groupTitle]!!

            this.groupTitle = groupTitle
        }

        if (channel.number == this.channel.value.number) {
            // If channel number is the same, don't change channel and show controls.
            showControls(5)
        } else setChannel(channel)
    }

    /**
     * The state is written first so that Compose shows the new title while onChannelChange loads
     * the stream.
     */
    internal fun setChannel(channel: IPTVChannel) {
        // Change channel
        this.channel.value = channel
        onChannelChange(this.channel.value)
    }

    // Next channel
    private fun nextChannel() {
        // Move forward channel
        var newChannelNumber = currentGroupChannels.indexOf(channel.value)
        // Wraps from the last channel to the first: in a group of 4, index 3 goes to index 0. If
        // the playing channel is not in the current group, indexOf returns -1, which also lands on
        // index 0. An empty group makes the [0] access throw.
        if (newChannelNumber < currentGroupChannels.size - 1) {
            // Next channel
            val newChannel = currentGroupChannels[++newChannelNumber]
            setChannel(newChannel)
        } else {
            // First channel
            val newChannel = currentGroupChannels[0]
            setChannel(newChannel)
        }
    }

    // Previous channel
    private fun previousChannel() {
        // Move back channel
        var newChannelNumber = currentGroupChannels.indexOf(channel.value)
        // Wraps from the first channel to the last: in a group of 4, index 0 goes to index 3. An
        // index of -1, meaning the channel is not in the group, also goes to the last entry.
        if (newChannelNumber > 0) {
            // Prev Channel
            val newChannel = currentGroupChannels[--newChannelNumber]
            setChannel(newChannel)
        } else {
            // Last channel
            val newChannel = currentGroupChannels[currentGroupChannels.size - 1]
            setChannel(newChannel)
        }
    }

    /**
     * Every getString call in this activity, including the group keys, resolves against the
     * context that LocaleHelper returns here.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.INSTANCE.onAttach(newBase))
    }

    // Player Control
    private fun play() {
        mMediaPlayer!!.play()
    }

    private fun pause() {
        mMediaPlayer!!.pause()
    }

    private fun playPause() {
        if (mMediaPlayer!!.isPlaying) pause()
        else play()
    }

    private fun stop() {
        mMediaPlayer!!.stop()
    }

    /**
     * A timeSec of -1 keeps the controls shown with no hide job. Any other value hides them after
     * timeSec * 1000 ms; for example, 5 gives 5000 ms. The earlier job is cancelled first, so the
     * latest call decides when the controls hide.
     */
    internal fun showControls(timeSec: Long = 5) {
        showPlayerControls.value = true
        controlTimeout?.cancel()
        if (timeSec != -1L) {
            controlTimeout = CoroutineScope(Dispatchers.Default).launch {
                delay(timeSec * 1000)
                showPlayerControls.value = false
            }
        }
    }

    internal fun hideControls() {
        showPlayerControls.value = false
        controlTimeout?.cancel()
        controlTimeout = null
    }

    /**
     * A video track id of -1 returns early and keeps the previous text. Otherwise the codec string
     * is cut at its first '-', and the frame rate is split into thousands: frameRateNum 25000
     * gives "25.0" and 29970 gives "29.970". A 1920x1080 h264 track therefore shows "h264
     * 1920x1080 25.0fps".
     */
    private fun refreshMediaInfo() {
        if (mMediaPlayer!!.videoTrack == -1) {
            Log.d("RefreshMediaInfo", "current video track is null.")
            return
        } else {
            val track = mMediaPlayer!!.currentVideoTrack
            val res = "${track.width}x${track.height}"
            val codec = track.codec.split("-")[0]
            val fps = "${track.frameRateNum / 1000}.${track.frameRateNum % 1000}"
            mediaInfo.value = "$codec $res ${fps}fps"
            return
        }
    }


    // Nav Number Functions
    private fun clearNavNumber() {
        navNumber.value = ""
        navNumberTimer?.cancel()
        navNumberTimer = null
    }

    /**
     * Resolves the typed number in this order. If it equals the playing number, the controls are
     * shown. A number from 100000 to 199999 searches custom channels and switches to that group.
     * Other numbers try the current group, then all channels, switching to the all-channels group.
     * If nothing matches, a toast is shown. For example, 105 missing from the current group but
     * present in allChannels selects the all-channels group.
     */
    internal fun applyNavNumber() {
        if (navNumber.value != "") {
            if (navNumber.value == channel.value.number.toString()) {
                clearNavNumber()
                showControls(timeSec = 5)
            } else {
                // toInt cannot overflow here, because addNavNumberDigit stops at seven digits, and
                // 9999999 fits in an Int.
                val number = navNumber.value.toInt()
                // Find new channel
                if (number in 100000..199999) {
                    val nChannel = customChannels.find { it.number == number }
                    nChannel?.let {
                        setChannelAndGroup(
                            it,
                            getString(R.string.iptv_custom_channels)
                        )
                    }
                } else {
                    val nChannel = currentGroupChannels.find { it.number == number }
                    if (nChannel != null) {
                        setChannel(nChannel)
                    } else {
                        val anyNChannel =
                            allChannels.find { it.number == number }
                        if (anyNChannel != null) {
                            setChannelAndGroup(
                                anyNChannel,
                                getString(R.string.iptv_all_channels)
                            )
                        } else {
                            Toast.makeText(
                                baseContext,
                                getString(R.string.iptv_channel_not_found),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            clearNavNumber()
                        }
                    }
                }
            }
        }
    }

    /**
     * A digit is added only while the text has at most six characters, so seven digits is the
     * most. Each digit restarts the 3 s timer: pressing 1, 2 and 3 within a second applies 123
     * about three seconds after the 3.
     */
    private fun addNavNumberDigit(digit: Int) {
        if (navNumber.value.length <= 6) {
            navNumber.value += digit
            navNumberTimer?.cancel()
            // The timer waits on Default and switches to Main to apply the number, because
            // applying it changes UI state and may show a toast.
            navNumberTimer = CoroutineScope(Dispatchers.Default).launch {
                delay(3000)
                withContext(Dispatchers.Main) {
                    applyNavNumber()
                }
            }
        }
    }

    /*
      This Listener Will Listen To Player State Changes, Such As Opening, Buffering, Etc.
     */
    private fun registerMediaPlayerEvents() {
        // setEventListener sets a single listener, so registering again on every onStart still
        // leaves just one.
        mMediaPlayer!!.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Opening -> {
                    Log.d("Media Player", "On Opening")
                    // Every time the player opens a stream, the loading cover shows again.
                    isWaiting.value = true
                }
                MediaPlayer.Event.Playing -> {
                    Log.d("Media Player", "On Playing")
                    isPlaying.value = true
                }

                MediaPlayer.Event.Buffering -> {
                    Log.d("Media Player", "On Buffering")
                    Log.d("Media Player Buffer", "${event.buffering}")

                    // Only the first event reporting 100% after a channel change clears the cover,
                    // and the flag stops later events from posting again.
                    if (isFirstBuffering && event.buffering == 100f) {
                        isFirstBuffering = false
                        CoroutineScope(Dispatchers.Default).launch {
                            withContext(Dispatchers.Main) {
                                isWaiting.value = false
                            }
                        }
                    }
                }

                MediaPlayer.Event.EndReached -> {
                    Log.d("Media Player", "On EndReached")
                    // When a stream reaches its end, the activity closes.
                    this.finish()
                }

                MediaPlayer.Event.Paused -> {
                    Log.d("Media Player", "On Paused")
                    isPlaying.value = false
                }

                MediaPlayer.Event.Stopped -> {
                    Log.d("Media Player", "On Stopped")
                }

                MediaPlayer.Event.EncounteredError -> {
                    Log.d("Media Player", "On Error")
                }

                MediaPlayer.Event.TimeChanged -> {
                    // Runs on each time tick, so the info fills in as soon as a video track
                    // exists.
                    refreshMediaInfo()
                }
            }
        }
    }

    // Handling key press
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Keys that processKey consumes stop here; all others, including Back when there is
        // nothing left to close, go to default handling.
        if (processKey(keyCode)) return true

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Returns true only for keys it handles. While the channel menu is open, the arrows and center
     * fall through to false, so focus moves and clicks reach the list. Each Back press closes one
     * layer: first the menu, then the typed number, then the controls.
     */
    private fun processKey(keyCode: Int): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_INFO -> {
                showControls(5)
                return true
            }

            KeyEvent.KEYCODE_CHANNEL_UP -> {
                nextChannel()
                return true
            }

            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                previousChannel()
                return true
            }

            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                Log.d("KeyDown", "KeyEvent.KEYCODE_DPAD_(Arrow)")
                if (!showChannelMenu.value) {
                    showControls(5)
                    return true
                }
            }

            KeyEvent.KEYCODE_DPAD_CENTER -> {
                Log.d("KeyDown", "KeyEvent.KEYCODE_DPAD_CENTER")
                if (navNumber.value != "") {
                    applyNavNumber()
                    return true
                } else if (!showChannelMenu.value) {
                    showChannelMenu.value = true
                    return true
                }
            }

            KeyEvent.KEYCODE_BACK -> {
                if (showChannelMenu.value) {
                    showChannelMenu.value = false
                    return true
                } else if (navNumber.value != "") {
                    clearNavNumber()
                    return true
                } else if (showPlayerControls.value) {
                    hideControls()
                    return true
                }
            }

            KeyEvent.KEYCODE_0,
            KeyEvent.KEYCODE_1,
            KeyEvent.KEYCODE_2,
            KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4,
            KeyEvent.KEYCODE_5,
            KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_7,
            KeyEvent.KEYCODE_8,
            KeyEvent.KEYCODE_9 -> {
                // KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the
                // digit: KEYCODE_7 minus KEYCODE_0 is 7.
                addNavNumberDigit(keyCode - KeyEvent.KEYCODE_0)
                return true
            }

            else -> Log.d("KeyDown", "Key Code: $keyCode")
        }

        return false
    }

    // Channel Bookmark Actions
    private fun loadIsBookmark() {
        isBookmarked.value = bookmarkService.isBookmarkedChannel(channel.value)
    }

    /**
     * Updates the repository, the favorites list and its map entry together. On removal, it
     * switches to the all-channels or custom-channels group, so currentGroupChannels no longer
     * points at the list just edited. Because the number is unchanged, setChannelAndGroup only
     * shows the controls, and playback continues.
     */
    private fun toggleBookmark() {
        if (isBookmarked.value) {
            bookmarkService.unbookmark(channel.value)
            favoriteChannels.remove(channel.value)
            allGroupedChannels[getString(R.string.iptv_bookmarks)] = favoriteChannels

            if (!channel.value.isCustom) {
                setChannelAndGroup(channel.value, getString(R.string.iptv_all_channels))
            } else {
                setChannelAndGroup(channel.value, getString(R.string.iptv_custom_channels))
            }

            loadIsBookmark()
        } else {
            bookmarkService.bookmark(channel.value)
            favoriteChannels.add(channel.value)
            allGroupedChannels[getString(R.string.iptv_bookmarks)] = favoriteChannels

            loadIsBookmark()
        }
    }

    /**
     * Layers are drawn in Box order: video, loading cover, typed number, channel menu, then the
     * controls on top. The LaunchedEffect keyed on Unit runs loadData once when PlayerBody enters
     * composition.
     */
    @Composable
    fun PlayerBody() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.BottomStart
        ) {
            // The VLC view cannot be rendered in preview mode
            if (!LocalInspectionMode.current) {
                // factory hands Compose the activity's own layout, the same view the player
                // attaches to in onStart.
                AndroidView(
                    factory = { mVideoLayout!! },
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Loading overlay
            if (isWaiting.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            // Typed channel number
            if (navNumber.value != "") {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(30.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    Column(
                        modifier = Modifier
                            .background(Color(0xC3000000))
                            .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 4.dp)
                    ) {
                        Text(
                            text = navNumber.value,
                            color = Color.White,
                            fontSize = 40.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }

            AnimatedVisibility(
                visible = showChannelMenu.value,
                enter = fadeIn(animationSpec = tween(200)),
                exit = fadeOut(animationSpec = tween(500))
            ) {
                ChannelsMenu()
            }

            AnimatedVisibility(
                visible = showPlayerControls.value,
                enter = fadeIn(animationSpec = tween(500)),
                exit = fadeOut(animationSpec = tween(500))
            ) {
                PlayerControls(
                    groupTitle = groupTitle,
                    channelTitle = "${channel.value.number} - ${channel.value.title}",
                    isWaiting = isWaiting.value,
                    mediaInfo = mediaInfo.value,
                    isBookmarked = isBookmarked.value,
                    onToggleBookmark = { toggleBookmark() }
                )
            }
        }

        LaunchedEffect(Unit) {
            loadData()
        }
    }

    /**
     * Apart from what is passed in, the two skip buttons read showPlayerControls and navNumber
     * directly. Arrow keys on any of the three buttons restart the 5 s hide timer, and the
     * next-channel button takes focus when the bar appears.
     */
    @Composable
    fun PlayerControls(
        groupTitle: String? = null,
        channelTitle: String? = null,
        isWaiting: Boolean = false,
        mediaInfo: String? = null,
        isBookmarked: Boolean = false,
        onToggleBookmark: () -> Unit
    ) {
        // Read so that the previous and next icons are swapped under right-to-left layout; the
        // click actions stay the same.
        val layoutDirection = LocalLayoutDirection.current
        val focusRequester = remember { FocusRequester() }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0, 0, 0, 220))
                .padding(horizontal = 48.dp, vertical = 32.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column {
                    if (groupTitle != null) {
                        Text(
                            text = groupTitle,
                            modifier = Modifier,
                            color = Color(100, 100, 100, 255),
                            fontSize = 16.sp
                        )
                    }
                    if (channelTitle != null) {
                        // Forced left-to-right so that "number - title" keeps the number first in
                        // right-to-left locales.
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            Text(text = channelTitle)
                        }
                    }
                }

                Spacer(Modifier.weight(1f))

                Column(horizontalAlignment = Alignment.End) {
                    if (mediaInfo != null) {
                        Text(
                            text = mediaInfo,
                            color = Color(180, 180, 180, 255),
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.height(6.dp))
                    }

                    Row {
                        OutlinedButton(
                            onClick = { onToggleBookmark() },
                            modifier = Modifier
                                .height(38.dp)
                                .onKeyEvent { event ->
                                    // Arrow keys keep the controls visible
                                    if (mutableListOf(
                                            KeyEvent.KEYCODE_DPAD_UP,
                                            KeyEvent.KEYCODE_DPAD_DOWN,
                                            KeyEvent.KEYCODE_DPAD_RIGHT,
                                            KeyEvent.KEYCODE_DPAD_LEFT
                                        ).contains(event.nativeKeyEvent.keyCode)
                                    ) {
                                        showControls()
                                    }
                                    // Returning false leaves the key to focus navigation and to
                                    // the activity.
                                    false
                                }
                        ) {
                            Icon(
                                imageVector = if (isBookmarked) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                                contentDescription = null
                            )
                        }

                        Spacer(Modifier.width(4.dp))

                        // showPlayerControls can be false here while the bar is still fading out.
                        // A click then opens the menu, or applies a typed number, instead of
                        // skipping.
                        OutlinedButton(
                            onClick = {
                                if (!showPlayerControls.value) {
                                    if (navNumber.value == "") {
                                        showChannelMenu.value = true
                                    } else {
                                        applyNavNumber()
                                    }
                                } else if (navNumber.value == "") {
                                    previousChannel()
                                } else {
                                    applyNavNumber()
                                }
                            },
                            modifier = Modifier
                                .height(38.dp)
                                .onKeyEvent { event ->
                                    if (mutableListOf(
                                            KeyEvent.KEYCODE_DPAD_UP,
                                            KeyEvent.KEYCODE_DPAD_DOWN,
                                            KeyEvent.KEYCODE_DPAD_RIGHT,
                                            KeyEvent.KEYCODE_DPAD_LEFT
                                        ).contains(event.nativeKeyEvent.keyCode)
                                    ) {
                                        showControls()
                                    }
                                    false
                                }
                        ) {
                            Icon(
                                imageVector = if (layoutDirection == LayoutDirection.Rtl) Icons.Default.SkipNext else Icons.Default.SkipPrevious,
                                contentDescription = null
                            )
                        }

                        Spacer(Modifier.width(4.dp))

                        OutlinedButton(
                            onClick = {
                                if (!showPlayerControls.value) {
                                    if (navNumber.value == "") {
                                        showChannelMenu.value = true
                                    } else {
                                        applyNavNumber()
                                    }
                                } else if (navNumber.value == "") {
                                    nextChannel()
                                } else {
                                    applyNavNumber()
                                }
                            },
                            modifier = Modifier
                                .height(38.dp)
                                .onKeyEvent { event ->
                                    if (mutableListOf(
                                            KeyEvent.KEYCODE_DPAD_UP,
                                            KeyEvent.KEYCODE_DPAD_DOWN,
                                            KeyEvent.KEYCODE_DPAD_RIGHT,
                                            KeyEvent.KEYCODE_DPAD_LEFT
                                        ).contains(event.nativeKeyEvent.keyCode)
                                    ) {
                                        showControls()
                                    }
                                    false
                                }
                                .focusRequester(focusRequester)
                        ) {
                            Icon(
                                imageVector = if (layoutDirection == LayoutDirection.Rtl) Icons.Default.SkipPrevious else Icons.Default.SkipNext,
                                contentDescription = null
                            )
                        }
                    }
                }
            }
        }

        // Runs each time the bar enters composition, so the next-channel button holds focus
        // whenever the controls appear.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }

    // Position of a channel in the menu, counting the channels of all previous groups
    fun getMenuItemIndexByChannelAndGroup(channel: IPTVChannel, groupTitle: String): Int {
        // groupTitle must be a key, or the final lookup throws. Only channel rows are counted. For
        // example, bookmarks with 3 channels, then all channels with 10, then index 2 in the third
        // group gives 3 + 10 + 2 = 15.
        val groups = allGroupedChannels.keys.toList()
        var index = 0
        for (i in 0 until groups.indexOf(groupTitle)) {
            index += allGroupedChannels[groups[i]]!!.size
        }
        return index + allGroupedChannels[groupTitle]!!.indexOf(channel)
    }

    // Channel List Menu
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun ChannelsMenu() {
        // Lists each non-empty group under a sticky title, and the playing channel's row carries
        // the focus requester. On entry, the list scrolls to that channel, waits 20 ms and
        // requests focus; after that, each newly focused row animates the list to its own flat
        // index.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(30.dp),
            horizontalAlignment = Alignment.End
        ) {
            val firstItemFocusRequester = remember { FocusRequester() }
            val lazyListState = rememberLazyListState()
            val coroutineScope = rememberCoroutineScope()
            // Lets the first focus, which the LaunchedEffect below has already scrolled to, skip
            // the animated scroll.
            var isFirstFocus = true

            LazyColumn(
                modifier = Modifier
                    .background(Color(8, 16, 22, 255))
                    .width(300.dp)
                    .height(380.dp)
                    .padding(20.dp),
                state = lazyListState
            ) {
                allGroupedChannels.keys.forEachIndexed { groupIndex, group ->
                    val channels = allGroupedChannels[group]!!
                    // Empty groups, such as bookmarks with none saved, get neither a header nor
                    // rows.
                    if (channels.isNotEmpty()) {
                        // Group title stays on top while scrolling
                        stickyHeader {
                            Text(
                                text = group,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color(8, 16, 22, 255)),
                                color = Color(160, 160, 160, 255)
                            )
                        }

                        channels.forEachIndexed { channelIndex, channel ->
                            var modifier = Modifier
                                .fillMaxWidth()
                                .height(36.dp)
                                .onFocusChanged {
                                    if (it.isFocused) {
                                        coroutineScope.launch {
                                            if (isFirstFocus) {
                                                isFirstFocus = false
                                            } else {
                                                // Same flat index as
                                                // getMenuItemIndexByChannelAndGroup: the sizes of
                                                // all earlier groups plus this row's position in its
                                                // own group.
                                                val itemIndex = allGroupedChannels.values
                                                    .take(groupIndex)
                                                    .sumOf { list -> list.size } + channelIndex
                                                lazyListState.animateScrollToItem(itemIndex)
                                            }
                                        }
                                    }
                                }
                            // The playing channel gets the initial focus
                            if (channel.number == this@IptvPlayer.channel.value.number && group == groupTitle) {
                                modifier = modifier.then(Modifier.focusRequester(firstItemFocusRequester))
                            }

                            item {
                                // Clicking a row selects its channel and group; picking the
                                // playing number only closes the menu and shows the controls.
                                Box(
                                    modifier = modifier.clickable { setChannelAndGroup(channel, group) },
                                    contentAlignment = Alignment.CenterStart
                                ) {
                                    Text(
                                        text = "${channel.number}. ${channel.title}",
                                        color = Color.White
                                    )
                                }
                            }
                        }
                    }
                }
            }

            LaunchedEffect(Unit) {
                // groupTitle must be non-null here. Scrolling comes first because a lazy list only
                // composes rows near the viewport, so the target row has to exist before its focus
                // requester is used.
                lazyListState.scrollToItem(getMenuItemIndexByChannelAndGroup(channel.value, groupTitle!!))
                delay(20)
                firstItemFocusRequester.requestFocus()
            }
        }
    }
}
