package com.raldetia.your.util
