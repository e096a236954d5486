/*
 * Turns recognised voice intents into a new cart list and status events; the cart and pending
 * lists passed in are never modified. applyIntent handles a single intent and returns one event.
 * applyIntents runs a batch of intents against a running cart and keeps a queue of pending clauses
 * for spoken products that still need a choice, each shown in the cart as a placeholder row.
 * resolvePendingClause and skipPendingClause consume that queue from the front and rebuild the
 * suggestion sheet for the next clause. Removing or replacing by spoken name goes through exact,
 * token and fuzzy matching. The only mutable state is the pending id counter.
 */
package ru.lorvabex.evotor.restaurant.voice.presentation

import info.debatty.java.stringsimilarity.JaroWinkler
import ru.lorvabex.evotor.restaurant.voice.model.event.NotFoundReason
import ru.lorvabex.evotor.restaurant.voice.model.event.VoiceCommandIntent
import ru.lorvabex.evotor.restaurant.voice.model.menu.MenuItem
import ru.lorvabex.evotor.restaurant.voice.presentation.model.PendingClause
import ru.lorvabex.evotor.restaurant.voice.presentation.model.PreviewCartItem
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceStatus
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceSuggestedProduct
import ru.lorvabex.evotor.restaurant.voice.repository.MenuRepository
import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer

/**
 * Преобразует распознанные команды в результат действий.
 */
