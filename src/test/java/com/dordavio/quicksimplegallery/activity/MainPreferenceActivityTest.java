package com.dordavio.quicksimplegallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
public class MainPreferenceActivityTest {

    @Test
    public void startupScreenPickedInTheGeneralSettingsIsSavedAndReadBackByTheMainScreen() throws Exception {
        Host.setUp();
        Globals.startupScreen = 5;
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();

        main.onOptionsItemSelectedInternal(R.id.settingsMenuItem);
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<MainPreferenceActivity> settings = Robolectric.buildActivity(MainPreferenceActivity.class, settingsIntent).setup();

        PreferenceFragmentCompat general = openSubScreen(settings.get(), 0);
        ListPreference startupScreen = general.findPreference("startupScreen");
        if (startupScreen.callChangeListener("1")) {
            startupScreen.setValue("1");
        }
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(settings.get()).getString("startupScreen", null));
        settings.pause().stop().destroy();

        shadowOf(main).receiveResult(settingsIntent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(1, Globals.startupScreen);
    }

    @Test
    public void themePickedInTheThemesSettingsRecreatesTheMainScreenInIt() throws Exception {
        Host.setUp();
        Globals.theme = 1;
        ActivityController<MainFragmentActivity> mainController = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        MainFragmentActivity main = mainController.get();
        Host.runStartedServices();

        main.onOptionsItemSelectedInternal(R.id.settingsMenuItem);
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<MainPreferenceActivity> settings = Robolectric.buildActivity(MainPreferenceActivity.class, settingsIntent).setup();
        PreferenceFragmentCompat themes = openSubScreen(settings.get(), 1);
        ListPreference theme = themes.findPreference("theme");
        if (theme.callChangeListener("3")) {
            theme.setValue("3");
        }
        settings.pause().stop().destroy();

        shadowOf(main).receiveResult(settingsIntent, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.style.Theme_BlackTheme, (int) shadowOf(mainController.get()).callGetThemeResId());
        assertFalse(Globals.restartApp);
    }

    @Test
    public void everySettingOfTheOtherScreensIsReadBackIntoItsOwnField() throws Exception {
        Host.setUp();
        Map<Field, Object> original = globals();
        try {
            MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
            Map<Field, Object> before = globals();
            main.onOptionsItemSelectedInternal(R.id.settingsMenuItem);
            Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
            MainPreferenceActivity settings = Robolectric.buildActivity(MainPreferenceActivity.class, settingsIntent).setup().get();
            int changed = 0;
            for (int screen = 3; screen <= 6; screen++) {
                PreferenceScreen preferences = openSubScreen(settings, screen).getPreferenceScreen();
                for (int i = 0; i < preferences.getPreferenceCount(); i++, changed++) {
                    Preference preference = preferences.getPreference(i);
                    if (preference instanceof ListPreference) {
                        ListPreference list = (ListPreference) preference;
                        list.setValue(list.getEntryValues()[list.findIndexOfValue(list.getValue()) == 0 ? 1 : 0].toString());
                    } else {
                        preference.performClick();
                    }
                }
                settings.getSupportFragmentManager().popBackStackImmediate();
            }
            shadowOf(main).receiveResult(settingsIntent, android.app.Activity.RESULT_CANCELED, null);

            Map<Field, Object> after = globals();
            after.entrySet().removeIf(field -> Objects.equals(field.getValue(), before.get(field.getKey())));
            assertEquals(after.keySet().toString(), changed, after.size());
        } finally {
            for (Map.Entry<Field, Object> field : original.entrySet()) {
                field.getKey().set(null, field.getValue());
            }
        }
    }

    /** The settings fields of Globals: its static booleans, numbers and strings. */
    static Map<Field, Object> globals() throws IllegalAccessException {
        Map<Field, Object> values = new HashMap<>();
        for (Field field : Globals.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && (field.getType().isPrimitive() || field.getType() == String.class)) {
                values.put(field, field.get(null));
            }
        }
        return values;
    }

    /** Robolectric reports the storage removed, and StorageUtils keeps the storage list of the first test that asked. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtils.reset();
        ReflectionHelpers.setStaticField(StorageUtils.class, "mStorageList", null);
    }

    public static PreferenceFragmentCompat openSubScreen(MainPreferenceActivity settings, int index) {
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        Preference entry = root.getPreferenceScreen().getPreference(index);
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }
}
