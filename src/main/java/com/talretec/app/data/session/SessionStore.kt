/*
 * Persists the signed-in session (access and refresh tokens, user id, username, role) and the last
 * entered login credentials in a private SharedPreferences file, and rebuilds a StoredSession from
 * them. Writes use apply(), so the values are visible to later reads in this process before they
 * reach disk.
 */
package com.talretec.app.data.session

import android.content.Context
import android.content.SharedPreferences
import com.talretec.app.data.model.AuthResponse
import com.talretec.app.data.model.UserSummary

class SessionStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("talretec_session", Context.MODE_PRIVATE)

    // Returns null unless tokens, a non-negative user id and a username are all stored.
    fun read(): StoredSession? {
        val accessToken = preferences.getString(KEY_ACCESS_TOKEN, null) ?: return null
        val refreshToken = preferences.getString(KEY_REFRESH_TOKEN, null) ?: return null
        // The -1 default marks a missing id, and any stored negative id is treated the same way,
        // so 0 passes but -1 makes read return null.
        val userId = preferences.getLong(KEY_USER_ID, -1).takeIf { it >= 0 } ?: return null
        val username = preferences.getString(KEY_USERNAME, null) ?: return null
        // The role falls back to "USER" when it is absent, so a missing role never causes read to
        // return null.
        val role = preferences.getString(KEY_ROLE, "USER") ?: "USER"
        // Only id, username and role are stored, so the other two UserSummary arguments are always
        // the constants true and null.
        return StoredSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            user = UserSummary(
                userId,
                username,
                role,
                true,
                null
            )
        )
    }

    fun save(response: AuthResponse) {
        // Tokens go in a separate edit before the user fields, so the session keys are not written
        // as one atomic step.
        saveTokens(response.accessToken, response.refreshToken)
        preferences.edit()
            .putLong(KEY_USER_ID, response.user.id)
            .putString(KEY_USERNAME, response.user.username)
            .putString(KEY_ROLE, response.user.role)
            .apply()
    }

    fun saveTokens(accessToken: String, refreshToken: String) {
        preferences.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    /**
     * Only the session keys are removed, so the last username and password can still be returned
     * by readLastCredentials.
     */
    fun clear() {
        preferences.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_ROLE)
            .apply()
    }

    fun clearAll() {
        // This removes every key in the file, including the last credentials.
        preferences.edit().clear().apply()
    }

    fun saveLastCredentials(username: String, password: String) {
        preferences.edit()
            .putString(KEY_LAST_USERNAME, username)
            .putString(KEY_LAST_PASSWORD, password)
            .apply()
    }

    /**
     * Returns null if either the username or the password is missing.
     */
    fun readLastCredentials(): Pair<String, String>? {
        val username = preferences.getString(KEY_LAST_USERNAME, null) ?: return null
        val password = preferences.getString(KEY_LAST_PASSWORD, null) ?: return null
        return username to password
    }

    companion object {
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_ROLE = "role"
        private const val KEY_LAST_USERNAME = "last_username"
        private const val KEY_LAST_PASSWORD = "last_password"
    }
}
