/*
 * Enumerates four tabs, with ordinals following the declaration order ITEMS, PUBLISH, CHATS,
 * PROFILE.
 */
package com.talretec.app

enum class MainTab { ITEMS, PUBLISH, CHATS, PROFILE }
