package co.uk.pellaren.smartconfig.ui.config

/**
 * Maps every name to null; used here as the shared content type.
 */
internal object SubMenuNullKey : (String) -> Void? {
    override fun invoke(item: String): Nothing? = null
}
