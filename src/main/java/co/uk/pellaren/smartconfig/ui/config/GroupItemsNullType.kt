/*
 * Content-type function that returns null for every item, so all rows share one content type.
 */
package co.uk.pellaren.smartconfig.ui.config

internal data object GroupItemsNullType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
