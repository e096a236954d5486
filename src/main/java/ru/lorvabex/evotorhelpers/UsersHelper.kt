package ru.lorvabex.evotorhelpers

import android.content.Context
import android.database.Cursor
import ru.evotor.framework.users.RolesTable
import ru.evotor.framework.users.User
import ru.evotor.framework.users.UserApi
import ru.evotor.framework.users.UsersTable

object UsersHelper {

    /**
     * Разрешает проводить прием платежей при продаже.
     */
    const val GRANT_CASH_OPERATIONS_SELL =
        "CASH_OPERATIONS_SELL"

    /**
     * Разрешает проводить возвраты при продаже.
     */
    const val GRANT_CASH_OPERATIONS_PAYBACK =
        "CASH_OPERATIONS_PAYBACK"

    /**
     * Разрешает проводить возвраты сумм и сумм со скидками.
     */
    const val GRANT_CASH_OPERATIONS_PAYBACK_BY_SUM =
        "CASH_OPERATIONS_PAYBACK_BY_SUM"

    /**
     * Разрешает использование функционала мерчендайзинга в АТО.
     */
    const val GRANT_APPLICATIONS_MERCHANDISER =
        "APPLICATIONS_MERCHANDISER"

    const val GRANT_SERVICE_EXCHANGE =
        "SERVICE_EXCHANGE"

    /**
     * Разрешает получение X-отчетов пользователем роли, к которой привязан данный грант.
     */
    const val GRANT_CASH_REPORTS_X_REPORT =
        "CASH_REPORTS_X_REPORT"

    /**
     * Разрешает печать и получение Z-отчетов пользователем роли, к которой привязан данный грант.
     */
    const val GRANT_CASH_REPORTS_Z_REPORT =
        "CASH_REPORTS_Z_REPORT"

    /**
     * Разрешает пользователю открывать "Меню настройка" в АТО.
     */
    const val GRANT_SETTINGS_MENU =
        "SETTINGS_MENU"

    /**
     * Разрешает установку произвольной цены для продаваемой позиции.
     */
    const val GRANT_CASH_OPERATIONS_SELL_ADDITIONAL_CHANGE_ZERO_PRICE =
        "CASH_OPERATIONS_SELL_ADDITIONAL_CHANGE_ZERO_PRICE"

    /**
     * Разрешает установку скидки/наценки на позицию.
     */
    const val GRANT_CASH_OPERATIONS_SELL_ADDITIONAL_POSITION_DISCOUNT =
        "CASH_OPERATIONS_SELL_ADDITIONAL_POSITION_DISCOUNT"

    /**
     * Возвращает пользователя. Если userUuid = null, то возвращает null.
     */
    fun getUserByUuid(context: Context, userUuid: String?): User? {
        if (userUuid == null)
            return null
        // A null cursor from the resolver also gives null.
        context.contentResolver.query(
            UsersTable.URI,
            null,
            "${UsersTable.ROW_USER_UUID} = ?",
            arrayOf(userUuid),
            null,
        )?.use {
            try {
                // On an empty result moveToFirst returns false and reading a column throws; the
                // catch turns that into a null result.
                it.moveToFirst()
                return createUser(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Возвращает полное имя пользователя. Если user = null, то возвращает null.
     */
    @Deprecated("Использовать свойство User.fullName. Удалить после 13.10.2021")
    @JvmStatic
    fun getFullName(user: User?): String? =
        user?.let {
            // Last name comes first; a missing part is dropped without a leftover space, and with
            // both missing the result is an empty string, not null.
            listOf(it.secondName, it.firstName)
                .filterNotNull()
                .joinToString(" ")
        }

    /**
     * Возвращает полное имя авторизованного пользователя.
     */
    @JvmStatic
    fun getFullName(context: Context): String? {
        // Gives null when no user is signed in.
        val user = UserApi.getAuthenticatedUser(context)
        return getFullName(user)
    }

    /**
     * Проверяет, имеет ли текущий авторизованный пользователь данное разрешение.
     */
    @JvmStatic
    fun hasGrant(context: Context, grantName: String): Boolean {
        // With no grants available the user is treated as having none.
        val grants =
            UserApi.getGrantsOfAuthenticatedUser(context) ?: return false
        // Grant names are compared ignoring case, so "settings_menu" matches GRANT_SETTINGS_MENU.
        return grants.any { (name) -> name.equals(grantName, ignoreCase = true) }
    }

    /**
     * Возвращает список всех ролей
     */
    fun selectRoles(context: Context): List<UserRole> {
        // Rows are sorted by title, so the list comes back in alphabetical order.
        val cursor = context.contentResolver.query(
            RolesTable.URI,
            arrayOf("UUID", "TITLE"),
            null,
            null,
            "TITLE"
        )
            ?: throw RuntimeException("Не удалось получить список ролей.")
        return cursor.use {
            buildList {
                while (it.moveToNext()) {
                    // Columns are read by position, matching the projection order UUID, TITLE.
                    add(UserRole(it.getString(0), it.getString(1)))
                }
            }
        }
    }

    /**
     *  Возвращает роль. Если roles по UUID не найдена, возвращает null.
     */
    fun getRole(context: Context, uuid: String): UserRole? {
        val c = context.contentResolver.query(
            RolesTable.URI,
            arrayOf("UUID", "TITLE"),
            "UUID = ?",
            arrayOf(uuid),
            null
        )
        return c?.use {
            // Only the first matching row is used.
            if (it.moveToNext())
                UserRole(it.getString(0), it.getString(1))
            else null
        }
    }

    /**
     * The cursor must already sit on a row; columns are looked up by name, so their order does not
     * matter.
     */
    private fun createUser(cursor: Cursor): User =
        User(
            cursor.getString(cursor.getColumnIndex(UsersTable.ROW_USER_UUID)),
            cursor.getString(cursor.getColumnIndex("USER_SECOND_NAME")),
            cursor.getString(cursor.getColumnIndex("USER_FIRST_NAME")),
            cursor.getColumnIndex("USER_INN")
                .let {
                    // INN may be NULL in the table and is passed on as null instead of being read
                    // as a string.
                    if (cursor.isNull(it))
                        null
                    else
                        cursor.getString(it)
                },
            cursor.getString(cursor.getColumnIndex("USER_PHONE")),
            cursor.getString(cursor.getColumnIndex("USER_PIN")),
            cursor.getString(cursor.getColumnIndex(UsersTable.ROW_ROLE_UUID)),
            cursor.getString(cursor.getColumnIndex(UsersTable.ROW_ROLE_TITLE)),
            if (cursor.columnNames.contains("USER_POSITION")) {
                // getColumnIndex would return -1 for an absent column, so its presence is checked
                // first.
                val positionIndex = cursor.getColumnIndex("USER_POSITION")
                // Колонка USER_POSITION может отсутствовать в cursor
                if (cursor.isNull(positionIndex))
                    null
                else
                    cursor.getString(positionIndex)
            } else null
        )
}
