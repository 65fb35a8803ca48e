/*
 * Marker event posted after Auth stores a freshly fetched user profile.
 */
package com.raldetia.your.model.auth

class UserInfoUpdateEvent
