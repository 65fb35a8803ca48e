/*
 * Contract for reaching the backing Service, starting or stopping it, and passing socket numbers
 * to vpnProtect.
 */
package com.raldetia.your.service

import android.app.Service

interface ServiceControl {
    fun getService(): Service
    fun startService(parameters:String)
    fun stopService()
    fun vpnProtect(socket:Int):Boolean
}
