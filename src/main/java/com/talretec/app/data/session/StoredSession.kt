/*
 * Holds the tokens and user summary that SessionStore.read rebuilds.
 */
package com.talretec.app.data.session

import com.talretec.app.data.model.UserSummary

data class StoredSession(
    val accessToken: String,
    val refreshToken: String,
    val user: UserSummary
)
