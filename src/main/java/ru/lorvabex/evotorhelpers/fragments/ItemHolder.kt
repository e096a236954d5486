package ru.lorvabex.evotorhelpers.fragments

/*
  Обертка, у которой название задается полем title и это же поле возвращается
  методом toString(). Поле item хранит обернутую сущность
 */
class ItemHolder<T>(val title: String, val item: T) {
    /**
     * Lets widgets that display toString() show the title.
     */
    override fun toString(): String {
        return title
    }
}
