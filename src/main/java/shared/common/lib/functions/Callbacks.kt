/*
 * Holds one shared do-nothing callback of type () -> Unit.
 */
package shared.common.lib.functions

object Callbacks {
    val noOp: () -> Unit = {}
}
