/*
 * Classifies any throwable into an ApiException with an error code and a user-facing message; the
 * first matching branch wins, and unmatched types fall back to the unknown code.
 */
package com.raldetia.your.net.exception

import com.google.gson.JsonParseException

import java.net.ConnectException
import java.text.ParseException

import org.json.JSONException

import retrofit2.HttpException

object ExceptionEngine {

    private const val UNAUTHORIZED = 401
    private const val REQUEST_TIMEOUT = 408
    private const val INTERNAL_SERVER_ERROR = 500

    private const val FORBIDDEN = 403
    private const val NOT_FOUND = 404
    private const val BAD_GATEWAY = 502
    private const val SERVICE_UNAVAILABLE = 503
    private const val GATEWAY_TIMEOUT = 504

    fun handleException(e: Throwable): ApiException {
        val apiException: ApiException
        when (e) {
            is HttpException -> {
                apiException = ApiException(e, ERROR.HTTP_ERROR)
                // Every HTTP status, listed or not, gets the same generic network message; the
                // status itself is kept only inside the wrapped cause.
                when (e.code()) {
                    UNAUTHORIZED, FORBIDDEN, NOT_FOUND, REQUEST_TIMEOUT,
                    GATEWAY_TIMEOUT, INTERNAL_SERVER_ERROR, BAD_GATEWAY,
                    SERVICE_UNAVAILABLE -> apiException.msg = "网络错误"
                    else -> apiException.msg = "网络错误"
                }
            }

            is BusinessException -> {
                // The server's own code is kept, so a business code of -1 stays -1 and matches
                // ERROR.NOT_LOGIN downstream.
                apiException = ApiException(e, e.code)
                apiException.businessException = true
                apiException.msg = e.msg
            }

            is JsonParseException, is JSONException, is ParseException -> {
                // Gson, org.json and java.text parse failures all map to PARSE_ERROR.
                apiException = ApiException(e, ERROR.PARSE_ERROR)
                apiException.msg = "解析错误"
            }

            is ConnectException -> {
                apiException = ApiException(e, ERROR.NETWORK_ERROR)
                apiException.msg = "网络连接失败"
            }

            else -> {
                // Covers anything else, including socket timeouts, which are not ConnectException.
                apiException = ApiException(e, ERROR.UNKNOWN)
                apiException.msg = "网络出错"
            }

        }
        return apiException
    }
}
