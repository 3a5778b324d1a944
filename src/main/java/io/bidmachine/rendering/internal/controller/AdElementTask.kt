/*
 * Runs one AdElement's execute call as the body of a CancelableTask.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.AdElement
import io.bidmachine.rendering.internal.ErrorLogger
import io.bidmachine.rendering.utils.taskmanager.CancelableTask

class AdElementTask(private val adElement: AdElement) : CancelableTask() {

    override fun runTask() {
        @Suppress("TooGenericExceptionCaught")
        try {
            adElement.execute()
        } catch (throwable: Throwable) {
            ErrorLogger.log(throwable)
        }
    }
}
