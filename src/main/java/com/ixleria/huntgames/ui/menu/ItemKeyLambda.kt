/*
 * Turns a key on (index, item) into one on index alone.
 */
package com.ixleria.huntgames.ui.menu

class ItemKeyLambda(
    private val key: (Int, AddressInfo) -> Any?,
    private val items: List<AddressInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
