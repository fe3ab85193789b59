/*
 * Represents a puzzle difficulty as one of six int codes. It converts a code to a Portuguese
 * display name, to an older storage key, and to the word-level keys that words are drawn from.
 * fromString reads both the display names and the storage keys, so toString followed by fromString
 * returns the same level for all six codes, while toOldStoString followed by fromString turns
 * Extra and Shared into All.
 */
package com.meltetra.crosswords.game.util;

public class LevelType {
    public static final int Easy = 0;
    public static final int Medium = 1;
    public static final int Hard = 2;
    public static final int All = 3;
    public static final int Extra = 4;
    public static final int Shared = 5;


    //!!!No access from outside!!!
    private int l;

    /**
     * The code is not checked, so any int is accepted.
     */
    public LevelType(int _l) {
        l = _l;
    }

    @Override
    public String toString() {

        String val = "Todos";
        switch (l) {
            case Easy:
                val = "F\u00e1cil";
                break;
            case Medium:
                val = "M\u00e9dio";
                break;
            case Hard:
                val = "Dif\u00edcil";
                break;
            case All:
                val = "Todos";
                break;
            case Extra:
                val = "Extra";
                break;
            case Shared:
                val = "Desafio";
                break;
        }

        return val;
    }

    /**
     * Only Easy, Medium and Hard have their own key; All, Extra, Shared and any other code give
     * "all".
     */
    public String toOldStoString() {
        String val = "all";
        switch (l) {
            case Easy:
                val = "facil";
                break;
            case Medium:
                val = "medio";
                break;
            case Hard:
                val = "dificil";
                break;
        }

        return val;
    }

    public int get() {
        return l;
    }

    /**
     * A null argument gives false rather than throwing.
     */
    public boolean isEqual(LevelType type) {
        if (type == null)
            return false;

        if (type.get() == l)
            return true;

        return false;
    }

    /**
     * Returns the word-level keys for this level; every code other than Easy, Medium and Hard,
     * including Extra and Shared, gets all three keys.
     */
    public String[] availableWordsLevel() {
        String[] levels = new String[]{};

        switch (l) {
            case LevelType.Easy: {
                levels = new String[]{"facil"};
                break;
            }
            case LevelType.Medium: {
                levels = new String[]{"medio"};
                break;
            }
            case LevelType.Hard: {
                levels = new String[]{"dificil"};
                break;
            }
            case LevelType.All: {
                levels = new String[]{"facil", "medio", "dificil"};
                break;
            }
            default: {
                levels = new String[]{"facil", "medio", "dificil"};
                break;
            }
        }
        return levels;
    }

    /**
     * Matches display names and storage keys alike, with Extra and Shared matched only by display
     * name. Anything else returns null, and a null s throws NullPointerException from the string
     * switch.
     */
    public static LevelType fromString(String s) {
        switch (s) {
            case "F\u00e1cil":
            case "facil":
                return new LevelType(LevelType.Easy);
            case "M\u00e9dio":
            case "medio":
                return new LevelType(LevelType.Medium);
            case "Dif\u00edcil":
            case "dificil":
                return new LevelType(LevelType.Hard);
            case "Todos":
            case "all":
                return new LevelType(LevelType.All);
            case "Extra":
                return new LevelType(LevelType.Extra);
            case "Desafio":
                return new LevelType(LevelType.Shared);
        }

        return null;
    }

    public static LevelType easy() {
        return new LevelType(LevelType.Easy);
    }

    public static LevelType medium() {
        return new LevelType(LevelType.Medium);
    }

    public static LevelType hard() {
        return new LevelType(LevelType.Hard);
    }

    public static LevelType all() {
        return new LevelType(LevelType.All);
    }

    public static LevelType extra() {
        return new LevelType(LevelType.Extra);
    }

    public static LevelType shared() {
        return new LevelType(LevelType.Shared);
    }

    public static boolean isAValidLevel(String s) {
        return fromString(s) != null;
    }

}
