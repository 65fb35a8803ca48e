/*
 * Int codes for how a plan's billing cycle resets; Plan.durationType defaults to 0, which equals
 * RESET_BY_DAY.
 */
package com.raldetia.your.model.plan

object DurationType {
    const val RESET_BY_DAY = 0 // 计费周期按天重置

    const val RESET_BY_MONTH = 1 // 计费周期按月重置
}
