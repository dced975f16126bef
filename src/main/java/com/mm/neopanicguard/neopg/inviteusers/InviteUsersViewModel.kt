/*
 * Turns the invited-user REST calls on Common.retrofitPGService into suspend functions that return
 * a Result, and keeps two hint-suppression flags in the "invite_users" SharedPreferences. Each
 * suspend function enqueues one Retrofit call and resumes its continuation once, from whichever
 * callback fires. A missing body fails with the HTTP code, a body whose own success check fails
 * carries flatError() as the message, and a transport error passes its Throwable through.
 * Session.context must be set before either flag is read or written.
 */
package com.mm.neopanicguard.neopg.inviteusers

import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse
import com.dalbedor.reportingtool.Common
import retrofit2.Callback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object InviteUsersViewModel {
    /**
     * Read straight from preferences on every access, giving false when never set. The setter uses
     * commit(), which writes synchronously and blocks the calling thread until the value is
     * stored. Mode 0 is MODE_PRIVATE.
     */
    var hintNoEditDoNotShow: Boolean
        get() = Session.context.getSharedPreferences("invite_users", 0)
            .getBoolean("hintNoEditDoNotShow", false)
        set(b) { Session.context.getSharedPreferences("invite_users", 0).edit()
            .putBoolean("hintNoEditDoNotShow", b).commit() }

    /**
     * Same store and behaviour as the flag above, under its own key, so the two hints are
     * dismissed independently of each other.
     */
    var hintRevokeDoNotShow: Boolean
        get() = Session.context.getSharedPreferences("invite_users", 0)
            .getBoolean("hintRevokeDoNotShow", false)
        set(b) { Session.context.getSharedPreferences("invite_users", 0).edit()
            .putBoolean("hintRevokeDoNotShow", b).commit() }




    /**
     * Suspends until Retrofit calls back. suspendCoroutine does not react to cancellation, so the
     * caller stays suspended and the HTTP call runs to completion even if the caller's coroutine
     * is cancelled.
     */
    suspend fun loadInvitedUsers(): Result<List<InviteUserModelResponse.InviteUserModel>> =
        suspendCoroutine { continuation ->
            Common.retrofitPGService.loadInvitedUsers().enqueue(object :
                Callback<InviteUserModelResponse> {
                override fun onResponse(
                    call: retrofit2.Call<InviteUserModelResponse>,
                    r: retrofit2.Response<InviteUserModelResponse>
                ) {
                    // A null body, which Retrofit gives for non-2xx HTTP codes, resumes with a
                    // failure carrying the HTTP status code.
                    val response = r.body() ?: run {
                        continuation.resume(Result.failure(Exception("HTTP " + r.code())))
                        // Leaves onResponse so the continuation is not resumed a second time
                        // below, which would throw IllegalStateException.
                        return
                    }
                    // Success is judged by the body's own flag, so a 2xx reply with a body can
                    // still end as a failure.
                    if (response.isSuccess()) {
                        continuation.resume(Result.success(response.data))
                    } else {
                        continuation.resume(Result.failure(Exception(response.flatError())))
                    }
                }

                override fun onFailure(
                    call: retrofit2.Call<InviteUserModelResponse>,
                    t: Throwable
                ) {
                    // Connection, timeout or parsing errors reach the caller unchanged as the
                    // failure cause.
                    continuation.resume(Result.failure(t))
                }
            })
        }
    /**
     * mobile_number is computed as mobileCountryCode + mobilePhone rather than sent as the bare
     * phone, while mobile_country_code is also sent on its own. On success, the body's data is
     * returned typed as Any.
     */
    suspend fun createUser(model: InviteUserModelResponse.InviteUserModel): Result<Any> =
        suspendCoroutine { continuation ->
            val m = mapOf(
                "firstname" to model.firstname,
                "lastname" to model.lastname,
                "email" to model.email,
                "mobile_country_code" to model.mobileCountryCode,
                "mobile_number" to model.mobileCountryCode + model.mobilePhone,
            )
            Common.retrofitPGService.createInvitedUsers(m).enqueue(object :
                Callback<InviteUserModelResponse> {
                override fun onResponse(
                    call: retrofit2.Call<InviteUserModelResponse>,
                    r: retrofit2.Response<InviteUserModelResponse>
                ) {
                    val response = r.body() ?: run {
                        continuation.resume(Result.failure(Exception("HTTP " + r.code())))
                        return
                    }
                    if (response.isSuccess()) {
                        continuation.resume(Result.success(response.data))
                    } else {
                        continuation.resume(Result.failure(Exception(response.flatError())))
                    }
                }

                override fun onFailure(
                    call: retrofit2.Call<InviteUserModelResponse>,
                    t: Throwable
                ) {
                    continuation.resume(Result.failure(t))
                }
            })
        }
        /**
         * The id is required. A null id throws NullPointerException inside the suspendCoroutine
         * block before any request is sent, and that exception reaches the caller instead of a
         * Result. The field map is built exactly as in createUser. Success carries a bare Any()
         * because no data is read from the reply.
         */
        suspend fun updateUser(model: InviteUserModelResponse.InviteUserModel): Result<Any> =
        suspendCoroutine { continuation ->
            val m = mapOf(
                "firstname" to model.firstname,
                "lastname" to model.lastname,
                "email" to model.email,
                "mobile_country_code" to model.mobileCountryCode,
                "mobile_number" to model.mobileCountryCode + model.mobilePhone,
            )
            Common.retrofitPGService.updateInvitedUsers(model.id!!,m).enqueue(object :
                Callback<DefaultJsonResponse> {
                override fun onResponse(
                    call: retrofit2.Call<DefaultJsonResponse>,
                    r: retrofit2.Response<DefaultJsonResponse>
                ) {
                    val response = r.body() ?: run {
                        continuation.resume(Result.failure(Exception("HTTP " + r.code())))
                        return
                    }
                    if (response.isSuccess()) {
                        continuation.resume(Result.success(Any()))
                    } else {
                        continuation.resume(Result.failure(Exception(response.flatError())))
                    }
                }

                override fun onFailure(
                    call: retrofit2.Call<DefaultJsonResponse>,
                    t: Throwable
                ) {
                    continuation.resume(Result.failure(t))
                }
            })
        }

    /**
     * Removes the invited user with this id. The outcome is mapped exactly as in updateUser, with
     * Any() as the success value.
     */
    suspend fun deleteUser(userId: Int): Result<Any> =
        suspendCoroutine { continuation ->
            Common.retrofitPGService.deleteInvitedUsers(userId).enqueue(object :
                Callback<DefaultJsonResponse> {
                override fun onResponse(
                    call: retrofit2.Call<DefaultJsonResponse>,
                    r: retrofit2.Response<DefaultJsonResponse>
                ) {
                    val response = r.body() ?: run {
                        continuation.resume(Result.failure(Exception("HTTP " + r.code())))
                        return
                    }
                    if (response.isSuccess()) {
                        continuation.resume(Result.success(Any()))
                    } else {
                        continuation.resume(Result.failure(Exception(response.flatError())))
                    }
                }

                override fun onFailure(
                    call: retrofit2.Call<DefaultJsonResponse>,
                    t: Throwable
                ) {
                    continuation.resume(Result.failure(t))
                }
            })
        }


}
