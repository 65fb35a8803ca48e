/*
 * Shows the screen for adding servers: a provider web page, a QR scan, a clipboard share link or
 * full config, manual entry forms for each protocol, and subscriptions, plus a donate menu that
 * uses Play Billing. Each successful import starts ServerListActivity and finishes this screen.
 * The same happens when an AddServerSuccessEvent or a successful PayResultEvent arrives over
 * EventBus. The subscription is registered in onCreate and removed in onDestroy, and both handlers
 * run on the main thread. The donate flow first queries prices for three products, then queries
 * again for the single product the user taps before launching the purchase.
 */
package com.raldetia.your.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.raldetia.your.R
import com.raldetia.your.event.AddServerSuccessEvent
import com.raldetia.your.event.PayResultEvent
import com.raldetia.your.extension.startActivity
import com.raldetia.your.extension.toast
import com.raldetia.your.pay.Pay
import com.raldetia.your.util.AngConfigManager
import com.raldetia.your.util.Utils
import com.raldetia.your.util.V2rayConfigUtil
import com.raldetia.your.webview.WebviewActivity
import com.tbruyelle.rxpermissions3.RxPermissions
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddServerEntryActivity : BaseActivity() {
    companion object {
        /**
         * Used both as the request code passed to importQRcode and as the branch matched in
         * onActivityResult, so the two must stay equal or scan results are dropped.
         */
        private const val REQUEST_SCAN = 1
    }

    /**
     * Every manual-entry screen started from the config dialog gets position -1 through this
     * intent; SubEditActivity is given the same value by hand.
     */
    internal fun getOptionIntent(): Intent {
        return Intent().putExtra("position", -1)
    }

    private fun importBatchConfig(server: String?) {
        // Returns how many servers were imported; zero or less shows the failure toast and leaves
        // the user on this screen.
        val count = AngConfigManager.importBatchConfig(server)
        if (count > 0) {
            toast(R.string.toast_success)
            jumpToServerList()
        } else {
            toast(R.string.toast_failure)
        }
    }

    private fun jumpToServerList() {
        // Finishing after the start keeps this screen out of the back stack, so Back from the list
        // does not return here.
        startActivity(this, ServerListActivity::class)
        //remove this activity
        finish()
    }

    /**
     * Returns false only when reading the clipboard or importing throws. An import of zero servers
     * still returns true after its failure toast.
     */
    fun importClipboard(): Boolean {
        try {
            importBatchConfig(Utils.getClipboard(this))
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    fun importCustomizeConfig(server: String?) {
        // A null clipboard is ignored without any toast.
        if (server == null) {
            return
        }
        // The text is checked before AngConfigManager sees it, so invalid text never reaches the
        // import.
        if (!V2rayConfigUtil.isValidConfig(server)) {
            toast(R.string.toast_config_file_invalid)
            return
        }
        val result = AngConfigManager.importCustomizeConfig(server)
        // A positive result is passed to toast, the call that takes string resources elsewhere in
        // this class. Zero or below counts as success.
        if (result > 0) {
            toast(result)
        } else {
            toast(R.string.toast_success)
            jumpToServerList()
        }
    }

    fun importQRcode(requestCode: Int): Boolean {
        // Permission is requested on every call. The scanner starts only when the camera is
        // granted, and the true return value does not reflect that outcome because the request
        // finishes later.
        RxPermissions(this)
                .request(Manifest.permission.CAMERA)
                .subscribe {
                    if (it)
                        startActivityForResult(Intent(this, ScannerActivity::class.java), requestCode)
                    else
                        toast(R.string.toast_permission_denied)
                }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only an OK result is imported. A missing data intent or SCAN_RESULT extra passes
            // null, which importBatchConfig receives as is.
            REQUEST_SCAN -> if (resultCode == Activity.RESULT_OK) importBatchConfig(data?.getStringExtra("SCAN_RESULT"))
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_server_entry)
        // Registered here and unregistered in onDestroy, so both @Subscribe handlers fire only
        // while this activity exists.
        EventBus.getDefault().register(this)
        title = getString(R.string.title_add_server_entry)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Button>(R.id.choose_provider).setOnClickListener {
            startActivity(WebviewActivity.buildIntent(this, "https://vpn-portal.example/#/providers", null))
        }
        findViewById<Button>(R.id.add_server_by_qr_code).setOnClickListener { this.importQRcode(REQUEST_SCAN) }
        findViewById<Button>(R.id.add_server_by_config).setOnClickListener {
            // A new dialog is built on every click and styled as a full-width sheet anchored at
            // the bottom with a transparent background.
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.layout_add_server_by_config)
            dialog.window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawableResource(R.color.transparent)
            dialog.window?.setWindowAnimations(R.style.ActionSheetAnimationStyle)
            // Each option runs its action and then dismisses the dialog. The clipboard is read at
            // the moment of the click.
            dialog.findViewById<View>(R.id.import_clipboard).setOnClickListener { this.importClipboard(); dialog.dismiss()}
            dialog.findViewById<View>(R.id.import_config_clipboard).setOnClickListener { this.importCustomizeConfig(Utils.getClipboard(this)); dialog.dismiss() }
            dialog.findViewById<View>(R.id.import_manually_vmess).setOnClickListener {
                startActivity(getOptionIntent().setClass(this, ServerActivity::class.java))
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_ss).setOnClickListener {
                startActivity(getOptionIntent().setClass(this, Server3Activity::class.java))
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_socks).setOnClickListener {
                startActivity(getOptionIntent().setClass(this, Server4Activity::class.java))
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_trojan).setOnClickListener {
                startActivity(getOptionIntent().setClass(this, ServerTrojanActivity::class.java))
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.import_manually_cancel).setOnClickListener { dialog.dismiss() }
            dialog.show()
        }
        findViewById<Button>(R.id.add_server_by_sub).setOnClickListener {
            // With no subscriptions counted by subCountExcludeOneClick, the user goes straight to
            // creating one (position -1, from "entry"); otherwise the subscription settings open.
            // Both branches finish this screen.
            if (AngConfigManager.subCountExcludeOneClick <= 0) {
                startActivity(Intent(this, SubEditActivity::class.java).putExtra("position", -1).putExtra("from", "entry"))
            } else {
                startActivity(Intent(this, SubSettingActivity::class.java))
            }
            finish()
        }
        // The underline flag is OR-ed into the existing paint flags so other text flags are kept.
        findViewById<TextView>(R.id.add_server_promote).paint.flags = findViewById<TextView>(R.id.add_server_promote).paint.flags or Paint.UNDERLINE_TEXT_FLAG
        // The current time in milliseconds is appended as the t parameter, so each open builds a
        // different address.
        findViewById<TextView>(R.id.add_server_promote).setOnClickListener { Utils.openUri(this, "https://www.vpn-portal.example/subscription_provider.html?t=" + System.currentTimeMillis()) }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The donate item handled in onOptionsItemSelected comes from this shared menu.
        menuInflater.inflate(R.menu.menu_setting, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Takes the same path as a direct import, so a server saved in another screen also closes this
     * one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AddServerSuccessEvent) {
        jumpToServerList()
    }

    /**
     * Every id other than donate falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.donate -> {
            // Prices start empty, so a failed query or a missing product leaves its label blank
            // while the dialog still opens.
            Pay.querySkuDetails(listOf("a_cookie", "cup_of_coffee", "a_pizza")) { billingResult, skuDetails ->
                var aCookiePrice = ""
                var aCupOfCoffeePrice = ""
                var aPizzaPrice = ""
                // Prices are filled only when the query reports OK and returns at least one
                // detail. Unknown product ids are skipped by the when.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                        !skuDetails.isNullOrEmpty()) {
                    for (skuDetail in skuDetails) {
                        when (skuDetail.sku) {
                            "a_cookie" -> {
                                aCookiePrice = skuDetail.price
                            }
                            "cup_of_coffee" -> {
                                aCupOfCoffeePrice = skuDetail.price
                            }
                            "a_pizza" -> {
                                aPizzaPrice = skuDetail.price
                            }
                        }
                    }
                }
                // The dialog is built inside runOnUiThread, so the view work runs on the main
                // thread whatever thread delivers the billing callback.
                runOnUiThread {
                    val dialog = Dialog(this)
                    dialog.setContentView(R.layout.layout_donate)
                    dialog.window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                    dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                    dialog.window?.setBackgroundDrawableResource(R.color.transparent)
                    dialog.window?.setWindowAnimations(R.style.ActionSheetAnimationStyle)
                    dialog.findViewById<TextView>(R.id.cookie_text).text = aCookiePrice
                    // A tap queries this one product again and launches the purchase with the
                    // first detail. On a non-OK response the loading mask is hidden and the code
                    // is passed to Pay.handleResponseCode. The dialog is dismissed right away,
                    // without waiting for the query.
                    dialog.findViewById<Button>(R.id.cookie).setOnClickListener {
                        Pay.querySkuDetails(listOf("a_cookie")) { billingResult, skuDetails ->
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                                    !skuDetails.isNullOrEmpty()) {
                                val result = Pay.pay(this, skuDetails[0])
                                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                                    hideLoadingMask()
                                    Pay.handleResponseCode(result)
                                }
                            } else {
                                hideLoadingMask()
                                Pay.handleResponseCode(billingResult)
                            }
                        }
                        dialog.dismiss()
                    }
                    dialog.findViewById<TextView>(R.id.coffee_text).text = aCupOfCoffeePrice
                    dialog.findViewById<Button>(R.id.coffee).setOnClickListener {
                        Pay.querySkuDetails(listOf("cup_of_coffee")) { billingResult, skuDetails ->
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                                    !skuDetails.isNullOrEmpty()) {
                                val result = Pay.pay(this, skuDetails[0])
                                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                                    hideLoadingMask()
                                    Pay.handleResponseCode(result)
                                }
                            } else {
                                hideLoadingMask()
                                Pay.handleResponseCode(billingResult)
                            }
                        }
                        dialog.dismiss()
                    }
                    dialog.findViewById<TextView>(R.id.pizza_text).text = aPizzaPrice
                    dialog.findViewById<Button>(R.id.pizza).setOnClickListener {
                        Pay.querySkuDetails(listOf("a_pizza")) { billingResult, skuDetails ->
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                                    !skuDetails.isNullOrEmpty()) {
                                val result = Pay.pay(this, skuDetails[0])
                                // Unlike the cookie and coffee buttons, this one also shows a
                                // success toast when the purchase launch returns OK.
                                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                    toast(R.string.donate_success_purchase)
                                } else {
                                    hideLoadingMask()
                                    Pay.handleResponseCode(result)
                                }
                            } else {
                                hideLoadingMask()
                                Pay.handleResponseCode(billingResult)
                            }
                        }
                        dialog.dismiss()
                    }
                    dialog.findViewById<View>(R.id.cancel).setOnClickListener { dialog.dismiss() }
                    dialog.show()
                }
            }
            // Returns true as soon as the price query is issued, before its callback runs.
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayEvent(event: PayResultEvent) {
        // Only a successful payment leaves this screen; a failed one keeps the user here.
        if (event.success) {
            jumpToServerList()
        }
    }
}
