package com.raldetia.your.model.user

import java.text.DecimalFormat

data class UserPlan(
   val expireTime: Long = 0L, // 套餐过期时间
   val time: Long = 0L,
   val planId: Long = 0L, // 套餐ID
   val quota: Long = 0L, // 配额
   val resetTime: Long = 0L, // 下次重置时间
   val subscriptionUrl: String = "", // 订阅链接
   val title: String = "", // 套餐标题
   val type: Int = 0, // 套餐类型 0免费1订阅2单次
   val expireRemind: Int = 0, // 套餐过期提醒
   val usage: Long = 0L, // 已用流量
) {
   companion object {
       const val K = 1024
       const val M = K * K // 1048576
       const val G = M * K // 1073741824
   }

    /**
     * Dividing by K implies quota is counted in MB: 2048 gives "2GB", truncated.
     */
    fun formatQuota(): String {
        return "${quota / K}GB"
    }
    /**
     * Integer division truncates toward the lower unit: 1536 gives "1KB", 5000000 gives "4MB".
     */
    fun formatUsage(): String {
        return "${
            if (usage < K) "${usage}B"
            else if (usage < M) "${usage / K}KB"
            else if (usage < G) "${usage / M}MB"
            else "${usage / G}GB"
        }"
    }
    /**
     * quota * M converts quota to bytes to match usage. With a quota of 0 the float division gives
     * Infinity or NaN instead of throwing.
     */
    fun usagePercent(): String {
        return "${
            DecimalFormat("0.0").format(usage.toFloat() / (quota * M) * 100)
        }%"
    }

}
