/*
 * Logs the app into a Twilio Conversations session, opens one conversation and turns its events
 * into UI callbacks, notifications and sounds. login fetches a token and conversation sid over
 * Retrofit on a background coroutine, createClient builds the ConversationsClient, and onSuccess
 * opens the conversation, joins it if needed, loads each participant's avatar and name, then
 * reports completion. Login outcomes reach the LoginListener through a Handler set up in login, so
 * login must run before any notify method. onError is the shared failure path for both the token
 * fetch and client creation, and the token expiry callbacks reuse the same fetch to refresh the
 * client's token.
 */
package com.twilio.chat.demo

import android.content.Context
import android.media.RingtoneManager
import android.os.Handler
import android.util.Log
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.activity.BaseActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.Common
import com.twilio.conversations.CallbackListener
import com.twilio.conversations.Conversation
import com.twilio.conversations.ConversationListener
import com.twilio.conversations.ConversationsClient
import com.twilio.conversations.ConversationsClientListener
import com.twilio.conversations.Message
import com.twilio.conversations.Participant
import com.twilio.conversations.StatusListener
import com.twilio.conversations.User
import com.twilio.conversations.extensions.waitForSynchronization
import com.twilio.conversations.internal.HandlerUtil
import com.twilio.util.ErrorInfo
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import unnamed.ToastStatusListener

