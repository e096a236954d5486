/*
 * Runs CommandInterpreterImpl over TestMenu and checks which intent each phrase produces.
 * recognize normalizes the text, wraps it in a CleanSegment and returns one intent, while
 * recognizeAll returns a clause for each product named. The cases cover the quantity placed before
 * or after the name, the default quantity of one, removal, cancelling the last item, two products
 * in one phrase and an ambiguous name.
 */
package ru.lorvabex.evotor.restaurant.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.lorvabex.evotor.restaurant.voice.interpreter.CommandInterpreterImpl
import ru.lorvabex.evotor.restaurant.voice.model.event.VoiceCommandIntent
import ru.lorvabex.evotor.restaurant.voice.model.recognition.CleanSegment
import ru.lorvabex.evotor.restaurant.voice.util.TextNormalizer

/** The interpreter's quantity and removal rules, over a small menu. */
class VoiceInterpreterTest {

    private val menu = TestMenu()
    private val cappuccino = menu.cappuccino
    private val latte = menu.latte
    private val blackTea = menu.blackTea
    private val greenTea = menu.greenTea

    private val interpreter = CommandInterpreterImpl(menu)

    /**
     * Text is normalized here as the interpreter would receive it, so the tests can pass plain
     * phrases.
     */
    private fun recognize(text: String) = interpreter.recognize(CleanSegment(TextNormalizer.normalize(text)))

    @Test
    fun quantityWordBeforeTheNameIsTheQuantity() {
        val intent = recognize("два капучино") as VoiceCommandIntent.AddItem
        assertEquals(cappuccino, intent.matchedProduct)
        // The number word before the name sets the quantity to 2, while the product is still
        // matched from the name alone.
        assertEquals(2, intent.quantity)
    }

    @Test
    fun quantityDigitAfterTheNameIsTheQuantity() {
        val intent = recognize("латте 3") as VoiceCommandIntent.AddItem
        assertEquals(latte, intent.matchedProduct)
        assertEquals(3, intent.quantity)
    }

    @Test
    fun aNameWithoutQuantityAddsOne() {
        val intent = recognize("капучино") as VoiceCommandIntent.AddItem
        assertEquals(1, intent.quantity)
    }

    @Test
    fun removalNamesTheProductToTake() {
        val intent = recognize("убери латте") as VoiceCommandIntent.RemoveItemQuery
        assertEquals("латте", intent.query)
        // A removal keeps the spoken name as a query to look up later and carries quantity -1
        // rather than a matched product.
        assertEquals(-1, intent.quantity)
    }

    @Test
    fun aBareCancelRemovesTheLastItem() {
        assertTrue(recognize("отмени") is VoiceCommandIntent.RemoveLastItem)
    }

    @Test
    fun twoNamedProductsGiveTwoClauses() {
        // The phrase joins two names with "и", and the interpreter returns one add clause per
        // name, in the order they were spoken.
        val clauses = interpreter.recognizeAll(CleanSegment(TextNormalizer.normalize("капучино и латте")))
        val added = clauses.map { (it.intent as VoiceCommandIntent.AddItem).matchedProduct }
        assertEquals(listOf(cappuccino, latte), added)
    }

    @Test
    fun anAmbiguousNameAsksForAChoice() {
        // TestMenu returns both teas for "чай", and the interpreter passes them on as candidates
        // for the customer to choose from.
        val intent = recognize("чай") as VoiceCommandIntent.NeedProductChoice
        assertEquals(setOf(blackTea, greenTea), intent.candidates.toSet())
    }
}
