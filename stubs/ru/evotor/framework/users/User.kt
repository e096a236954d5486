// Stand-in for the Evotor SDK, written for this build: a terminal user (employee).
package ru.evotor.framework.users

data class User(
    val uuid: String,
    val secondName: String?,
    val firstName: String?,
    val inn: String?,
    val phone: String?,
    val pin: String?,
    val roleUuid: String,
    val roleTitle: String,
    val position: String? = null
)

/** A right given to a role. */
data class Grant(val title: String, val roleUuid: String)
