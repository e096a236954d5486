/*
 * Turns a menu snapshot into one flat list for the voice catalog. Products placed directly under
 * the root folder come first, then each group's section, depth first. build drops products of
 * blocked groups and indexes the rest by parent. It then hands each unblocked top group to
 * appendGroupSection, which recurses through subgroups and appends into one shared output list.
 * Section titles follow the chosen title mode, and image URLs come from the snapshot's map.
 */
package ru.lorvabex.evotor.restaurant.voice.repository

import ru.lorvabex.evotor.restaurant.data.Product
import ru.lorvabex.evotor.restaurant.voice.adapter.MenuSnapshot
import ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceCatalogListItem

/**
 * Билдер секций каталога голосового поиска: сначала товары из корневой папки,
 * затем по группам — заголовок [VoiceCatalogListItem.SectionHeader] и товары группы.
 *
 * Заблокированные группы меню из [MenuSnapshot] и их содержимое исключаются.
 */
class VoiceCatalogSectionBuilder(
    private val snapshot: MenuSnapshot,
    private val rootFolderUuid: String?,
    private val sectionTitleMode: VoiceCatalogSectionTitleMode = VoiceCatalogSectionTitleMode.NameOnly,
) {
    fun build(): List<VoiceCatalogListItem> {
        // Drops any item whose parent is a blocked group and keeps items with a null parent. A
        // blocked group itself survives unless its own parent is blocked, so later steps check
        // group uuids again.
        val visibleProducts = snapshot.products.filter { product ->
            product.parentUuid == null || product.parentUuid !in snapshot.blockedGroupUuids
        }
        // The map can have a null key, so a null rootFolderUuid finds the items that have no
        // parent.
        val childrenByParent = visibleProducts.groupBy { it.parentUuid }
        val rootItems = childrenByParent[rootFolderUuid].orEmpty()
        val rootLeaves = rootItems.filter { !it.isGroup }
        val topGroups = rootItems.filter { it.isGroup }

        val output = mutableListOf<VoiceCatalogListItem>()
        // Root products go in before any header, so they appear without a section title.
        rootLeaves.forEach { output += it.toCatalogProduct() }

        // Groups keep their snapshot order, and each is expanded fully, with its subgroups, before
        // the next one starts.
        topGroups
            .filter { it.uuid !in snapshot.blockedGroupUuids }
            .forEach { group ->
                appendGroupSection(
                    group = group,
                    childrenByParent = childrenByParent,
                    into = output,
                    path = listOf(group.name),
                )
            }

        return output
    }

    private fun appendGroupSection(
        group: Product,
        childrenByParent: Map<String?, List<Product>>,
        into: MutableList<VoiceCatalogListItem>,
        path: List<String>,
    ) {
        // Only blocked subgroups are removed here, since the products listed belong to this group,
        // which is not blocked.
        val children = childrenByParent[group.uuid].orEmpty()
            .filter { !it.isGroup || it.uuid !in snapshot.blockedGroupUuids }
        val subGroups = children.filter { it.isGroup }
        val leaves = children.filter { !it.isGroup }

        // A header is written only if the group holds products of its own, so a group with only
        // subgroups gets no header of its own.
        if (leaves.isNotEmpty()) {
            into += VoiceCatalogListItem.SectionHeader(
                stableId = "section:${group.uuid}",
                title = sectionTitle(group, path),
            )
            leaves.forEach { into += it.toCatalogProduct() }
        }

        // The path grows by one name per level. For example, Drinks then Hot gives [Drinks, Hot],
        // which is used only for FullPath titles.
        subGroups.forEach { subGroup ->
            appendGroupSection(
                group = subGroup,
                childrenByParent = childrenByParent,
                into = into,
                path = path + subGroup.name,
            )
        }
    }

    private fun sectionTitle(group: Product, path: List<String>): String =
        when (sectionTitleMode) {
            VoiceCatalogSectionTitleMode.NameOnly -> group.name
            // Blank names are skipped, so [Drinks, blank, Tea] becomes Drinks/Tea. If the whole
            // title is blank, the group name is used.
            VoiceCatalogSectionTitleMode.FullPath -> path.filter { it.isNotBlank() }.joinToString("/")
        }.ifBlank { group.name }

    /**
     * imageUrl is null when the snapshot map has no entry for this uuid.
     */
    private fun Product.toCatalogProduct(): VoiceCatalogListItem.Product =
        VoiceCatalogListItem.Product(
            stableId = "product:$uuid",
            productId = uuid,
            name = name,
            price = price,
            imageUrl = snapshot.productImageUrls[uuid],
        )
}
