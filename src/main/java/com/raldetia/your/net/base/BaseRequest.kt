/*
 * Turns a request object into a flat string map, with one entry for each non-null field declared
 * on the subclass.
 */
package com.raldetia.your.net.base

import com.raldetia.your.AngApplication
import java.lang.reflect.Field

open  class BaseRequest {
    /**
     * Null fields and the Companion field are skipped. Collections, maps and nested BaseRequest
     * objects become Gson JSON, and anything else uses toString().
     */
    fun  toMap(): Map<String,String>{
        val  map = HashMap<String,String>()
        // declaredFields covers only the runtime class, so fields inherited from a parent subclass
        // are left out. For example, ids = listOf(1, 2) and name = "a" give {ids=[1,2], name=a}.
        val fields: Array<Field> = this.javaClass.declaredFields
        fields.forEach {
            try {
                it.isAccessible = true
                val value = it[this]
                if(null != value && it.name != "Companion") {
                    val key = it.name
                    if (value is Collection<*> || value is Map<*, *>){
                        //对于集合或者map将其转化成json字符串
                        val json: String = AngApplication.GSON.toJson(value)
                        map[key] = json
                    }else if(value is BaseRequest){
                        //嵌套对象同样转化成json字符串
                        val objStr :String  =  AngApplication.GSON.toJson(value)
                        map[key] = objStr
                    }else {
                        map[key] = value.toString()
                    }

                }
            }catch (e:Throwable){
                e.printStackTrace()
            }
        }
        return  map
    }
}
