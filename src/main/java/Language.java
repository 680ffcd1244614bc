/*
 * Holds the UI text for the current language in a 33-entry table indexed by the TEXT_ constants.
 * loadLanguage fills the table from a per-language resource. applyLabels then copies entries into
 * GameScreen's soft-key labels and menu arrays, so it must run after a load to pick up the new
 * text. languageNames, selectLabels and exitLabels follow the same order as loadLanguage's cases 0
 * to 4: English, French, Italian, German, Spanish.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class Language {

    // Indices into the strings table; must match the order of records in the
    // per-language resource files.
    public static int TEXT_EMPTY = 0;
    /**
     * TEXT_SELECT shares index 0 with TEXT_EMPTY, so both read the first record.
     */
    public static int TEXT_SELECT = 0;
    public static int TEXT_EXIT = 1;
    public static int TEXT_ABOUT = 2;
    public static int TEXT_CHOOSE_DRIVER = 3;
    public static int TEXT_DONE = 4;
    public static int TEXT_HELP = 5;
    public static int TEXT_OPTIONS = 6;
    public static int TEXT_PAUSED = 7;
    public static int TEXT_VOLUME = 8;
    public static int TEXT_SOUND = 9;
    public static int TEXT_QUIT = 10;
    public static int TEXT_AUTHOR = 11;
    public static int TEXT_CHOOSE_TRACK = 12;
    public static int TEXT_BACK = 13;
    public static int TEXT_CONTINUE = 14;
    public static int TEXT_YES = 15;
    public static int TEXT_NO = 16;
    public static int TEXT_PLAY = 17;
    public static int TEXT_DOCK = 18;
    public static int TEXT_CITY = 19;
    public static int TEXT_BEACH = 20;
    public static int TEXT_INFO = 21;
    public static int TEXT_JUMP = 22;
    public static int TEXT_GAME_PAUSED = 23;
    public static int TEXT_PRESS_ANY_KEY = 24;
    public static int TEXT_HELP_PAGE_2 = 25;
    public static int TEXT_HELP_PAGE_1 = 26;
    public static int TEXT_HELP_PAGE_3 = 27;
    public static int TEXT_HELP_PAGE_4 = 28;
    public static int TEXT_MENU = 29;
    public static int TEXT_TRACK = 30;
    public static int TEXT_OPTIONS_TITLE = 31;
    public static int TEXT_LOADING = 32;
    /**
     * Its size of 33 matches the number of records loadLanguage reads.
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
     * These fixed labels need no resource file, so they can be shown before any language has been
     * loaded.
     */
    public static String[] selectLabels = {"Select", "S" + '\u00E9' + "lect.", "Seleziona", "W" + '\u00E4' + "hlen", "Seleccionar"};
    public static String[] exitLabels = {"Exit", "Quitter", "Esci", "Beenden", "Salir"};

    Language() {}

    public static String getString(int textID) {
        // An index of 33 or more returns a marker string instead of throwing.
        if (textID >= strings.length) {
            return "INVALID INDEX";
        } else {
            return strings[textID];
        }
    }

    public static void applyLabels(GameScreen g) {
        g.backLabel = strings[TEXT_BACK];
        g.continueLabel = strings[TEXT_CONTINUE];
        g.selectLabel = strings[TEXT_SELECT];
        g.yesLabel = strings[TEXT_YES];
        g.noLabel = strings[TEXT_NO];
        // The order here sets the string at each main menu position: play, options, help, about,
        // exit.
        GameScreen.mainMenuItems = new String[]{
            strings[TEXT_PLAY],
            strings[TEXT_OPTIONS],
            strings[TEXT_HELP],
            strings[TEXT_ABOUT],
            strings[TEXT_EXIT]
        };
        GameScreen.locationNames = new String[]{
            strings[TEXT_DOCK],
            strings[TEXT_BEACH],
            strings[TEXT_CITY]
        };
    }

    public void loadLanguage(int language) {
        String resourcePath = "/English_utf.txt";
        // Any language number outside 0 to 4 keeps the English default path.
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
        // If the resource is missing or holds fewer than 33 records, the exception is printed, and
        // entries not yet read keep their earlier values.
        try {
            InputStream is = getClass().getResourceAsStream(resourcePath);
            // readUTF reads a two-byte length and then that many modified UTF-8 bytes, so each
            // record carries its own length.
            DataInputStream s = new DataInputStream(is);
            // Each record is a UTF string.
            for (int c = 0; c < 33; c++) {
                strings[c] = s.readUTF();
            }
            System.gc();
            is.close();
            System.gc();
        } catch (Exception ex) {
            System.out.println("Error loading language: " + ex.toString());
        }
    }
}
