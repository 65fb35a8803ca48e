package com.raldetia.your.model.plan

class Plan(
    val bandwidth: Int = 0, // 带宽
    val connectLimit: Int = 0, // 连接限制
    val content: String?= null, // 套餐介绍
    val duration: Int = 0, // 计费周期，与计费周期重置有关
    val durationType: Int = 0, // 计费周期重置类型
    val expireTime: Long = 0L, // 过期时间
    val id: Long = 0L, // 套餐ID
    val originalPrice: Long = 0L, // 原价
    val quota: Long = 0L, // 流量额度
    val salePrice: Long = 0L, // 售价
    val priceUnit: Long = 0L, // 单价
    val priceDesc: String? = null, // 计费规则描述
    val productId: String = "", // 商品ID
    val title: String? = null, // 套餐标题
    val type: Int = 0, // 套餐类型
    val url: String? = null
) {
    /**
     * Stored in hundredths; 1999 gives "19.99" via float division.
     */
    fun formatPriceUnit(): String {
        return (priceUnit / 100f).toString()
    }

    /**
     * Same scaling as formatPriceUnit: a salePrice of 500 gives "5.0".
     */
    fun formatSalePrice(): String {
        return (salePrice / 100f).toString()
    }
}
