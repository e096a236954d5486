// Stand-in for the Evotor SDK, written for this build: the users and roles tables' addresses and columns (served by TerminalProvider).
package ru.evotor.framework.users

import android.net.Uri
import ru.evotor.framework.TerminalProvider

object UsersTable {
    @JvmField val URI: Uri = Uri.parse("content://" + TerminalProvider.USERS + "/users")
    const val ROW_USER_UUID = "USER_UUID"
    const val ROW_ROLE_UUID = "ROLE_UUID"
    const val ROW_ROLE_TITLE = "ROLE_TITLE"
}

object RolesTable {
    @JvmField val URI: Uri = Uri.parse("content://" + TerminalProvider.USERS + "/roles")
}
