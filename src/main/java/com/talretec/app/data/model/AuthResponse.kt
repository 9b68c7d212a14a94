/*
 * Carries the result of authentication: an access token, a refresh token and the signed-in user's
 * summary.
 */
package com.talretec.app.data.model

data class AuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: UserSummary
)
