import java.io.DataInputStream;
import java.io.InputStream;

public class Language {

    // Indices into the strings table; must match the order of records in the
    // per-language resource files.
    public static int TEXT_EMPTY = 0;
    /**
     * Shares index 0 with TEXT_EMPTY, so both name the first record.
     */
    public static int TEXT_PLAYER_LABEL = 0;
    public static int TEXT_COUNT = 1;
    public static int TEXT_ORDER = 2;
    public static int TEXT_NAME = 3;
    public static int TEXT_DONE = 4;
    public static int TEXT_BACK = 5;
    public static int TEXT_LAP = 6;
    public static int TEXT_FINISH = 7;
    public static int TEXT_VOLUME = 8;
    public static int TEXT_WIN = 9;
    public static int TEXT_ZONE = 10;
    public static int TEXT_AUTHOR = 11;
    public static int TEXT_KART = 12;
    public static int TEXT_ITEM = 13;
    public static int TEXT_HELP = 14;
    public static int TEXT_GAME = 15;
    public static int TEXT_FULL = 16;
    public static int TEXT_SELECT = 17;
    public static int TEXT_DIFFICULTY = 18;
    public static int TEXT_QUIT = 19;
    public static int TEXT_USE = 20;
    public static int TEXT_INFO = 21;
    public static int TEXT_JUMP = 22;
    public static int TEXT_EXTRA = 23;
    public static int TEXT_CANCEL = 24;
    public static int TEXT_KEYS = 25;
    public static int TEXT_END = 26;
    public static int TEXT_EASY = 27;
    public static int TEXT_GO = 28;
    public static int TEXT_MENU = 29;
    public static int TEXT_TRACK = 30;
    public static int TEXT_LEVEL = 31;
    public static int TEXT_YES = 32;
    /**
     * One slot per index 0 to 32; loadLanguage reads exactly 33 records.
     */
    public static String[] strings = new String[33];
    public static String[] languageNames = {
        "English",
        "Fran"+'\u00E7'+"ais", // Français
        "Italiano",
        "Deutsch",
        "Espa"+'\u00F1'+"ol" // Español
    };
    /**
     * Indexed by the same language number as languageNames and loadLanguage.
     */
    public static String[] selectLabels = {"Select", "S" + '\u00E9' + "lect.", "Seleziona", "W" + '\u00E4' + "hlen", "Seleccionar"};
    public static String[] exitLabels = {"Exit", "Quitter", "Esci", "Beenden", "Salir"};

    Language() {}

    public static String getString(int textID) {
        // Only the upper bound is checked; slots not yet filled by loadLanguage return null.
        if (textID >= strings.length) {
            return "INVALID INDEX";
        } else {
            return strings[textID];
        }
    }

    /**
     * Reads strings directly, so it belongs after loadLanguage; the menu arrays are rebuilt on
     * every call so a new language shows up.
     */
    public static void applyLabels(GameScreen g) {
        g.title = strings[TEXT_ITEM];
        g.continueLabel = strings[TEXT_HELP];
        g.selectLabel = strings[TEXT_PLAYER_LABEL];
        g.yesLabel = strings[TEXT_GAME];
        g.noLabel = strings[TEXT_FULL];
        GameScreen.mainMenuItems = new String[]{
            strings[TEXT_SELECT],
            strings[TEXT_LAP],
            strings[TEXT_BACK],
            strings[TEXT_ORDER],
            strings[TEXT_COUNT]
        };
        GameScreen.locationNames = new String[]{
            strings[TEXT_DIFFICULTY],
            strings[TEXT_USE],
            strings[TEXT_QUIT]
        };
    }

    public void loadLanguage(int language) {
        // Any number outside 0 to 4 keeps English.
        String resourcePath = "/English_utf.txt";
        switch (language) {
            case 0:
                resourcePath = "/English_utf.txt";
                break;
            case 1:
                resourcePath = "/French_utf.txt";
                break;
            case 2:
                resourcePath = "/Italian_utf.txt";
                break;
            case 3:
                resourcePath = "/German_utf.txt";
                break;
            case 4:
                resourcePath = "/Spanish_utf.txt";
                break;
        }
        try {
            InputStream is = getClass().getResourceAsStream(resourcePath);
            DataInputStream s = new DataInputStream(is);
            // Each record is a UTF string.
            for (int c = 0; c < 33; c++) {
                // readUTF expects a two-byte big-endian length followed by modified UTF-8 bytes,
                // one record per index in order.
                strings[c] = s.readUTF();
            }
            System.gc();
            is.close();
            System.gc();
        } catch (Exception ex) {
            // A missing resource or a file with fewer than 33 records is only logged; slots not
            // yet read keep their previous values.
            System.out.println("Error loading language: " + ex.toString());
        }
    }
}
