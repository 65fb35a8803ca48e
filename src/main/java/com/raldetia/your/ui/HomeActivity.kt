/*
 * Runs the home screen that starts and stops the proxy service. It shows the chosen server, the
 * routing mode, the connection time, the traffic speeds and the exit country. A tap on progress
 * either stops the service or goes through VPN consent to startV2Ray, which shows a busy circle
 * and asks Utils.startVService to start. The service reports back through broadcasts caught by
 * ReceiveMessageHandler, which calls setRunning to update the views, start the ticker and end the
 * busy state. On resume, links from the intent and clipboard and subscription updates are
 * imported. EventBus events for login, payment, locale and API errors refresh the account and the
 * OneClick+ subscription. The receiver lives from onStart to onStop; EventBus and the Rx
 * subscriptions live from onCreate to onDestroy.
 */
package com.raldetia.your.ui

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import com.raldetia.your.AngApplication
import com.raldetia.your.R
import com.raldetia.your.dto.AngConfig
import com.raldetia.your.dto.EConfigType
import com.raldetia.your.entry.BaseBridgeAdapter
import com.raldetia.your.entry.Entry
import com.raldetia.your.entry.NativeAdapter
import com.raldetia.your.event.LocaleChangeEvent
import com.raldetia.your.event.PayResultEvent
import com.raldetia.your.extension.getDefaultDPreference
import com.raldetia.your.extension.startActivity
import com.raldetia.your.extension.toast
import com.raldetia.your.log.L
import com.raldetia.your.model.auth.Auth
import com.raldetia.your.model.auth.AuthEvent
import com.raldetia.your.model.auth.UserInfoUpdateEvent
import com.raldetia.your.net.exception.ApiExceptionEvent
import com.raldetia.your.pay.Pay
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.util.DeviceUuidFactory
import com.raldetia.your.util.MessageUtil
import com.raldetia.your.util.NetConnectivityObserver
import com.raldetia.your.util.NetState
import com.raldetia.your.util.PreferenceUtils
import com.raldetia.your.util.StatusBarMode
import com.raldetia.your.util.StatusBarUtil
import com.raldetia.your.util.UIUtils
import com.raldetia.your.util.Utils
import com.raldetia.your.util.importConfigViaOneClick
import com.raldetia.your.util.isConnected

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.SoftReference
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeActivity : BaseActivity() {
    companion object {
        /**
         * Milliseconds: updateSub runs at most once every 30 seconds, so a resume 20 s after the
         * last update is skipped.
         */
        private const val MIN_SUB_UPDATE_INTERVAL = 30000

        /**
         * Request code for the system VPN consent screen; onActivityResult matches on it to start
         * the service once consent is given.
         */
        private const val REQUEST_CODE_VPN_PREPARE = 0
        private const val REQUEST_EXTERNAL_STORAGE = 1
        /**
         * Both storage permissions are requested together, and onRequestPermissionsResult saves
         * the device UUID only when both come back granted.
         */
        private val PERMISSIONS_STORAGE = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }


    /**
     * Wall-clock time in ms of the last update started by updateSub; the starting 0 lets the first
     * call through.
     */
    private var lastUpdateTime = 0L
    /**
     * Service state as last passed to setRunning; the progress button uses it to choose between
     * stop and start. onStart resets it to false until the service reports.
     */
    private var isRunning = false
    /**
     * True from showCircle until the delayed hide in hideCircle, so progress.hide() runs once per
     * show.
     */
    private var progressShow = false
    /**
     * Exit country from the last lookup; empty means getLocation will fetch again. It is cleared
     * when the service reports a stop.
     */
    var location: String = ""
    /**
     * Failed lookups in a row: with retries at 0 and 1, the third failure (2 < 2 is false) shows
     * "timeout" instead of retrying.
     */
    var getLocationRetryTimes: Int = 0;

    /**
     * Set and registered in onStart, unregistered and set to null in onStop.
     */
    private var mMsgReceive: BroadcastReceiver?=null
    /**
     * Holds the one-second elapsed-time ticker, so a new ticker can replace the old one and
     * onDestroy can dispose it.
     */
    private var timerTickerDisposable: Disposable? = null
    private var networkDisposable: Disposable? = null
    /**
     * One IO scope for all lookups, so the children of its job can be cancelled before a new
     * lookup starts.
     */
    private val getLocationScope by lazy {
        CoroutineScope(Dispatchers.IO)

    }

    /**
     * Looks up the public IP's country and shows it in location_text, with a spinner while it
     * waits. It does nothing while a location is already known. Failed attempts retry by calling
     * this method again on the main thread.
     */
    fun getLocation(){
        Log.d(HomeActivity::class.java.simpleName, "getLocation getLocationRetryTimes:" + getLocationRetryTimes)
        if(location.length==0) {
            // Clears the "timeout" click handler, so taps during a lookup start nothing.
            location_text.setOnClickListener {
            }

            pb_waiting.visibility = View.VISIBLE
            location_text.visibility = View.GONE
            // The lookup starts one second after the call; this is also the gap between retries.
            location_text.postDelayed(Runnable {
                kotlin.run {
                    val job = getLocationScope.coroutineContext[Job]
                    // Cancels any earlier lookup still in flight, so only the newest one updates
                    // the views.
                    job?.cancelChildren()
                    getLocationScope.launch {
                        var response = ""
                        Log.d(HomeActivity::class.java.simpleName, "getLocationScope.launch")
                        try {
                            // Any network or read failure leaves response empty, which the
                            // branches below treat as a failed attempt. The system property
                            // "your.location.url" (unset in the app) points the lookup elsewhere.
                            response = URL(System.getProperty("your.location.url", "http://ip-api.com/json")).readText()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        Log.d(HomeActivity::class.java.simpleName, "http://ip-api.com/json response " + response)
                        // A non-empty body counts as success and resets the retry count, so the
                        // next connection gets the full three attempts.
                        if (response.length > 0) {
                            getLocationRetryTimes = 0;
                            // View updates run on the main dispatcher, because views must not be
                            // touched from the IO thread.
                            launch(Dispatchers.Main) {
                                // The JSON becomes a generic map, and whatever its "country" field
                                // holds is shown as text.
                                val map = AngApplication.GSON.fromJson(
                                    response,
                                    Map::class.java
                                ) as Map<String, Any>?
                                val country: String = map?.get("country").toString()
                                location = country;
                                pb_waiting.visibility = View.GONE
                                location_text.visibility = View.VISIBLE
                                location_text.text = location
                            }

                        } else if (getLocationRetryTimes < 2) {
                            getLocationRetryTimes++;
                            launch(Dispatchers.Main) {
                                // The retry goes through getLocation, so it waits another second
                                // and re-arms the spinner.
                                getLocation()
                            }
                        } else {
                            // After the last attempt, the count resets and "timeout" is shown;
                            // tapping it starts a fresh round of three attempts.
                            getLocationRetryTimes = 0;
                            launch(Dispatchers.Main) {
                                pb_waiting.visibility = View.GONE
                                location_text.visibility = View.VISIBLE
                                location_text.text = "timeout"
                                location_text.setOnClickListener {
                                    getLocation()
                                }
                            }
                        }

                    }
                }
            }, 1000L)

        }
    }


    /**
     * Finds the grant result for one permission by its position in permissions. It returns -1, the
     * value of PackageManager.PERMISSION_DENIED, when the permission is absent or grantResults is
     * shorter. Example: [READ, WRITE] with results [0, -1] gives -1 for WRITE, so it counts as
     * denied.
     */
    private fun getPermissionGrantResult(
        permission: String,
        permissions: Array<String>,
        grantResults: IntArray
    ): Int {
        for ((index, value) in permissions.withIndex()) {
            if (permission == value && index < grantResults.size) {
                return grantResults[index]
            }
        }
        return -1
    }

    private fun handleClipboard() {
        // One second after resume, the clipboard is read. A link that importServerFrom3rdProvider
        // accepts is cleared, so it is not imported again on the next resume, and the subscription
        // update is skipped. Any other content falls through to updateSub. Errors are logged, not
        // thrown.
        window.decorView.postDelayed({
            try {
                val content = Utils.getClipboard(this)
                if (!TextUtils.isEmpty(content)) {
                    if (importServerFrom3rdProvider(content)) {
                        Utils.setClipboard(this, "")
                        return@postDelayed
                    }
                }
                updateSub()
            } catch (e: Throwable) {
                L.error(e)
            }
        }, 1000)
    }

    /**
     * Imports a link carried in the intent's data. Once it is accepted, the intent is replaced by
     * an empty one, so onResume does not import it again.
     */
    private fun handleIntent(intent: Intent?) {
        val data = intent?.dataString
        if (!TextUtils.isEmpty(data) && importServerFrom3rdProvider(data!!)) {
            setIntent(Intent())
        }
    }



    /**
     * Undoes showCircle: it enables the mode buttons, server row and progress button again, then
     * hides the progress after 200 ms.
     */
    private fun hideCircle() {
        setModeEnable(true)



        server.isEnabled = true
        server_type.dispatchSetEnable(true)
        progress.isEnabled = true
        try {
            Flowable.timer(200L, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (progressShow) {
                        progressShow = false
                        progress.hide()
                    }
                }
        } catch (e: Exception) {

        }
    }

    /**
     * Returns false only when url lacks the BRIDGE_SCHEME prefix. Any link with the prefix returns
     * true, even when its host matches no branch and nothing is imported, so callers treat it as
     * consumed.
     */
    private fun importServerFrom3rdProvider(url: String): Boolean {
        if (!url.startsWith(BaseBridgeAdapter.BRIDGE_SCHEME)) {
            return false
        }
        val uri = Uri.parse(url)
        when (uri.host) {
            NativeAdapter.IMPORT_VIA_SUB -> {

                // Entry.go must accept the link before subscriptions are reloaded; if it refuses,
                // only the failure toast shows.
                if (Entry.go(this, url)) {
                    showLoadingMask(getString(R.string.server_importing_via_sub))
                    // The callback removes the loading mask and redraws the server row. A non-zero
                    // result shows the success toast and 0 shows the failure toast.
                    AngConfigManager.importConfigViaSubExcludeOneClick { result ->
                        hideLoadingMask()
                        syncServerStatus()
                        if (result != 0) toast(R.string.add_servers_via_subscriptions_success)
                        else toast(R.string.add_servers_via_subscriptions_fail)
                    }
                } else {
                    toast(R.string.add_servers_via_subscriptions_fail)
                }
            }
        }
        return true
    }

    /**
     * Radio-style choice among the mode children: all are cleared, then only the given view is
     * selected.
     */
    private fun selectedModeView(view: View) {
        for (i in 0 until mode.childCount)
            mode.getChildAt(i).isSelected = false
        view.isSelected = true
    }

    private fun setModeEnable(enable: Boolean) {
        for (i in 0 until mode.childCount)
            mode.getChildAt(i).isEnabled = enable
    }

    /**
     * Busy state while the service starts. It resets the elapsed time and disables the mode
     * buttons, the server controls and the button, so no second start or mode change can overlap.
     */
    private fun showCircle() {
        elapse_time.text = "00:00:00"
        setModeEnable(false)

        server.isEnabled = false
        server_type.dispatchSetEnable(false)

        progress.isEnabled = false
        progressShow = true
        progress.show()
    }

    /**
     * Expects "download&upload": "1.2 KB/s&300 B/s" sets download to "1.2 KB/s" and upload to "300
     * B/s". Fewer than two parts are ignored, and so is any part after the second.
     */
    private fun showSpeed(content: String) {
        val contents = content.split("&")
        if (contents.size < 2) {
            return
        }
        speed_download.text = contents[0]
        speed_upload.text = contents[1]
    }

    private fun startTimeTicker() {
        // The old ticker is disposed first, so repeated setRunning(true) calls never stack
        // tickers.
        timerTickerDisposable?.dispose()
        timerTickerDisposable = null

        val dPreference = getDefaultDPreference()
        val startTime = dPreference.getPrefLong("pref_start_time_stamp", 0L)
        // A stored start time of 0, or none at all, starts no ticker and elapse_time keeps its
        // text.
        if (startTime > 0) {
            timerTickerDisposable = Flowable.interval(1, TimeUnit.SECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Elapsed time is computed from the stored start on each tick rather than
                    // counted, so it stays right after the activity is recreated.
                    elapse_time.text = Utils.parseTime(System.currentTimeMillis() - startTime)
                }
        }
    }

    /**
     * Needs a selected server (index ≥ 0). If startVService returns false, the circle is removed
     * at once; otherwise it stays until the service's broadcast leads to setRunning.
     */
    private fun startV2Ray() {
        if (AngConfigManager.configs.index < 0) {
            return
        }

        showCircle()
        if (!Utils.startVService(this)) {
            hideCircle()
        }

    }

    /**
     * Shows one of three states. With no servers, add_server shows. With an index outside
     * 0..size-1, not_select_server shows; for example, 3 servers and index 3. Otherwise the server
     * row shows with its name and type chips. Mode buttons and progress are enabled only in this
     * last branch.
     */
    private fun syncServerStatus() {

        setModeEnable(false)

        progress.isEnabled = false

        when {
            AngConfigManager.configs.vmess.size <= 0 -> {
                add_server.visibility = View.VISIBLE
                server.visibility = View.GONE
                not_select_server.visibility = View.GONE
            }
            AngConfigManager.configs.index < 0 || AngConfigManager.configs.index > AngConfigManager.configs.vmess.size - 1 -> {
                add_server.visibility = View.GONE
                server.visibility = View.GONE
                not_select_server.visibility = View.VISIBLE
            }
            else -> {
                add_server.visibility = View.GONE
                server.visibility = View.VISIBLE
                not_select_server.visibility = View.GONE

                setModeEnable(true)


                progress.isEnabled = true

                server_name.text = AngConfigManager.currConfigName()
                // OneClick+ servers get one fixed chip. Other servers get a subscription-name chip
                // when the name is non-empty, followed by the config type.
                if (AngConfigManager.currConfigSubId() == AngConfigManager.ONE_CLICK_PLUS_SUB_ID) {
                    server_type.setTypes(listOf<Pair<EConfigType, String?>>(Pair(EConfigType.ONECLICKPLUS, "OneClick+")))
                } else {
                    val subName = AngConfigManager.currConfigSubName()
                    val types = mutableListOf<Pair<EConfigType, String?>>()
                    if (subName.isNotEmpty()) {
                        types.add(Pair(EConfigType.CUSTOM, subName))
                    }
                    types.add(Pair(AngConfigManager.currConfigType(), null))
                    server_type.setTypes(types)
                }

            }
        }

        // Only "0", "3" and "9" map to a view; any other stored value leaves the selection as it
        // was.
        when (PreferenceUtils.getRoutingMode()) {
            "0" -> selectedModeView(mode_global)
            "3" -> selectedModeView(mode_auto)
            "9" -> selectedModeView(mode_direct)
        }
    }

    private fun updateSub() {
        // The timestamp is set before the request starts, so calls within the interval are skipped
        // even while the first update is still running.
        if (System.currentTimeMillis() - lastUpdateTime < MIN_SUB_UPDATE_INTERVAL) {
            return
        }
        Log.d("updateSub", "updateSub")
        //更新订阅

        lastUpdateTime = System.currentTimeMillis()

        AngConfigManager.importConfigViaSubExcludeOneClick { result ->
            hideLoadingMask()
            syncServerStatus()
            // Only a positive result shows a toast; zero or less just redraws the server status.
            if (result > 0) toast(R.string.subscriptions_updated)

        }
    }

    /**
     * Keeps the OneClick+ subscription on the logged-in user's plan URL and fetches its servers
     * off the main thread; without a login or a plan URL nothing changes.
     */
    private fun initOneClickPlus() {
        val url = Auth.user.plan?.subscriptionUrl
        if (!Auth.isLogin || url.isNullOrEmpty()) {
            return
        }
        // Position of any existing OneClick+ entry, or -1 when there is none, handed to addSubItem
        // along with the new entry.
        val index = AngConfigManager.configs.subItem.indexOfFirst { it.id == AngConfigManager.ONE_CLICK_PLUS_SUB_ID }
        AngConfigManager.addSubItem(AngConfig.SubItemBean(id = AngConfigManager.ONE_CLICK_PLUS_SUB_ID, remarks = "OneClick+", url = url), index)
        // The import runs on the IO dispatcher, and its callback redraws the server status.
        CoroutineScope(Dispatchers.IO).launch {
            importConfigViaOneClick(url, AngConfigManager.ONE_CLICK_PLUS_SUB_ID) { syncServerStatus() }
        }
    }

    /**
     * Loads the stored user's info, or logs in as a guest; the requests run off the main thread
     * and their failures reach onApiExceptionEvent.
     */
    private fun fetchUserData() {
        (if (Auth.isLogin) Auth.getUserInfo() else Auth.guestLogin()).subscribe({}, { L.error(it) })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LocaleChangeEvent) {
        // The activity is recreated so that strings in the new locale take effect.
        restartActivity()
    }

    // 切换路由模式，服务运行中则重启服务
    fun changeModeFromUserClick(view: View) {
        val routingMode = PreferenceUtils.getRoutingMode()
        // Each mode button carries its routing mode as a String tag. Tapping the current mode does
        // nothing; otherwise the mode is saved and the button selected.
        val tag = view.tag as String
        if (routingMode != tag) {
            PreferenceUtils.setRoutingMode(tag)
            selectedModeView(view)
            // A running service is stopped and started again after 500 ms, so the new routing
            // takes effect.
            if (AngConfigManager.isRunning()) {
                Utils.stopVService(this)
                Flowable.timer(500L, TimeUnit.MILLISECONDS)
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        startV2Ray()
                    }
            }
        }
    }


    private fun verifyStoragePermissions(activity: Activity) {
        // Only the write permission is checked here. When it is missing, both permissions are
        // requested; otherwise the UUID is saved at once.
        try {
            //检测是否有写的权限
            val permission = ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE)
            } else {
                DeviceUuidFactory.getInstance(this).saveDeviceUuidToSD()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }


    /**
     * 静态内部类 使用软引用 避免内存泄漏
     */
    private class ReceiveMessageHandler(activity: HomeActivity) :
        BroadcastReceiver() {
        /**
         * The soft reference lets the activity be collected. Every UI call goes through ?., so
         * when it is gone only AngConfigManager's running flag is updated.
         */
        var mReference: SoftReference<HomeActivity> = SoftReference(activity)
        override fun onReceive(ctx: Context, intent: Intent?) {
            val activity = mReference.get()
            // A null intent or a missing "key" extra matches no branch.
            when (intent?.getIntExtra("key", 0)) {
                // The cases logged as running and start success both mark the service running and
                // start the country lookup; the other state cases mark it stopped.
                11 -> {
                    Log.d(
                        HomeActivity::class.java.simpleName,
                        "AppConfig.MSG_STATE_RUNNING"
                    )
                    activity?.setRunning(true)
                    AngConfigManager.setRunning(true)
                    activity?.getLocation()
                }
                12 ->{
                    Log.d(
                        HomeActivity::class.java.simpleName,
                        "AppConfig.MSG_STATE_NOT_RUNNING"
                    )

                    activity?.setRunning(false)
                    AngConfigManager.setRunning(false)
                }

                31 ->{
                    Log.d(
                        HomeActivity::class.java.simpleName,
                        "AppConfig.MSG_STATE_START_SUCCESS"
                    )
                    activity?.setRunning(true)
                    AngConfigManager.setRunning(true)
                    activity?.getLocation()
                }

                32 -> {
                    Log.d(
                        HomeActivity::class.java.simpleName,
                        "AppConfig.MSG_STATE_START_FAILURE"
                    )
                    toast(R.string.toast_services_failure)
                    activity?.setRunning(false)
                    AngConfigManager.setRunning(false)
                } 41 -> {
                    Log.d(
                    HomeActivity::class.java.simpleName,
                    "AppConfig.MSG_STATE_STOP_SUCCESS"
                    )
                    // Clearing location makes the next running report fetch the country again.
                    activity?.location=""
                    activity?.setRunning(false)
                    AngConfigManager.setRunning(false)
                }
                9->{
                // Speed text comes in the "content" extra; a missing or empty value is ignored.
                val content = intent.getStringExtra("content")
                    if (content != null && content.length > 0)
                        activity?.showSpeed(content)
                }
            }
        }
    }


    fun isRunning(): Boolean {
        return isRunning
    }

    /**
     * Applies the service state to the screen. Running selects the icon, hides the logo, shows
     * time and speed and starts the ticker. Stopped reverses the views. Both paths end in
     * hideCircle, which closes the busy state opened by startV2Ray.
     */
    fun setRunning(running: Boolean) {
        isRunning = running
        if (running) {
//            图标
            progress.isSelected = true
//            隐藏logo
            logo.visibility = View.GONE
//            显示连接时间和速度
            time_and_speed_wrapper.visibility = View.VISIBLE
//            开始计时器
            startTimeTicker()

        } else {
//            图标
            progress.isSelected = false
//            显示logo
            logo.visibility = View.VISIBLE
//            隐藏连接时间和速度
            time_and_speed_wrapper.visibility = View.GONE

        }
        hideCircle()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        EventBus.getDefault().register(this)
        StatusBarUtil.setStatusBarColor(this, 0, systemBarTintManager, StatusBarMode.LIGHT)
        // In "VPN" mode, the default when the preference is unset, VpnService.prepare returns null
        // once consent exists and the service starts directly. Otherwise the consent screen opens
        // and onActivityResult starts the service on RESULT_OK. Other modes skip consent.
        progress.setOnClickListener {
            if (isRunning()) {
                Utils.stopVService(this)
            } else {
                if (getDefaultDPreference().getPrefString("pref_mode", "VPN") == "VPN") {
                    val intent = VpnService.prepare(this)
                    if (intent == null) {
                        startV2Ray()
                    } else {
                        this.startActivityForResult(intent, REQUEST_CODE_VPN_PREPARE)
                    }
                } else {
                    startV2Ray()
                }
            }
        }


        settings.setOnClickListener{
            startActivity(this, SimpleSettingsActivity::class)
        }


        add.setOnClickListener{
            startActivity(this, AddServerEntryActivity::class)
        }

        add_server.setOnClickListener{
            startActivity(this, AddServerEntryActivity::class)
        }

        server.setOnClickListener{
                startActivity(this, ServerListActivity::class)
        }

        not_select_server.setOnClickListener{
            startActivity(this, ServerListActivity::class)
        }


        // Draws the server state and zero speeds before the service has reported anything.
        syncServerStatus()
        speed_download.text = "0 B"
        speed_upload.text = "0 B"

        // Update distribution is also turned on for debuggable builds, and App Center starts with
        // analytics, crash reporting and distribution.
        Distribute.setEnabledForDebuggableBuild(true)
        AppCenter.start(
            application, "YOUR_APP_CENTER_SECRET",
            Analytics::class.java, Crashes::class.java, Distribute::class.java
        )

        // 手机保存设备UUID
        if (DeviceUuidFactory.getInstance(this).needReSaveUuidToSd()) {
            verifyStoragePermissions(this)
        }

        // Each connectivity report that counts as connected reloads the user data, so login or
        // guest login is retried when the network returns; the subscription is disposed in
        // onDestroy.
        networkDisposable = NetConnectivityObserver.listenNetwork().observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<NetState> {
                if (it.isConnected()) {
                    fetchUserData()
                }
            })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        networkDisposable?.dispose()
        timerTickerDisposable?.dispose()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PayResultEvent) {
        if (event.success) {
            fetchUserData()
        }
    }

    /**
     * On logout, initOneClickPlus runs and then the OneClick+ subscription and its servers are
     * removed; on login, the first-run flag is cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthEvent(event: AuthEvent) {
        if (!event.login) {
            initOneClickPlus()
            AngConfigManager.removeOneClickPlusSubItemAndServer()
        } else {
            AngApplication.CONTEXT.getDefaultDPreference().setPrefBoolean("PREF_FIRST_RUN", false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onApiExceptionEvent(event: ApiExceptionEvent) {
        // Shows the error message or, when it is null, the numeric code.
        UIUtils.showToast(event.msg ?: event.code.toString())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoUpdateEvent(event: UserInfoUpdateEvent) {
        initOneClickPlus()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A link sent to the running activity is handled from the new intent here, because
        // onResume reads the intent stored in the activity.
        handleIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.menu_add_server -> {
                startActivity(this, AddServerEntryActivity::class)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_EXTERNAL_STORAGE -> {
                val readGranted = getPermissionGrantResult(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    PERMISSIONS_STORAGE,
                    grantResults
                ) == PackageManager.PERMISSION_GRANTED
                val writeGranted = getPermissionGrantResult(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    PERMISSIONS_STORAGE,
                    grantResults
                ) == PackageManager.PERMISSION_GRANTED
                if (readGranted && writeGranted) {
                    DeviceUuidFactory.getInstance(this).saveDeviceUuidToSD()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws the server state, which may have changed in the server list or add screens, then
        // handles links and connects Pay.
        syncServerStatus()
        handleIntent(intent)
        handleClipboard()
        Pay.connect()
    }

    override fun onStart() {
        super.onStart()
        // Assumes stopped until the service reports. The receiver is not exported, so only this
        // app's broadcasts reach it, and it is registered before the message to the service is
        // sent.
        setRunning(false)
        mMsgReceive = ReceiveMessageHandler(this)

        ContextCompat.registerReceiver(
            this,
            mMsgReceive,
            IntentFilter(MessageUtil.ACTION_ACTIVITY),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        MessageUtil.sendMsg2Service(this, 1, "")

    }

    override fun onStop() {
        // The receiver is set to null after unregistering, so a later onStop does not unregister
        // it twice.
        super.onStop()
        val receiver = mMsgReceive
        if (receiver != null) {
            unregisterReceiver(receiver)
            mMsgReceive = null
        }
    }

    override fun onBackPressed() {
            // Back moves the task to the background instead of finishing the activity.
            moveTaskToBack(false)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the VPN consent request is handled; a cancelled consent leaves the service stopped.
        when (requestCode) {
            REQUEST_CODE_VPN_PREPARE -> if (resultCode == Activity.RESULT_OK){
                startV2Ray()
            }
        }
    }
}
