package co.uk.pellaren.smartconfig.ui.config

/** Empty callback for the progress dialog. */
internal object ProgressDialogNoOp : () -> Unit {
    /** Does nothing. */
    override fun invoke() {}
}
