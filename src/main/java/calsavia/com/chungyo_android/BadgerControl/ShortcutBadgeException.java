/*
 * Checked exception for badge failures, built from a message alone or from a message plus the
 * exception that caused it.
 */
package calsavia.com.chungyo_android.BadgerControl;

public class ShortcutBadgeException extends Exception {

    public ShortcutBadgeException(String message) {
        super(message);
    }

    public ShortcutBadgeException(String message, Exception nestedException) {
        super(message, nestedException);
    }
}
