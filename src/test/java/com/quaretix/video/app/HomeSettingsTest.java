/*
 * Drives the home, Settings and selector screens under Robolectric. The tests check that the
 * Settings button opens Settings, and that a language and save folder chosen there reach later
 * screens and AppConfig. They also check how blank folder input and the system-default entry
 * behave. Each test builds activities through ActivityController and moves them through their
 * lifecycle by hand, handing the Intent one screen started to the next screen's builder. Dialogs
 * are reached as the latest one shown, so each helper that opens a dialog reads it before any
 * other dialog opens.
 */
package com.quaretix.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaretix.video.R;
import com.quaretix.video.app.config.AppConfig;
import com.quaretix.video.app.ui.home.MainActivity;
import com.quaretix.video.app.ui.home.SelectorActivity;
import com.quaretix.video.app.ui.setting.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Locale;

/** The home screen's Settings button and what Settings keeps: the language and the save folder. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

    @Before
    public void grantStorage() {
        TestStatics.reset();
        // SelectorActivity asks for these on start and finishes without them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void settingsButtonOpensSettings() {
        // setup() runs create, start and resume and makes the window visible, so the activity's
        // views can take clicks.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.dg).performClick();
        // getNextStartedActivity returns the Intent recorded by the last startActivity call; if
        // none was started it is null and the next line fails with a NullPointerException, not an
        // assertion.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Home stays open under Settings, which the next test relies on when it restarts home
        // after Settings closes.
        assertFalse(home.isFinishing());
    }

    /** Done-when path: home -> Settings -> language and folder -> back -> Create. */
    @Test
    public void languageAndFolderChosenInSettingsReachTheNextScreenAndTheSave() {
        ActivityController<MainActivity> homeController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = homeController.get();
        home.findViewById(R.id.dg).performClick();
        // Settings is built from the very Intent home sent, so any extras home put on it reach the
        // new screen.
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Home is stopped by hand, as the system would do while Settings covers it;
        // restart().resume() below brings it back.
        homeController.pause().stop();

        pickLanguage(settings.get(), "Español");
        assertEquals("Español", text(settings.get(), R.id.settings_language_value));

        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "My Videos");
        settings.get().findViewById(R.id.settings_folder).performClick();
        AlertDialog dialog = latestDialog();
        // The padding spaces check trimming: both the label and the stored path must come out as
        // the bare path.
        findEditText(dialog.getWindow().getDecorView()).setText(" " + folder.getPath() + " ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the button handler posted to the main looper before the label is read.
        ShadowLooper.idleMainLooper();
        assertEquals(folder.getPath(), text(settings.get(), R.id.settings_folder_value));

        // Back only marks Settings as finishing; the controller then destroys it, and home is
        // restarted and resumed as on a return.
        settings.get().onBackPressed();
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        homeController.restart().resume();

        home.findViewById(R.id.dh).performClick();
        Intent create = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectorActivity.class.getName(), create.getComponent().getClassName());
        SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class, create).setup().get();
        // The locale of a newly created screen's resources is Spanish, and the button text shows
        // its strings were looked up in Spanish too.
        assertEquals(new Locale("es"), selector.getResources().getConfiguration().getLocales().get(0));
        assertEquals("Siguiente", text(selector, R.id.gv));
        assertEquals(folder.getPath(), AppConfig.INSTANCE.getStoragePath());

        // A configuration change puts the device's language back; screens started then keep the chosen one.
        RuntimeEnvironment.setQualifiers("+land");
        // The test takes US English as the device language, so this shows the application's own
        // resources lost the chosen locale on the change.
        assertEquals(Locale.US, RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
        // Reusing the same create Intent shows the new screen takes the language from what
        // Settings stored, not from the application's current configuration.
        selector = Robolectric.buildActivity(SelectorActivity.class, create).setup().get();
        assertEquals(new Locale("es"), selector.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void systemDefaultLanguageUndoesAChosenOne() {
        // Read from the system resources before any choice, so it is the device's own language.
        Locale device = Resources.getSystem().getConfiguration().getLocales().get(0);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        pickLanguage(settings.get(), "Deutsch");
        // After Deutsch is chosen the list is shown in German, so the system-default entry is
        // found by its German label.
        pickLanguage(settings.get(), "Systemstandard");
        assertEquals("System default", text(settings.get(), R.id.settings_language_value));
        // Built with no Intent: any language must come from stored settings alone.
        SelectorActivity next = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        assertEquals(device, next.getResources().getConfiguration().getLocales().get(0));
        assertEquals("Next", text(next, R.id.gv));
    }

    @Test
    public void saveFolderIsTheDefaultUntilOneIsChosen() {
        String standard = AppConfig.INSTANCE.getStoragePath();
        // The path itself is the failure message, so a failure shows what was read.
        assertTrue(standard, standard != null && !standard.isEmpty());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(standard, text(settings, R.id.settings_folder_value));

        // The dialog offers the current folder; a blank entry keeps it.
        settings.findViewById(R.id.settings_folder).performClick();
        AlertDialog dialog = latestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        // The dialog's field starts filled with the current folder.
        assertEquals(standard, input.getText().toString());
        // Whitespace only trims to empty, and the stored folder must then stay as it was.
        input.setText("   ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(standard, AppConfig.INSTANCE.getStoragePath());
        assertEquals(standard, text(settings, R.id.settings_folder_value));
    }

    /** Opens the language list on the Settings screen and taps the entry with this label. */
    private static void pickLanguage(Activity settings, String label) {
        settings.findViewById(R.id.settings_language).performClick();
        // The language list is the list inside the latest AlertDialog, and rows are matched by
        // their adapter item's text.
        ListView list = latestDialog().getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf also works for items that are not Strings and turns a null item into
            // "null", which matches no label.
            if (label.equals(String.valueOf(adapter.getItem(i)))) {
                // A null view is allowed here; the dialog's item listener still gets the position
                // and id, which is what selects the language.
                list.performItemClick(null, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no row matched; on duplicate labels the first row is clicked and the
        // loop returns.
        fail("no language entry " + label);
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if no dialog has been shown yet or the latest one is no longer showing; the cast
        // fails if it is not the support AlertDialog.
        assertTrue(dialog != null && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /**
     * Depth-first search over children in index order, returning the first EditText met, or null
     * if the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView or a subclass such as Button, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
