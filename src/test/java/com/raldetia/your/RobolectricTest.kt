package com.raldetia.your

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.raldetia.your.net.Net
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric makes a new AngApplication for each test in one JVM, and its onCreate installs the
 * default EventBus, which EventBus allows once: each test clears it when it ends.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RobolectricTest {
    companion object {
        /**
         * The API host of every test, on this machine; Net reads its address once. Each test starts
         * with an empty queue that answers 404, as if no server were there.
         */
        val api = MockWebServer().apply {
            // The property is set once per JVM, before any test reaches Net.
            start()
            System.setProperty(Net.HELPER.API_URL_PROPERTY, url("/").toString())
        }
    }

    /**
     * init runs for each test instance, before any screen starts a location lookup.
     */
    init {
        // The location lookup goes to a closed port of this machine instead of its public host.
        System.setProperty("your.location.url", "http://127.0.0.1:9/json")
    }

    @Before
    fun resetApi() {
        // A fresh dispatcher per test drops any answers queued, or custom dispatcher set, by an
        // earlier test.
        api.dispatcher = QueueDispatcher().apply { setFailFast(true) }
    }

    val app: AngApplication get() = RuntimeEnvironment.getApplication() as AngApplication

    @After
    fun clearDefaultEventBus() {
        // The static default instance is nulled by reflection so that the next onCreate can
        // install it again.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lays the server list out so that its rows exist, and returns the row views by adapter position. */
    fun rows(list: Activity): Map<Int, View> {
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        // A fixed 480 by 2000 size lays out the rows; rows that do not fit are missing from the
        // map.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 2000)
        // Keys are adapter positions, not child indexes, so recycled or shifted children still map
        // right.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.associateBy { recycler.getChildAdapterPosition(it) }
    }

    /** Runs the main looper, its clock and other threads on for up to 10 s until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        // 200 rounds of 50 ms looper clock and 50 ms real sleep give up to 10 s of each; the sleep
        // lets background threads progress.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The looper is always advanced once before the first check.
            if (condition()) return
            Thread.sleep(50)
        }
        fail("condition not met in time")
    }
}
