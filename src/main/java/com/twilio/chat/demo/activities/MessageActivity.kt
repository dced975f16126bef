/*
 * Shows the client's conversation in a RecyclerView and sends the typed text into it. onCreate
 * takes the shared BasicChatClient from Session, puts this screen's ConversationListener in place
 * of the client's own and loads the last MESSAGES_SHOWN messages. Every message callback is
 * applied through runOnUiThread, so the adapter's list changes only on the UI thread. The adapter
 * keeps one row per messageIndex in ascending order, so the loaded history, live additions and the
 * echo of a sent message merge without duplicates. onDestroy hands the listener slot back, and a
 * newly added participant's name and avatar are fetched in the background before all rows are
 * rebound.
 */
package com.twilio.chat.demo.activities

import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.RemoteConfig_
import com.mm.neopanicguard.neopg.activity.BaseActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.squareup.picasso.Picasso
import com.twilio.chat.demo.BasicChatClient
import com.twilio.conversations.CallbackListener
import com.twilio.conversations.Conversation
import com.twilio.conversations.ConversationListener
import com.twilio.conversations.Message
import com.twilio.conversations.Participant
import com.twilio.util.ErrorInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The alert chat: the conversation BasicChatClient joined at login, with each author's name and
 * avatar from the client's maps, and a box to send a message. Callers open it only after
 * login finished, so generalChannel is set; without it the screen says so and closes.
 * While it is open it is the client's channelListener (the screen that opened it gets its
 * listener back on close), so messages read here do not light the chat icon there.
 */
class MessageActivity : BaseActivity() {

    /**
     * Set in onCreate; onDestroy checks isInitialized before reading it.
     */
    private lateinit var client: BasicChatClient
    private var conversation: Conversation? = null
    /**
     * The listener the client had before this screen took over, put back in onDestroy.
     */
    private var previousListener: ConversationListener? = null

    private lateinit var messagesList: RecyclerView
    private lateinit var emptyText: TextView
    private lateinit var input: EditText
    private lateinit var sendButton: ImageButton
    private val adapter = MessagesAdapter()

