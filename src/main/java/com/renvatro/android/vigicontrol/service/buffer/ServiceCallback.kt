/*
 * Receives a service call's result as text, or its error message.
 */
package com.renvatro.android.vigicontrol.service.buffer

interface ServiceCallback
{
    fun onSuccess(response: String)

    fun onFailure(error: String)
}
