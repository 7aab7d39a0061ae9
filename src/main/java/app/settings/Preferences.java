/*
 * Wraps one private SharedPreferences file named "settings", taken from the application context,
 * so every wrapper returned by getInstance reads and writes the same values. Each setter writes a
 * single key with apply(), and each getter reads it back with its own default. Item lists are
 * stored as one comma-joined string and split again on read. A missing key gives the default
 * selection, while a stored empty string gives an empty list.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import model.ItemType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's settings, kept in SharedPreferences. Item lists are stored as comma-separated type
 * names. Before anything is stored, the first four types of a mode read as selected and the rest
 * as unselected.
 */
public class Preferences {
    /**
     * These key strings name the stored values; renaming one makes the getter fall back to its
     * default and drop what was saved.
     */
    private static final String MMSE_MODE = "mmseMode";
    private static final String COMMUNITY = "community";
    private static final String SYSTEM_TABLE = "useSystemTable";
    private static final String UPDATE_DATE = "updateDate";
    private static final String SELECTED_TABLE = "selectedTable";
    private static final String SELECTED_PERSONAL = "selectedPersonal";
    private static final String UNSELECTED_TABLE = "unselectedTable";
    private static final String UNSELECTED_PERSONAL = "unselectedPersonal";
    private static final String MODE = "mode";

    private final SharedPreferences prefs;

    private Preferences(Context context) {
        // The application context means the wrapper keeps no reference to the calling Activity.
        prefs = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static Preferences getInstance(Context context) {
        // Nothing is cached: each call builds a new wrapper, and all of them share the one
        // underlying file.
        return new Preferences(context);
    }

    public void setMmseMode(boolean on) {
        prefs.edit().putBoolean(MMSE_MODE, on).apply();
    }

    public boolean isMmseMode() {
        return prefs.getBoolean(MMSE_MODE, false);
    }

    public void setCommunityType(boolean community) {
        prefs.edit().putBoolean(COMMUNITY, community).apply();
    }

    /**
     * Reads the key that setCommunityType writes, so it stays true until setCommunityType(false)
     * is stored.
     */
    public boolean isGlobal() {
        return prefs.getBoolean(COMMUNITY, true);
    }

    public void setUseSystemTable(boolean use) {
        prefs.edit().putBoolean(SYSTEM_TABLE, use).apply();
    }

    public boolean isUseSystemTable() {
        return prefs.getBoolean(SYSTEM_TABLE, false);
    }

    /**
     * Stores the date of the last update check that left nothing to update.
     */
    public void saveUpdateDate(String date) {
        prefs.edit().putString(UPDATE_DATE, date).apply();
    }

    public String getVersion() {
        // Returns whatever saveUpdateDate stored, or an empty string before the first save.
        return prefs.getString(UPDATE_DATE, "");
    }

    public void setSelectedTable(List<String> items) {
        putList(SELECTED_TABLE, items);
    }

    public List<String> getTableItems() {
        // Before any save this is TAKA, SODA, MeSODA and SPOZ, the first four table types.
        return getList(SELECTED_TABLE, ItemType.getTableTypes(), true);
    }

    public void setSelectedPersonal(List<String> items) {
        putList(SELECTED_PERSONAL, items);
    }

    public List<String> getPersonalItems() {
        // There are only three personal types, so before any save all three read as selected.
        return getList(SELECTED_PERSONAL, ItemType.getPersonalTypes(), true);
    }

    public void setUnselectedTable(List<String> items) {
        putList(UNSELECTED_TABLE, items);
    }

    public List<String> getDefaultItems() {
        // Before any save this is the table types after the first four: SPOZ_Multiplayer, KADA and
        // SMat.
        return getList(UNSELECTED_TABLE, ItemType.getTableTypes(), false);
    }

    public void setUnselectedPersonal(List<String> items) {
        putList(UNSELECTED_PERSONAL, items);
    }

    public List<String> getDefaultItemsAlt() {
        // Before any save this is empty, because the first three personal types already fill the
        // selected side.
        return getList(UNSELECTED_PERSONAL, ItemType.getPersonalTypes(), false);
    }

    public void setMode(int mode) {
        prefs.edit().putInt(MODE, mode).apply();
    }

    /**
     * Update checks are off when the stored mode is not 0.
     */
    public boolean isDisabled() {
        // With the default of 0 checks stay on; a stored 2, for example, turns them off.
        return prefs.getInt(MODE, 0) != 0;
    }

    private void putList(String key, List<String> items) {
        // A name that contains a comma would come back as two entries. An empty list is stored as
        // "", which getList reads as empty and not as the defaults.
        prefs.edit().putString(key, TextUtils.join(",", items)).apply();
    }

    private List<String> getList(String key, List<ItemType> types, boolean selected) {
        String stored = prefs.getString(key, null);
        List<String> list = new ArrayList<>();
        if (stored == null) {
            // min keeps subList in range if a mode has fewer than four types.
            int first = Math.min(4, types.size());
            for (ItemType type : selected ? types.subList(0, first) : types.subList(first, types.size())) {
                list.add(type.toString());
            }
        } else if (!stored.isEmpty()) {
            // Order and duplicates are kept, and the names are not checked against ItemType. The
            // result is copied into an ArrayList, so callers may change it.
            list.addAll(Arrays.asList(stored.split(",")));
        }
        return list;
    }
}
