// Stand-in for the Evotor SDK, written for this build: changes of a receipt's positions passed to commands.
package ru.evotor.framework.core.action.event.receipt.changes.position

import ru.evotor.framework.receipt.Position

interface IPositionChange {
    val positionUuid: String?
}

class PositionAdd(val position: Position) : IPositionChange {
    override val positionUuid: String? get() = position.uuid
}

class PositionEdit(val position: Position) : IPositionChange {
    override val positionUuid: String? get() = position.uuid
}

class PositionRemove(override val positionUuid: String?) : IPositionChange
