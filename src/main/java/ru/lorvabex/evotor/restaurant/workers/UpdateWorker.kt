/*
 * Runs one background sync from the server. `start` queues this worker as unique network-bound
 * work. `doWork` then fetches a single `DataResponse` and saves its parts into the local database
 * and `SettingsHelper`. It also starts image prefetching into Glide's disk cache, resolves the
 * menu root group through an Evotor product query and starts the mobile order service.
 * `EVENT_SYNC_COMPLETED` is broadcast after every run, whether it succeeds or fails.
 */
package ru.lorvabex.evotor.restaurant.workers

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductQuery
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.Employee
import ru.lorvabex.evotor.restaurant.data.EmployeeRight
import ru.lorvabex.evotor.restaurant.data.Modificator
import ru.lorvabex.evotor.restaurant.data.ModificatorGroup
import ru.lorvabex.evotor.restaurant.data.ProductDetails
import ru.lorvabex.evotor.restaurant.data.ProductModificatorBinding
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.data.TableArrangement
import ru.lorvabex.evotor.restaurant.data.asListEmployee
import ru.lorvabex.evotor.restaurant.data.asListRights
import ru.lorvabex.evotor.restaurant.data.cloud.DataResponse
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.services.MobileServerService
import ru.lorvabex.helpers.LogHelper
import ru.lorvabex.helpers.retrofit.CommonHandler
import ru.lorvabex.helpers.toDebugString
import java.io.File
import java.util.Date

class UpdateWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    companion object {
        private const val TAG_WORK_UPDATE = "TAG_WORK_UPDATE"
        const val WORK_NAME = "update"
        /**
         * 3*30*24*60*60 = 7,776,000 still fits in an Int, and multiplying by 1000L makes the
         * result a Long: 7,776,000,000 ms, about 90 days. `clearCache` uses it as the age limit
         * for cached files.
         */
        private const val CLEAR_CACHE_CHECK_PERIOD: Long = 3 * 30 * 24 * 60 * 60 * 1000L// 3 месяца

        const val EVENT_SYNC_COMPLETED: String = "EVENT_SYNC_COMPLETED"

        /**
         * With KEEP, if unfinished work named "update" already exists, it stays and this request
         * is not enqueued. The LiveData returned is looked up by this request's id.
         */
        fun start(context: Context): LiveData<WorkInfo> {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(UpdateWorker::class.java)
                .addTag(TAG_WORK_UPDATE)
                .setConstraints(constraints)
                .build()
            val workManager = WorkManager.getInstance(context)
            workManager.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)

