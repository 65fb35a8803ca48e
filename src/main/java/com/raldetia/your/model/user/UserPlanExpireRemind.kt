/*
 * Int codes for whether a reminder is needed; UserPlan.expireRemind defaults to 0, which equals
 * NO_NEED.
 */
package com.raldetia.your.model.user

object UserPlanExpireRemind {
    const val NO_NEED = 0 // 不需要提醒

    const val NEED = 1 // 需要提醒
}
