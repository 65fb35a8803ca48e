/*
 * Base for the app's activities. It requests runtime permissions and reports the result through
 * two overridable callbacks. It shows short alert masks as a single reused toast with a Loading
 * view. It also shows a loading dialog whose visibility is reference-counted across show and hide
 * calls.
 */
package com.raldetia.your.ui

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.view.Gravity
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.raldetia.your.AngApplication
import com.raldetia.your.R
import com.raldetia.your.log.L
import com.raldetia.your.util.SystemBarTintManager
import com.raldetia.your.widget.dialog.LoadingDialog
import com.raldetia.your.widget.loading.Loading
import com.raldetia.your.widget.toast.ToastInterface
import com.raldetia.your.widget.toast.makeToast

abstract class BaseActivity : AppCompatActivity() {
    /**
     * 申请权限回调
     */
    open fun requestPermissionSuccessBack(callBackParams: Any?) {}

    /**
     * Gets the denied permissions. The array is empty when the system returned no grant results.
     */
    open fun requestPermissionFailBack(action : Array<String>) {}


    /**
     * Created on first access, so an activity that never touches it builds no manager.
     */
    val systemBarTintManager by lazy { SystemBarTintManager(this) }

    /**
     * Params of the latest request, handed to the success callback when the system answers. A
     * second request made before the answer overwrites them.
     */
    private var mParams: Any? = null

    private fun checkPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(applicationContext, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 请求权限
     */
    fun requestPermissionIfNotExist(permissions: Array<String>, params: Any?) {
        L.verbose(
            s = "requestPermissionIfNotExist,permistion:"
                    + AngApplication.GSON.toJson(permissions) + ", params:"
                    + AngApplication.GSON.toJson(params)
        )
        // Before Android M, permissions are granted at install, so success is reported at once and
        // mParams is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requestPermissionSuccessBack(params)
            return
        }

        this.mParams = params
        val missing = ArrayList<String>()
        for (i in permissions.indices) {
            if (!checkPermission(permissions[i])) {
                missing.add(permissions[i])
            }
        }
        if (missing.size > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The request code is what lets onRequestPermissionsResult recognise this answer.
                requestPermissions(missing.toTypedArray(), REQUEST_PERMISSION_RESULT)
            }else{
                requestPermissionSuccessBack(params)
            }
        } else {
            requestPermissionSuccessBack(params)
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        L.verbose(
            s = "onRequestPermissionsResult,requestCode:" + AngApplication.GSON.toJson(requestCode) +
                    ", permissions:" + AngApplication.GSON.toJson(permissions) +
                    ", grantResults:" + AngApplication.GSON.toJson(grantResults)
        )

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Answers with any other request code are left to the superclass and trigger neither
        // callback.
        if (requestCode == REQUEST_PERMISSION_RESULT) {
            val failed = ArrayList<String>()
            // grantResults and permissions are parallel arrays. An empty grantResults, as on a
            // cancelled request, reports failure.
            for (i in grantResults.indices) {
                if (PackageManager.PERMISSION_DENIED == grantResults[i])
                    failed.add(permissions[i])
            }
            if (failed.size > 0 || grantResults.isEmpty()) {
                requestPermissionFailBack(failed.toTypedArray())
            } else {
                requestPermissionSuccessBack(mParams)
            }
        }
    }

