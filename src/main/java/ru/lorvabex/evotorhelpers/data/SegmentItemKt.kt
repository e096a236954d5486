@file:JvmName("SegmentItemKt")

package ru.lorvabex.evotorhelpers.data

import android.content.Context
import ru.lorvabex.evotorhelpers.api.InventoryService
import ru.lorvabex.evotorhelpers.retrofit.Serializer

public fun Collection<SegmentItem>.toJson(): String {

    return Serializer.GSON.toJson(this)

}

/**
 * @param limit Ограничение на число элементов, включённых в текст.
 *
 * @param emptyDescription Текстовое описание, если коллекция пуста.
 *
 * @return Наименования элементов коллекции.
 */
public fun Collection<SegmentItem>.getDescription(
    context: Context,
    limit: Int = 3,
    emptyDescription: String = "Пусто"
): String {
    if (isEmpty()) return emptyDescription
    // Items whose name cannot be resolved are dropped, so the text may list fewer than limit
    // names; joinToString appends "..." once more than limit names remain.
    return asSequence()
        .mapNotNull { item -> item.name ?: InventoryService.getProductByUuid(context, item.uuid)?.name }
        .joinToString(limit = limit)
        .ifBlank { emptyDescription }
}

public fun Collection<SegmentItem>.isEmpty(context: Context): Boolean {

    // True when no uuid resolves in the inventory, even if the collection itself is not empty.
    return this.mapNotNull { item -> InventoryService.getProductByUuid(context, item.uuid) }
        .isEmpty()

}
