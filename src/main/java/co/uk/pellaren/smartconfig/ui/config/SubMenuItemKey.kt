/*
 * Maps a row index to a list key by applying key to that name.
 */
package co.uk.pellaren.smartconfig.ui.config

internal class SubMenuItemKey(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
