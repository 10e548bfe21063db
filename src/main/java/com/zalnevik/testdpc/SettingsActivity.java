/*
 * Shows the settings heading once the inherited password gate unlocks, and offers a Change
 * password menu item only while the screen is unlocked.
 */
package com.zalnevik.testdpc;

import android.view.Menu;
import android.widget.TextView;

import com.zalnevik.testdpc.security.PasswordProtectedActivity;

/**
 * The DPC settings screen, shown only after the password gate has been passed.
 */
public class SettingsActivity extends PasswordProtectedActivity {
    @Override
    protected void onPasswordUnlocked(final boolean firstUnlock) {
        // Later unlocks, after a pause, find the content already in place.
        if (!firstUnlock) return;
        // The content is a single TextView, so the heading becomes the first child of the
        // android.R.id.content frame.
        final TextView heading = new TextView(this);
        heading.setText("DPC settings");
        heading.setTextSize(24);
        setContentView(heading);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu follows the lock state: the item is there only while unlocked.
        menu.clear();
        // Clearing the menu first stops repeated prepares from stacking copies of the item.
        if (isPasswordUnlocked()) {
            menu.add("Change password").setOnMenuItemClickListener(item -> {
                changeAppPassword();
                return true;
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
