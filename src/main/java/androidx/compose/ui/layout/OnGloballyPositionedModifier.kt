package androidx.compose.ui.layout

import androidx.compose.ui.Modifier

/**
 * A modifier element whose only function is to be notified when the final global position of
 * the layout it is attached to is calculated.
 */
interface OnGloballyPositionedModifier : Modifier.Element {
    /**
     * Receives the coordinates of the layout this element is attached to.
     */
    fun onGloballyPositioned(coordinates: LayoutCoordinates)
}
