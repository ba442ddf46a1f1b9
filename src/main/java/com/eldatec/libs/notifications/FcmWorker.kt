/*
 * Runs background FCM registration work and picks the step from a tag in its input data. doWork
 * reads TAG_WORK and calls registerOnTfg or registerOnGoogle on the shared FcmController. A true
 * result becomes success and anything else becomes retry, while an absent or unknown tag fails for
 * good.
 */
package com.eldatec.libs.notifications

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.eldatec.libs.core.Logger

/** [Worker] handler to run persistent task like FCM registration. */
internal class FcmWorker : Worker {

    companion object {
        /**
         * This is the input-data key; its value must be TAG_REG_GOOGLE or TAG_REG_TFG to do any
         * work.
         */
        const val TAG_WORK = "GCM:workTag"
        const val TAG_REG_GOOGLE = "GCM:registerOnGoogle"
        const val TAG_REG_TFG = "GCM:registerOnTfg"
    }

    private val workerParameters: WorkerParameters

    /**
     * @param context The application [Context]
     * @param workerParameters Parameters to setup the internal state of this worker.
     */
    constructor(context: Context, workerParameters: WorkerParameters) : super(
        context,
        workerParameters
    ) {
        this.workerParameters = workerParameters
    }

    override fun doWork(): Result {
        val workTag = workerParameters.inputData.getString(TAG_WORK)

        Logger.log(
            this,
            "Running task: tag=%s",
            workTag
        )
        // A null controller is treated like a failed registration and yields retry, so the work
        // runs again later instead of failing.
        val controller = FcmController.instance

        when (workTag) {
            TAG_REG_TFG ->
                return if (controller != null && controller.registerOnTfg())
                    Result.success()
                else
                    Result.retry()
            TAG_REG_GOOGLE ->
                return if (controller != null && controller.registerOnGoogle())
                    Result.success()
                else
                    Result.retry()
            else ->
                return Result.failure()
        }
    }
}
