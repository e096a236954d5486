package ru.lorvabex.evotor.restaurant.mobile.data

/** Uuid of a catalogue product or group. */
typealias ProductUuid = String

/** Uuid of an order. */
typealias OrderId = String
