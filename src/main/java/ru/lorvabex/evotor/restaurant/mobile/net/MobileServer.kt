/*
 * Listens for TCP connections and answers the same request types that MobileClientHelper sends,
 * one request per connection. A request is three text lines: a command, a headers JSON object and
 * a JSON body. The token in the headers is checked, then the request is parsed into a BaseRequest
 * and dispatched by type to a processRequest overload. The reply uses the same three-line layout.
 * Most handlers first refuse disabled features, then read catalogs, users, orders or voice
 * settings from the database and SettingsHelper. PostOrderAction also saves the order, logs
 * per-position actions and then starts fiscalization, prints the changes or broadcasts an order
 * change.
 */
package ru.lorvabex.evotor.restaurant.mobile.net

import android.content.Context

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.reflect.TypeToken

import java.math.BigDecimal
import java.net.Socket

import org.json.JSONObject

import ru.evotor.framework.inventory.ProductItem
import ru.evotor.framework.inventory.ProductQuery
import ru.evotor.framework.users.UserApi
import ru.lorvabex.evotor.restaurant.ServerAPI
import ru.lorvabex.evotor.restaurant.data.Action
import ru.lorvabex.evotor.restaurant.data.BlockedGroup
import ru.lorvabex.evotor.restaurant.data.DatabaseHelper
import ru.lorvabex.evotor.restaurant.data.EmployeeRight
import ru.lorvabex.evotor.restaurant.data.Modificator
import ru.lorvabex.evotor.restaurant.data.Order
import ru.lorvabex.evotor.restaurant.data.Order.NextAction
import ru.lorvabex.evotor.restaurant.data.Order.Origin
import ru.lorvabex.evotor.restaurant.data.OrderPosition
import ru.lorvabex.evotor.restaurant.data.ProductDetails
import ru.lorvabex.evotor.restaurant.data.ProductModificatorBinding
import ru.lorvabex.evotor.restaurant.data.Table
import ru.lorvabex.evotor.restaurant.events.OrderChangedEvent
import ru.lorvabex.evotor.restaurant.helpers.SettingsHelper
import ru.lorvabex.evotor.restaurant.mobile.data.BaseRequest
import ru.lorvabex.evotor.restaurant.mobile.data.ErrorResponse
import ru.lorvabex.evotor.restaurant.mobile.data.ErrorResponse.Severity
import ru.lorvabex.evotor.restaurant.mobile.data.GetCatalogsRequest
import ru.lorvabex.evotor.restaurant.mobile.data.GetCatalogsResponse
import ru.lorvabex.evotor.restaurant.mobile.data.GetOrderDetailsRequest
import ru.lorvabex.evotor.restaurant.mobile.data.GetOrderDetailsResponse
import ru.lorvabex.evotor.restaurant.mobile.data.GetOrdersListRequest
import ru.lorvabex.evotor.restaurant.mobile.data.GetOrdersListResponse
import ru.lorvabex.evotor.restaurant.mobile.data.GetParentsRequest
import ru.lorvabex.evotor.restaurant.mobile.data.GetParentsResponse
import ru.lorvabex.evotor.restaurant.mobile.data.GetUsersRequest
import ru.lorvabex.evotor.restaurant.mobile.data.GetUsersResponse
import ru.lorvabex.evotor.restaurant.mobile.data.GetVoiceSettingsRequest
import ru.lorvabex.evotor.restaurant.mobile.data.GetVoiceSettingsResponse
import ru.lorvabex.evotor.restaurant.mobile.data.PostOrderActionRequest
import ru.lorvabex.evotor.restaurant.mobile.data.PostOrderActionResponse
import ru.lorvabex.evotor.restaurant.mobile.data.PostVoiceSettingsRequest
import ru.lorvabex.evotor.restaurant.mobile.data.PostVoiceSettingsResponse
import ru.lorvabex.evotor.restaurant.mobile.data.RequestScope
import ru.lorvabex.evotor.restaurant.mobile.data.toVoiceProductSynonymDtos
import ru.lorvabex.evotor.restaurant.mobile.data.toVoiceProductSynonymsDictionary
import ru.lorvabex.evotor.restaurant.services.PrinterControllerService
import ru.lorvabex.evotor.restaurant.workers.FiscalizationWorker
import ru.lorvabex.evotorhelpers.InventoryHelper
import ru.lorvabex.evotorhelpers.LogHelper
import ru.lorvabex.evotorhelpers.getFullName
import ru.lorvabex.helpers.isZero
import ru.lorvabex.helpers.net.TCPServer
import ru.lorvabex.evotorhelpers.getChilds

