/*
 * Int codes for plan kinds; Plan.type and UserPlan.type both default to 0, which equals FREE.
 */
package com.raldetia.your.model.plan

object PlanType {
    const val FREE = 0 // 套餐类型：免费
    const val SUBSCRIBE = 1 // 套餐类型：订阅制
    const val SINGLE = 2 // 套餐类型：一次性
}
