/*
 * Contract for launcher badge setters: executeBadge shows a count on a component's icon or throws
 * ShortcutBadgeException, and getSupportLaunchers names the launchers handled.
 */
package calsavia.com.chungyo_android.BadgerControl;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface Badger {

    public void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;
    public List<String> getSupportLaunchers();
}
