@file:JvmName("UsersHelperKt")

package ru.lorvabex.evotorhelpers

import ru.evotor.framework.users.User

val User.fullName: String?
    get() =
        let {
            // Same format as getFullName(User): last name then first name, nulls skipped, an empty
            // string when both are absent.
            listOf(secondName, firstName)
                .filterNotNull()
                .joinToString(" ")
        }

// JVM names apart from the fullName getter (getFullName(User) on the JVM).
@JvmName("getFullNameOfUser")
fun User.getFullName(): String = UsersHelper.getFullName(this).orEmpty()

/**
 * Plain-function form of [User.getFullName]; a missing user gives an empty string.
 */
@JvmName("getFullNameOf")
fun getFullName(user: User?): String = UsersHelper.getFullName(user).orEmpty()
