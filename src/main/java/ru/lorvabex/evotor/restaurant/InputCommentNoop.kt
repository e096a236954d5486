/*
 * A singleton callback that takes no arguments and does nothing when invoked.
 */
package ru.lorvabex.evotor.restaurant

internal object InputCommentNoop : () -> Unit {
	override fun invoke() {

	}

}
