/*
 * Queues outgoing alert events and cancel requests and sends them to the server one at a time, in
 * arrival order, through a shared ServerApiAction. Adding to an empty queue starts processing, and
 * each send runs in a coroutine. Only a successful response removes the head event. After each
 * attempt the queue is rescheduled on a Handler until it is empty: one second later after a normal
 * response, or five seconds later if the send threw.
 */
package com.mm.neopanicguard.neopg.registrationv2

import android.os.Handler
import com.mm.neopanicguard.neopg.Const
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse
import com.mm.neopanicguard.neopg.util.L
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.springframework.util.LinkedMultiValueMap

object AppStateHolder {

    var running = false
    var eventQueue = ConcurrentLinkedQueue<Event>()
    var handler = Handler()
    /**
     * Set only by sendEvent, so a sendEvent call must come before a queued cancel is processed.
     */
    lateinit var apiAction: ServerApiAction


    fun cancelAlert() {
        synchronized(this) {
            eventQueue.add(Event(cancelType = true))
            // Only the add that makes the queue non-empty starts processing. For example, if two
            // events arrive quickly, the second add sees size 2 and waits for the running loop.
            if (eventQueue.size == 1) {
                processQueue()
            }
        }
    }

    fun sendEvent(apiAction: ServerApiAction, appState: Storage.AppState, triggerType: Int) {

        this.apiAction = apiAction

        val date = Date()
        synchronized(this) {
            eventQueue.add(Event(
                cancelType = false,
                appState = appState,
                triggerType = triggerType,
                time = Const.LOCATION_DATE_FORMAT.format(date)))
            if (eventQueue.size == 1) {
                processQueue()
            }
        }
    }


    fun processQueue() {

        if(eventQueue.size > 0) {
            running = true
            GlobalScope.launch {
                // The head is read but not removed, so a failed send retries the same event and
                // later events keep their order.
                val currentEvent = eventQueue.first()
                try {

                    val response: DefaultJsonResponse

                    if (currentEvent.cancelType) {
                        response = apiAction
                            .closeAlert()

                    } else {
                        val params = object : LinkedMultiValueMap<Any, Any>() {
                            init {
                                add("event_type_id", currentEvent.appState.value.toString())
                                add("device_utc_time", currentEvent.time)
                                add("type_trigger", currentEvent.triggerType.toString())
                            }
                        }

                        response = apiAction
                            .sendEventApi(params)

                    }

                    // Uses the same lock as the enqueue methods, so an event added during the send
                    // is seen by the size check below rather than stranded.
                    synchronized(this@AppStateHolder) {
                    if (response != null && response.isSuccess()) {
                        eventQueue.remove(currentEvent)
                    } else {
                        L.e("Failed to send event:" + currentEvent.appState + " " + response.flatError())
                    }


                    if (eventQueue.size>0) {
                        handler.postDelayed({
                            processQueue()
                        }, 1000)
                    } else {
                        running = false
                    }
                    }
                } catch (ignore: Throwable) {
                    // On any failure, retry the remaining queue after a longer delay
                    if (eventQueue.size>0) {
                        handler.postDelayed({
                            processQueue()
                        }, 5000)
                    }
                }
            }
        }
    }


    /**
     * Cancel events set only cancelType and leave the other fields at these defaults.
     */
    data class Event(
        val cancelType: Boolean,
        val appState: Storage.AppState = Storage.AppState.TRACK, val triggerType: Int = 0,
        val time: String = ""
    )

}
