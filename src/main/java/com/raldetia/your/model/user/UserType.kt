/*
 * Int codes for kinds of user; User.type defaults to 0, which equals GUEST.
 */
package com.raldetia.your.model.user

object UserType {
    const val GUEST = 0 // 用户类型：游客

    const val NORMAL = 1 // 用户类型：普通用户
}
