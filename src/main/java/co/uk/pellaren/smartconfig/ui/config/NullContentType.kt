/*
 * Content type function that returns null for every item.
 */
package co.uk.pellaren.smartconfig.ui.config

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
