/*
 * Sets up the application process at start. onCreate initializes, in order, the SDKs, the default
 * EventBus with its index, the first-run flag, config, auth, the UI-thread handle, the locale, the
 * bundled source asset and the connectivity observer. The companion exposes this instance and the
 * locale to other code, creates one AES key per process along with its encrypted form, and routes
 * work onto the UI thread. CONTEXT and runOnUIThread depend on onCreate having run first.
 */
package com.raldetia.your

import android.os.Handler
import androidx.multidex.MultiDexApplication
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.google.gson.Gson
import com.raldetia.your.event.MyEventBusIndex
import com.raldetia.your.log.L
import com.raldetia.your.model.auth.Auth
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.util.NetConnectivityObserver
import com.raldetia.your.util.crypto.AESUtil
import com.raldetia.your.util.crypto.RSAUtil
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Locale
import me.dozen.dpreference.DPreference
import org.greenrobot.eventbus.EventBus

class AngApplication : MultiDexApplication() {
    companion object {
        lateinit var CONTEXT: AngApplication
        lateinit var CURRENT_LOCALE: Locale
        private lateinit var sUiThread: Thread
        private lateinit var sUiThreadHandler: Handler
        /**
         * Volatile so that a value written inside the lock by the double-checked init below is
         * seen by threads that read it without the lock.
         */
        @Volatile private var cachedEncryptedAesKey: String? = null
        @Volatile private var cachedRawAesKey: ByteArray? = null
        private const val SOURCE_FILE_NAME = "source"
        val GSON: Gson = Gson()

        @Synchronized
        fun getCachedEncryptedAesKey(): String? {
            // The outer test skips locking once the value is set, and the inner test stops two
            // threads that both saw null from encrypting twice; the input is getCachedRawAesKey,
            // so it wraps the same key that the raw getter returns.
            if (cachedEncryptedAesKey == null) {
                synchronized(Companion.javaClass) {
                    if (cachedEncryptedAesKey == null) {
                        cachedEncryptedAesKey =
                            RSAUtil.encrypt(
                                getCachedRawAesKey(),
                                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1NJoIjNUrFYcIIy8dlhG1AkTahgdJ3rBGUuez1P4I6s1aBuMpu0s28YxYcEcSFvbR3UG3IvIkVYYJzbBLAyinjgOu7NgYGWbV6uajwwZ7oSJRifX9YP/enc8tvfb9Q9AykwCWly2+Rvolda1WIIRKHmzH4ZCbri0g69ioO/5WrREXt+SBYfDzZbJB/A8M3iFAarxOgPlyc4wiGgCZYujJym+C0wN230HY1rQLUfDy5xvbMXLvHxrQhFSX1AxRdkyk+nVYyZmRLw2eDnv9pE+6Kbf8RkqmVeH81ZM028SvE9IzjW+ZyknheWq3cS2vpFWIoTCkO5vyeYuK+HpIq6vBwIDAQAB",
                            )
                    }
                }
            }
            return cachedEncryptedAesKey
        }

        /**
         * Creates the key once via AESUtil.getKey and returns the same array afterwards; if getKey
         * returns null, the next call tries again.
         */
        fun getCachedRawAesKey(): ByteArray? {
            if (cachedRawAesKey == null) {
                synchronized(Companion.javaClass) {
                    if (cachedRawAesKey == null) {
                        cachedRawAesKey = AESUtil.getKey()
                    }
                }
            }
            return cachedRawAesKey
        }

        /**
         * Runs work at once when called on the thread that ran onCreate, otherwise posts it to
         * that thread's handler to run later.
         */
        fun runOnUIThread(work: Runnable) {
            val current = Thread.currentThread()
            if (current != sUiThread) {
                sUiThreadHandler.post(work)
            } else {
                work.run()
            }
        }
    }

    val defaultDPreference: DPreference by lazy {
        DPreference(this, "${packageName}_preferences")
    }

    var curIndex = -1

    var firstRun: Boolean = false
        private set

    private lateinit var aSource: Array<String>

    /**
     * With no separator in the asset, "abc" splits to ["abc"], so this gives "" instead of
     * indexing out of range.
     */
    val rawKeyWord: String
        get() = if (aSource.size > 1) aSource[1] else ""

    /**
     * Needs aSource, which is set only when readSource succeeds.
     */
    val rawSource: String
        get() = aSource[0]

    // The asset holds "source|keyword"; the parts are stored in aSource.
    private fun readSource() {
        var ipt: InputStream? = null
        try {
            ipt = assets.open(SOURCE_FILE_NAME)
            val sourceRaw = readStringFromInputStream(ipt)
            // Dropping every char up to ' ' removes a trailing newline that would otherwise end up
            // in the keyword.
            val st = sourceRaw.trim { it <= ' ' }
            aSource = st.split("|")
                .toTypedArray()
        } catch (e: IOException) {
            e.printStackTrace()
            L.error(e)
        } finally {
            try {
                ipt?.close()
            } catch (e: IOException) {
                e.printStackTrace()
                L.error(e)
            }
        }
    }

    private fun readStringFromInputStream(input: InputStream, length: Int = -1): String {
        // With length -1, the buffer is sized by available() and filled by a single read call.
        val data = ByteArray(if (-1 == length) input.available() else length)
        return if (input.read(data) != -1)
            String(data, Charset.defaultCharset())
        else ""
    }

    override fun onCreate() {
        super.onCreate()
        FacebookSdk.sdkInitialize(this)
        AppsFlyerLib.getInstance()

        CONTEXT = this

        // installDefaultEventBus makes EventBus.getDefault() return this index-backed bus, and it
        // throws if a default already exists, so it must precede any getDefault call.
        EventBus.builder()
            .addIndex(MyEventBusIndex())
            .installDefaultEventBus()

        // True when PREF_FIRST_RUN has never been stored.
        firstRun = defaultDPreference.getPrefBoolean("PREF_FIRST_RUN", true)

        AngConfigManager.inject(this)

        // The stored login comes back at each start.
        Auth.validate()

        // onCreate runs on the main thread, so this records that thread, and Handler() binds to
        // its Looper.
        sUiThread = Thread.currentThread()
        sUiThreadHandler = Handler()

        CURRENT_LOCALE = Locale.getDefault()

        readSource()

        NetConnectivityObserver.init(this)
    }
}
