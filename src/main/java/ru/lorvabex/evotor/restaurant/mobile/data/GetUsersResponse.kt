package ru.lorvabex.evotor.restaurant.mobile.data

import ru.evotor.framework.users.User

/**
 * admins and requirePinVerification are nullable; treat null as no admins and no PIN check.
 */
class GetUsersResponse(
    val users: List<User>,
    /**
     * Список id пользователей с администраторскими привилегиями, например: Администратор, Менеджер смены.
     */
    val admins: List<String>?,
    /**
     * Проверка пин-кода при входе.
     */
    val requirePinVerification: Boolean? = false
) : BaseRequest(Type.GetUsers)
