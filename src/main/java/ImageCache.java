/*
 * Loads PNG resources into numbered slots, loading each slot at most once. loadImage turns an
 * entry of imageNames into a "/name.png" resource path and hands it to loadImageFromPath with the
 * chosen slot; both tables are static and shared by every caller.
 */
import javax.microedition.lcdui.Image;

public class ImageCache {
    static Image[] images;
    static byte[] loaded;
    static int initialized = 0;
    static final String [] imageNames = {
        "i_e",
        "interface",
        "interface_bar",
        "countdown",
        "cloud_01",
        "bg_03",
        "vertbar",
        "splash",
        "kart",
        "character_text",
        "popeye_logos",
        "stand",
        "pause_elements",
        "face_01",
        "face_02",
        "help_text",
        "about_text",
        "track_text",
        "options_text",
        "options_icons",
        "track_previews",
        "popeye_strip01",
        "olive_strip01",
        "brutus_strip01",
        "hamburger_strip01",
        "kart_racing",
        "track02",
        "beach_mini",
        "track03",
        "showdown_mini"
    };

    static void loadImageFromPath(int index, String path) {
        // The first call allocates the tables: images holds slots 0 to 25, while loaded keeps
        // flags for slots 0 to 29.
        if (initialized == 0) {
            images = new Image[26];
            loaded = new byte[30];
            for (int i = 0; i < 30; i++) {
                loaded[i] = 0;
            }
            initialized = 1;
        }
        // If createImage throws, the slot's flag stays 0, so a later call for that slot tries
        // again.
        try {
            if (loaded[index] == 0) {
                // Slots 26 to 29 are flagged as loaded without storing an image.
                if (index < 26) {
                    images[index] = Image.createImage(path);
                }
                loaded[index] = 1;
            }
        } catch (Exception ex) {
        }
    }

    public static void loadImage(int number, int slot)
    {
        loadImageFromPath(slot,"/"+imageNames[number]+".png");
    }    
}
