package com.ixnora.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.ixnora.common.AndroidUtils;
import com.ixnora.ui.R;
import com.ixnora.ui.view.CustomAlertBuilder;
import com.ixnora.ui.view.ThemedListPreference;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;
import com.ixnora.user.UserLogout;

import java.util.List;

/**
 * Settings screen with two modes. When isSimplePreferences is true, all entries from
 * setting_activity are shown in one list. Otherwise headers from pref_headers open the nested
 * fragments below.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Static so that the static fragment classes can read the user loaded in onCreate. When it is
     * null, the fragments skip the language change.
     */
    private static User user;
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */

    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
    {
        // For a ListPreference the summary shows the entry label that matches the stored value,
        // not the raw value. Returning true lets the new value be saved.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            String stringValue = value.toString();

            if (preference instanceof ListPreference)
            {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // Returns -1 when the value is not among the entry values, so the summary is
                // cleared.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect  the new value.
                preference
                    .setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else
            {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Static reference to the most recently created SettingsActivity until it is destroyed. The
     * fragments' logout handlers use it as their context.
     */
    private static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = this;
        UserLogic userLogic = new UserLogic();
        user = userLogic.get();
        // The user's language is applied before any preference resources are inflated, so titles
        // come out in that language.
        if(user != null) AndroidUtils.changeLanguage(user.getLanguage(), this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The static reference must not keep a destroyed screen alive.
        if (activity == this) activity = null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Goes to the parent activity declared for this screen and does not stack a new copy
            // of it.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Preferences are built here, after onCreate has run, so the language change made in
        // onCreate is already in effect.
        setupSimplePreferencesScreen();
    }

    private CheckBoxPreference showCoordinates;
    private CheckBoxPreference showArea;
    private ThemedListPreference syncPeriod;

    /**
     * Shows the simplified settings UI if the device configuration if the
     * device configuration dictates that a simplified, single-pane UI should be
     * shown.
     */
    private void setupSimplePreferencesScreen()
    {
        // In fragment mode the entries come from onBuildHeaders and the fragments, so nothing is
        // added here.
        if (!isSimplePreferences(this))
        {
            return;
        }

        UserLogic userLogic = new UserLogic();
        User user = userLogic.get();
        if(user != null) AndroidUtils.changeLanguage(user.getLanguage(), this);
        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

        // Add 'general' preferences.
        addPreferencesFromResource(R.xml.setting_activity);

        // These keys must exist in setting_activity with these preference types, or the casts and
        // the enableSettingItems calls below fail.
        showCoordinates = (CheckBoxPreference)findPreference("show_coordinates");
        showArea = (CheckBoxPreference)findPreference("show_area");

        CheckBoxPreference showAdditionalInfo = (CheckBoxPreference)findPreference("show_additional_info");
        CheckBoxPreference sync = (CheckBoxPreference)findPreference("sync");

        final Preference logout = findPreference("logout");


        syncPeriod = (ThemedListPreference)findPreference("task_sync_time");
        // Sets the enabled state of the dependent items from the stored checkbox values before the
        // user clicks anything.
        enableSettingItems(showAdditionalInfo);
        enableSettingItems(sync);

        // The checkbox toggles itself before this listener runs, so isChecked already holds the
        // new state.
        showAdditionalInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                enableSettingItems((CheckBoxPreference) preference);
                return true;
            }
        });

        sync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                enableSettingItems((CheckBoxPreference) preference);
                return true;
            }
        });

        // Logout asks for confirmation. On OK the user is logged out and this screen closes with
        // RESULT_OK. If logout throws, the screen stays open.
        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CustomAlertBuilder builder = new CustomAlertBuilder(SettingsActivity.this);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int arg1) {
                        try
                        {
                            new UserLogout(activity);
                            setResult(RESULT_OK);
                            finish();
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int arg1) {

                    }
                });
                builder.setMessage(getText(R.string.removeAll) + "?");
                builder.setIcon(R.drawable.action_about);
                builder.setTitle(getText(R.string.info));
                // Not cancelable, so only OK or Cancel can close the dialog.
                builder.setCancelable(false);
                builder.create();

                android.app.AlertDialog dialog = builder.show();
                // Styles are applied to the dialog returned by show(), because it only exists once
                // shown.
                AndroidUtils.checkDialogStyles(dialog);
                return true;
            }
        });
    }

    /**
     * Works for either checkbox; which items change depends on its key. show_additional_info
     * controls the coordinate and area items, and sync controls the sync period. Any other key
     * changes nothing. The three fields must be assigned before this is called.
     */
    private void enableSettingItems(CheckBoxPreference checkBox) {
        boolean checked = checkBox.isChecked();

        if(!checked)
            checked = false;
        else
            checked = true;

        if(checkBox.getKey().equals("show_additional_info"))
        {
            showCoordinates.setEnabled(checked);
            showArea.setEnabled(checked);
        }

        if(checkBox.getKey().equals("sync"))
        {
            syncPeriod.setEnabled(checked);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onIsMultiPane()
    {
        // Two panes only on extra-large screens that also use the fragment-based UI.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context)
    {
        // Only the size bits of screenLayout are compared, so XLARGE and any larger size class
        // count as extra-large.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if the device doesn't support fragments. In that case we use the
     * simplified settings UI, so we can present everything with the old
     * {@link PreferenceActivity} APIs.
     */
    private static boolean isSimplePreferences(Context context)
    {
        // Since ALWAYS_SIMPLE_PREFS is false, the single-list UI is used only below Honeycomb (API
        // 11), where preference fragments are not available.
        return ALWAYS_SIMPLE_PREFS
            || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target)
    {
        if (!isSimplePreferences(this))
        {
            // Header list is filled only in fragment mode; in simple mode it stays empty.
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * This method stops fragment injection in malicious applications. Make sure
     * to deny any unknown fragments here.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected boolean isValidFragment(String fragmentName)
    {
        // Android from KitKat on refuses to open a fragment named in the headers unless it passes
        // this check. Every fragment listed in pref_headers must be named here.
        return UserSettingsFragment.class.getName().equals(fragmentName) ||
            SamplePlotsPreferences.class.getName().equals(fragmentName) ||
            TasksPreferences.class.getName().equals(fragmentName) ||
            CameraSettings.class.getName().equals(fragmentName) ||
            SyncSettings.class.getName().equals(fragmentName) ||
            MapSettings.class.getName().equals(fragmentName)
            ;
    }

    private static final boolean ALWAYS_SIMPLE_PREFS = false;

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference)
    {
        // Set the listener to watch for value changes.
        preference
            .setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
            PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }

    /**
     * User preferences with the logout entry; used in the two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class UserSettingsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // Language is changed before super.onCreate and before inflating, so this fragment's
            // titles use the user's language.
            if(user != null) AndroidUtils.changeLanguage(user.getLanguage(), getActivity());
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_user);
            Preference logout = findPreference("logout");

            logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Uses the static activity reference rather than getActivity().
                    CustomAlertBuilder builder = new CustomAlertBuilder(activity);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int arg1) {
                            try
                            {
                                new UserLogout(activity);
                                Intent intent=new Intent(activity,LoginActivity.class);
                                // NEW_TASK together with CLEAR_TASK empties the current task, so
                                // LoginActivity becomes its only screen and Back cannot return to
                                // settings. CLEAR_TASK has no effect without NEW_TASK.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int arg1) {

                        }
                    });
                    builder.setMessage(getText(R.string.removeAll) + "?");
                    builder.setIcon(R.drawable.action_about);
                    builder.setTitle(getText(R.string.info));
                    builder.setCancelable(false);
                    builder.create();

                    android.app.AlertDialog dialog = builder.show();
                    AndroidUtils.checkDialogStyles(dialog);
                    return true;
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SamplePlotsPreferences extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            if (user != null) AndroidUtils.changeLanguage(user.getLanguage(), getActivity());
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sample_plots);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class TasksPreferences extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            if (user != null) AndroidUtils.changeLanguage(user.getLanguage(), getActivity());
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_tasks);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class CameraSettings extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            if (user != null) AndroidUtils.changeLanguage(user.getLanguage(), getActivity());
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_camera_settings);

            // Shows the current resolution as the summary right away. The value is read as a
            // string from the default shared preferences, with "" when it is unset.
            bindPreferenceSummaryToValue(findPreference("camera_resolution"));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SyncSettings extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            if (user != null) AndroidUtils.changeLanguage(user.getLanguage(), getActivity());
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sync);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MapSettings extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            if (user != null) AndroidUtils.changeLanguage(user.getLanguage(), getActivity());
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_map);
        }
    }
}
