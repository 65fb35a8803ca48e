/*
 * Demo screen that gathers several unrelated UI experiments: a text view with one tappable,
 * colored span, labels showing identifiers from DeviceUuidFactory, buttons for the inherited mask
 * dialogs, two in-app purchase buttons and a horizontal card gallery. All wiring happens in
 * onCreate. The purchase buttons start a billing flow through Pay, and a PayResultEvent arriving
 * on EventBus is handled in onEvent. The activity registers with EventBus in onCreate and
 * unregisters in onDestroy, so it receives events only between those two calls.
 */
package com.raldetia.your.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetailsResponseListener
import com.raldetia.your.R
import com.raldetia.your.event.PayResultEvent
import com.raldetia.your.extension.toast
import com.raldetia.your.net.header.HeaderManager
import com.raldetia.your.pay.Pay
import com.raldetia.your.util.DeviceUuidFactory
import com.raldetia.your.widget.cardgallery.CardScaleHelper

import java.net.URLEncoder
import java.util.UUID

import kotlinx.android.synthetic.main.activity_demo.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DemoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demo)
        // EventBus requires at least one @Subscribe method on the registered class, which onEvent
        // provides; the registration is undone in onDestroy.
        EventBus.getDefault().register(this)

        // 创建一个 SpannableString对象
        val sp = SpannableString("我是Android开发aaaaaaaaaaaaaaaaaa")

        //设置高亮样式一：设置颜色
        sp.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                Toast.makeText(this@DemoActivity, "ClickableSpan is clicked", Toast.LENGTH_SHORT).show()
            }
            //设置颜色，保留下划线
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.GREEN
                ds.isUnderlineText = true
            }
        }, 2, 9, 0)
        // The span covers indices 2 to 8 (the end index 9 is exclusive), which are the seven
        // characters of "Android".
        span_demo.text = sp

        span_demo.setOnClickListener {
            Log.d("javaClass", "span_demo click")
        }

        // Finds the span under the finger by hand: on ACTION_UP it maps the touch point into
        // text-layout coordinates, turns that into a character offset and calls onClick of the
        // first ClickableSpan at that offset. The listener returns true for every event, so the
        // view treats all touches as handled.
        span_demo.setOnTouchListener { _, event ->
            val action = event.action
            val text = span_demo.text
            if (text is SpannedString && action == MotionEvent.ACTION_UP) {
            // Subtracting the total padding and adding the scroll turns view coordinates into
            // layout coordinates; for example, a touch at x=120 with 20 px of left padding and no
            // scroll becomes x=100.
            val x = (event.x.toInt()
                    - span_demo.totalPaddingLeft
                    + span_demo.scrollX)
            val y = (event.y.toInt()
                    - span_demo.totalPaddingTop
                    + span_demo.scrollY)
            val layout = span_demo.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())
            // The zero-length range returns every ClickableSpan covering that offset; an empty
            // array means the touch missed the span.
            val clickableSpan = text.getSpans(off, off, ClickableSpan::class.java)
            // 根据实际匹配的ClickableSpan的个数，进行响应的调用
                if(clickableSpan.isNotEmpty()) {
                    clickableSpan[0].onClick(span_demo)
                }
            }
            true
        }

        // getInstance is called again for each label, and each label shows one identifier read
        // from it.
        device_uuid.text = "device uuid:" + DeviceUuidFactory.getInstance(this).deviceUuid

        android_id.text = "raw android id:" + DeviceUuidFactory.getInstance(this).getRawAndroidId(this)

        mac.text = "raw wifi mac: " + DeviceUuidFactory.getInstance(this).rawMacAddr


        logcat.setOnClickListener {
            startActivity(Intent(this, LogcatActivity::class.java))
        }

        fake_device_id.setOnClickListener {
            // A fresh random UUID goes into getUaInfoString on each click, so every click produces
            // a different value; the result is URL-encoded and prefixed with "UA-INFO=" before it
            // is logged and shown.
            val fakeUuid = "UA-INFO=" + URLEncoder.encode(HeaderManager.getUaInfoString(UUID.randomUUID().toString()))
            Log.d(DemoActivity::class.java.simpleName, fakeUuid)
            fake_device_id_out.setText(fakeUuid)
        }

        success_alert.setOnClickListener { showSuccMask("成功") }
        error_alert.setOnClickListener { showFailMask("失败") }
        info_alert.setOnClickListener { showAlertMask("info") }
        loading_mask.setOnClickListener { showLoadingMask("加载中啊啊啊") }

        coffee.setOnClickListener {
            // Queries the single product ID and, if the query succeeds with a non-empty list,
            // launches the purchase for the first result. If the query fails or the launch result
            // is not OK, the loading mask is hidden and the code is passed to
            // Pay.handleResponseCode.
            Pay.querySkuDetails(listOf("cup_of_coffee"), SkuDetailsResponseListener { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                    val result = Pay.pay(this, skuDetailsList[0])
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        hideLoadingMask()
                        Pay.handleResponseCode(result)
                    }
                } else {
                    hideLoadingMask()
                    Pay.handleResponseCode(billingResult)
                }
            })
        }

        pizza.setOnClickListener {
            Pay.querySkuDetails(listOf("a_pizza"), SkuDetailsResponseListener { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                    val result = Pay.pay(this, skuDetailsList[0])
                    // Unlike coffee, a launch that returns OK shows the donate_success_purchase
                    // toast right away.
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
            })
        }

        val mRecyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // The third argument, false, keeps the cards in left-to-right order.
        mRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val adapter = DemoCardAdapter()
        mRecyclerView.adapter = adapter
        val helper = CardScaleHelper()
        // Position 2 is the third of DemoCardAdapter's four cards, a bg image.
        helper.setCurrentItemPos(2)
        helper.attachToRecyclerView(mRecyclerView)
    }

    /**
     * MAIN delivers the event on the UI thread, so the mask and finish() are called from there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PayResultEvent) {
        hideLoadingMask()
        // The screen closes only on success; on failure it stays open once the mask is hidden.
        if (event.success) finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
