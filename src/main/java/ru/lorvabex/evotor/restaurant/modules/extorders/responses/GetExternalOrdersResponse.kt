package ru.lorvabex.evotor.restaurant.modules.extorders.responses
