/*
 * Rebuilds two local tables from the Evotor inventory. One is the set of groups allowed as menu
 * parents: the configured root menu group plus its child groups. The other is the set of blocked
 * groups: groups whose ProductDetails are marked unavailable, plus their child groups. doWork runs
 * both updates inside one database transaction, so an exception in either rolls both back and
 * makes the worker log and return failure. start enqueues the worker as unique work and returns
 * LiveData for the request.
 */
package ru.lorvabex.evotor.restaurant.workers

import android.content.Context
import androidx.core.database.sqlite.transaction
import androidx.lifecycle.LiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductQuery
import ru.lorvabex.evotor.restaurant.data.AllowedProductParents
import ru.lorvabex.evotor.restaurant.data.BlockedGroup
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.ProductDetails
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotorhelpers.getChilds
import ru.lorvabex.helpers.LogHelper
import android.database.sqlite.SQLiteDatabase

/**
 * Воркер ищет выбранную группу в меню и сохраняет всю ветку ниже в БД
 */
class UpdateAllowedParentsWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    /**
     * Both helpers are lazy, so they are built on first use inside doWork rather than when the
     * worker is constructed.
     */
    private val databaseHelper by lazy { DatabaseHelper.getInstance(context)}
    private val settingsHelper by lazy { SettingsHelper(context) }

    override fun doWork(): Result {
        try {
            val db = databaseHelper.writableDatabase
            // The androidx transaction extension marks the transaction successful only if the
            // block finishes normally. A thrown exception ends it without committing, before
            // control reaches the catch.
            db.transaction {
                applyMenuRoot(db)
                updateUnavailableGroups(db)
            }

            return Result.success()
        } catch (e: Exception) {
            LogHelper.showDebugException(applicationContext, e)
            return Result.failure()
        }
    }

    private fun updateUnavailableGroups(db: SQLiteDatabase) {

        // These uuids may belong to products or to groups. The query below keeps only the ones
        // that are groups.
        val blockedProductDetails = ProductDetails.select(db).filter { it.isUnavailable }

        // The query restricts the catalog to those uuids and to IS_GROUP = true. A null result
        // becomes an empty list through the safe calls and orEmpty. Each found group contributes
        // the uuids of the child groups getChilds returns, followed by its own uuid. The lists are
        // then flattened, so groups reachable from two blocked groups appear more than once.
        val unavailableGroupUuids = ProductQuery ()
            .apply { uuid.inside(blockedProductDetails.map { it.uuid }).and() }
            .addFieldFilter("IS_GROUP")
            .equal(true)
            .execute(applicationContext)
            ?.toList()
            ?.filterIsInstance<ProductItem.ProductGroup>()
            ?.map { unavailableGroup ->
                listOf(
                    *unavailableGroup
                        .getChilds(
                            applicationContext, ProductQuery()
                                .addFieldFilter("IS_GROUP")
                                .equal(true)
                        ).map { it.uuid }
                        .toTypedArray(),
                    unavailableGroup.uuid
                )
            }
            ?.flatten()
            .orEmpty()
            .map { BlockedGroup(it) }
        BlockedGroup.import(db, unavailableGroupUuids)
    }

    private fun applyMenuRoot(db: SQLiteDatabase) {
        val menuRootGroup = settingsHelper.rootMenu
        // When no root menu is configured, the allowed-parents table is cleared rather than kept
        // from an earlier root.
        if (menuRootGroup != null) {
            val childGroups = menuRootGroup.getChilds(
                applicationContext, ProductQuery()
                    .addFieldFilter("IS_GROUP")
                    .equal(true)
            )

            AllowedProductParents.import(
                db,
                childGroups.map { AllowedProductParents(it.uuid) } + AllowedProductParents(menuRootGroup.uuid)
            )
        } else {
            AllowedProductParents.clearTable(db)
        }
    }


    companion object {
        private const val WORK_NAME = "update_allowed_parent_product"

        fun start(context: Context): LiveData<WorkInfo?> {
            val workRequest = OneTimeWorkRequestBuilder<UpdateAllowedParentsWorker>()
                .build()

            val workManager = WorkManager.getInstance(context)
            // KEEP leaves any pending or running update with this name in place instead of queuing
            // a second one.
            workManager.enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                workRequest
            )

            return WorkManager.getInstance(context)
                .getWorkInfoByIdLiveData(workRequest.id)
        }
    }
}
