/*
 * Drives SettingsActivity under Robolectric through its password gate dialog, finding the gate's
 * buttons, fields and texts by walking the view tree of the latest dialog. Each test launches the
 * activity, sometimes after storing a password record first. It then fills fields by their hints,
 * presses buttons by their labels and idles the main looper until a background check has answered.
 * The tests cover first-time setup, unlocking, lockout, an unreadable record, changing the
 * password, relocking on pause, closing while locked and the fixed dump output.
 */
package com.zalnevik.testdpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnevik.testdpc.security.PasswordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final String PASSWORD = "correct horse";
    /**
     * These are passed to shows() as patterns; their only regex characters are periods, which also
     * match a literal period.
     */
    private static final String INCORRECT = "Incorrect password. After 5 failures, wait 60 seconds.";
    private static final String INVALID =
            "Use at least 8 characters and enter the same new password twice.";

    private ActivityController<SettingsActivity> launch() {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent =
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs the activity through create, start, resume and visible, so the gate is
        // already showing when this returns.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private ActivityController<SettingsActivity> launchWithPassword() throws Exception {
        // Storing a salt and derived hash before launch makes the gate open asking for the current
        // password instead of offering first-time setup.
        final byte[] salt = PasswordStore.newSalt();
        new PasswordStore(RuntimeEnvironment.getApplication())
                .save(salt, PasswordStore.derive(PASSWORD.toCharArray(), salt));
        return launch();
    }

    private static Dialog gate() {
        // Every helper acts on the most recently shown dialog, so after a pause and resume they
        // follow whichever gate the activity showed last.
        return ShadowDialog.getLatestDialog();
    }

    private static <T extends TextView> List<T> views(final Class<T> type) {
        final List<T> found = new ArrayList<>();
        // The search starts at the decor view, so anything in the dialog window is found, in
        // depth-first order.
        collect(gate().getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends TextView> void collect(final View view, final Class<T> type,
                                                     final List<T> found) {
        // Subclasses match too: Button and EditText extend TextView, so views(TextView.class) also
        // returns button labels and field contents.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static void click(final String text) {
        for (final Button button : views(Button.class)) {
            // The label must match exactly, and the first such button in tree order is the one
            // pressed.
            if (button.getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        // The test fails here instead of going on silently when no button has that label.
        throw new AssertionError("No button " + text);
    }

    /** Whether a text of the gate matches the pattern. */
    private static boolean shows(final String pattern) {
        for (final TextView view : views(TextView.class)) {
            // String.matches needs the whole text to match, so a pattern must cover the full
            // message, not just part of it.
            if (view.getText().toString().matches(pattern)) return true;
        }
        return false;
    }

    /** Fills the fields named by their hints, in pairs, then presses the gate's submit button. */
    private static void submit(final String button, final String... hintsAndValues) {
        // Even indexes hold hints and odd ones hold values; an odd-length list would read past the
        // end at i + 1.
        for (int i = 0; i < hintsAndValues.length; i += 2) {
            for (final EditText field : views(EditText.class)) {
                // Every field with that hint is set; fields whose hint matches nothing keep
                // whatever they held.
                if (field.getHint().toString().equals(hintsAndValues[i])) {
                    field.setText(hintsAndValues[i + 1]);
                }
            }
        }
        click(button);
    }

    /** Idles the main thread until the background check has answered or the gate has closed. */
    private static void waitForCheck() throws InterruptedException {
        final Dialog dialog = gate();
        // The loop runs at most 600 rounds of 50 ms, about 30 seconds, and each round idles the
        // main looper so a result posted from the background thread gets run. It stops early once
        // the gate closes or the Checking… text is gone.
        for (int i = 0; i < 600 && dialog.isShowing() && shows("Checking…"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This fails only when the gate is still open and still checking after the last round.
        assertFalse("check timed out", dialog.isShowing() && shows("Checking…"));
    }

    private static void unlock(final String password) throws InterruptedException {
        submit("Unlock", "Current password", password);
        waitForCheck();
    }

    private static boolean contentShown(final Activity activity) {
        // isShown is false while the content or any ancestor is hidden, which is how the locked
        // state is seen.
        return activity.findViewById(android.R.id.content).isShown();
    }

    private static void assertUnlocked(final Activity activity) {
        assertFalse(gate().isShowing());
        assertTrue(contentShown(activity));
        final TextView heading = (TextView)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("DPC settings", heading.getText().toString());
    }

    @Test
    public void openHidesContentAndShowsTheGate() {
        final Activity activity = launch().get();
        assertFalse(contentShown(activity));
        // FLAG_SECURE is expected on the window from launch, before any unlock.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(gate().isShowing());
        // With no stored record the gate opens in setup mode.
        assertTrue(shows("Set your DPC password. No password recovery is available."));
    }

    @Test
    public void firstTimeSetupRejectsWeakPasswordsThenStoresAGoodOne() throws Exception {
        final Activity activity = launch().get();
        // Five characters is under the eight-character minimum, so the form is refused at once,
        // with no check to wait for.
        submit("Set password", "New password (8–128 characters)", "short",
                "Confirm new password", "short");
        assertTrue(shows(INVALID));
        // The length rule is met here, but the confirmation differs by one character, and it is
        // refused the same way.
        submit("Set password", "New password (8–128 characters)", PASSWORD,
                "Confirm new password", PASSWORD + "!");
        assertTrue(shows(INVALID));
        submit("Set password", "New password (8–128 characters)", PASSWORD,
                "Confirm new password", PASSWORD);
        waitForCheck();
        assertUnlocked(activity);
        // Reading back through a new store proves the record was written, not just that the screen
        // opened.
        assertTrue(new PasswordStore(activity).verify(PASSWORD.toCharArray()));
    }

    @Test
    public void unlockRefusesWrongPasswordsLocksOutAndFailsClosed() throws Exception {
        final ActivityController<SettingsActivity> controller = launchWithPassword();
        unlock("wrong password");
        assertTrue(shows(INCORRECT));
        unlock(PASSWORD);
        assertUnlocked(controller.get());

        // Pausing relocks; the five wrong attempts that follow reach the count at which
        // PasswordStoreTest shows a 60-second wait starting.
        controller.pause().resume();
        for (int i = 0; i < 5; i++) unlock("wrong password");
        click("Unlock");
        // Pressed straight away with no check wait; the pattern accepts one or two digits starting
        // with 1 to 6, so 60 and every smaller count pass as the wait runs down.
        assertTrue(shows("Try again in [1-6][0-9]? seconds."));

        // succeeded() lifts the wait so the next attempt is checked, and removing the hash entry
        // leaves only half a record, which verify cannot use.
        new PasswordStore(controller.get()).succeeded();
        controller.get().getSharedPreferences("example_app_password_v1", Context.MODE_PRIVATE)
                .edit().remove("hash").commit();
        unlock(PASSWORD);
        // Even the correct password fails here, and the content stays hidden.
        assertTrue(shows("Cannot read password record. Access remains locked."));
        assertFalse(contentShown(controller.get()));
    }

    @Test
    public void changePasswordFromTheMenuAndFromTheGate() throws Exception {
        final ActivityController<SettingsActivity> controller = launchWithPassword();
        final SettingsActivity activity = controller.get();
        // While locked, the prepared menu is empty.
        assertEquals(0, menu(activity).size());
        unlock(PASSWORD);
        final Menu menu = menu(activity);
        assertEquals("Change password", menu.getItem(0).getTitle().toString());
        // Runs the item's listener as a tap would, which brings the gate back to change the
        // password.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertTrue(gate().isShowing());
        // A wrong current password with a valid new pair is rejected with the same INCORRECT text.
        submit("Change password", "Current password", "wrong password",
                "New password (8–128 characters)", "second password",
                "Confirm new password", "second password");
        waitForCheck();
        assertTrue(shows(INCORRECT));
        submit("Change password", "Current password", PASSWORD,
                "New password (8–128 characters)", "second password",
                "Confirm new password", "second password");
        waitForCheck();
        assertUnlocked(activity);

        controller.pause().resume();
        // While locked, the gate itself offers Change password; pressing it before submit puts the
        // gate into change mode, and submit presses the same label again to send.
        click("Change password");
        submit("Change password", "Current password", "second password",
                "New password (8–128 characters)", "third password",
                "Confirm new password", "third password");
        waitForCheck();
        assertUnlocked(activity);

        controller.pause().resume();
        // After relocking, the previous password is refused and the latest one unlocks, which
        // shows the second change was stored.
        unlock("second password");
        assertTrue(shows(INCORRECT));
        unlock("third password");
        assertUnlocked(activity);
    }

    private static Menu menu(final Activity activity) {
        activity.invalidateOptionsMenu();
        // invalidateOptionsMenu only posts the rebuild; idling runs onPrepareOptionsMenu before
        // the shadow hands back the menu.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    @Test
    public void pauseRelocksAndDropsAnyCheckInFlight() throws Exception {
        final ActivityController<SettingsActivity> controller = launchWithPassword();
        final Activity activity = controller.get();
        unlock(PASSWORD);
        controller.pause();
        // While paused the content is hidden and the gate is not showing; the gate returns on
        // resume.
        assertFalse(contentShown(activity));
        assertFalse(gate().isShowing());
        controller.stop().restart().start().resume().visible();
        assertTrue(gate().isShowing());
        assertFalse(contentShown(activity));

        // The right password is still being checked when the activity pauses; a wrong one
        // entered after resuming is checked after it on the same thread.
        submit("Unlock", "Current password", PASSWORD);
        controller.pause().resume();
        unlock("wrong password");
        // The later wrong answer is what the gate shows, and the earlier right one never unlocks
        // the content.
        assertTrue(shows(INCORRECT));
        assertFalse(contentShown(activity));

        unlock(PASSWORD);
        assertUnlocked(activity);
    }

    @Test
    public void closeBackAndCancelFinishWhileLocked() {
        Activity activity = launch().get();
        // Close, back and cancel are each tried on a fresh launch, because each one finishes the
        // activity.
        click("Close");
        assertTrue(activity.isFinishing());
        activity = launch().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        activity = launch().get();
        gate().cancel();
        // Cancel's effect arrives through the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dumpWritesOnlyTheFixedLine() {
        final StringWriter out = new StringWriter();
        // A null file descriptor and no arguments are passed; the whole output is compared, so any
        // extra text fails.
        launch().get().dump("", null, new PrintWriter(out, true), new String[0]);
        assertEquals("Policy command dumping disabled in password-protected build.\n",
                out.toString());
    }
}
