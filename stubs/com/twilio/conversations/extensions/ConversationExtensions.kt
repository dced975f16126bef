// Stand-in for Twilio Conversations (not served by any registry): the coroutine helper callers use.
package com.twilio.conversations.extensions

import com.twilio.conversations.Conversation

/**
 * A conversation of the in-process chat holds all its messages and participants from the moment
 * it is fetched, so it is already synchronized and this returns at once.
 */
@Suppress("RedundantSuspendModifier")
suspend fun Conversation.waitForSynchronization() {
}
