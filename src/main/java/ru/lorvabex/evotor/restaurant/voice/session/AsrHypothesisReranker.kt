/*
 * Chooses which speech-recognition hypothesis of a final segment to act on by sanitizing each one,
 * interpreting it into command clauses and ranking the results. rerank walks the hypotheses in
 * order, and buildCandidate drops any that sanitize to null or repeat an earlier clean text. Each
 * remaining hypothesis is scored by outcome, best intent confidence and ambiguity. A resolved
 * first hypothesis returns at once. Otherwise an alternative is considered only if its outcome
 * beats the first one's, or both need a product choice, and isBetterCandidate picks among those
 * alternatives. When nothing survives, the raw first text is returned with no clean segment and no
 * clauses.
 */
package ru.lorvabex.evotor.restaurant.voice.session

import ru.lorvabex.evotor.restaurant.voice.filtering.AsrTextSanitizer
import ru.lorvabex.evotor.restaurant.voice.interpreter.CommandInterpreter
import ru.lorvabex.evotor.restaurant.voice.model.event.InterpretedClause
import ru.lorvabex.evotor.restaurant.voice.model.event.VoiceCommandIntent
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrFinalSegment
import ru.lorvabex.evotor.restaurant.voice.model.recognition.AsrHypothesis
import ru.lorvabex.evotor.restaurant.voice.model.recognition.CleanSegment

