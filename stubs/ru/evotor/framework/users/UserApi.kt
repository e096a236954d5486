// Stand-in for the Evotor SDK, written for this build: the terminal's users, roles' grants and the signed-in user, from TerminalStore.
package ru.evotor.framework.users

import android.content.Context
import ru.evotor.framework.TerminalStore

object UserApi {
    /**
     * Context goes unused here; the SDK queries UsersTable.URI through its content resolver.
     */
    @JvmStatic
    fun getAllUsers(context: Context): List<User>? =
        TerminalStore.db.query("USERS", null, null, null, null, null, null).use { c ->
            val list = ArrayList<User>()
            fun s(col: String) = c.getColumnIndex(col).let { if (c.isNull(it)) null else c.getString(it) }
            while (c.moveToNext()) list += User(s("USER_UUID")!!, s("USER_SECOND_NAME"), s("USER_FIRST_NAME"), s("USER_INN"),
                s("USER_PHONE"), s("USER_PIN"), s("ROLE_UUID") ?: "", s("ROLE_TITLE") ?: "", s("USER_POSITION"))
            list
        }

    @JvmStatic
    fun getAuthenticatedUser(context: Context): User? =
        TerminalStore.authenticatedUserUuid?.let { uuid -> getAllUsers(context)?.firstOrNull { it.uuid == uuid } }

    /** Signs a user in (null signs out), as the terminal's login screen does. */
    @JvmStatic
    fun authenticate(userUuid: String?) { TerminalStore.authenticatedUserUuid = userUuid }

    @JvmStatic
    fun getAllGrants(context: Context): List<Grant>? = TerminalStore.grants.toList()

    @JvmStatic
    fun getGrantsOfAuthenticatedUser(context: Context): List<Grant>? =
        getAuthenticatedUser(context)?.let { user -> TerminalStore.grants.filter { it.roleUuid == user.roleUuid } }
}
