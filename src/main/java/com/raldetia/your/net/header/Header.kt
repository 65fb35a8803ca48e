package com.raldetia.your.net.header

/**
 * Http 头部参数模型
 */
data class Header(val name: String, val value: String)
