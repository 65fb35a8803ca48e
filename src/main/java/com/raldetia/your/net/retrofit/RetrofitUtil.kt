/*
 * Holds one Retrofit instance, built on first use with the base URL from Net.HELPER, the
 * OkHttpUtil client, an RxJava3 adapter subscribing on the io scheduler, and two converter
 * factories. It also caches service proxies per interface.
 */
package com.raldetia.your.net.retrofit

import java.lang.ref.SoftReference

import com.raldetia.your.net.Net
import com.raldetia.your.net.okhttp.OkHttpUtil

import io.reactivex.rxjava3.schedulers.Schedulers

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory

/**
 * @description: Retrofit Util
 */
object RetrofitUtil {

    private val retrofit:Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(Net.HELPER.get())
            .client(OkHttpUtil.client)
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .addConverterFactory(GsonConverterFactory())
            .addConverterFactory(GsonEnumConverterFactory())
            .build()
    }

    private val serviceMap = HashMap<Class<*>,SoftReference<Any>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> createService(clazz: Class<T>):T{
        // Entries are soft references, so a proxy cleared by the garbage collector reads as null
        // and is created again.
        var service = serviceMap[clazz]?.get()
        if (service==null){
            service = retrofit.create(clazz)
            serviceMap[clazz] = SoftReference(service)
        }
        return service as T
    }
}
