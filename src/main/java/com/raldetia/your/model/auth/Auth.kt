/*
 * Keeps the session token and current user as process-wide state, mirrored in preferences. Email
 * and guest login store the returned token, then chain getUserInfo, and post AuthEvent(true) only
 * when that profile fetch succeeds. validate restores the token and the cached user from
 * preferences, so it has to run before isLogin means anything after a restart. logout clears
 * memory and preferences and posts AuthEvent(false).
 */
package com.raldetia.your.model.auth

import com.raldetia.your.AngApplication
import com.raldetia.your.log.L
import com.raldetia.your.model.user.User
import com.raldetia.your.net.Net
import com.raldetia.your.net.exception.ApiExceptionTransformer
import com.raldetia.your.net.model.ResponseWrapper
import io.reactivex.rxjava3.core.Observable
import org.greenrobot.eventbus.EventBus

object Auth {
    private var token: String? = null
    /**
     * Starts as a blank User and is replaced only by a successful getUserInfo or by a valid cache
     * in validate; logout resets it.
     */
    var user: User = User()
    fun emailLogin(email: String, password: String): Observable<ResponseWrapper<User>> {
        return Net.ACTION.emailLogin(email, password).compose(ApiExceptionTransformer())
            .doOnNext {
                if (it.isOk() && it.data != null) {
                    // doOnNext runs before flatMap subscribes to getUserInfo, so the token is
                    // already stored when the profile request starts; getUserInfo still runs even
                    // if this response is not ok.
                    token = it.data.token
                    AngApplication.CONTEXT.defaultDPreference.setPrefString("PREF_USER_TOKEN", token)
                }
            }.flatMap { getUserInfo() }
            .doOnNext {
                if (it.isOk() && it.data != null) {
                    EventBus.getDefault().post(AuthEvent(true))
                }
            }
    }

    fun getUserInfo(): Observable<ResponseWrapper<User>> {
        return Net.ACTION.getUserInfo().compose(ApiExceptionTransformer())
            .doOnNext {
                if (it.isOk() && it.data != null) {
                    user = it.data
                    // Serialised copy that validate reads back on the next start.
                    AngApplication.CONTEXT.defaultDPreference.setPrefString("PREF_USER", AngApplication.GSON.toJson(user))
                    EventBus.getDefault().post(UserInfoUpdateEvent())
                }
            }
    }

    fun getUserToken(): String? {
        return token
    }

    fun guestLogin(): Observable<ResponseWrapper<User>> {
        return Net.ACTION.guestLogin()
            .compose(ApiExceptionTransformer())
            .doOnNext {
                if (it.isOk() && it.data != null) {
                    token = it.data.token
                    AngApplication.CONTEXT.defaultDPreference.setPrefString("PREF_USER_TOKEN", token)
                }
            }.flatMap { getUserInfo() }
            .doOnNext {
                if (it.isOk() && it.data != null) {
                    EventBus.getDefault().post(AuthEvent(true))
                }
            }
    }

    val isLogin: Boolean
        get() {
            // The empty string that logout writes counts as logged out, so validate after a logout
            // leaves isLogin false.
            return token != null && token!!.isNotEmpty()
        }

    fun logout() {
        user = User()
        token = null
        AngApplication.CONTEXT.defaultDPreference.setPrefString("PREF_USER", "")
        AngApplication.CONTEXT.defaultDPreference.setPrefString("PREF_USER_TOKEN", "")
        AngApplication.CONTEXT.defaultDPreference.setPrefLong("ONE_CLICK_PLUS_EXPIRE_TIPS_TIME", 0L)
        EventBus.getDefault().post(AuthEvent(false))
    }

    /**
     * Does not touch the token; BindEvent(true) is posted only when the refreshed profile comes
     * back ok with data.
     */
    fun bindEmail(email: String, password: String): Observable<ResponseWrapper<User>> {
        return Net.ACTION.bindEmail(email, password).compose(ApiExceptionTransformer())
            .flatMap { getUserInfo() }
            .doOnNext {
                if (it.isOk() && it.data != null) {
                    EventBus.getDefault().post(BindEvent(true))
                }
            }
    }

    fun validate() {
        val userJson = AngApplication.CONTEXT.defaultDPreference.getPrefString("PREF_USER", "")
        // The token is restored even when no user JSON is cached, so isLogin can be true while
        // user is still the blank default.
        token = AngApplication.CONTEXT.defaultDPreference.getPrefString("PREF_USER_TOKEN", "")
        if (userJson.isNullOrEmpty()) {
            return
        }
        val userCached: User? = try {
            // A parse failure is logged and treated like having no cache.
            AngApplication.GSON.fromJson(userJson, User::class.java)
        } catch (e: Throwable) {
            L.error(e)
            null
        }
        // A cached user with userId 0 is ignored and the current user is kept.
        if (userCached == null || userCached.userId == 0L) {
            return
        }
        user = userCached
    }
}