    /**
     * Finishes this instance and starts a new one with the same intent, so onCreate runs again
     * with the original extras.
     */
    fun restartActivity() {
        finish()
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Number of showLoadingMask calls not yet matched by hideLoadingMask. For example, show, show,
     * hide leaves 1 and keeps the dialog up, and a second hide reaches 0 and dismisses it.
     */
    private var mPrgDialogShowTimes = 0
    private var mPrgDialog: LoadingDialog? = null

    /**
     * Both are built on first use by ensureAlert and must not be touched before it runs.
     */
    private lateinit var mAlertView: Loading
    private lateinit var mAlertToast: ToastInterface

    fun showSuccMask(messageId: Int): Unit {
        val msg = getString(messageId)
        this.showSuccMask(msg)
    }

    fun showFailMask(messageId: Int): Unit {
        val msg = getString(messageId)
        this.showFailMask(msg)
    }

    fun showSuccMask(message: String): Unit {
        this.showAlertMask(R.drawable.ic_success_white_24, message)
    }

    fun showFailMask(message: String?): Unit {
        this.showAlertMask(R.drawable.ic_fail_white_24, message)
    }

    /**
     * Synchronized so concurrent callers build only one view and one toast. The view uses the
     * application context, and tapping it cancels the toast.
     */
    @Synchronized private fun ensureAlert() {
        if (!::mAlertView.isInitialized) {
            mAlertView = Loading(applicationContext).apply {
                setOnClickListener { hideAlertMask() }
            }
        }
        if (!this::mAlertToast.isInitialized) {
            mAlertToast = makeToast().apply {
                setView(mAlertView)
                setGravity(Gravity.CENTER, 0, 0)
                setDuration(Toast.LENGTH_SHORT)
            }
        }
    }

    fun showAlertMask(messageId: Int): Unit = this.showAlertMask(getString(messageId))

    /**
     * Calls ensureAlert first, so hiding before anything was shown creates the toast and cancels
     * it instead of failing on an uninitialised field.
     */
    open fun hideAlertMask(): Unit {
        ensureAlert()
        mAlertToast.cancel()
    }

    fun showAlertMask(message: String): Unit {
        this.showAlertMask(R.drawable.ic_alert_white_24, message)
    }

    /**
     * Runs on the UI thread, so it can be called from any thread. Because the toast is reused, a
     * new mask replaces the current icon and message.
     */
    fun showAlertMask(icon: Int, message: String?): Unit = runOnUiThread {
        ensureAlert()
        mAlertView.setImage(icon)
        mAlertView.setMessage(message)
        mAlertToast.show()
    }

    @Synchronized fun ensureProgressDialog(): Unit {
        if (mPrgDialog == null)
            mPrgDialog = LoadingDialog(this@BaseActivity)
    }

    /**
     * Forcing sets the count to 0. The decrement below then takes it to -1, clamps it back to 0
     * and dismisses the dialog however many shows are outstanding.
     */
    open fun hideLoadingMask(isForce: Boolean): Unit {
        if (isForce) {
            mPrgDialogShowTimes = 0
        }
        hideLoadingMask()
    }

    fun hideLoadingMask(): Unit {
        // Clamping to zero keeps extra hides from leaving a negative count that later shows would
        // first have to pay back.
        if ((--mPrgDialogShowTimes) <= 0) {
            mPrgDialogShowTimes = 0
            // Any exception thrown by dismiss is logged and not rethrown.
            try {
                mPrgDialog?.dismiss()
            } catch (e: Exception) {
                L.error(e)
            }
        }
    }

    fun showLoadingMask(message: String? = null, messageId: Int? = null, isCancelable: Boolean = true): Unit {
        // Checked on the calling thread before posting, so a destroyed activity shows nothing and
        // its count stays unchanged.
        if (isDestroyed)
            return
        runOnUiThread {
            ensureProgressDialog()
            // The default text is used only when neither argument is given. If both are given,
            // message wins over messageId.
            if (message == null && messageId == null) {
                mPrgDialog?.setMessage(getString(R.string.loading))
            }
            if (message != null) {
                mPrgDialog?.setMessage(message)
            } else if (messageId != null) {
                mPrgDialog?.setMessage(getString(messageId))
            }
            mPrgDialog?.setCancelable(isCancelable)
            if (isCancelable) {
                // A user cancel dismisses the dialog, so the count is reset and the next show
                // starts from zero.
                mPrgDialog?.setOnCancelListener(DialogInterface.OnCancelListener {
                    mPrgDialogShowTimes = 0
                })
            }
            // Only one dialog is ever displayed, yet every call still adds to the count below.
            if( mPrgDialog?.isShowing == false ){
                mPrgDialog?.show()
            }
            ++mPrgDialogShowTimes
        }

    }

    /**
     * Replaces the cancel listener. A later cancelable showLoadingMask overwrites it with the
     * count-resetting listener.
     */
    fun setLoadingListenter(l: DialogInterface.OnCancelListener) {
        ensureProgressDialog()
        mPrgDialog!!.setOnCancelListener(l)
    }

    companion object {
        /**
         * Request code tying requestPermissions to onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSION_RESULT = 1024
    }
}
