/*
 * Retrofit string converter that turns enum arguments into strings. It prefers the value of the
 * constant's Gson SerializedName annotation and falls back to the declared name. Non-enum types
 * return null, so other factories handle them.
 */
package com.raldetia.your.net.retrofit

import com.google.gson.annotations.SerializedName

import java.lang.reflect.Type

import retrofit2.Converter
import retrofit2.Retrofit

class GsonEnumConverterFactory : Converter.Factory() {
    override fun stringConverter(
        type: Type,
        annotations: Array<Annotation?>?,
        retrofit: Retrofit?
    ): Converter<*, String>? {
        if (type is Class<*>) {
            if (type.isEnum) {
                return object : Converter<Enum<*>, String> {
                    override fun convert(value: Enum<*>): String {
                        val serializedNameValue = getSerializedNameValue(value)
                        return serializedNameValue ?: value.name
                    }
                }
            }
        }
        return null
    }

    private fun <T : Enum<*>> getSerializedNameValue(e: T): String? {
        try {
            // Enum constants are public static fields named after the constant, so
            // getField(e.name) reaches its annotation.
            val annotation = e.javaClass.getField(e.name).getAnnotation(
                SerializedName::class.java
            )
            if (annotation != null) {
                return annotation.value
            }
        } catch (ex: NoSuchFieldException) {
            ex.printStackTrace()
        }
        return null
    }
}
