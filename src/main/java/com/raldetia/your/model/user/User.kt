/*
 * Holds a user's account fields plus an optional UserPlan, null by default.
 */
package com.raldetia.your.model.user

data class User(
    val email: String? = null,
    val emailVerify: Int = 0,
    val token: String? = null,
    val type: Int = 0,
    val userId: Long = 0L,
    val plan: UserPlan? = null
)