    private val listener = object : ConversationListener {
        override fun onMessageAdded(message: Message) {
            // scrollToLast also hides the empty text once the first row exists.
            runOnUiThread { adapter.put(message); scrollToLast() }
        }

        override fun onMessageUpdated(message: Message, updateReason: Message.UpdateReason) {
            // An edited message replaces its row in place, found by messageIndex.
            runOnUiThread { adapter.put(message) }
        }

        override fun onMessageDeleted(message: Message) {
            runOnUiThread { adapter.remove(message) }
        }

        override fun onParticipantAdded(participant: Participant) {
            // Only identities missing from namesMap cause a backend call.
            loadNameAndAvatar(participant.identity)
        }

        override fun onParticipantUpdated(participant: Participant, updateReason: Participant.UpdateReason) {}

        override fun onParticipantDeleted(participant: Participant) {}

        override fun onTypingStarted(conversation: Conversation, participant: Participant) {}

        override fun onTypingEnded(conversation: Conversation, participant: Participant) {}

        override fun onSynchronizationChanged(conversation: Conversation) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        mRemoteConfig = RemoteConfig_.getInstance_(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.chat_title)
        tuneSupportActionBar()

        messagesList = findViewById(R.id.messages_list)
        emptyText = findViewById(R.id.messages_empty)
        input = findViewById(R.id.message_input)
        sendButton = findViewById(R.id.message_send)
        // stackFromEnd keeps a short history against the bottom, next to the input box.
        messagesList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        messagesList.adapter = adapter

        client = Session.unwrappedContext.basicClient
        conversation = client.generalChannel
        // Both are needed: conversation for loading and sending, chatClient for myIdentity in
        // every row.
        if (conversation == null || client.chatClient == null) {
            Toast.makeText(this, R.string.chat_not_connected, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        previousListener = client.channelListener
        // From here until onDestroy the client's conversation events reach this screen's listener.
        client.channelListener = listener

        sendButton.setOnClickListener { send() }
        loadMessages()
    }

    override fun onDestroy() {
        // Restores the slot only while it still holds this listener, so a screen that took the
        // slot later keeps it.
        if (this::client.isInitialized && client.channelListener === listener) {
            client.channelListener = previousListener
        }
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun loadMessages() {
        // Each result goes through put, so messages that onMessageAdded already delivered are not
        // shown twice; on failure the empty text stands in for the list.
        conversation?.getLastMessages(MESSAGES_SHOWN, object : CallbackListener<List<Message>> {
            override fun onSuccess(result: List<Message>) {
                runOnUiThread {
                    for (message in result) adapter.put(message)
                    scrollToLast()
                }
            }

            override fun onError(errorInfo: ErrorInfo) {
                runOnUiThread {
                    Toast.makeText(this@MessageActivity, R.string.chat_not_connected, Toast.LENGTH_LONG).show()
                    showEmpty()
                }
            }
        })
    }

    /** The message arrives in the list through onMessageAdded, as everyone else's do. */
    private fun send() {
        // Trimmed first, so text of only spaces sends nothing.
        val text = input.text.toString().trim()
        val conversation = conversation ?: return
        if (text.isEmpty()) return
        // Disabled until the callback answers, so a second tap cannot send the same text again.
        sendButton.isEnabled = false
        conversation.prepareMessage().setBody(text).buildAndSend(object : CallbackListener<Message> {
            override fun onSuccess(result: Message) {
                runOnUiThread {
                    // Cleared only on success; after a failure the text stays in the box for
                    // another try.
                    input.text.clear()
                    sendButton.isEnabled = true
                }
            }

            override fun onError(errorInfo: ErrorInfo) {
                runOnUiThread {
                    sendButton.isEnabled = true
                    Toast.makeText(this@MessageActivity, R.string.chat_send_failed, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /** A newcomer's name and avatar come from the backend, like those of login. */
    private fun loadNameAndAvatar(identity: String) {
        val sid = conversation?.sid ?: return
        if (client.namesMap.containsKey(identity)) return
        // After getAvatarAndName returns, every row is rebound so that bind reads namesMap and
        // avatarsMap again; a finishing screen skips the refresh.
        GlobalScope.launch {
            client.getAvatarAndName(sid, identity)
            withContext(Dispatchers.Main) {
                if (!isFinishing) adapter.notifyDataSetChanged()
            }
        }
    }

    private fun scrollToLast() {
        showEmpty()
        // Jumps to the newest row, the last index.
        if (adapter.itemCount > 0) messagesList.scrollToPosition(adapter.itemCount - 1)
    }

    private fun showEmpty() {
        emptyText.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    /** Messages in index order, one row each; a message seen twice (sent, then echoed) is kept once. */
    private inner class MessagesAdapter : RecyclerView.Adapter<MessageHolder>() {

        private val messages = ArrayList<Message>()

        fun put(message: Message) {
            // A message already in the list, matched by messageIndex, is replaced rather than
            // added.
            val at = messages.indexOfFirst { it.messageIndex == message.messageIndex }
            if (at >= 0) {
                messages[at] = message
                notifyItemChanged(at)
                return
            }
            var position = messages.size
            // Walks back from the end past every higher index. With indices [3, 5, 7] and a new 6,
            // position goes 3 to 2 and stops at 5, giving [3, 5, 6, 7]; a newest message is
            // appended with no steps.
            while (position > 0 && messages[position - 1].messageIndex > message.messageIndex) position--
            messages.add(position, message)
            notifyItemInserted(position)
        }

        fun remove(message: Message) {
            val at = messages.indexOfFirst { it.messageIndex == message.messageIndex }
            if (at >= 0) {
                messages.removeAt(at)
                notifyItemRemoved(at)
                // Shows the empty text again when the last row has gone.
                showEmpty()
            }
        }

        override fun getItemCount() = messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                MessageHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

        override fun onBindViewHolder(holder: MessageHolder, position: Int) {
            holder.bind(messages[position])
        }
    }

    private inner class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val root: LinearLayout = view.findViewById(R.id.message_root)
        private val avatar: ImageView = view.findViewById(R.id.message_avatar)
        private val author: TextView = view.findViewById(R.id.message_author)
        private val body: TextView = view.findViewById(R.id.message_body)
        private val time: TextView = view.findViewById(R.id.message_time)

        fun bind(message: Message) {
            val identity = message.author
            // The user's own messages sit on the right under the chat_me label; with no chatClient
            // none count as the user's own.
            val mine = identity == client.chatClient?.myIdentity
            root.gravity = if (mine) Gravity.END else Gravity.START
            // Falls back to the raw identity while namesMap has no name for it.
            author.text = if (mine) getString(R.string.chat_me) else client.namesMap[identity] ?: identity
            body.text = message.body
            // Time in the device's 12 or 24 hour format; empty when the message has no creation
            // date.
            time.text = message.dateCreatedAsDate?.let {
                DateFormat.getTimeFormat(this@MessageActivity).format(it)
            } ?: ""
            val url = client.avatarsMap[identity]
            if (url.isNullOrEmpty()) {
                // Cancels any load a recycled holder still has pending for an earlier author, so
                // that image cannot replace the default one.
                Picasso.get().cancelRequest(avatar)
                avatar.setImageResource(R.drawable.ic_avatar_default)
            } else {
                Picasso.get().load(url).placeholder(R.drawable.ic_avatar_default)
                        .error(R.drawable.ic_avatar_default).into(avatar)
            }
        }
    }

    private companion object {
        /**
         * Limits only the first load; messages that arrive later are added past this count.
         */
        const val MESSAGES_SHOWN = 100
    }
}
