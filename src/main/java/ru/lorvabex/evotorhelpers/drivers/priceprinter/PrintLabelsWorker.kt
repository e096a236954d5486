/*
 * Prints labels on a chosen label printer as a WorkManager job. start serializes the labels and
 * the printer into input data and enqueues the work under one unique name. doWork parses those
 * inputs and binds to the driver. It probes the driver with an empty before/after pair, then sends
 * one print job in which each label's position is repeated count times. Observers read the outcome
 * from output data: LABELS_COUNT_KEY on success, ERROR_MESSAGE_KEY when the probe fails, and
 * ERROR_KEY with the serialized exception for any other failure.
 */
package ru.lorvabex.evotorhelpers.drivers.priceprinter

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.google.gson.reflect.TypeToken

import ru.evotor.framework.receipt.Position
import ru.lorvabex.evotorhelpers.data.Label
import ru.lorvabex.evotorhelpers.retrofit.Serializer

class PrintLabelsWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    companion object {
        private const val LABELS_DATA_KEY = "LABELS_DATA_KEY"
        private const val LABEL_PRINTER_DATA_KEY = "LABEL_PRINTER_DATA_KEY"
        private const val WORK_NAME = "PrintLabelsWork"
        /**
         * These keys are public so observers of the returned WorkInfo can read the output data.
         */
        const val ERROR_KEY = "ERROR_KEY"
        const val ERROR_MESSAGE_KEY = "ERROR_MESSAGE_KEY"
        const val LABELS_COUNT_KEY = "LABELS_COUNT_KEY"

        fun start(context: Context, labels: List<Label>, labelPrinter: PricePrinterDevice.Printer): LiveData<WorkInfo> {
            val workRequest = OneTimeWorkRequestBuilder<PrintLabelsWorker>()
                .setInputData(
                    workDataOf(
                        LABELS_DATA_KEY to Serializer.GSON.toJson(labels),
                        LABEL_PRINTER_DATA_KEY to Serializer.GSON.toJson(labelPrinter)
                    )
                )
                .build()

            // With KEEP, when work named WORK_NAME is still pending or running, that work stays
            // and this request is not enqueued.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, workRequest)

            return WorkManager.getInstance(context)
                .getWorkInfoByIdLiveData(workRequest.id)
        }
    }

    /**
     * doWork runs on a WorkManager background thread, which satisfies the main-thread check in
     * waitInitService.
     */
    override fun doWork(): Result {
        try {
            // Missing or unparsable input throws, and the outer catch turns that into a failure
            // under ERROR_KEY.
            val labels = inputData.getString(LABELS_DATA_KEY)?.let {
                Serializer.GSON.fromJson<List<Label>?>(
                    it,
                    object : TypeToken<List<Label>?>() {}.type
                )
            } ?: throw IllegalArgumentException("Позиции не найдены")

            val printer = inputData.getString(LABEL_PRINTER_DATA_KEY)?.let {
                Serializer.GSON.fromJson<PricePrinterDevice.Printer?>(
                    it,
                    object : TypeToken<PricePrinterDevice.Printer?>() {}.type
                )
            } ?: throw IllegalArgumentException("Принтер не найден")

            // The bind is started before getService, which waits for it and throws if it fails;
            // that exception reaches the outer catch, not the probe's handler.
            PricePrinterDevice(applicationContext, printer).also {
                it.startInitConnection(false)

                val service = it.getService()

                // Any exception from this empty before/after pair yields the "printer not
                // connected" failure under ERROR_MESSAGE_KEY.
                try {
                    it.getService().also { driver ->
                        driver.beforePrintPrices(-1)
                        driver.afterPrintPrices(-1)
                    }
                } catch (ex: Exception) {
                    return Result.failure(
                        workDataOf(
                            ERROR_MESSAGE_KEY to "Принтер не подключен"
                        )
                    )
                }

                service.also { driver ->
                    driver.beforePrintPrices(-1)
                    // The three nulls and the JSON-encoded job go straight to the driver. Example:
                    // label A with count 2 and label B with count 1 give positions [A, A, B] in
                    // one job.
                    driver.printPrice(-1,
                        null,
                        null,
                        null,
                        PrintJob.fromPositions(
                            mutableListOf<Position>().also { positions ->
                                labels.forEach { label ->
                                    repeat(label.count) {
                                        positions.add(label.position)
                                    }
                                }
                            }
                        ).let { job ->
                            Serializer.GSON.toJson(job)
                        }
                    )
                    driver.afterPrintPrices(-1)
                }
            }

            // This reports the number of Label entries, not printed copies: the example above
            // reports 2, not 3.
            return Result.success(
                workDataOf(
                    LABELS_COUNT_KEY to labels.size
                )
            )
        } catch (ex: Exception) {
            return Result.failure(
                workDataOf(
                    ERROR_KEY to Serializer.GSON.toJson(ex)
                )
            )
        }
    }
}
