package model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The apps that the table can show. Saved item lists hold toString() of these constants.
 */
public enum ItemType {
    TAKA, SODA, MeSODA, SODA_Community, SPOZ, SPOZ_Multiplayer, KADA, SMat;

    public static ItemType fromCode(String name) {
        return valueOf(name);
    }

    /**
     * The community items, in the order of the tableItem arrays. SODA and SPOZ are each followed
     * by their partner.
     */
    public static ArrayList<ItemType> getTableTypes() {
        return new ArrayList<>(Arrays.asList(TAKA, SODA, MeSODA, SPOZ, SPOZ_Multiplayer, KADA, SMat));
    }

    /**
     * The personal items, in the order of the tablePersonalItem arrays.
     */
    public static ArrayList<ItemType> getPersonalTypes() {
        return new ArrayList<>(Arrays.asList(TAKA, MeSODA, SPOZ));
    }
}