/**
 * Each accepted socket is handed to processClient, which reads one request, writes at most one
 * reply and closes the connection.
 */
class MobileServer(private val context: Context) : TCPServer(LISTEN_PORT) {
    companion object {
        /**
         * Key looked up in the parsed headers map to get the client's token.
         */
        const val HEADER_AUTHORIZATION = "Authorization"

        const val LISTEN_PORT = 28246
    }

    private val settingsHelper = SettingsHelper.getInstance(context)
    private val databaseHelper = DatabaseHelper.getInstance(context)
    private val database = databaseHelper.writableDatabase
    private val broadcastManager = LocalBroadcastManager.getInstance(context)

    /**
     * A client reporting a lower or missing versionCode gets a NotSupported error from GetUsers
     * and GetOrdersList.
     */
    private val minSupportedClientVersionCode = 68

    override fun processClient(client: Socket) {
        try {
            // Limits each blocking readLine to 10 s. A timeout throws and is logged by the catch
            // below.
            client.soTimeout = 10000

            val inputStream = client.getInputStream()
            // Closing the reader closes the socket's input stream and with it the socket, so the
            // connection ends after this block whether or not a reply was sent.
            inputStream.bufferedReader().use { reader ->
                val cmd = reader.readLine()
                val headers = reader.readLine()
                val data = reader.readLine()

                // Headers arrive as a JSON object of strings. The raw line is echoed back
                // unchanged in the reply.
                val parsedHeaders = ServerAPI.GSON.fromJson<Map<String, String>>(
                    headers, object : TypeToken<Map<String, String>>() {}.type
                )
                val token = parsedHeaders[HEADER_AUTHORIZATION]
                // If the header token doesn't equal the stored mobileToken, the client gets a bare
                // Restricted error with no message or code, and the body is never parsed.
                if (token != settingsHelper.mobileToken) {
                    val response = ErrorResponse(Severity.Restricted)
                    sendResponse(client, cmd, headers, response)
                    return@use
                }

                // An unparseable request, or a handler returning null, gets no reply; the client
                // only sees the socket close.
                val request = BaseRequest.parseRequest(cmd, data) ?: return@use
                val response = processRequest(request) ?: return@use
                sendResponse(client, cmd, headers, response)
            }
        } catch (e: Exception) {
            LogHelper.showException(context, e)
        }
    }

    /**
     * Writes the reply in the same three-line frame as the request: response type name, the
     * original headers line, then the response serialized with ServerAPI.GSON. Closing the writer
     * also closes the socket.
     */
    private fun sendResponse(
        client: Socket, cmd: String, headers: String, response: BaseRequest
    ) {
        val outputStream = client.getOutputStream()
        outputStream.bufferedWriter().use { writer ->
            writer.write(response.type.name)
            writer.newLine()
            writer.write(headers)
            writer.newLine()
            writer.write(ServerAPI.GSON.toJson(response))
            writer.newLine()
            writer.flush()
        }
    }

    /**
     * Dispatches on the parsed type to the matching overload. Each cast expects parseRequest to
     * have built the subclass that matches the type. Error is a response-only type and is refused.
     */
    private fun processRequest(request: BaseRequest): BaseRequest? {
        return when (request.type) {
            BaseRequest.Type.GetUsers -> processRequest(request as GetUsersRequest)
            BaseRequest.Type.GetCatalogs -> processRequest(request as GetCatalogsRequest)
            BaseRequest.Type.GetVoiceSettings -> processRequest(request as GetVoiceSettingsRequest)
            BaseRequest.Type.PostVoiceSettings -> processRequest(request as PostVoiceSettingsRequest)
            BaseRequest.Type.GetOrdersList -> processRequest(request as GetOrdersListRequest)
            BaseRequest.Type.GetOrderDetails -> processRequest(request as GetOrderDetailsRequest)
            BaseRequest.Type.PostOrderAction -> processRequest(request as PostOrderActionRequest)
            BaseRequest.Type.Error -> throw NotImplementedError("Ошибка не может быть запросом")
            BaseRequest.Type.GetProductParents -> processRequest(request as GetParentsRequest)
        }
    }

