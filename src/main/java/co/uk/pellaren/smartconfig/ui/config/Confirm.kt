package co.uk.pellaren.smartconfig.ui.config

/**
 * The action pending confirmation.
 */
private enum class Confirm { APPLY, RESET }
