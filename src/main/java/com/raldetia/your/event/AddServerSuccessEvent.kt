package com.raldetia.your.event

/**
 * 添加服务器成功
 */
class AddServerSuccessEvent
