/*
 * Lists files recursively, putting each directory's files before the contents of its
 * subdirectories. A receiver that cannot be listed yields an empty list.
 */
package ru.lorvabex.helpers

import java.io.File

fun File.listFilesRecursive(): List<File> {
    val list = ArrayList<File>()
    val files = this.listFiles() ?: emptyArray()

    for (file in files) {
        if (file.isFile) {
            list.add(file)
        }
    }

    for (file in files) {
        if (file.isDirectory) {
            for (item in file.listFilesRecursive()) {
                list.add(item)
            }
        }
    }

    return list
}