    private fun processRequest(request: GetUsersRequest): BaseRequest {
        val clientVersionCode = request.versionCode
        if (clientVersionCode == null || clientVersionCode < minSupportedClientVersionCode) {
            return ErrorResponse(
                Severity.NotSupported,
                "Убедитесь, что приложение Официант обновлено до последней версии."
            )
        }
        // An absent scope is treated as MOBILE, the same default used by every handler here that
        // reads request.scope.
        val scope = request.scope ?: RequestScope.MOBILE
        if (!hasFeature(scope)) {
            return featureDisabledError(scope)
        }

        // Returns only users granted the scope's employee right. If UserApi returns null, the list
        // is empty.
        val right = scope.employeeRight
        val employees = EmployeeRight.select(database, right)
        val users = UserApi.getAllUsers(context)?.filter { x -> employees.contains(x.uuid) }
            ?: emptyList()
        // Admins are the returned users whose role holds the SETTINGS_MENU grant; only their uuids
        // are sent.
        val adminRoles = getAllAdminRoles(context)
        val admins = users
            .filter { x -> adminRoles.contains(x.roleUuid) }
            .map { x -> x.uuid }
        return GetUsersResponse(users, admins, settingsHelper.requirePinVerificationForMobile)
    }

    /**
     * Performs no version or feature check. It returns the uuids of the product's parent groups
     * from InventoryHelper.
     */
    private fun processRequest(request: GetParentsRequest): BaseRequest {
        val parents = InventoryHelper.getParents(context, request.productUuid)
        val parentUuids = parents.map { x -> x.uuid }
        return GetParentsResponse(parentUuids)
    }

    private fun processRequest(request: GetCatalogsRequest): BaseRequest {
        val scope = request.scope ?: RequestScope.MOBILE
        if (!hasFeature(scope)) {
            return featureDisabledError(scope)
        }

        val productDetails = ProductDetails.select(database)
        val users = UserApi.getAllUsers(context) ?: emptyList()
        val products = getProducts()
        val tables = Table.selectActive(database)
        val modificators = Modificator.select(database).toList()
        val rootMenu = SettingsHelper(context).rootMenu
        val rights = EmployeeRight.select(database)
        // Maps each stored product detail uuid to its position, so the client can restore the
        // ordering.
        val positions = productDetails.map { x -> x.uuid to x.position }.toMap()
        val blockedGroups = BlockedGroup.select(database)
        val tableArrangement = settingsHelper.tableArrangement
        val onlineMode = settingsHelper.isOnlineMode
        val checkBeforePayment = settingsHelper.checkBeforePaymentOption
        val productModificatorBindings = ProductModificatorBinding.select(database)
        val restrictPrintedQuantity = settingsHelper.restrictPrintedQuantityForNonAdmin
        return GetCatalogsResponse(
            users, products, tables, modificators, rootMenu, rights, productDetails, positions, blockedGroups,
            tableArrangement, onlineMode, checkBeforePayment, productModificatorBindings,
            restrictPrintedQuantity
        )
    }

    /**
     * Voice settings are gated on the VOICE feature, regardless of any scope the request carries.
     */
    private fun processRequest(request: GetVoiceSettingsRequest): BaseRequest {
        if (!hasFeature(RequestScope.VOICE)) {
            return featureDisabledError(RequestScope.VOICE)
        }

        val settings = settingsHelper.voiceSettings
        val productSynonymGroups = settingsHelper.voiceProductSynonyms
        val productSynonyms = productSynonymGroups.toVoiceProductSynonymDtos()
        return GetVoiceSettingsResponse(settings.quickProductIds, productSynonyms)
    }

    private fun processRequest(request: PostVoiceSettingsRequest): BaseRequest {
        if (!hasFeature(RequestScope.VOICE)) {
            return featureDisabledError(RequestScope.VOICE)
        }

        // Replaces the stored synonym dictionary with the client's whole set; nothing is merged.
        settingsHelper.voiceProductSynonyms = request.productSynonyms.toVoiceProductSynonymsDictionary()
        return PostVoiceSettingsResponse()
    }

