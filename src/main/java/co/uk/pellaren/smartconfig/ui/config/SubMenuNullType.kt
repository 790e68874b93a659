/*
 * A content-type function that returns null for every sub-menu name.
 */
package co.uk.pellaren.smartconfig.ui.config

internal object SubMenuNullType : (String) -> Nothing? {
    override fun invoke(item: String): Nothing? = null
}
