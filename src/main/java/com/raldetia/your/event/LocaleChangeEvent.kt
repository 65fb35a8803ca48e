package com.raldetia.your.event

/**
 * 语言发生改变
 */
class LocaleChangeEvent