    /**
     * With a root menu set, the catalog is all descendants of the root, groups included, in
     * getAllChild order. Otherwise it is every item from an unfiltered ProductQuery, with nulls
     * dropped.
     */
    private fun getProducts(): List<ProductItem> {
        val rootMenu = settingsHelper.rootMenu
        if (rootMenu != null) {
            val children = rootMenu.getAllChild(context)
            if (children != null) {
                return children
            }
        }

        return ProductQuery()
            .noFilters()
            .execute(context)
            ?.toList()
            ?.filterNotNull()
            ?: emptyList()
    }

    private fun processRequest(request: GetOrdersListRequest): BaseRequest {
        val clientVersionCode = request.versionCode
        if (clientVersionCode == null || clientVersionCode < minSupportedClientVersionCode) {
            return ErrorResponse(
                Severity.NotSupported,
                "Убедитесь, что приложение обновлено до последней версии."
            )
        }
        val scope = request.scope ?: RequestScope.MOBILE
        if (!hasFeature(scope)) {
            return featureDisabledError(scope)
        }

        val orders = Order.selectOpened(database)
        return GetOrdersListResponse(orders)
    }

    private fun processRequest(request: GetOrderDetailsRequest): BaseRequest {
        val scope = request.scope ?: RequestScope.MOBILE
        if (!hasFeature(scope)) {
            return featureDisabledError(scope)
        }

        val order = Order.select(database, request.uuid)
        if (order == null) {
            // A missing order is reported as a Warning with code 404, not thrown.
            return ErrorResponse(Severity.Warning, "Заказ не найден", 404)
        }

        return GetOrderDetailsResponse(order)
    }

