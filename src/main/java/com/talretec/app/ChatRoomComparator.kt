package com.talretec.app

import com.talretec.app.data.model.ChatRoom

// Newest first: by last activity, falling back to creation time.
class ChatRoomComparator : Comparator<ChatRoom> {
    override fun compare(
        left: ChatRoom,
        right: ChatRoom
    ): Int {
        // A room with neither timestamp sorts as empty string, so it lands last.
        val leftTimestamp = left.lastActivityAt ?: left.createdAt ?: ""
        val rightTimestamp = right.lastActivityAt ?: right.createdAt ?: ""
        // Arguments are reversed for descending order; timestamps compare as strings, not parsed
        // times.
        return compareValues(rightTimestamp, leftTimestamp)
    }
}
