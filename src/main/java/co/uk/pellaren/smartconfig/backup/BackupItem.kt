package co.uk.pellaren.smartconfig.backup

import co.uk.pellaren.smartconfig.profile.ProfilePoint

/** A point that goes into a backup, with the name of the group it was taken from. */
data class BackupItem(val group: String, val point: ProfilePoint)
