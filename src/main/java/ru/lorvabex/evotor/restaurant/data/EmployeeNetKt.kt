@file:JvmName("EmployeeNetKt")

package ru.lorvabex.evotor.restaurant.data

// Without an explicit rights list the employee gets every right
fun EmployeeNet.asListRight(): List<EmployeeRight> {
    return (rights ?: EmployeeRight.Right.values().toList()).map {
        EmployeeRight(
            uuid,
            it
        )
    }
}

/**
 * One entry per employee and right. For example, 2 employees with 3 explicit rights each give 6.
 */
fun List<EmployeeNet>.asListRights(): List<EmployeeRight> = flatMap { it.asListRight() }

fun List<EmployeeNet>.asListEmployee(): List<Employee> = map {
    Employee(
        it.uuid,
        it.netMonetCode
    )
}
