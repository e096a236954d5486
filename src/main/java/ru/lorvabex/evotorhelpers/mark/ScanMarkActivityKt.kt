@file:JvmName("ScanMarkActivityKt")

package ru.lorvabex.evotorhelpers.mark

import ru.lorvabex.evotorhelpers.isMarked

/**
 * Все позиции, требующие сканирования КМ, прошли проверку успешно
 */
fun List<ScanMarkActivity.Position>.allHaveCheckedMark(): Boolean = all { position ->
    position.type?.let { type ->
        !type.isMarked() ||  // для позиций не требующих КМ флаг не имеет значения
                position.markChecked // для маркированных требуется отметка о проверке
    } ?: true // позиции без типа не проверяются
}

/**
 * @return Множество отсканированных КМ
 */
fun List<ScanMarkActivity.Position>.getCheckedMark(): Set<String> = filter { position ->
    position.markChecked
}.mapNotNull { // Позиции без КМ пропускаются
    // Duplicate marks collapse into one entry of the set.
    it.mark
}.toSet()
