/*
 * STAND-IN for libv2ray, the proxy core: a native library that no package registry serves. It
 * carries no traffic. It holds only what the app calls: the version string, and a point that
 * accepts a config when it is a JSON object, then reports itself running until it is stopped.
 * Having moved no bytes, it reports none.
 */
package libv2ray

import org.json.JSONException
import org.json.JSONObject

object Libv2ray {
    /**
     * A fixed text; the real core returns its version.
     */
    fun checkVersionX(): String = "stand-in core (carries no traffic)"

    fun newV2RayPoint(): V2RayPoint = V2RayPoint()
}

class V2RayPoint {
    var configureFileContent: String = ""

    @Volatile
    var isRunning: Boolean = false
        private set

    /** Starts with configureFileContent; throws when that is not a JSON object. */
    @Throws(Exception::class)
    fun runLoop() {
        try {
            JSONObject(configureFileContent)
        } catch (e: JSONException) {
            throw Exception("invalid config: ${e.message}", e)
        }
        isRunning = true
    }

    fun stopLoop() {
        isRunning = false
    }

    /** Bytes carried for the outbound tag in the direction "uplink" or "downlink": none here. */
    fun queryStats(tag: String, direction: String): Long = 0L
}