// BasicChatClient takes care of all ConversationsClient and Conversation operations
class BasicChatClient(private val context: Context) : CallbackListener<ConversationsClient>,
    ConversationsClientListener, ConversationListener, AnkoLogger {

      /**
       * Map each participant identity to an avatar value and a display name. getAvatarAndName
       * fills them from background coroutines, and an identity whose lookup fails keeps any
       * earlier entry.
       */
      var avatarsMap = mutableMapOf<String, String>()
      var namesMap = mutableMapOf<String, String>()

    /**
     * Non-null only from onSuccess until shutdown or onError; login and the token refresh paths
     * branch on whether it is set.
     */
    var chatClient: ConversationsClient? = null
        private set

    private var fcmToken: String? = null
    private var accessToken: String? = null
    private var username: String? = null
    private var pinCerts: Boolean = true
    private var realm: String? = null
    private var urlString: String? = null


    /**
     * channelSid comes from the fetchChat response and selects the conversation opened in
     * onSuccess; generalChannel holds that conversation once fetched, with this object registered
     * as its listener.
     */
    var generalChannel: Conversation? = null
    var channelSid: String? = null

    interface LoginListener {
        fun onLoginStarted()
        fun onLoginFinished()
        fun onLogoutFinished()
        fun onLoginError(errorMessage: String)
    }

    private var loginListener: LoginListener? = null
    var channelListener: ConversationListener? = null
    /**
     * Created only in the fresh-login path of login; every notify method dereferences it with !!,
     * so calling one before login throws.
     */
    private var loginListenerHandler: Handler? = null

    private fun notifyLoginStarted() {

        loginListenerHandler!!.post {
            loginListener?.onLoginStarted()
        }
    }

    internal fun notifyLoginFinished() {

        loginListenerHandler!!.post {
            loginListener?.onLoginFinished()
        }
    }

    private fun notifyLoginError(errorMessage: String) {

        loginListenerHandler!!.post {
            loginListener?.onLoginError(errorMessage)
        }
    }

    private fun notifyLogoutFinished() {
        loginListenerHandler!!.post {
            loginListener?.onLogoutFinished()
        }
    }


    fun setFCMToken(fcmToken: String) {
        if (Log.isLoggable(loggerTag, Log.WARN)) {
            Log.w(loggerTag, "setFCMToken")
        }
        this.fcmToken = fcmToken

        // The token is stored either way; push setup runs now only when a client already exists.
        if (chatClient != null) {
            setupFcmToken()
        }
    }


    fun login(createChannel: Boolean, listener: LoginListener) {
        ConversationsClient.setLogLevel(ConversationsClient.LogLevel.DEBUG)



        // Already connected: the listener is replaced and called at once on the caller's thread
        // rather than posted through the handler.
        if (chatClient != null) {
            loginListener = listener
            listener.onLoginFinished()
            return
        }

        this.username = username
        this.pinCerts = pinCerts
        this.realm = realm
        // The handler must exist before getAccessToken runs, since its failures post onLoginError
        // through it.
        loginListenerHandler = HandlerUtil.setupListenerHandler()
        loginListener = listener
        // With createChannel true, the server is asked to create the channel before the token is
        // fetched.
        getAccessToken(createChannel)
    }

    internal fun createClient() {
        val props : ConversationsClient.Properties = ConversationsClient.Properties.newBuilder().run {
            createProperties()
        }



        // accessToken!! relies on getAccessToken having stored a token first; the SDK reports back
        // through this object's onSuccess or onError.
        ConversationsClient.create(context.applicationContext, accessToken!!, props, this)

    }

    fun shutdown() {
        // Requires a live client; clearing the field lets the next login build a new one, and
        // logout is then posted to the listener.
        chatClient!!.shutdown()
        chatClient = null
        notifyLogoutFinished()
    }


    override fun onSuccess(client: ConversationsClient) {
        if (Log.isLoggable(loggerTag, Log.DEBUG)) {
            Log.d(loggerTag, "Received completely initialized ChatClient")
        }

        chatClient = client
        client.addListener(this)

        // Copied to a local val so the compiler can treat it as non-null inside let, since a var
        // property cannot be smart-cast. With no sid, no conversation is opened and
        // onLoginFinished is not posted from here.
        val channelSid = this.channelSid
        channelSid?.let {
            chatClient?.getConversation(channelSid, object : CallbackListener<Conversation> {
                override fun onSuccess(channel: Conversation) {
                    generalChannel = channel
                    generalChannel?.addListener(this@BasicChatClient)
                    generalChannel?.let {

                        // An already-joined conversation is waited on until synchronized before
                        // its participant list is read; otherwise the list is read right after
                        // join succeeds. Both paths fetch each participant's avatar and name one
                        // blocking call at a time, then post login finished.
                        if (it.status == Conversation.ConversationStatus.JOINED) {
                            //Add avatar +names in channel
                            GlobalScope.launch {
                                it.waitForSynchronization()

                                for (participant in it.participantsList) {

                                    getAvatarAndName(generalChannel!!.sid, participant.identity)
                                }

                                notifyLoginFinished()
                            }
                        } else {
                            it.join(object : StatusListener {
                                override fun onSuccess() {

                                    GlobalScope.launch {

                                        for (participant in it.participantsList) {

                                            getAvatarAndName(generalChannel!!.sid, participant.identity)
                                        }

                                        notifyLoginFinished()
                                    }
                                }


                            })
                        }
                    }

                }
            })
        }
    }

    override fun onError(errorInfo: ErrorInfo) {
        // Used both by client creation and by getAccessToken. Any client is shut down and dropped
        // so a later login starts over, and the error text goes to onLoginError.
        chatClient?.shutdown()
        chatClient = null
        notifyLoginError(errorInfo.toString())
    }

    ///////////////////////////////
    // ConversationsClientListener
    ///////////////////////////////


    override fun onTokenExpired() {
        // The token is cleared first. The refresh runs only with a live client, and
        // getAccessToken(false) then calls updateToken instead of creating a client.
        accessToken = null
        if (chatClient != null) {
            getAccessToken(false)
        }
    }

    override fun onTokenAboutToExpire() {
        if (chatClient != null) {
            getAccessToken(false)
        }
    }

    override fun onNewMessageNotification(conversationSid: String, messageSid: String, messageIndex: Long) {}

    override fun onAddedToConversationNotification(channelSid: String) {
    }

    override fun onRemovedFromConversationNotification(channelSid: String) {
    }

    override fun onNotificationSubscribed() {
    }

    override fun onNotificationFailed(errorInfo: ErrorInfo) {
    }

    override fun onConnectionStateChange(connectionState: ConversationsClient.ConnectionState) {

    }

    override fun onClientSynchronization(status: ConversationsClient.SynchronizationStatus) {
    }

    override fun onConversationSynchronizationChange(channel: Conversation) {

    }

    override fun onConversationUpdated(channel: Conversation, reason: Conversation.UpdateReason) {

    }

    override fun onConversationDeleted(channel: Conversation) {

    }

    override fun onConversationAdded(channel: Conversation) {

    }

    override fun onUserUpdated(user: User, reason: User.UpdateReason) {

    }

    override fun onUserSubscribed(user: User) {

    }

    override fun onUserUnsubscribed(user: User) {

    }

    //////////////////////////////
    // ConversationListener (for General channel)
    //////////////////////////////

    override fun onParticipantAdded(participant: Participant) {
        // General channel events are forwarded to channelListener when one is set; participant
        // updates and deletions are not.
        channelListener?.onParticipantAdded(participant)
    }

    override fun onParticipantUpdated(participant: Participant, updateReason: Participant.UpdateReason) {
    }

    override fun onParticipantDeleted(participant: Participant) {
    }

    override fun onMessageAdded(message: Message) {
        channelListener?.onMessageAdded(message)

        // If the session has no client, the right side is null too, so a message without a
        // participant then counts as mine and triggers nothing.
        val sender = message.participant?.identity

        val client = Session.unwrappedContext.basicClient
        val isMine = sender == client?.chatClient?.myIdentity

        if (!isMine) {

            // Other people's messages raise a fullscreen notification only while the app is in the
            // background. They play the default notification sound whenever the stored chat sound
            // setting is on, in the foreground too.
            if (BaseActivity.isOnBackground) {
                ForegroundNotification.showFullscreenNotification(Session.unwrappedContext, message.body, null);
            }


            val s = Storage.getInstance(Session.context)

            val chatSettings = s.chatSoundEnabled

            if (chatSettings) {

                // Ringtone failures are printed and ignored so they cannot interrupt message
                // handling.
                try {
                    val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    val r = RingtoneManager.getRingtone(Session.context, notification)
                    r.play()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }

    override fun onMessageUpdated(message: Message, updateReason: Message.UpdateReason) {
        channelListener?.onMessageUpdated(message, updateReason)
    }

    override fun onMessageDeleted(message: Message) {
        channelListener?.onMessageDeleted(message)
    }

    override fun onTypingStarted(conversation: Conversation, participant: Participant) {

    }

    override fun onTypingEnded(conversation: Conversation, participant: Participant) {

    }

    override fun onSynchronizationChanged(conversation: Conversation) {

    }


    fun getAvatarAndName(sid: String, identity: String) {

        try {

            // execute() blocks, so callers run this on a coroutine, as onSuccess does; a null body
            // or a failed result leaves both maps unchanged.
            val response = Common.retrofitPGService.getAvatarAndName(sid, identity)
                .execute()
                .body()

            response?.let {

                if (it.isSuccess()) {

                    // A missing avatar keeps any earlier avatar entry, while the name is
                    // overwritten on every success; a null first or last name appears as the text
                    // null in the template.
                    it.avatar?.let { avatar ->
                        avatarsMap[identity] = avatar
                    }

                    namesMap[identity] = "${it.firstname} ${it.lastname}"
                }
            }

        } catch (e: Exception) {

            // Network or parsing errors are logged and swallowed, so one failed participant does
            // not stop the loop over the rest.
            Log.e("TAG", e.toString())
        }
    }

    /**
     * Runs on a background coroutine because the Retrofit calls below block. Token refreshes from
     * the expiry callbacks pass false: the channel already exists.
     */
    private fun getAccessToken(createChannel: Boolean = true) {

        GlobalScope.launch {
            try {

                if (createChannel) {
                    // The creation response body is discarded, and a one-second pause follows
                    // before the token fetch.
                    Common.retrofitPGService.createChatChannel().execute().body()

                    Thread.sleep(1000)
                }



                val response = Common.retrofitPGService.fetchChat()
                    .execute()
                    .body()

                // A null body reports an error, and the let below then does nothing.
                if (response == null) onError( ErrorInfo(0, "Failed to get access token, please try again"))

                response?.let {


                    if (it.isSuccess()) {

                        this@BasicChatClient.accessToken = it.token
                        this@BasicChatClient.channelSid = it.sid


                        // On first login this builds the client. On a refresh, the existing client
                        // gets the new token through a listener given success and failure
                        // messages.
                        if (this@BasicChatClient.chatClient == null) {
                            createClient()
                        }
                        else {
                            chatClient!!.updateToken(accessToken, ToastStatusListener("Client Update Token was successfull", "Client Update Token failed"))
                        }
                    }
                    else {
                        onError( ErrorInfo(0, "Failed to get access token, please try again"))
                    }
                }
            }
            catch (e: Exception) {
                // Any exception from either request, including a network failure, ends in the same
                // error message via onError.
                onError( ErrorInfo(0, "Failed to get access token, please try again"))
            }
        }
    }

    private fun setupFcmToken() {
    }



    fun unregisterFcmToken() {
    }


}