    private fun processRequest(request: PostOrderActionRequest): BaseRequest {
        val requestOrder = request.order
        val scope = request.scope ?: RequestScope.MOBILE
        if (!hasFeature(scope)) {
            return featureDisabledError(scope)
        }
        // A voice-scoped client may only post orders whose origin is CUSTOMER_VOICE; anything else
        // is refused with 403.
        if (scope == RequestScope.VOICE && requestOrder.origin != Origin.CUSTOMER_VOICE) {
            return ErrorResponse(
                Severity.Warning,
                "Операция недоступна для голосового заказа",
                403,
            )
        }

        val oldOrder = Order.select(database, requestOrder.uuid)
        // A voice order seen for the first time and posted with confirm is the only case allowed
        // outside the four next actions checked below.
        val isNewVoiceOrder = oldOrder == null
            && requestOrder.origin == Origin.CUSTOMER_VOICE
            && requestOrder.nextAction == NextAction.confirm
        if (
            requestOrder.nextAction != NextAction.servicePrint
            && requestOrder.nextAction != NextAction.check
            && requestOrder.nextAction != NextAction.sendToTerminal
            && requestOrder.nextAction != NextAction.payment
            && !isNewVoiceOrder
        ) {
            // Any other next action is rejected with 409.
            return ErrorResponse(Severity.Warning, "Редактирование заказа запрещено", 409)
        }

        if (requestOrder.nextAction == NextAction.sendToTerminal) {
            // Stored as fiscalization, so this order later takes the fiscalization branch instead
            // of printing.
            requestOrder.nextAction = NextAction.fiscalization
        }

        // Builds the quantity changes to log and print. A new order contributes its positions as
        // they are. For an existing order, each matched position gets new minus old quantity,
        // looked up by uuid: old 2 and new 3 gives a position with quantity 1.
        val changedPositions = if (oldOrder == null) {
            requestOrder.positions
        } else {
            val oldPositions = oldOrder.positions.associateBy { x -> x.uuid }
            val requestPositions = requestOrder.positions.associateBy { x -> x.uuid }
            val deletedPositions = oldOrder.positions - requestOrder.positions
            val addedPositions = requestOrder.positions - oldOrder.positions
            val changedRequestPositions = requestOrder.positions.intersect(oldOrder.positions)
            val changedPositions = changedRequestPositions.mapNotNull { position ->
                val oldQuantity = oldPositions[position.uuid]?.quantity
                val newQuantity = requestPositions[position.uuid]?.quantity
                if (oldQuantity != null && newQuantity != null) {
                    OrderPosition(position, newQuantity - oldQuantity)
                } else {
                    null
                }
            }

            // A discount change is logged against the old order: removal as deleteDiscount, a new
            // value as setDiscount with that value written as a string in JSON.
            if (requestOrder.discount != oldOrder.discount) {
                if (requestOrder.discount == null) {
                    val type = Action.Type.deleteDiscount
                    val author = getFullName(request.user)
                    Action(oldOrder, type, author).writeAsync(context)
                } else {
                    val type = Action.Type.setDiscount
                    val author = getFullName(request.user)
                    val json = JSONObject().apply {
                        put("discount", "${requestOrder.discount}")
                    }
                    Action(oldOrder, type, author, json).writeAsync(context)
                }
            }

            // Removed positions get a negated quantity, so a removed position of 2 becomes −2.
            // Zero deltas, such as an unchanged quantity, are dropped here, but this filter
            // doesn't apply to new orders.
            val deletedChangedPositions = deletedPositions.map { x -> OrderPosition(x, -x.quantity) }
            (addedPositions + changedPositions + deletedChangedPositions).filter { x -> !x.quantity.isZero }
        }

        // An order with neither a table nor a queue number gets the next daily queue number before
        // it is saved.
        if (requestOrder.queueNumber == null && requestOrder.tableUuid == null) {
            requestOrder.queueNumber = settingsHelper.getAndIncrementDailyQueueNumber()
        }
        requestOrder.write(database)

        for (position in changedPositions) {
            // The sign of the delta picks the action: positive logs addPosition and negative logs
            // deletePosition. A zero quantity, which a new order can carry, is skipped by
            // continue.
            val type = when (position.quantity.compareTo(BigDecimal.ZERO)) {
                -1 -> Action.Type.deletePosition
                1 -> Action.Type.addPosition
                else -> continue
            }
            val author = getFullName(request.user)
            val json = position.toJson()
            Action(requestOrder, type, author, json).writeAsync(context)
        }

        // Re-read after writing, so the reply and the follow-up steps use the stored order rather
        // than the request object.
        val order = Order.select(database, request.order.uuid)
        if (order == null) {
            return ErrorResponse(Severity.Warning, "Заказ не найден", 404)
        }

        // Exactly one follow-up runs, checked in this order: fiscalization with a logged received
        // action, then auto service print of the changed positions, otherwise a local
        // OrderChangedEvent broadcast.
        if (requestOrder.nextAction == NextAction.fiscalization) {
            val type = Action.Type.fiscalizationOrderReceived
            val author = getFullName(request.user)
            val json = JSONObject().apply {
                put("paid_total", requestOrder.totalWithoutDocumentDiscount)
                put("payment_type", requestOrder.paymentDetails?.payments?.keys?.first())
            }
            Action(requestOrder, type, author, json).writeAsync(context)
            FiscalizationWorker.start(context, request.order.uuid)
        } else if (settingsHelper.isAutoServicePrint) {
            val positions = changedPositions.map { x -> x.toPosition(context) }
            PrinterControllerService.printChanges(context, order, positions, getFullName(request.user))
        } else {
            broadcastManager.sendBroadcast(OrderChangedEvent(order.uuid).toIntent())
        }

        return PostOrderActionResponse(order)
    }

    private fun hasFeature(scope: RequestScope): Boolean {
        // A scope counts as enabled when its featureConstant is among the stored features.
        return settingsHelper.features.contains(scope.featureConstant)
    }

    /**
     * Carries the scope's own message and code, unlike the bare Restricted error sent on a token
     * mismatch.
     */
    private fun featureDisabledError(scope: RequestScope): ErrorResponse {
        return ErrorResponse(
            Severity.Restricted,
            scope.featureDisabledMessage,
            scope.featureDisabledCode,
        )
    }
}

/**
 * Collects every descendant of a group: all direct children first, then each child group's
 * descendants in turn. Example: root [A, G] with G holding [B] gives [A, G, B].
 */
fun ProductItem.ProductGroup.getAllChild(context: Context): List<ProductItem> {
    val result = ArrayList<ProductItem>()
    val childItems = getChilds(context)
    result.addAll(childItems)
    for (item in childItems) {
        if (item is ProductItem.ProductGroup) {
            result.addAll(item.getAllChild(context))
        }
    }
    return result
}

/**
 * Returns the role uuids that hold the SETTINGS_MENU grant. A null grant list yields an empty
 * list.
 */
fun getAllAdminRoles(context: Context): List<String> {
    return UserApi.getAllGrants(context)
        ?.filter { it.title == "SETTINGS_MENU" }
        ?.map { it.roleUuid }
        ?: emptyList()
}
