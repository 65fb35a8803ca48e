package com.raldetia.your

import android.os.Looper
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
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
    init {
        // The location lookup goes to a closed port of this machine instead of its public host.
        System.setProperty("your.location.url", "http://127.0.0.1:9/json")
    }

    val app: AngApplication get() = RuntimeEnvironment.getApplication() as AngApplication

    @After
    fun clearDefaultEventBus() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, its clock and other threads on for up to 10 s until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(50)
        }
        fail("condition not met in time")
    }
}
