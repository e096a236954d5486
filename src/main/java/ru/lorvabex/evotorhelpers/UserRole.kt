/*
 * Holds a role's uuid and title; equality and hashing use only the uuid, while display uses the
 * title.
 */
package ru.lorvabex.evotorhelpers

class UserRole(
    val uuid: String,
    val title: String,
) {
    override fun equals(other: Any?): Boolean {
        if (other !is UserRole)
            return false
        return this.uuid == other.uuid
    }

    override fun hashCode(): Int = uuid.hashCode()

    override fun toString(): String = title
}
