/*
 * Maps a row index to a content type by applying contentType to that sub-menu name.
 */
package co.uk.pellaren.smartconfig.ui.config

internal class SubMenuContentType(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
