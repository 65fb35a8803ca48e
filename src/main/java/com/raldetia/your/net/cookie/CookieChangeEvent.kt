/*
 * Carries a cookie name and its new value, posted on EventBus by CookieManager.
 */
package com.raldetia.your.net.cookie

class CookieChangeEvent(val cookieName: String,  val cookieValue:String?) {
}
