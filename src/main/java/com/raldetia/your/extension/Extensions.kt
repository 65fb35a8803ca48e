/*
 * Helpers that go through the application rather than the Context passed in: the shared
 * DPreference, starting an activity by its class, and a short toast.
 */
package com.raldetia.your.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.raldetia.your.AngApplication
import kotlin.reflect.KClass
import me.dozen.dpreference.DPreference

/**
 * The receiver is unused, so every Context gets the application's one preference store.
 */
fun Context.getDefaultDPreference(): DPreference = AngApplication.CONTEXT.defaultDPreference

fun startActivity(context: Context, activity: KClass<out Activity>) {
    context.startActivity(Intent(context, activity.java))
}

/**
 * Shown through the application, so it needs no Context of its own.
 */
fun toast(resId: Int) {
    Toast.makeText(AngApplication.CONTEXT, resId, Toast.LENGTH_SHORT).show()
}
