/*
 * Gates a subclass activity's content behind a password dialog that must be passed after every
 * resume. onResume calls showGate, which hides the content view and builds a dialog in one of
 * three modes: first setup, unlock, or change. The submit handler hands the typed characters to
 * one shared background thread, where PasswordStore checks the old password and derives a new
 * hash. The result is posted back to the UI thread and applied only if the activity is still
 * resumed and the generation counter still equals the value captured when that dialog was built,
 * so onPause or a newer dialog voids any pending attempt. On success the content view is shown and
 * the subclass hook onPasswordUnlocked runs.
 */
package com.zalnevik.testdpc.security;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnevik.testdpc.common.DumpableActivity;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PasswordProtectedActivity extends DumpableActivity {
    /**
     * A single thread shared by every instance, so key derivations run one at a time, in
     * submission order, off the UI thread.
     */
    private static final ExecutorService CRYPTO = Executors.newSingleThreadExecutor();

    private PasswordStore store;
    private Dialog gate;
    /**
     * Set in onResume and cleared in onPause; showGate and each background result check it before
     * touching the UI.
     */
    private boolean resumed;
    /**
     * True only between a successful submit and the next pause or newly built dialog.
     */
    private boolean unlocked;
    /**
     * Stays true across pause and resume within this instance, so only the first successful unlock
     * passes true to onPasswordUnlocked.
     */
    private boolean initialized;
    /**
     * Incremented by every showGate call and every onPause; a background result is applied only
     * while this still equals the value captured for its dialog.
     */
    private int generation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Passing null instead of the saved bundle means the superclass restores no saved state.
        super.onCreate(null);
        // Keeps the window out of screenshots and recents thumbnails; the dialog window sets the
        // same flag separately.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        store = new PasswordStore(this);
        // The content stays hidden until a successful unlock makes it visible.
        findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        showGate(false);
    }

    @Override
    protected void onPause() {
        resumed = false;
        unlocked = false;
        // Bumping the generation makes any attempt still running on the background thread be
        // dropped when its result arrives.
        generation++;
        findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
        if (gate != null) {
            gate.dismiss();
            gate = null;
        }
        super.onPause();
    }

    protected abstract void onPasswordUnlocked(boolean firstUnlock);

    protected final boolean isPasswordUnlocked() {
        return unlocked;
    }

    protected final void changeAppPassword() {
        showGate(true);
    }

    @Override
    public void onBackPressed() {
        // While locked, back closes the activity instead of uncovering anything behind the dialog.
        if (!unlocked) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void dump(final String prefix,
                     final FileDescriptor fd,
                     final PrintWriter writer,
                     final String[] args) {
        // Replaces the superclass dump output with this single fixed line.
        writer.println("Policy command dumping disabled in password-protected build.");
    }

    private EditText passwordField(final LinearLayout root, final String hint) {
        final EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Keeps typed text out of saved instance state.
        field.setSaveEnabled(false);
        // The 128 limit matches the upper bound shown in the new-password hint.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        root.addView(field);
        return field;
    }

    /**
     * Copies the text into a char array the caller can wipe afterwards; an empty field yields a
     * zero-length array.
     */
    private static char[] read(final EditText input) {
        final char[] value = new char[input.length()];
        input.getText().getChars(0, value.length, value, 0);
        return value;
    }

    private void showGate(final boolean forceChange) {
        // Nothing is built while paused; onResume calls this again when the activity returns.
        if (!resumed || isFinishing()) return;
        unlocked = false;
        // Captured so the submit callback can tell whether this dialog is still the current one.
        final int attemptGeneration = ++generation;
        findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
        if (gate != null) gate.dismiss();
        // Decided once per dialog and checked again before the result is applied, in case a record
        // was stored meanwhile.
        final boolean setup = !store.isConfigured();
        gate = new Dialog(this);
        final Dialog dialog = gate;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling with back finishes the activity rather than leaving it locked with no dialog.
        dialog.setOnCancelListener(ignored -> finish());
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels, for example 48 px at density 2.0.
        final int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        final TextView title = new TextView(this);
        title.setText("Example Root DPC");
        title.setTextSize(24);
        root.addView(title);
        final TextView message = new TextView(this);
        message.setText(setup
                ? "Set your DPC password. No password recovery is available."
                : forceChange
                ? "Enter your current password, then choose a new password."
                : "Enter your password to open DPC settings.");
        root.addView(message);
        // Setup shows new and confirm fields, unlock shows only current, and change shows all
        // three; absent fields stay null.
        final EditText current = setup ? null : passwordField(root, "Current password");
        final EditText replacement =
                (setup || forceChange) ? passwordField(root, "New password (8–128 characters)") : null;
        final EditText confirmation =
                (setup || forceChange) ? passwordField(root, "Confirm new password") : null;
        final TextView status = new TextView(this);
        root.addView(status);
        final Button submit = new Button(this);
        submit.setText(setup ? "Set password" : forceChange ? "Change password" : "Unlock");
        root.addView(submit);
        final Button changeMode = new Button(this);
        changeMode.setText(forceChange ? "Back to unlock" : "Change password");
        if (!setup) root.addView(changeMode);
        // Rebuilds the dialog in the opposite mode, which also voids any pending attempt from this
        // one.
        changeMode.setOnClickListener(v -> showGate(!forceChange));
        final Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(close);
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        dialog.setContentView(scroll);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.show();
        // Sized after show() so the dialog fills the screen.
        dialog.getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        submit.setOnClickListener(v -> {
            // Refuses to try at all while the lockout from PasswordStore is running.
            final long remaining = store.remainingSeconds();
            if (remaining > 0) {
                status.setText("Try again in " + remaining + " seconds.");
                return;
            }
            final char[] oldPassword = current == null ? new char[0] : read(current);
            final char[] newPassword = replacement == null ? new char[0] : read(replacement);
            final char[] confirm = confirmation == null ? new char[0] : read(confirmation);
            // Plain unlock skips this check; otherwise the new password needs at least 8
            // characters and must match the confirmation, so a 7-character entry fails.
            final boolean valid = (!setup && !forceChange)
                    || (newPassword.length >= 8 && Arrays.equals(newPassword, confirm));
            Arrays.fill(confirm, '\0');
            if (!valid) {
                Arrays.fill(oldPassword, '\0');
                Arrays.fill(newPassword, '\0');
                status.setText("Use at least 8 characters and enter the same new password twice.");
                return;
            }
            // Fields are cleared before the background work so the text does not linger in the
            // views.
            if (current != null) current.setText("");
            if (replacement != null) replacement.setText("");
            if (confirmation != null) confirmation.setText("");
            // Disabled to prevent duplicate submissions while the derivation runs.
            submit.setEnabled(false);
            changeMode.setEnabled(false);
            status.setText("Checking…");
            CRYPTO.execute(() -> {
                boolean ok = false;
                byte[] salt = null;
                byte[] hash = null;
                boolean failedClosed = false;
                try {
                    // Setup skips verification; a wrong password records a strike toward the
                    // lockout.
                    ok = setup || store.verify(oldPassword);
                    if (!ok) store.failed();
                    if (ok && (setup || forceChange)) {
                        salt = PasswordStore.newSalt();
                        hash = PasswordStore.derive(newPassword, salt);
                    }
                } catch (final Exception ignored) {
                    // Any exception keeps access locked; when verify is what threw, no strike is
                    // recorded.
                    failedClosed = true;
                } finally {
                    // Both arrays are wiped on every path, after derivation has used them.
                    Arrays.fill(oldPassword, '\0');
                    Arrays.fill(newPassword, '\0');
                }
                final boolean accepted = ok;
                final boolean severeFailure = failedClosed;
                final byte[] newSalt = salt;
                final byte[] newHash = hash;
                runOnUiThread(() -> {
                    try {
                        // Drops the result if the activity paused, a newer dialog replaced this
                        // one, or the activity is finishing.
                        if (!resumed || generation != attemptGeneration || isFinishing()) return;
                        submit.setEnabled(true);
                        changeMode.setEnabled(true);
                        if (severeFailure) {
                            status.setText("Cannot read password record. Access remains locked.");
                            return;
                        }
                        if (!accepted) {
                            status.setText("Incorrect password. After 5 failures, wait 60 seconds.");
                            return;
                        }
                        if (setup && store.isConfigured()) {
                            // A password was stored meanwhile; ask for it instead of overwriting it.
                            showGate(false);
                            return;
                        }
                        // Plain unlock has no new hash, so nothing is saved and the attempt counts
                        // as swapped.
                        final boolean swapped = newHash == null
                                || store.save(newSalt, newHash);
                        if (!swapped) {
                            // Saving the new record failed; the new hash is discarded.
                            status.setText("Password could not be saved. Try again.");
                            return;
                        }
                        // Resets the lockout counters, which save already did when a new record
                        // was written.
                        store.succeeded();
                        final boolean firstUnlock = !initialized;
                        unlocked = true;
                        initialized = true;
                        dialog.dismiss();
                        gate = null;
                        onPasswordUnlocked(firstUnlock);
                        findViewById(android.R.id.content).setVisibility(View.VISIBLE);
                        invalidateOptionsMenu();
                    } finally {
                        // The new hash is wiped whether it was saved, rejected, or dropped as
                        // stale.
                        if (newHash != null) Arrays.fill(newHash, (byte) 0);
                    }
                });
            });
        });
    }
}
