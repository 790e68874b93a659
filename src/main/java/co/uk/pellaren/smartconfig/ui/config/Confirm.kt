package co.uk.pellaren.smartconfig.ui.config

/**
 * The action pending confirmation.
 */
internal enum class Confirm { APPLY, RESET }
