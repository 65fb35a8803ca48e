/*
 * Declares the backend HTTP API as a Retrofit interface, and Net.ACTION gets its implementation
 * from RetrofitUtil.createService. Each call returns a cold RxJava Observable of ResponseWrapper,
 * so no request is sent until something subscribes.
 */
package com.raldetia.your.net

import com.raldetia.your.model.plan.PlanListResponse
import com.raldetia.your.model.user.User
import com.raldetia.your.net.model.ResponseWrapper
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface Action {

    @GET("/user/info")
    fun getUserInfo(): Observable<ResponseWrapper<User>>

    @GET("/plan/list")
    fun getPlanList(): Observable<ResponseWrapper<PlanListResponse>>

    @GET("/user/plan/list")
    fun getUserPlanList(): Observable<ResponseWrapper<PlanListResponse>>

    @POST("/login/guest")
    fun guestLogin(): Observable<ResponseWrapper<User>>

    @FormUrlEncoded
    @POST("/login/email")
    fun emailLogin(
        @Field("email") email : String,
        @Field("pwd") password : String
    ): Observable<ResponseWrapper<User>>

    @FormUrlEncoded
    @POST("/user/email/bind")
    fun bindEmail(
        @Field("email") email : String,
        @Field("pwd") password : String
    ): Observable<ResponseWrapper<User>>

    /**
     * planId is a Long and is sent as its decimal text in the form body.
     */
    @FormUrlEncoded
    @POST("/order/free")
    fun orderFree(@Field("planId")planId : Long):Observable<ResponseWrapper<Any>>

    @FormUrlEncoded
    @POST("/order/google/verify")
    fun googlePayVerify(
        @Field("orderId")orderId : String,
        @Field("productId")productId : String,
        @Field("token")token:String
    ):Observable<ResponseWrapper<Any>>

}
