package com.raldetia.your.net.exception

/**
 * Local codes start at 100000 so they stay apart from server business codes, which are negative.
 */
object ERROR {
    /** 未知错误 */
    const val UNKNOWN = 100000

    /** 解析错误 */
    const val PARSE_ERROR = 100001

    /** 网络错误 */
    const val NETWORK_ERROR = 100002

    /** HTTP 错误 */
    const val HTTP_ERROR = 100003

    /** 未登录 */
    const val NOT_LOGIN = -1
}