            return workManager.getWorkInfoByIdLiveData(request.id)
        }

        /**
         * Key in the failure output `Data` that carries `e.toDebugString()` of whatever exception
         * stopped the sync.
         */
        const val KEY_ERROR_MESSAGE = "KEY_MESSAGE"
    }

    /**
     * `throwIfError` turns an error response into an exception, so every failure ends in the catch
     * and returns `Result.failure` with a message. A null body returns success without touching
     * anything. The finally block sends the broadcast on both paths.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val response = ServerAPI.API.getData()

            // Выбрасываем исключение, если получим ошибку от сервака, например код 500
            CommonHandler.throwIfError(response)

            // возвращаем результат
            return@withContext response.body()?.let {
                // `updateDatabase` runs first. `downloadPicture` only submits Glide requests, and
                // the futures are not waited on, so images may still be loading after the worker
                // returns.
                updateDatabase(it)
                downloadPicture(it.products.mapNotNull { product -> product.imageUrl })

                // A missing settings or store object passes null, which overwrites the stored menu
                // root and wpid with null.
                configureMenuRoot(it.settings?.store?.menuRoot)
                configureNetMonet(it.settings?.store?.netmonetWpid)
                configurePlan(it)

                //Старт сервиса, получения заказов мобильного приложения
                MobileServerService.start(applicationContext)

                Result.success()
            } ?: Result.success()

        } catch (e: Exception) {
            val output = Data.Builder()
                .put(KEY_ERROR_MESSAGE, e.toDebugString())
                .build()
            Result.failure(output)
        } finally {
            LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(Intent(EVENT_SYNC_COMPLETED))
        }
    }

    /**
     * Both helpers are lazy, so they are created on first use inside `doWork`.
     */
    private val settingsHelper by lazy { SettingsHelper(context) }

    private val databaseHelper by lazy { DatabaseHelper.getInstance(context) }

    private fun configureNetMonet(netmonetWpid: String?) {
        settingsHelper.netMonetWPid = netmonetWpid
    }

    private fun configurePlan(body: DataResponse) {
        // переводим в http
        val arrangement = body.plan?.copy(imageUrl = body.plan.imageUrl.replace("https", "http"))

        // null стирает ссылку
        settingsHelper.tableArrangement = arrangement

        arrangement?.imageUrl?.let { downloadPicture(listOf(it)) }
    }

    /**
     * Writes modificators, modificator bindings, employee rights, employees, tables (online mode
     * only) and product details. It also stores `features` and the picture flag, and may prune the
     * image cache.
     */
    private fun updateDatabase(body: DataResponse) {
        val database = databaseHelper.writableDatabase

        settingsHelper.features = body.features

        Modificator.insert(database, body.modificators.toTypedArray())

        val bindings: MutableList<ProductModificatorBinding> = mutableListOf()
        // `indent` shifts each group's positions past the previous groups so they do not overlap.
        // For example, group A with positions 0 and 2 keeps 0 and 2, and `indent` becomes 3. Group
        // B with positions 0 and 1 then gets 3 and 4, and `indent` becomes 5. A group with no
        // modis leaves `indent` unchanged.
        var indent = 0
        body.modificatorGroups.forEach { group ->

            val products = group.products

            val modificator = group.modis.map { Pair(it, it.position + indent) }
            indent = modificator.maxOfOrNull { it.second + 1 } ?: indent

            // A null product list gives bindings with a null `productUuid`. An empty list gives no
            // bindings. Otherwise every product is paired with every modi, so 2 products and 3
            // modis give 6 bindings.
            bindings += when {
                products == null -> modificator.map {
                    ProductModificatorBinding(
                        productUuid = null,
                        modificatorUuid = it.first.modiUuid,
                        position = it.second
                    )
                }
                products.isEmpty() -> listOf()
                else -> products.flatMap { p ->
                    modificator.map {
                        ProductModificatorBinding(
                            productUuid = p.productUuid,
                            modificatorUuid = it.first.modiUuid,
                            position = it.second
                        )
                    }
                }
            }
        }

        ProductModificatorBinding.import(database, bindings)

        EmployeeRight.import(database, body.employees.asListRights())
        Employee.import(database, body.employees.asListEmployee())

        // сохраняем данные о столиках только в онлайн версии
        if (settingsHelper.isOnlineMode) {
            Table.importFromRequest(database, body.tables)
        }

        // `clearCache` also records the clear time through `setClearCacheTime`.
        if (settingsHelper.isNeedClearCache) {
            clearCache()
        }

        // One product with a non-blank `imageUrl` is enough to turn pictures on in the adapter.
        val hasPictures = body.products.any { !it.imageUrl.isNullOrBlank() }
        settingsHelper.isDisplayPictureInAdapter =
            hasPictures
        ProductDetails.import(database, body.products)
    }

    /**
     * Looks for a product that is a group (`IS_GROUP` equal to true) and has the given uuid, takes
     * the first result and casts it to `ProductGroup`. A null uuid or no match stores null.
     * `UpdateAllowedParentsWorker` is started in every case.
     */
    private fun configureMenuRoot(menuRootUuid: String?) {
        val root =
            menuRootUuid?.let { menuRoot ->
                val query = ProductQuery()
                    .addFieldFilter("IS_GROUP")
                    .equal(true)
                    .and(ProductQuery().uuid.equal(menuRoot))

                (query.execute(applicationContext)?.toList() ?: emptyList()).firstOrNull() as ProductItem.ProductGroup?
            }

        settingsHelper.rootMenu = root

        UpdateAllowedParentsWorker.start(applicationContext)
    }

    /**
     * `downloadOnly` with `DiskCacheStrategy.DATA` stores the original source bytes without
     * decoding them. An exception is logged and ends the loop, and the worker carries on.
     */
    private fun downloadPicture(url: List<String>) {
        // скачиваем картинки
        try {
            url.forEach { Glide
                .with(applicationContext)
                .downloadOnly()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .load(
                    it
                        .replace("https", "http") // переводим в http
                )
                .submit()
            }
        } catch (e: Exception) {
            LogHelper.showException(applicationContext, e)
        }
    }

    /**
     * `"image_manager_disk_cache"` is Glide's default internal disk cache folder. A file last
     * modified 100 days ago (8,640,000,000 ms) exceeds the 7,776,000,000 ms limit and is deleted.
     * The clear time is recorded even when the folder does not exist.
     */
    private fun clearCache() {
        val nowTime = Date().time
        val cacheFolder = File(applicationContext.cacheDir, "image_manager_disk_cache")

        if (cacheFolder.exists()) {
            val files = cacheFolder.listFiles()
            files?.forEach {
                if ((nowTime - it.lastModified()) > CLEAR_CACHE_CHECK_PERIOD) {
                    it.delete()
                }
            }
        }
        settingsHelper.setClearCacheTime()
    }
}
