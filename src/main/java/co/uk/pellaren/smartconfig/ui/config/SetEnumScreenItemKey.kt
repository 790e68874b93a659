/*
 * Adapts a key function taking an index and an item into one taking only the index.
 */
package co.uk.pellaren.smartconfig.ui.config

internal fun SetEnumScreenItemKey(
    key: (Int, String) -> Any?,
    items: List<String>,
): (Int) -> Any? {
    return { i -> key(
                    i,
                    items[i],
                ) }
}
