package ru.lorvabex.evotor.restaurant.voice.repository

/**
 * Заголовок секции [ru.lorvabex.evotor.restaurant.voice.presentation.model.VoiceCatalogListItem.SectionHeader]:
 *
 * - [NameOnly] — одно имя группы.
 * - [FullPath] — полный путь вида `Группа/Подгруппа`.
 */
enum class VoiceCatalogSectionTitleMode {
    NameOnly,
    /**
     * Path segments are joined with "/" and blank group names are left out.
     */
    FullPath,
}
