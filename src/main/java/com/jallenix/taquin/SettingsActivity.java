/*
 * Shows the settings screen: a picture section built in onCreate, then level, number and
 * miscellaneous sections added in onPostCreate, above a footer with a notice and a save button.
 * The save button, the up arrow and back all return to StartActivity. Choosing a custom picture
 * goes through the system content picker; the returned URI becomes local file names stored both in
 * GameManager's static fields and in private shared preferences, then background tasks downsample
 * and save the image. Their completions come back through TaskListener, which chains the save and
 * finally refreshes the picker preference's icon from the saved thumbnail.
 */
package com.jallenix.taquin;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallenix.taquin.util.OnTaskCompleted;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Static so the static summary listener can look up preference keys; onCreate sets it before
     * onPostCreate binds any preference to that listener.
     */
    private static Resources sResources = null;
    private TaskListener taskListener = new TaskListener();
    private KgtListIconPreference lp;
    private static final boolean ALWAYS_SIMPLE_PREFS = false;

    /**
     * Shared by every bound preference. For a ListPreference it shows the label of the chosen
     * entry as summary, or clears it when the value matches no entry. For the level list it also
     * enables the start-level preference only when the new value is -1: choosing "-1" enables it,
     * choosing "3" disables it. Returning true lets the new value be stored.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
                // the start level can only be chosen when the level list is set to -1
                if (preference.getKey().equals(sResources.getString(R.string.pref_level_list))) {
                    Preference p_level_start = preference.getPreferenceManager().findPreference(sResources.getString(R.string.pref_level_start));
                    // The value arrives as the list entry's string, so it is parsed before
                    // comparing with -1.
                    if (Integer.valueOf((String) value) == -1)
                        p_level_start.setEnabled(true);
                    else
                        p_level_start.setEnabled(false);
                }
            }
            return true;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            // The up arrow exists because onPostCreate calls setDisplayHomeAsUpEnabled.
            case android.R.id.home:
                goToStartActivity();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * super.onBackPressed finishes this screen; starting StartActivity with
     * FLAG_ACTIVITY_CLEAR_TOP then brings an existing instance forward and removes activities
     * above it, with the same transition as goToStartActivity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(this, StartActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sResources = getResources();
        // The footer is built in code: a vertical layout holding a centred notice and a button,
        // attached below the preference list through setListFooter.
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(llParams);

        ll.setBackgroundColor(sResources.getColor(R.color.yellow));
        TextView tv = new TextView(this);
        tv.setLayoutParams(llParams);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(sResources.getColor(R.color.softGrey));
        tv.setText(R.string.pref_notification);
        tv.setTextAppearance(this, R.style.TaquinFooterPreferenceTextStyle);
        ll.addView(tv);

        Button button = new Button(this);
        button.setText(getResources().getString(R.string.pref_save));
        ll.addView(button);
        setListFooter(ll);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preferences store each change as it happens, so this button only navigates back.
                goToStartActivity();
            }
        });

        // With readAgain false, each call writes the XML defaults into the default shared
        // preferences only the first time, so the summaries bound in onPostCreate find stored
        // values.
        PreferenceManager.setDefaultValues(SettingsActivity.this, R.xml.pref_level, false);
        PreferenceManager.setDefaultValues(SettingsActivity.this, R.xml.pref_numbers, false);
        PreferenceManager.setDefaultValues(SettingsActivity.this, R.xml.pref_miscellanous, false);

        // Added here, before the sections added in onPostCreate, so the picture section comes
        // first.
        addPreferencesFromResource(R.xml.pref_image_picker);

        final CheckBoxPreference chb = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_picture_custom));
        final KgtListIconPreference lp = (KgtListIconPreference) findPreference(getResources().getString(R.string.pref_picture_list));
        Preference imagePicker = findPreference(getResources().getString(R.string.pref_picture_picker));

        // The picture list is usable only while the custom-picture checkbox is unchecked; the
        // checkbox listener keeps this in step afterwards.
        lp.setEnabled(!chb.isChecked());
        imagePicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                actionOpenGallery();
                return true;
            }
        });

        final Preference prefImagePicker = findPreference(getResources().getString(R.string.pref_picture_picker));
        // Captured once here for the icon. The checkbox listener looks the thumbnail up again, as
        // a new picture may have been saved since.
        final String thumbName = getThumbName();

        // An empty name means no custom thumbnail exists, so the icon stays as the XML defines it.
        if (!thumbName.equals(""))
            try {
                setIconDrawable(prefImagePicker, loadBitmap(thumbName));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        // The checkbox has already toggled when this listener runs, so isChecked gives the new
        // state. Checking it with no saved thumbnail opens the picker; checking it with a
        // thumbnail copies the last picked URI from SP_PREF_URI back into SP_URI. Unchecking only
        // re-enables the list.
        chb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                lp.setEnabled(!chb.isChecked());
                String savedThumbName = getThumbName();
                if (chb.isChecked() && savedThumbName.equals(""))
                    actionOpenGallery();
                else if (chb.isChecked() && !savedThumbName.equals("")) {
                    SharedPreferences sharedPref = getSharedPreferences(GameManager.SHAREDPREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(GameManager.SP_URI, sharedPref.getString(GameManager.SP_PREF_URI, GameManager.PREF_URI_DEFAULT));
                    editor.commit();
                }
                return false;
            }
        });

        // In landscape the window is made fullscreen.
        if (sResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this screen's own request that carries data is handled; a
        // cancelled pick leaves all state unchanged.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            prepareLoadPicture(selectedImage);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onStart() {
        super.onStart();
        // getActionBar exists only from API 11, which the TargetApi annotations mark.
        getActionBar().setIcon(R.drawable.taquin_icon_inv);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setupSimplePreferencesScreen();
    }

    /**
     * The order of the resource calls sets the order of the sections below the picture section,
     * and each bound preference gets its summary at once.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        addPreferencesFromResource(R.xml.pref_level);
        bindPreferenceSummaryToValue(findPreference(sResources.getString(R.string.pref_level_list)));
        bindPreferenceSummaryToValue(findPreference(sResources.getString(R.string.pref_level_start)));

        addPreferencesFromResource(R.xml.pref_numbers);
        bindPreferenceSummaryToValue(findPreference(sResources.getString(R.string.pref_number_size)));

        addPreferencesFromResource(R.xml.pref_miscellanous);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean isXLargeTablet(Context context) {
        // Keeps only the screen-size bits of screenLayout and compares them with the extra-large
        // size class.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Installs the shared listener, then calls it once with the stored value so the summary and
     * the start-level state are right when the screen opens, not only after the first change. An
     * unset key is passed as an empty string.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * CLEAR_TOP returns to an existing StartActivity and removes this screen and any others above
     * it.
     */
    private void goToStartActivity() {
        Intent i = new Intent(this, StartActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
    }

    private void actionOpenGallery() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    /**
     * Derives local file names from the URI path, already decoded by getPath: slashes become
     * underscores. Example: path "/a/b/7" gives DIR_CUSTOM + "_a_b_7", and its thumbnail name adds
     * "_thumb".
     */
    private void prepareLoadPicture(Uri uri) {
        // GameManager's static fields are set first so the rest of the app sees the new names at
        // once; the same values are then saved so they survive a restart.
        GameManager.FILE_PREFIX = GameManager.DIR_CUSTOM;
        GameManager.URI = uri.toString();
        GameManager.LOCAL_PICTURE_NAME = GameManager.FILE_PREFIX + uri.getPath().replace("/", "_");
        GameManager.LOCAL_PICTURE_NAME_THUMB = GameManager.LOCAL_PICTURE_NAME + "_thumb";

        SharedPreferences sharedPref = getSharedPreferences(GameManager.SHAREDPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(GameManager.SP_LOCAL_PICTURE_NAME, GameManager.LOCAL_PICTURE_NAME);
        editor.putString(GameManager.SP_LOCAL_PICTURE_NAME_THUMB, GameManager.LOCAL_PICTURE_NAME_THUMB);
        editor.putString(GameManager.SP_URI, GameManager.URI);
        // SP_PREF_URI keeps this URI as the last picked picture, which the checkbox listener
        // restores into SP_URI when the custom picture is turned on again.
        editor.putString(GameManager.SP_PREF_URI, GameManager.URI);
        editor.commit();

        // The screen width is passed as both size arguments of the downsampling task, whose
        // completion arrives in TaskListener as "downsampleBitmapCreated".
        int width = KgtUtils.getResolutionInPixel(getApplicationContext()).get("width");
        AsyncWorkerBitmap asyncWorkerBitmap = new AsyncWorkerBitmap(width, width, getApplicationContext(), taskListener);
        asyncWorkerBitmap.execute(uri);
    }

    /**
     * Reads a file by name from the app's private files directory. Returns null when the file is
     * missing or reading fails, and decodeStream itself yields null for data it cannot decode, so
     * callers can receive null.
     */
    @SuppressWarnings("deprecation")
    public Bitmap loadBitmap(String fileName) throws FileNotFoundException {
        try {
            File filePath = this.getApplicationContext().getFileStreamPath(fileName);
            FileInputStream fi = new FileInputStream(filePath);
            Bitmap bitmap = BitmapFactory.decodeStream(fi);
            fi.close();
            return bitmap;
        } catch (FileNotFoundException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves under GameManager.LOCAL_PICTURE_NAME, so it relies on prepareLoadPicture having set
     * that name first; completion arrives as "bitmapSaved".
     */
    public void saveBitmap(Bitmap bitmap) {
        int width = KgtUtils.getResolutionInPixel(getApplicationContext()).get("width");
        AsyncSaveBitmap asyncSaveBitmap = new AsyncSaveBitmap(bitmap, getApplicationContext(), GameManager.LOCAL_PICTURE_NAME, width, taskListener);
        asyncSaveBitmap.execute();
    }

    @SuppressWarnings("deprecation")
    private void setIconDrawable(Preference pref, Bitmap bitmap) {
        pref.setIcon(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Scans the app's files directory for a file whose lower-cased name contains both DIR_CUSTOM
     * and "_thumb" and returns its name, or an empty string when none matches or the directory
     * cannot be listed. listFiles has no defined order, so with several matches any one may be
     * returned.
     */
    public String getThumbName() {
        File file = new File(String.valueOf(this.getApplicationContext().getFilesDir()));
        if (null != file && file.isDirectory()) {
            File[] files = file.listFiles();
            if (null != files) {
                for (File f : files) {
                    if (f.getName().toLowerCase().contains(GameManager.DIR_CUSTOM) && f.getName().toLowerCase().contains("_thumb")) {
                        return f.getName();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Runs once the save task reports completion, so a thumbnail present after the save can be
     * shown as the picker's icon.
     */
    public void changeIcon() {
        final Preference prefImagePicker = findPreference(getResources().getString(R.string.pref_picture_picker));
        final String thumbName = getThumbName();
        if (!thumbName.equals(""))
            try {
                setIconDrawable(prefImagePicker, loadBitmap(thumbName));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
    }

    /**
     * Receives completions from both background tasks, keyed by order name: a downsampled bitmap
     * is handed to saveBitmap, and a finished save refreshes the icon. Any other name is ignored.
     */
    private class TaskListener implements OnTaskCompleted {

        @Override
        public void onTaskBitmapCompleted(String orderName, Bitmap bitmap) {
            switch (orderName) {
                case "downsampleBitmapCreated":
                    saveBitmap(bitmap);
                    break;
                case "bitmapSaved":
                    changeIcon();
                    break;
                default:
                    break;
            }
        }
    }

}
