package ir.calrato.omidiptv.feature.iptv.view.pages

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IptvPlayer {

    // Hides the controls again once timeSec seconds have passed.
    fun showControls(timeSec: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            // delay takes milliseconds, so 3 seconds becomes 3000.
            delay(timeSec * 1000)
            // hideControls always runs on the main thread.
            withContext(Dispatchers.Main) {
                hideControls()
            }
        }
    }

    fun hideControls() {
    }
}