class PreviewOrderCommandHandler(
    private val menuRepository: MenuRepository,
) {

    /**
     * Jaro-Winkler similarity scores in the range 0 to 1, where 1 means identical strings; it is
     * used only by the fuzzy step of cart lookup.
     */
    private val similarityMetric = JaroWinkler()

    /**
     * Each branch returns either the cart unchanged or a new list, plus exactly one event. Here
     * NeedProductChoice only opens the suggestion sheet and adds no placeholder row, unlike
     * applyIntents.
     */
    fun applyIntent(
        currentItems: List<PreviewCartItem>,
        intent: VoiceCommandIntent,
    ): Result {
        return when (intent) {
            is VoiceCommandIntent.AddItem -> addRecognizedItem(currentItems, intent)
            is VoiceCommandIntent.NeedProductChoice -> requestProductChoice(currentItems, intent)
            is VoiceCommandIntent.RemoveLastItem -> removeLastItem(currentItems)
            is VoiceCommandIntent.RemoveItemQuery -> removeSpecificItem(currentItems, intent)
            is VoiceCommandIntent.ClearOrder -> Result(
                cartItems = emptyList(),
                event = VoiceStatus.CartCleared,
            )
            is VoiceCommandIntent.DuplicateLastItem -> duplicateLastItem(currentItems)
            is VoiceCommandIntent.ReplaceItemQuery -> replaceItem(currentItems, intent)
            is VoiceCommandIntent.CompleteOrder -> requestDraftSubmission(currentItems)
            is VoiceCommandIntent.Unknown -> handleUnknown(currentItems, intent)
        }
    }

    /**
     * Intents run in order, and each one sees the cart produced by the one before. Example:
     * [AddItem(tea, 2), NeedProductChoice("pie"), CompleteOrder] gives tea x2 plus a pending "pie"
     * row, with the events ItemAdded, ProductChoiceRequired and
     * CompleteOrderRequiresProductChoice.
     */
    fun applyIntents(
        currentItems: List<PreviewCartItem>,
        existingPendingClauses: List<PendingClause> = emptyList(),
        intents: List<VoiceCommandIntent>,
        showSuggestionSheet: Boolean = true,
    ): BulkResult {
        var nextItems = currentItems
        val events = mutableListOf<VoiceStatus>()
        // A copy, so the caller's list is untouched. New clauses go after existing ones, which
        // means the oldest clause is resolved first.
        val pendingClauses = existingPendingClauses.toMutableList()

        intents.forEach { intent ->
            when (intent) {
                is VoiceCommandIntent.Unknown -> {
                    // Unknown intents only add an event. Unlike handleUnknown, TOO_MANY_ITEMS gets
                    // its own event here.
                    events += intent.toBulkUnknownEvent()
                }
                is VoiceCommandIntent.NeedProductChoice -> {
                    val pendingClause = intent.toPendingClause(createPendingId())
                    pendingClauses += pendingClause
                    // The placeholder row keeps the unresolved product visible in the cart, and it
                    // is linked to its clause through pendingId so removal and resolution can find
                    // it.
                    nextItems = nextItems + pendingClause.toPreviewCartItem()
                    events += VoiceStatus.ProductChoiceRequired(intent.productName)
                }
                is VoiceCommandIntent.CompleteOrder -> {
                    // The queue includes clauses carried in through existingPendingClauses, so
                    // submission stays blocked until every clause is resolved or skipped.
                    if (pendingClauses.isNotEmpty()) {
                        events += VoiceStatus.CompleteOrderRequiresProductChoice
                    } else {
                        val result = requestDraftSubmission(nextItems)
                        nextItems = result.cartItems
                        events += result.event
                    }
                }
                is VoiceCommandIntent.ClearOrder -> {
                    nextItems = emptyList()
                    // The placeholder rows went away with the cart, so the clauses are dropped
                    // too; this keeps rows and queue in step.
                    pendingClauses.clear()
                    events += VoiceStatus.CartCleared
                }
                is VoiceCommandIntent.RemoveLastItem -> {
                    // This is handled here instead of through applyIntent so that a placeholder's
                    // clause is also removed. Here the whole last row is dropped whatever its
                    // quantity: tea x3 disappears, whereas the single-intent path would leave tea
                    // x2.
                    val removedItem = nextItems.lastOrNull()
                    if (removedItem == null) {
                        events += VoiceStatus.EmptyCart
                    } else {
                        nextItems = nextItems.dropLast(1)
                        if (removedItem.isPending) {
                            // Without this, the sheet would keep asking about a product whose row
                            // is already gone.
                            pendingClauses.removeAll { it.pendingId == removedItem.pendingId }
                        }
                        events += VoiceStatus.ItemRemoved(removedItem.name)
                    }
                }
                else -> {
                    // This path handles AddItem, RemoveItemQuery, DuplicateLastItem and
                    // ReplaceItemQuery. Only the cart and the event from each Result are kept; its
                    // suggestion fields are discarded.
                    val result = applyIntent(nextItems, intent)
                    nextItems = result.cartItems
                    events += result.event
                }
            }
        }

        // The sheet is built from the first pending clause left after all intents, not from any
        // single intent.
        return buildBulkResult(
            cartItems = nextItems,
            pendingClauses = pendingClauses,
            events = events,
            showSuggestionSheet = showSuggestionSheet,
        )
    }

    /**
     * Only the head of the queue is resolved, and productId must be one of its candidates, not
     * just any menu item. On success the placeholder row is removed, the product is added (merged
     * into an existing row of the same product if one exists), and the clause is dropped.
     */
    fun resolvePendingClause(
        currentItems: List<PreviewCartItem>,
        pendingClauses: List<PendingClause>,
        productId: String,
    ): BulkResult {
        // With nothing pending, the cart is returned with the sheet hidden and no events.
        if (pendingClauses.isEmpty()) return BulkResult(cartItems = currentItems)

        val pending = pendingClauses.first()
        // A productId that is not among the candidates leaves both the cart and the queue
        // unchanged and reports ProductNotFound with the raw id.
        val selectedItem = pending.candidates.orEmpty().firstOrNull { it.id == productId }
            ?: return BulkResult(
                cartItems = currentItems,
                pendingClauses = pendingClauses,
                events = listOf(VoiceStatus.ProductNotFound(productId)),
            )

        val quantity = normalizeAddQuantity(pending.quantity)
        // showSuggestionSheet defaults to true here, so the sheet reopens for the next clause if
        // one remains.
        return buildBulkResult(
            cartItems = addMenuItem(removePendingItem(currentItems, pending.pendingId), selectedItem, quantity),
            pendingClauses = pendingClauses.drop(1),
            events = mutableListOf(VoiceStatus.ItemAdded(selectedItem.name, quantity)),
        )
    }

    /**
     * Drops the head clause and its placeholder row without adding anything, and reports the
     * clause text as an unknown command.
     */
    fun skipPendingClause(
        currentItems: List<PreviewCartItem>,
        pendingClauses: List<PendingClause>,
    ): BulkResult {
        if (pendingClauses.isEmpty()) return BulkResult(cartItems = currentItems)

        val pending = pendingClauses.first()
        return buildBulkResult(
            cartItems = removePendingItem(currentItems, pending.pendingId),
            pendingClauses = pendingClauses.drop(1),
            events = mutableListOf(VoiceStatus.UnknownCommand(pending.clauseText)),
        )
    }

    /**
     * Unlike the ClearOrder intent, an already empty cart reports EmptyCart instead of
     * CartCleared.
     */
    fun clear(currentItems: List<PreviewCartItem>): Result {
        return if (currentItems.isEmpty()) {
            Result(cartItems = currentItems, event = VoiceStatus.EmptyCart)
        } else {
            Result(
                cartItems = emptyList(),
                event = VoiceStatus.CartCleared,
            )
        }
    }

    fun increaseQuantity(
        currentItems: List<PreviewCartItem>,
        productId: String,
    ): Result {
        // A productId that is not in the cart reports EmptyCart, even when the cart holds other
        // items.
        val item = currentItems.firstOrNull { it.productId == productId }
            ?: return Result(
                cartItems = currentItems,
                event = VoiceStatus.EmptyCart,
            )

        // Every row with this productId is incremented. The event reports the first such row's
        // quantity plus one.
        val updatedItems = currentItems.map { cartItem ->
            if (cartItem.productId == productId) {
                cartItem.copy(quantity = cartItem.quantity + 1)
            } else {
                cartItem
            }
        }

        return Result(
            cartItems = updatedItems,
            event = VoiceStatus.QuantityUpdated(
                productName = item.name,
                quantity = item.quantity + 1,
            ),
        )
    }

    /**
     * Removes one unit. A row at quantity 1 or less is dropped instead of going to 0. Example:
     * quantity 2 gives QuantityUpdated(name, 1); quantity 1 gives ItemRemoved(name) and the row
     * disappears.
     */
    fun decreaseQuantity(
        currentItems: List<PreviewCartItem>,
        productId: String,
    ): Result {
        val item = currentItems.firstOrNull { it.productId == productId }
            ?: return Result(
                cartItems = currentItems,
                event = VoiceStatus.EmptyCart,
            )

        val updatedItems = currentItems.mapNotNull { cartItem ->
            when {
                cartItem.productId != productId -> cartItem
                cartItem.quantity > 1 -> cartItem.copy(quantity = cartItem.quantity - 1)
                else -> null
            }
        }

        val event = if (item.quantity > 1) {
            VoiceStatus.QuantityUpdated(
                productName = item.name,
                quantity = item.quantity - 1,
            )
        } else {
            VoiceStatus.ItemRemoved(item.name)
        }

        return Result(
            cartItems = updatedItems,
            event = event,
        )
    }

    fun addSuggestedProduct(
        currentItems: List<PreviewCartItem>,
        productId: String,
        quantity: Int = 1,
    ): Result {
        // Searches the whole menu from the repository, so any menu id is accepted here, not only
        // the suggested candidates.
        val item = menuRepository.getMenu().firstOrNull { it.id == productId }
            ?: return Result(
                cartItems = currentItems,
                event = VoiceStatus.ProductNotFound(productId),
            )

        // A quantity of 0 or less is raised to 1 before adding and reporting.
        val normalizedQuantity = normalizeAddQuantity(quantity)
        return Result(
            cartItems = addMenuItem(currentItems, item, normalizedQuantity),
            event = VoiceStatus.ItemAdded(item.name, normalizedQuantity),
        )
    }

    private fun addRecognizedItem(
        currentItems: List<PreviewCartItem>,
        addItem: VoiceCommandIntent.AddItem,
    ): Result {
        // The product was already matched during recognition, so no menu lookup happens here.
        val matchedProduct = addItem.matchedProduct
        val quantity = normalizeAddQuantity(addItem.quantity)

        return Result(
            cartItems = addMenuItem(
                currentItems = currentItems,
                menuItem = matchedProduct,
                quantity = quantity,
            ),
            event = VoiceStatus.ItemAdded(
                productName = matchedProduct.name,
                quantity = quantity,
            ),
        )
    }

    /**
     * The cart is left unchanged. The sheet opens only when there are candidates, but
     * ProductChoiceRequired is reported either way.
     */
    private fun requestProductChoice(
        currentItems: List<PreviewCartItem>,
        intent: VoiceCommandIntent.NeedProductChoice,
    ): Result {
        val quantity = normalizeAddQuantity(intent.quantity)
        val suggestions = intent.candidates.map { it.toSuggestedProduct() }

        return Result(
            cartItems = currentItems,
            suggestedProducts = suggestions,
            suggestedProductQuantity = quantity,
            isSuggestionSheetVisible = intent.candidates.isNotEmpty(),
            event = VoiceStatus.ProductChoiceRequired(intent.productName),
        )
    }

    private fun handleUnknown(
        currentItems: List<PreviewCartItem>,
        intent: VoiceCommandIntent.Unknown,
    ): Result {
        // For PRODUCT_NOT_FOUND the suggestion fields are reset explicitly, so the sheet closes.
        // Every other reason keeps only the raw text and the reason in the event.
        return when (intent.reason) {
            NotFoundReason.PRODUCT_NOT_FOUND -> {
                Result(
                    cartItems = currentItems,
                    suggestedProducts = emptyList(),
                    suggestedProductQuantity = 1,
                    isSuggestionSheetVisible = false,
                    event = VoiceStatus.ProductNotFound(intent.rawText),
                )
            }
            else -> {
                Result(
                    cartItems = currentItems,
                    event = VoiceStatus.UnknownCommand(intent.rawText, intent.reason),
                )
            }
        }
    }

    private fun requestDraftSubmission(currentItems: List<PreviewCartItem>): Result {
        // Placeholder rows do not count: a cart holding only pending rows reports EmptyCart
        // instead of requesting submission.
        return if (currentItems.any { !it.isPending }) {
            Result(cartItems = currentItems, event = VoiceStatus.DraftSubmissionRequested)
        } else {
            Result(cartItems = currentItems, event = VoiceStatus.EmptyCart)
        }
    }

    /**
     * Adds one more unit of the last row's product. Because addMenuItem merges by productId, this
     * raises the quantity of an existing row with that id instead of appending a new row. A
     * pending last row is incremented through its placeholder id.
     */
    private fun duplicateLastItem(currentItems: List<PreviewCartItem>): Result {
        val lastItem = currentItems.lastOrNull()
            ?: return Result(cartItems = currentItems, event = VoiceStatus.EmptyCart)
        val updatedItems = addMenuItem(
            currentItems = currentItems,
            menuItem = lastItem.toMenuItem(),
            quantity = 1,
        )

        return Result(
            cartItems = updatedItems,
            event = VoiceStatus.ItemAdded(lastItem.name, 1),
        )
    }

    private fun removeLastItem(currentItems: List<PreviewCartItem>): Result {
        val lastItem = currentItems.lastOrNull()
            ?: return Result(cartItems = currentItems, event = VoiceStatus.EmptyCart)
        // Removes one unit of the last row's product, not the whole row. decreaseQuantity applies
        // this to every row with that productId.
        return decreaseQuantity(currentItems, lastItem.productId)
    }

    /**
     * Example: tea x3 with quantity 2 leaves tea x1 and reports QuantityUpdated(tea, 1). Quantity
     * 5 or -1 removes the row. Any other value of 0 or less counts as 1.
     */
    private fun removeSpecificItem(
        currentItems: List<PreviewCartItem>,
        intent: VoiceCommandIntent.RemoveItemQuery,
    ): Result {
        return when (val resolution = resolveCartItemByQuery(currentItems, intent.query)) {
            is CartQueryResolution.Matched -> {
                val matchedItem = resolution.item
                // -1 означает всё количество позиции
                val requestedQuantity = if (intent.quantity == -1) {
                    matchedItem.quantity
                } else {
                    intent.quantity.coerceAtLeast(1)
                }

                // Asking for more units than the row holds removes the whole row, with no error.
                if (requestedQuantity >= matchedItem.quantity) {
                    Result(
                        cartItems = currentItems.filterNot { it.productId == matchedItem.productId },
                        event = VoiceStatus.ItemRemoved(matchedItem.name),
                    )
                } else {
                    Result(
                        cartItems = currentItems.map { item ->
                            if (item.productId == matchedItem.productId) {
                                item.copy(quantity = item.quantity - requestedQuantity)
                            } else {
                                item
                            }
                        },
                        event = VoiceStatus.QuantityUpdated(
                            productName = matchedItem.name,
                            quantity = matchedItem.quantity - requestedQuantity,
                        ),
                    )
                }
            }
            is CartQueryResolution.Ambiguous -> Result(
                cartItems = currentItems,
                event = VoiceStatus.CartItemAmbiguous(resolution.query),
            )
            is CartQueryResolution.NotInCart -> Result(
                cartItems = currentItems,
                event = VoiceStatus.ProductNotInCart(resolution.query),
            )
        }
    }

    /**
     * Example: coffee x3 with removedQuantity 2 and addedQuantity -1 leaves coffee x1 and adds tea
     * x2. The event carries the added quantity.
     */
    private fun replaceItem(
        currentItems: List<PreviewCartItem>,
        intent: VoiceCommandIntent.ReplaceItemQuery,
    ): Result {
        return when (val resolution = resolveCartItemByQuery(currentItems, intent.removedQuery)) {
            is CartQueryResolution.Matched -> {
                val removedItem = resolution.item
                // -1 означает всё количество позиции
                val removeQuantity = if (intent.removedQuantity == -1) {
                    removedItem.quantity
                } else {
                    intent.removedQuantity.coerceAtLeast(1)
                }
                // An added quantity of -1 mirrors the removed count, capped at the row's quantity,
                // so "replace 5" on a row of 3 adds 3.
                val addQuantity = when (intent.addedQuantity) {
                    -1 -> removeQuantity.coerceAtMost(removedItem.quantity)
                    else -> intent.addedQuantity.coerceAtLeast(1)
                }

                // This check comes before any change to the cart, so replacing a product with
                // itself leaves the cart exactly as it was.
                if (removedItem.productId == intent.addedProduct.id) {
                    return Result(
                        cartItems = currentItems,
                        event = VoiceStatus.SameProductReplaceIgnored(removedItem.name),
                    )
                }

                val itemsAfterRemoval = if (removeQuantity >= removedItem.quantity) {
                    currentItems.filterNot { it.productId == removedItem.productId }
                } else {
                    currentItems.map { item ->
                        if (item.productId == removedItem.productId) {
                            item.copy(quantity = item.quantity - removeQuantity)
                        } else {
                            item
                        }
                    }
                }
                // The new product merges into its existing row or is appended at the end; it does
                // not take the removed row's position.
                val updatedItems = addMenuItem(
                    currentItems = itemsAfterRemoval,
                    menuItem = intent.addedProduct,
                    quantity = addQuantity,
                )

                Result(
                    cartItems = updatedItems,
                    event = VoiceStatus.ItemReplaced(
                        removedProductName = removedItem.name,
                        addedProductName = intent.addedProduct.name,
                        quantity = addQuantity,
                    ),
                )
            }
            is CartQueryResolution.Ambiguous -> Result(
                cartItems = currentItems,
                event = VoiceStatus.CartItemAmbiguous(resolution.query),
            )
            is CartQueryResolution.NotInCart -> Result(
                cartItems = currentItems,
                event = VoiceStatus.ProductNotInCart(resolution.query),
            )
        }
    }

    /**
     * Returns a new list. The quantity goes to the first row with the same productId; otherwise a
     * new row is appended, so rows added through here stay one per product.
     */
    private fun addMenuItem(
        currentItems: List<PreviewCartItem>,
        menuItem: MenuItem,
        quantity: Int,
    ): List<PreviewCartItem> {
        val existingIndex = currentItems.indexOfFirst { it.productId == menuItem.id }
        if (existingIndex == -1) {
            return currentItems + menuItem.toPreviewCartItem(quantity)
        }

        return currentItems.mapIndexed { index, item ->
            if (index == existingIndex) {
                item.copy(quantity = item.quantity + quantity)
            } else {
                item
            }
        }
    }

    /**
     * 0 and negative values become 1.
     */
    private fun normalizeAddQuantity(quantity: Int): Int =
        quantity.coerceAtLeast(1)

    /**
     * Matching runs in three stages (exact, token, fuzzy) and stops at the first decisive one.
     * Pending rows are excluded. Item names are normalised, but the query is compared as given,
     * without going through TextNormalizer.normalize.
     */
    private fun resolveCartItemByQuery(
        currentItems: List<PreviewCartItem>,
        query: String,
    ): CartQueryResolution {
        if (query.isEmpty()) return CartQueryResolution.NotInCart(query)

        val cartItems = currentItems
            .filterNot { it.isPending }
            .map { item ->
                val normalizedName = TextNormalizer.normalize(item.name)
                CartSearchEntry(
                    item = item,
                    normalizedName = normalizedName,
                    nameTokens = TextNormalizer.tokenizeNormalized(normalizedName),
                )
            }
        // Two rows with the same normalised name give Ambiguous, not the first of them.
        val exactMatches = cartItems.filter { it.normalizedName == query }
        if (exactMatches.size == 1) return CartQueryResolution.Matched(exactMatches.single().item)
        if (exactMatches.isNotEmpty()) return CartQueryResolution.Ambiguous(query)

        val queryTokens = TextNormalizer.tokenizeNormalized(query)
        if (queryTokens.isNotEmpty()) {
            // Every query token must appear among the name's tokens; order and extra name tokens
            // are ignored. Example: "tea" matches both "green tea" and "black tea", which gives
            // Ambiguous.
            val tokenMatches = cartItems.filter { cartItem ->
                queryTokens.all { token -> token in cartItem.nameTokens }
            }
            when {
                tokenMatches.size == 1 -> return CartQueryResolution.Matched(tokenMatches.single().item)
                tokenMatches.size > 1 -> return CartQueryResolution.Ambiguous(query)
            }
        }

        // Fuzzy matching is tried only when some query token has at least 4 characters; shorter
        // queries end as NotInCart.
        val shouldTryFuzzyMatch = queryTokens.any { it.length >= MIN_FUZZY_CART_TOKEN_LENGTH }
        if (!shouldTryFuzzyMatch) return CartQueryResolution.NotInCart(query)

        val ranked = cartItems
            .map { item -> item to similarityMetric.similarity(query, item.normalizedName) }
            .sortedByDescending { (_, score) -> score }

        // An empty list of non-pending rows ends here as NotInCart.
        val best = ranked.firstOrNull() ?: return CartQueryResolution.NotInCart(query)
        val second = ranked.getOrNull(1)

        val topScore = best.second
        // With a single candidate the second score is 0.0, so the gap equals the top score.
        val secondScore = second?.second ?: 0.0
        val scoreGap = topScore - secondScore

        // Worked examples: top 0.86 gives NotInCart. Top 0.93 with second 0.85 has a gap of 0.08,
        // which is under 0.12 with a strong alternative, so the result is Ambiguous. Top 0.93 with
        // second 0.60 has a gap of 0.33, so the result is Matched.
        return when {
            topScore < MIN_FUZZY_CART_SCORE -> CartQueryResolution.NotInCart(query)
            secondScore >= STRONG_FUZZY_CART_ALTERNATIVE_SCORE &&
                scoreGap < MIN_FUZZY_CART_MARGIN -> CartQueryResolution.Ambiguous(query)
            scoreGap < MIN_FUZZY_CART_MARGIN -> CartQueryResolution.NotInCart(query)
            else -> CartQueryResolution.Matched(best.first.item)
        }
    }

    /**
     * The quantity is normalised when the clause is created, so resolution and the sheet always
     * see at least 1.
     */
    private fun VoiceCommandIntent.NeedProductChoice.toPendingClause(pendingId: String): PendingClause =
        PendingClause(
            pendingId = pendingId,
            clauseText = productName,
            quantity = normalizeAddQuantity(quantity),
            candidates = candidates,
        )

    /**
     * Unlike handleUnknown, TOO_MANY_ITEMS gets its own TooManyItems event.
     */
    private fun VoiceCommandIntent.Unknown.toBulkUnknownEvent(): VoiceStatus =
        when (reason) {
            NotFoundReason.PRODUCT_NOT_FOUND -> VoiceStatus.ProductNotFound(rawText)
            NotFoundReason.TOO_MANY_ITEMS -> VoiceStatus.TooManyItems(rawText)
            else -> VoiceStatus.UnknownCommand(rawText, reason)
        }

    /**
     * The sheet lists only the head clause's candidates and uses its quantity, or 1 when nothing
     * is pending. It is visible only when showSuggestionSheet is set and a clause exists.
     */
    private fun buildBulkResult(
        cartItems: List<PreviewCartItem>,
        pendingClauses: List<PendingClause>,
        events: List<VoiceStatus> = emptyList(),
        showSuggestionSheet: Boolean = true,
    ): BulkResult {
        val currentPending = pendingClauses.firstOrNull()
        val currentCandidates = currentPending?.candidates.orEmpty()
        return BulkResult(
            cartItems = cartItems,
            suggestedProducts = currentCandidates.map { it.toSuggestedProduct() },
            suggestedProductQuantity = currentPending?.quantity ?: 1,
            isSuggestionSheetVisible = showSuggestionSheet && currentPending != null,
            pendingClauses = pendingClauses,
            events = events,
        )
    }

    private fun MenuItem.toSuggestedProduct(): VoiceSuggestedProduct =
        VoiceSuggestedProduct(
            productId = id,
            name = name,
            measure = measure,
            price = price,
            imageUrl = imageUrl,
        )

    private fun MenuItem.toPreviewCartItem(quantity: Int): PreviewCartItem =
        PreviewCartItem(
            productId = id,
            name = name,
            quantity = quantity,
            measure = measure,
            unitPrice = price,
        )

    /**
     * The placeholder gets a productId built from pendingId, so it does not merge with menu rows
     * of real products in addMenuItem. unitPrice is null because no product has been chosen yet.
     */
    private fun PendingClause.toPreviewCartItem(): PreviewCartItem =
        PreviewCartItem(
            productId = pendingItemProductId(pendingId),
            name = clauseText,
            quantity = quantity,
            unitPrice = null,
            pendingId = pendingId,
        )

    private fun removePendingItem(
        currentItems: List<PreviewCartItem>,
        pendingId: String,
    ): List<PreviewCartItem> = currentItems.filterNot { it.pendingId == pendingId }

    /**
     * Ids come from a counter that starts at 1 and lives in this handler instance, so the first id
     * is "pending-1". They are unique only within one instance.
     */
    private fun createPendingId(): String = "pending-${nextPendingId++}"

    private var nextPendingId: Long = 1L

    private fun pendingItemProductId(pendingId: String): String = "pending:$pendingId"

    /**
     * Rebuilds a MenuItem from a cart row so that duplicateLastItem can reuse addMenuItem. The
     * image URL is not carried over.
     */
    private fun PreviewCartItem.toMenuItem(): MenuItem =
        MenuItem(
            id = productId,
            name = name,
            price = unitPrice,
            measure = measure,
        )

    /**
     * Outcome of a single-intent operation: the new cart, optional sheet contents and exactly one
     * event.
     */
    data class Result(
        val cartItems: List<PreviewCartItem>,
        val suggestedProducts: List<VoiceSuggestedProduct> = emptyList(),
        val suggestedProductQuantity: Int = 1,
        val isSuggestionSheetVisible: Boolean = false,
        val event: VoiceStatus,
    )

    /**
     * Carries the pending queue back to the caller, who has to pass it into the next applyIntents,
     * resolvePendingClause or skipPendingClause call so clauses are not lost.
     */
    data class BulkResult(
        val cartItems: List<PreviewCartItem>,
        val suggestedProducts: List<VoiceSuggestedProduct> = emptyList(),
        val suggestedProductQuantity: Int = 1,
        val isSuggestionSheetVisible: Boolean = false,
        val pendingClauses: List<PendingClause> = emptyList(),
        val events: List<VoiceStatus> = emptyList(),
    )

    /**
     * Result of looking up a cart row by a spoken query: one match, several, or none.
     */
    private sealed interface CartQueryResolution {
        data class Matched(val item: PreviewCartItem) : CartQueryResolution
        data class Ambiguous(val query: String) : CartQueryResolution
        data class NotInCart(val query: String) : CartQueryResolution
    }

    /**
     * Each row's name is normalised and tokenised once per lookup, then reused by the exact, token
     * and fuzzy stages.
     */
    private data class CartSearchEntry(
        val item: PreviewCartItem,
        val normalizedName: String,
        val nameTokens: List<String>,
    )

    /**
     * Thresholds on the Jaro-Winkler score (0 to 1) and on the token length that decide whether
     * fuzzy cart matching is tried, accepted or treated as ambiguous.
     */
    private companion object {
        const val MIN_FUZZY_CART_TOKEN_LENGTH = 4
        const val MIN_FUZZY_CART_SCORE = 0.88
        const val MIN_FUZZY_CART_MARGIN = 0.12
        const val STRONG_FUZZY_CART_ALTERNATIVE_SCORE = 0.72
    }
}
