/*
 * A Retrofit converter factory that passes every request and response body conversion to the stock
 * Gson converter, so bodies are read and written with AngApplication.GSON.
 */
package com.raldetia.your.net.retrofit

import com.raldetia.your.AngApplication
import java.lang.reflect.Type
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Retrofit's Gson converter, on the app's shared Gson.
 */
class GsonConverterFactory : Converter.Factory() {
    /**
     * AngApplication.GSON is read once, when this factory is constructed, not on each conversion.
     */
    private val delegate = retrofit2.converter.gson.GsonConverterFactory.create(AngApplication.GSON)

    override fun responseBodyConverter(
        type: Type, annotations: Array<out Annotation>, retrofit: Retrofit
    ): Converter<ResponseBody, *>? = delegate.responseBodyConverter(type, annotations, retrofit)

    override fun requestBodyConverter(
        type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>, retrofit: Retrofit
    ): Converter<*, RequestBody>? = delegate.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)
}
