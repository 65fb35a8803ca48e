package com.raldetia.your

import android.os.Looper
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
    val app: AngApplication get() = RuntimeEnvironment.getApplication() as AngApplication

    @After
    fun clearDefaultEventBus() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds; work on other threads gets up to 10 s. */
    fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("condition not met in time")
    }
}
