package app.option;

/**
 * Something that keeps a backup of its value, for example to reset to.
 */
public interface BackupValueOwner {
	/** Returns the backup value. */
	Object getBackupValue();
}
