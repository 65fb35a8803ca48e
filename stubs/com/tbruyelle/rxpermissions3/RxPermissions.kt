/*
 * STAND-IN for com.tbruyelle.rxpermissions3.RxPermissions, a library no package registry serves:
 * request asks the system for the permissions through the activity's result registry and emits
 * once whether all of them were granted.
 */
package com.tbruyelle.rxpermissions3

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicInteger

class RxPermissions(private val activity: FragmentActivity) {
    fun request(vararg permissions: String): Observable<Boolean> {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return Observable.just(true)
        }
        val result = PublishSubject.create<Boolean>()
        var launcher: ActivityResultLauncher<Array<String>>? = null
        // Uses the activity result registry, where the library adds a headless fragment.
        launcher = activity.activityResultRegistry.register(
            "rxpermissions#" + requests.incrementAndGet(), ActivityResultContracts.RequestMultiplePermissions()
        ) { grants ->
            launcher?.unregister()
            result.onNext(grants.isNotEmpty() && grants.values.all { it })
            result.onComplete()
        }
        launcher.launch(arrayOf(*permissions))
        return result
    }

    private companion object {
        val requests = AtomicInteger()
    }
}
