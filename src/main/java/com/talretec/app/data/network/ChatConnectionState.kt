/*
 * Lists the three states a chat connection can be in.
 */
package com.talretec.app.data.network

enum class ChatConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
}