class AsrHypothesisReranker(
    private val sanitizer: AsrTextSanitizer,
    private val commandInterpreter: CommandInterpreter
) {
    fun rerank(segment: AsrFinalSegment): Result {
        // With no hypotheses, the segment's own text becomes the single hypothesis at index 0.
        val hypotheses = segment.hypotheses.ifEmpty {
            listOf(AsrHypothesis(segment.text))
        }

        // Shared by every buildCandidate call in this pass, so when two hypotheses clean to the
        // same text, only the earlier one is scored.
        val seenCleanTexts = HashSet<String>(hypotheses.size)
        var topCandidate: Candidate? = null
        var bestCandidate: Candidate? = null
        for ((index, hypothesis) in hypotheses.withIndex()) {
            val candidate = buildCandidate(
                index = index,
                hypothesis = hypothesis,
                seenCleanTexts = seenCleanTexts
            ) ?: continue

            // If hypothesis 0 was dropped, topCandidate stays null and shouldEvaluateAlternative
            // lets every later candidate compete.
            if (index == 0) {
                // A fully resolved top hypothesis wins without looking at alternatives.
                if (candidate.outcome == CandidateOutcome.RESOLVED) {
                    return candidate.toResult()
                }
                topCandidate = candidate
            } else if (shouldEvaluateAlternative(topCandidate = topCandidate, candidate = candidate) &&
                (bestCandidate == null || isBetterCandidate(left = candidate, right = bestCandidate))
            ) {
                bestCandidate = candidate
            }
        }

        // An alternative that passed the gate is returned instead of the top candidate without
        // comparing the two again.
        return (bestCandidate ?: topCandidate)?.toResult() ?: Result(
            finalText = hypotheses.firstOrNull()?.text ?: segment.text,
            cleanSegment = null,
            clauses = emptyList()
        )
    }

    private fun buildCandidate(
        index: Int,
        hypothesis: AsrHypothesis,
        seenCleanTexts: HashSet<String>
    ): Candidate? {
        val cleanText = sanitizer.sanitize(hypothesis.text) ?: return null
        // add returns false when the cleaned text was already seen.
        if (!seenCleanTexts.add(cleanText)) {
            return null
        }
        val cleanSegment = CleanSegment(cleanText)
        val clauses = commandInterpreter.recognizeAll(cleanSegment)
        val intents = clauses.map(InterpretedClause::intent)
        return Candidate(
            index = index,
            hypothesis = hypothesis,
            cleanSegment = cleanSegment,
            clauses = clauses,
            outcome = outcomeOf(intents),
            interpretationConfidence = interpretationConfidenceOf(intents),
            ambiguityScore = ambiguityScoreOf(intents)
        )
    }

    private fun shouldEvaluateAlternative(
        topCandidate: Candidate?,
        candidate: Candidate
    ): Boolean {
        if (topCandidate == null) {
            return true
        }
        // For example, a top candidate that needs a product choice lets a resolved alternative
        // through but not an unknown one.
        return isStrongerOutcome(candidate.outcome, topCandidate.outcome) ||
            (candidate.outcome == topCandidate.outcome && candidate.outcome == CandidateOutcome.NEEDS_PRODUCT_CHOICE)
    }

    private fun isBetterCandidate(
        left: Candidate,
        right: Candidate
    ): Boolean {
        // Tie-break order: stronger outcome, higher interpretation confidence, lower ambiguity,
        // higher recognizer confidence, then the earlier index.
        if (left.outcome != right.outcome) {
            return isStrongerOutcome(left.outcome, right.outcome)
        }
        if (left.interpretationConfidence != right.interpretationConfidence) {
            return left.interpretationConfidence > right.interpretationConfidence
        }
        if (left.ambiguityScore != right.ambiguityScore) {
            return left.ambiguityScore < right.ambiguityScore
        }
        // A hypothesis without a recognizer confidence ranks as if it had 0.
        val leftAsrConfidence = left.hypothesis.confidence ?: 0f
        val rightAsrConfidence = right.hypothesis.confidence ?: 0f
        if (leftAsrConfidence != rightAsrConfidence) {
            return leftAsrConfidence > rightAsrConfidence
        }
        return left.index < right.index
    }

    private fun outcomeOf(intents: List<VoiceCommandIntent>): CandidateOutcome = when {
        intents.isEmpty() -> CandidateOutcome.UNKNOWN
        // A single unknown intent makes the whole hypothesis unknown, even if the other intents
        // resolved.
        intents.any { outcomeOf(it) == CandidateOutcome.UNKNOWN } -> CandidateOutcome.UNKNOWN
        intents.any { outcomeOf(it) == CandidateOutcome.NEEDS_PRODUCT_CHOICE } ->
            CandidateOutcome.NEEDS_PRODUCT_CHOICE
        else -> CandidateOutcome.RESOLVED
    }

    private fun outcomeOf(intent: VoiceCommandIntent): CandidateOutcome = when (intent) {
        is VoiceCommandIntent.NeedProductChoice -> CandidateOutcome.NEEDS_PRODUCT_CHOICE
        is VoiceCommandIntent.Unknown -> CandidateOutcome.UNKNOWN
        else -> CandidateOutcome.RESOLVED
    }

    private fun interpretationConfidenceOf(intents: List<VoiceCommandIntent>): Float {
        // No intents gives 0.
        return intents.maxOfOrNull(VoiceCommandIntent::confidence) ?: 0f
    }

    private fun ambiguityScoreOf(intents: List<VoiceCommandIntent>): Int {
        return intents.sumOf { intent ->
            if (intent is VoiceCommandIntent.NeedProductChoice) {
                // A choice with no listed candidates still counts as 1, so choices with 3 and 0
                // candidates score 4.
                intent.candidates.size.coerceAtLeast(1)
            } else {
                0
            }
        }
    }

    private fun isStrongerOutcome(
        left: CandidateOutcome,
        right: CandidateOutcome
    ): Boolean {
        // Strict ordering RESOLVED over NEEDS_PRODUCT_CHOICE over UNKNOWN, so equal outcomes never
        // count as stronger.
        return when (left) {
            CandidateOutcome.RESOLVED -> right != CandidateOutcome.RESOLVED
            CandidateOutcome.NEEDS_PRODUCT_CHOICE -> right == CandidateOutcome.UNKNOWN
            CandidateOutcome.UNKNOWN -> false
        }
    }

    data class Result(
        val finalText: String,
        val cleanSegment: CleanSegment?,
        val clauses: List<InterpretedClause>
    )

    private data class Candidate(
        val index: Int,
        val hypothesis: AsrHypothesis,
        val cleanSegment: CleanSegment,
        val clauses: List<InterpretedClause>,
        val outcome: CandidateOutcome,
        val interpretationConfidence: Float,
        val ambiguityScore: Int
    ) {
        /**
         * finalText carries the raw hypothesis text, not the sanitized text.
         */
        fun toResult(): Result {
            return Result(
                finalText = hypothesis.text,
                cleanSegment = cleanSegment,
                clauses = clauses
            )
        }
    }

    /**
     * Strength between outcomes comes from isStrongerOutcome, not from declaration order.
     */
    private enum class CandidateOutcome {
        UNKNOWN,
        NEEDS_PRODUCT_CHOICE,
        RESOLVED
    }
}
