@file:JvmName("ResourceKt")

package ru.lorvabex.helpers.livedata
