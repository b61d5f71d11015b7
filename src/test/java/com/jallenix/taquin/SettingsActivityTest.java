/*
 * Opens the settings screen from the start screen for each test and works its preference list as a
 * player would: rows are found by adapter position, scrolled into view and clicked, list dialogs
 * are answered by entry, and the gallery request is answered with a result. Several tests then
 * start a game through Player and check that GameManager uses what was chosen, such as the picture
 * Uri, number drawing and the timer and counter views. The helpers build on each other: click uses
 * position and row, and choose uses click before tapping a dialog entry.
 */
package com.jallenix.taquin;

import static com.jallenix.taquin.Player.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    private SettingsActivity settings;

    @Before
    public void openSettingsFromTheStartScreen() {
        // AsyncTasks run inline, so picture loading in settings and in the game ends before the
        // next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        settings = open(SettingsActivity.class, press(R.id.btn_settings)).get();
    }

    private int position(Preference preference) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by identity, and the adapter includes category headers, so the
            // position counts them too.
            if (list.getAdapter().getItem(i) == preference) return i;
        }
        throw new AssertionError(preference + " is not on the screen");
    }

    private Preference click(int keyId) {
        Preference preference = settings.findPreference(key(keyId));
        ListView list = settings.getListView();
        int i = position(preference);
        // The item click goes through the list with the row's own view, so the preference opens
        // its dialog or toggles as it does on a tap.
        list.performItemClick(row(i), i, i);
        idle();
        return preference;
    }

    /** The row on the screen, scrolled into view. */
    private View row(int position) {
        ListView list = settings.getListView();
        list.setSelection(position);
        idle();
        // The ListView holds only visible rows, so the child index is relative to the first
        // visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void choose(int keyId, int entry) {
        AlertDialog dialog = (AlertDialog) ((ListPreference) click(keyId)).getDialog();
        // The entry is the index into the list preference's entries; picking it stores that
        // entry's value.
        dialog.getListView().performItemClick(null, entry, entry);
        idle();
    }

    private String summary(int keyId) {
        return String.valueOf(settings.findPreference(key(keyId)).getSummary());
    }

    private Uri pickFromTheGallery(Uri picture) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The pending gallery request is answered with RESULT_OK and the picture as data, as a
        // gallery would answer.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
        return picture;
    }

    @Test
    public void theScreenShowsItsFourSectionsAndTheChosenEntriesOfItsLists() {
        List<String> sections = new ArrayList<>();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof PreferenceCategory) {
                sections.add(((Preference) list.getAdapter().getItem(i)).getTitle().toString());
            }
        }
        // Sections appear in this order among the list's items.
        assertEquals(List.of("Picture", "Level", "Numbers", "Miscellaneous"), sections);
        assertEquals("2 x 2", summary(R.string.pref_level_list));
        assertEquals("2 x 2", summary(R.string.pref_level_start));
        assertEquals("Big", summary(R.string.pref_number_size));

        Preference start = settings.findPreference(key(R.string.pref_level_start));
        assertFalse(start.isEnabled());
        // Entry 5 is Progressive, stored as "-1", and only then is the start-level preference
        // enabled; entry 1 disables it again.
        choose(R.string.pref_level_list, 5);
        assertEquals("Progressive", summary(R.string.pref_level_list));
        assertEquals("-1", settings().getString(key(R.string.pref_level_list), ""));
        assertTrue(start.isEnabled());
        choose(R.string.pref_level_list, 1);
        assertFalse(start.isEnabled());
    }

    @Test
    public void aPictureChosenInTheIconListIsShownStoredAndPlayed() {
        KgtListIconPreference pictures = (KgtListIconPreference) click(R.string.pref_picture_list);
        AlertDialog dialog = (AlertDialog) pictures.getDialog();
        ListView rows = dialog.getListView();
        // The dialog lists 13 pictures; the adapter gives each row's radio button its position as
        // id, so entry 1 is checked by default.
        assertEquals(13, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Agapanthus", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        // the adapter gives each row's radio button its position as id
        assertTrue(((RadioButton) row.findViewById(1)).isChecked());
        row = rows.getAdapter().getView(4, null, rows);
        assertFalse(((RadioButton) row.findViewById(4)).isChecked());
        ImageView icon = row.findViewById(R.id.imageView);
        assertEquals(R.drawable.rainbow_big, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Tapping a row stores its value "4", closes the dialog, and shows the picture's title and
        // icon on the settings row.
        row.performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertEquals("4", settings().getString(key(R.string.pref_picture_list), ""));
        View shown = row(position(pictures));
        assertEquals("Rainbow", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        ImageView shownIcon = shown.findViewById(R.id.icon);
        assertEquals(R.drawable.rainbow_big, shadowOf(shownIcon.getDrawable()).getCreatedFromResId());

        newGame();
        // The game loads the chosen picture as a drawable resource Uri.
        assertTrue(GameManager.URI.endsWith("/drawable/rainbow_big"));
    }

    @Test
    public void tickingTheCustomPictureOpensTheGalleryAndThePickedPictureIsPlayed() throws Exception {
        click(R.string.pref_picture_custom);
        // Ticking the custom picture disables the picture list and asks the gallery for a picture.
        assertFalse(settings.findPreference(key(R.string.pref_picture_list)).isEnabled());
        Uri picture = pickFromTheGallery(quadrantPicture());

        assertNotNull(settings.findPreference(key(R.string.pref_picture_picker)).getIcon());
        newGame();
        assertEquals(picture.toString(), GameManager.URI);
        // The default level is 2x2, so each tile cut from the 200x200 quadrant picture shows its
        // own color.
        assertTilesShowTheirQuadrants();
    }

    @Test
    public void tickingTheCustomPictureAgainRestoresTheLastPickedPicture() throws Exception {
        click(R.string.pref_picture_custom);
        Uri picture = pickFromTheGallery(quadrantPicture());
        // Unticking goes back to the list picture, which is still the default one.
        click(R.string.pref_picture_custom);
        newGame();
        assertTrue(GameManager.URI.endsWith("/drawable/agapante_big"));

        settings = open(SettingsActivity.class, press(R.id.btn_settings)).get();
        click(R.string.pref_picture_custom);

        // With a picture already picked, ticking again asks no gallery, and the game uses the
        // remembered picture.
        assertNotEquals(Intent.ACTION_GET_CONTENT, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        newGame();
        assertEquals(picture.toString(), GameManager.URI);
    }

    @Test
    public void aCancelledGalleryPlaysThePictureChosenInTheList() {
        ListView rows = ((AlertDialog) ((ListPreference) click(R.string.pref_picture_list)).getDialog()).getListView();
        // Entry 12 is the last picture in the list.
        rows.getAdapter().getView(12, null, rows).performClick();
        click(R.string.pref_picture_custom);
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // The gallery is cancelled with no data, so the game falls back to the picture chosen in
        // the list.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        idle();

        newGame();
        assertTrue(GameManager.URI.endsWith("/drawable/eiffel_big"));
    }

    /** Opens the list's dialog and taps its row at the given entry. */
    private void pick(KgtListIconPreference list, int entry) {
        int i = position(list);
        settings.getListView().performItemClick(row(i), i, i);
        ListView rows = ((AlertDialog) list.getDialog()).getListView();
        rows.getAdapter().getView(entry, null, rows).performClick();
        idle();
    }

    @Test
    public void aListIconPreferenceMadeInCodeWithoutIconsStoresAnAcceptedPickOnly() {
        // The preference is built in code without icons and added to the screen, so its dialog and
        // row work from entries and values alone.
        KgtListIconPreference sizes = new KgtListIconPreference(settings);
        sizes.setKey("sizes");
        sizes.setEntries(new CharSequence[]{"Small", "Big"});
        sizes.setEntryValues(new CharSequence[]{"0", "1"});
        sizes.setDefaultValue("0");
        settings.getPreferenceScreen().addPreference(sizes);
        idle();

        // A listener returning false vetoes the pick: neither the stored value nor the row's title
        // changes.
        sizes.setOnPreferenceChangeListener((preference, value) -> false);
        pick(sizes, 1);
        assertEquals("0", settings().getString("sizes", ""));
        assertEquals("Small", ((TextView) row(position(sizes)).findViewById(R.id.title)).getText().toString());

        // With no listener, the pick is stored and the row shows the chosen entry's title.
        sizes.setOnPreferenceChangeListener(null);
        pick(sizes, 1);
        assertEquals("1", sizes.getValue());
        assertEquals("1", settings().getString("sizes", ""));
        assertEquals("Big", ((TextView) row(position(sizes)).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theImagePickerOpensTheGallery() {
        click(R.string.pref_picture_picker);
        Intent gallery = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
    }

    @Test
    public void numbersTimerAndCounterChosenHereAreUsedByTheNextGame() {
        // Each click toggles a checkbox: numbers are turned on, and timer and counter are turned
        // off, so the game hides their views.
        click(R.string.pref_number_show);
        choose(R.string.pref_number_size, 1);
        assertEquals("Small", summary(R.string.pref_number_size));
        click(R.string.pref_timer_show);
        click(R.string.pref_counter_show);

        Taquin taquin = newGame().get();

        assertTrue(GameManager.DRAW_NUMBER);
        // The Small size entry becomes a number size of 2 in the game.
        assertEquals(2, GameManager.SIZE_NUMBER);
        assertEquals(View.INVISIBLE, taquin.findViewById(R.id.tv_timer).getVisibility());
        assertEquals(View.INVISIBLE, taquin.findViewById(R.id.tv_counter).getVisibility());
    }

    /**
     * Searches the view tree depth first and returns the first Button whose text matches, or null.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void assertStartScreenIsNext() {
        assertEquals(StartActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveUpAndBackLeadToTheStartScreen() {
        // Save, up and back each start the start screen.
        find(settings.getWindow().getDecorView(), "Save").performClick();
        assertStartScreenIsNext();
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertStartScreenIsNext();
        settings.onBackPressed();
        assertStartScreenIsNext();
    }
}
