package co.uk.pellaren.smartconfig.ui.wifi

/**
 * No-op action.
 */
internal object WifiDevicePanelNoop : () -> Unit {
    /**
     * Does nothing.
     */
    override fun invoke() {}
}
