package unnamed

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.mm.neopanicguard.neopg.cache.Session
import com.twilio.conversations.StatusListener
import com.twilio.util.ErrorInfo

/**
 * Reports the outcome of a chat call that returns nothing as a short toast: successText on
 * success, errorText followed by the error on failure. Both are logged too. The toast is shown on
 * the main thread through the app context, so it works whichever thread the chat answers on and
 * whichever screen is open.
 */
class ToastStatusListener(private val successText: String, private val errorText: String) : StatusListener {

    override fun onSuccess() {
        Log.d(TAG, successText)
        show(successText)
    }

    override fun onError(errorInfo: ErrorInfo) {
        Log.e(TAG, "$errorText: $errorInfo")
        show("$errorText: ${errorInfo.message}")
    }

    private fun show(text: String) {
        // No context before the Application has started: the log line above is all there is.
        val context = Session.context ?: return
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

    private companion object {
        const val TAG = "ToastStatusListener"
    }
}
