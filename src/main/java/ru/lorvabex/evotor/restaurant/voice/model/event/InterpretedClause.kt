package ru.lorvabex.evotor.restaurant.voice.model.event

/** Интерпретация одного фрагмента пользовательской фразы. */
data class InterpretedClause(
    val clauseText: String,
    val intent: VoiceCommandIntent
)
