/*
 * Draws and drives the game's front-end screens on a 176x208 display: the intro, main menu,
 * character and level select, help, about, sound options, quit confirmation, pause popup, race
 * results, continue menu, loading bar and logo splash. Each frame the canvas calls drawState,
 * which dispatches on the static screen byte; each start method resets its screen's state and
 * moves screen to the matching update value. Update methods both draw and read the shared
 * GameCanvas.keyMask, and usually clear it after acting so that one press is handled once. Leaving
 * the front end is signalled by writing game.gameState. Unlock flags and the sound and hint
 * options are packed into one byte kept in a record store by loadSettings and saveSettings.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen {

    GameCanvas game;
    /**
     * Shared title font built from the MIDP constants 64, 1 and 0 (proportional face, bold, medium
     * size); drawOutlinedText draws with it and the screens measure with it to centre their
     * titles.
     */
    static final Font font;

    static {
        font = Font.getFont(64, 1, 0);
    }
    /**
     * One Sound per entry of soundClips, so the index passed to playSound picks both the object
     * and its tone data.
     */
    static Sound[] sounds;
    /**
     * Counts 0 to 5 and wraps, advanced once per character-select frame.
     */
    private int animTick;
    /**
     * Character slot 0 to 3 on the 2x2 select grid, kept in range by masking with 3 after each
     * move.
     */
    private int selection;
    private int level = 0;
    /**
     * Race counter that drives the results flow; getLevel derives the level as progress / 3, and
     * level select seeds it with cursor * 3.
     */
    private int progress;
     /**
      * Step of updateResults: 0 awards points, 1 sorts the ranking, 2 draws and waits for input.
      */
     private byte phase;
    /**
     * Vertical offset of the help or about text. It is zero or negative and changes in steps of
     * one line pitch (2 + lineHeight).
     */
    private int scrollY;

    /**
     * Set by drawWrappedText from the small bold system font, so it holds its real value only
     * after the first wrapped draw.
     */
    private int lineHeight;
    /**
     * Per-location unlock flags (1 = open). Indices 0 to 3 map to bits 0x01 to 0x08 of the saved
     * byte. The constructor clears index 4, and saveSettings does not write it.
     */
    static byte[] unlocked = new byte[5];
    int[] scores;
    /**
     * Shared cursor for the main menu, level select, continue menu and options screen; each screen
     * resets it on entry.
     */
    static int cursor = 0;
    String backLabel;
    String continueLabel;
    String selectLabel;
    String yesLabel;
    String noLabel;
    /**
     * Bytes of the current help or about text. loadHelpText replaces the array, so the
     * constructor's 600-byte buffer lasts only until the first load.
     */
    byte[] textBuffer;
    String text;
    int textLen;
   
    /**
     * Frame counter 0 to 3 that makes the selected level tile blink.
     */
    static byte flicker = 0;
    /**
     * Front-end state read by drawState: 0 resets the main menu, 1 runs it, 3 is character select,
     * 4 and 5 are level select, 6 and 7 help, 8 and 9 options, 10 and 11 about, and 12 the quit
     * confirmation.
     */
    static byte screen;
    boolean showingPopup;
    /**
     * Both options are 1 or 0 and are stored as bits 0x80 (sound) and 0x40 (hints) of the saved
     * byte.
     */
    static int soundOn;
    static int hintsOn;

    private static RecordStore store = null;
    private static String storeName = "popsave";
    /**
     * In the bit layout used by loadSettings, 0x81 means sound on with only the first location
     * unlocked.
     */
    static byte[] defaultRecord = { (byte) 0x81 };

    public String versionText;

    /**
     * Number of leading digits of the help-screen key sequence matched so far.
     */
    int cheatStep;
    /**
     * Once set to 1, loadSettings and saveSettings return at once, so the unlocks granted by the
     * key sequence stay in memory and are not written to the store.
     */
    static int cheatEnabled = 0;

    static final String[] characterNames = {
           "Popeye", "Olive Oyl", "Brutus", "Wimpy"
    };
    /**
     * Item m leads to screen nextStates[m]: Play 3 (character select), Options 8, Help 6, About
     * 10, Exit 12 (quit confirmation).
     */
    static String[] mainMenuItems = {
           "Play", "Options", "Help", "About", "Exit"
    };
    static String[] locationNames = { "dock", "beach", "city" };
    /**
     * The second value of each pair is the y of a main-menu row; rows are 24 pixels apart, which
     * the 8-pixel banner step divides evenly.
     */
    int[][] menuPositions = { {44,70}, {44,94}, {44,118}, {44,142}, {44,166} };
    int[][] slotPositions = {
         {51,68}, {52,90}, {54,122}, {55,146}, {55,171}
    };
    /**
     * Image index of each character's portrait, indexed by character id 0 to 3.
     */
    int[] portraitFrames = { 21,22,23,24 };
    /**
     * Top-left corner of each 62x45 level tile: two tiles on top and one centred below.
     */
    int[][] locationPositions = {
        {23,48}, {91,48}, {57,118}
    };
    int[] bgOffsets = { 0, 32, 96, 64, 0, 64 };
    int[] bgFlags = { 0, 0, 0, 0, 8192, 8192 };
    /**
     * Slot i sits at (slotX[i], slotY[i]): 0 and 1 on the top row, 2 and 3 below. Adding or
     * subtracting 2 moves a row and 1 moves a column once masked with 3.
     */
    static final int[] slotX = { 42, 102, 42, 102 };
    static final int[] slotY = { 68, 68, 128, 128 };
    byte[] nextStates = { 3, 8, 6, 10, 12 };


    /**
     * Tone-format byte sequences given to the platform Sound constructor; the data is used only as
     * a whole clip.
     */
    private static final byte[] soundDataA = {0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x0B, 0x1C, (byte) 0x83, 0x50, 0x49, (byte) 0x88, 0, 0};
    private static final byte[] soundDataB = {0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x09, 0x1C, (byte) 0x82, 0x30, 0x2B, 0, 0};
    private static final byte[] soundDataC = {0x02, 0x4A, 0x3A, 0x40, 0x04, 0x01,
        0x29, 0x20, 0x66, 0x06, 0x20, 0x66, 0x04, 0x20, (byte) 0x83, 0x30, 0x21, 0x03, 0x30, 0x21, 0x04, (byte) 0x94, (byte) 0x81, 0x28, 0x11, (byte) 0x81,
        0x48, 0x19, (byte) 0x81, (byte) 0x88, 0x19, (byte) 0x81, (byte) 0xA8, 0x1B, (byte) 0x81, (byte) 0xC8, 0x28,
        (byte) 0x8B, 0x08, 0x10, (byte) 0x83, 0x12,0x59, 0x0A, 0x22, (byte) 0xC2, 0x28, 0x49, (byte) 0xA6, 0x18,
        0x41, (byte) 0xA4, 0x1A, 0x21,0x04, 0x28, (byte) 0x8A, 0x09, (byte) 0xB1, 0x25, (byte) 0x90, 0x6D,
        (byte) 0x8A, 0x2C, (byte) 0x82, 0x68, 0x22, 0x42, 0x08, 0x49, (byte) 0xA4, 0x28, (byte) 0x9B, 0x12,
        0x6D, 0x0A, 0x26, (byte) 0xC2, (byte) 0xCC, 0x2A, (byte) 0x82, 0x6C, 0x22, (byte) 0xC2, 0x68, 0x49, (byte) 0xA6,
        0x16, 0x61, 0x34, 0x1A, 0x62, (byte) 0x88, (byte) 0xB1, 0x26, (byte) 0xD0, 0x6D, (byte) 0x8A, 0x26, (byte) 0x82, (byte) 0xAC,
        0x23, 0x04, (byte) 0x9B, (byte) 0x81, (byte) 0xA8, 0x28, (byte) 0x8C, 0x0B, 0x40, (byte) 0x8C, 0x12, 0x6A, 0x0A,
        0x23, 0x02, (byte) 0xD0, 0x23, 0x02, 0x70, 0x21,0x04, (byte) 0x9B, (byte) 0x81, 0x08, 0x1B, (byte) 0x81, 0x08, 0x28,
        (byte) 0x9C, 0x08, (byte) 0xC1, 0x27, 0x20, (byte) 0xA2, 0x70, 0x31, 0x02, 0x70, 0x49, (byte) 0xC8, 0x28,
        (byte) 0x9C, 0x0C, 0x40,(byte) 0x9C, 0x0A, (byte) 0xC0, (byte) 0x84, 0x08,
        (byte) 0xC0, (byte) 0x84, 0x08, (byte) 0xC0, (byte) 0x83, 0x12,0x6A, 0x06, (byte) 0xE0, 0x42, 0x0A,
        0x27, 0x02, 0x10, 0x27, 0x02, 0x30, 0x49, (byte) 0xB8, 0x1A, (byte) 0x81, (byte) 0xB8, 0x1A, (byte) 0x81, (byte) 0x88,
        0x16, (byte) 0x81, (byte) 0x88, 0x16, (byte) 0x81, 0x58, 0x13, (byte) 0x81, 0x58, 0x16, (byte) 0x81, (byte) 0x88,
        0x1A, (byte) 0x81, (byte) 0xB8, 0x28, (byte) 0x8C, 0x09, (byte) 0xC0, (byte) 0xAC, 0x0B, 0x21, 0x25, (byte) 0x90,
        0x68, 0x0, 0x0
    };

    static final byte[] soundDataD = {0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00,
        0x3D, 0x20, (byte) 0x83, 0x70, 0x21, 0x04, (byte) 0x93, (byte) 0x81, 0x08, 0x13, (byte) 0x81, 0x18, 0x20, (byte) 0xDC, 0x0D, 0x40, (byte) 0xDC, 0x0D, 0x40,
        (byte) 0xC4, 0x0B, 0x40, (byte) 0xC4, 0x0B, 0x40, (byte) 0xAC, 0x09, (byte) 0xC0, (byte) 0xAC, 0x0B, 0x40, (byte) 0xC4, 0x0D, 0x40, (byte) 0xDC, 0x12, 0x46, 0x04, (byte) 0xE0,
        0x56, 0x05, (byte) 0x90, 0x00
    };

    static final byte[] soundDataE = {0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00,
        0x1B, 0x16, 0x5A, 0x05, 0x60, 0x4E, 0x04, 0x60, (byte) 0x83, 0x70, 0x35, 0x03, 0x10, 0x2D, 0x02, (byte) 0xC8,
        0x36, (byte) 0x83, 0x40, 0x00
    };

    /**
     * Seven clips, indexed by playSound's n; entries 0, 5 and 6 share the same data.
     */
    static final byte[][] soundClips = {
        soundDataA,

        soundDataC,

        soundDataB,

        soundDataD,

        soundDataE,

        soundDataA,

        soundDataA

    };


    /**
     * Banner y on the main menu. currentY moves 8 pixels per frame toward targetY, which is the y
     * of the cursor row.
     */
    static int currentY;
    static int targetY;
    /**
     * Banner x offsets after a wrap-around jump: each value halves the one before, so the banner
     * eases in from the left over six frames and stays at 0.
     */
    static final int[] bounceOffsets={-160,-80,-40,-20,-10,-5,0};
    static int bounceIndex=0;
    /**
     * Extra x shift applied while an item is being chosen: the chosen label moves right and the
     * others move left by these amounts.
     */
    static final int[] slideOffsets = {0, 10, 20, 40, 80, 160};
    static int slideIndex = 0;
    static boolean sliding = false;

    long startTime;

    /**
     * Bottom edge of the title image for each intro frame, seen through a 56-pixel-high window so
     * the image appears to drop in. The main menu reuses the final index.
     */
    static final int[] introOffsets = {0, 13, 29, 44, 62, 58};
    static int introIndex = 0;
    /**
     * Right edge of the intro sprite per frame; it advances only after the title has reached its
     * last offset.
     */
    static final int[] shipX = { 0, 24, 103, 151, 175, 172};
    static int shipIndex=0;
    /**
     * Portrait position for each finishing place on the results screen.
     */
    int[] playerX = { 72,121,20,140 };
    int[] playerY = { 16,32,46,93 };
    /**
     * Points for 1st to 4th place.
     */
    int[] pointValues = { 10, 8, 6, 4 };
    /**
     * Character ids ordered by total score, highest first. The array is sorted in place and kept
     * between races.
     */
    int[] rankOrder = { 0, 1, 2, 3 };

    
    /**
     * Help and about redraw their panel only while this is 1, since they clear it after drawing.
     */
    byte needsRedraw;
    int textHeight;
    byte helpIndex;
    String[] helpFiles =
    {
         "help01.txt", "help02.txt", "help03.txt", "help04.txt"
    };
    
    /**
     * Height of the second logo image below its top 35-pixel band, used for the band's extended
     * lower part in drawLogoSplash.
     */
    private static byte scrollBandHeight;
    /**
     * Loaded on the first drawLogoSplash call from the resources "/mf0" and "/mf1".
     */
    Image[] logoImages = new Image[2];
    String siteUrl = null;
    int logoX = 176;

    GameScreen(GameCanvas g) {
        // Starts at -1 so that the message printed in the catch shows how far clip creation got,
        // -1 meaning it failed before the loop.
        int i = -1;

        backLabel = "MAIN MENU";
        continueLabel = "CONTINUE";
        selectLabel = "SELECT";
        yesLabel = "YES";
        noLabel = "NO";
        textBuffer = new byte[600];
        showingPopup = false;
        scores = new int[4];

      
        selection = 0;
        level = 0;
        progress = 0;
        
        game=g;
        versionText = new StringBuffer().
                append("\n\nv").append(g.midlet.getAppProperty("MIDlet-Version")).
                toString();

        // Settings must load before the sounds are built so that soundOn is known before any
        // playSound call.
        loadSettings();
        unlocked[4] = 0;



        sounds = new Sound[7];
        try {
            
            for (i = 0; i < 7; i++) {
                // If one clip fails, the loop stops and that slot and later slots stay null;
                // playSound creates such a slot when it is first asked for it.
                sounds[i] = new Sound(soundClips[i], Sound.FORMAT_TONE);
            }

        } catch (Exception e) {
            System.out.println(e);
            System.out.println("Error setting up sounds");
            System.out.println("i=" + i);
            System.out.println("");

        }


    }


    /**
     * Plays clip n, looping times as given to Sound.play, but only while sound is on. A clip that
     * is already playing is not restarted. A null slot is created and initialised on this call,
     * but plays only on a later call.
     */
    static void playSound(int n, int times) {
        if (soundOn==1) {
            if (sounds[n] != null) {
                if (sounds[n].getState() != Sound.SOUND_PLAYING) {
                    sounds[n].play(times);

                }
            } else {
                sounds[n] = new Sound(soundClips[n], Sound.FORMAT_TONE);
                sounds[n].init(soundClips[n], Sound.FORMAT_TONE);
       
            }
        }
    }



    /**
     * Stops each of the seven clips in turn.
     */
    static void stopSounds() {
        for (int i = 0; i < 7; i++) {
            sounds[i].stop();
        }
    }



       /**
        * Reads the packed settings byte from record 1 of the store, creating the store and writing
        * 0x81 on first run. Any exception leaves data as the local 0x81. Bits 0x02, 0x04 and 0x08
        * open locations 1 to 3, 0x80 turns sound on and 0x40 hints. For example, a stored 0x85
        * gives unlocked 1,0,1,0, sound on and hints off.
        */
       private static void loadSettings() {


              // With cheat mode on, the in-memory flags set by the key sequence are kept instead
              // of being overwritten from the store.
              if (cheatEnabled==1) {
                     return;

              }

            byte[] data = { (byte) 0x81 };
            try {

                store = RecordStore.openRecordStore(storeName, true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, 1);
                }

                // Record ids in a record store start at 1, so this is the single settings record.
                data = store.getRecord(1);

                store.closeRecordStore();

            } catch (RecordStoreNotFoundException e) {
            } catch (Exception e) {
                //do nothing
            }



            // Location 0 is set to 1 whether or not bit 0x01 is present.
            unlocked[0] = (byte) (((data[0] & 0x01) == 0x01) ? 0x01 : 0x01);
            unlocked[1] = (byte) (((data[0] & 0x02) == 0x02) ? 0x01 : 0x00);
            unlocked[2] = (byte) (((data[0] & 0x04) == 0x04) ? 0x01 : 0x00);
            unlocked[3] = (byte) (((data[0] & 0x08) == 0x08) ? 0x01 : 0x00);

            soundOn = ((data[0] & 0x80) == 0x80) ? 0x01 : 0;           
            hintsOn = ((data[0] & 0x40) == 0x40) ? 0x01 : 0;


        }

        /**
         * Packs the four unlock flags and the two options into one byte using the same bits that
         * loadSettings reads, and writes it as record 1: it is added when the store is empty and
         * overwritten otherwise. For example, every location open, sound on and hints off gives
         * 0x8F. Store errors are ignored.
         */
        static void saveSettings() {

         

           if (cheatEnabled==1) {
                     return;

              }

            try {

                byte[] data = new byte[1];
                data[0] = 0x00;

                //unlocked levels
                data[0] |= (unlocked[0] == 0x01) ? 0x01 : 0x00;
                data[0] |= (unlocked[1] == 0x01) ? 0x02 : 0x00;
                data[0] |= (unlocked[2] == 0x01) ? 0x04 : 0x00;
                data[0] |= (unlocked[3] == 0x01) ? 0x08 : 0x00;

                
                // options
                data[0] |= (soundOn==0x01)?0x80:0x00;                
                data[0] |= (hintsOn==0x01)?0x40:0x00;

                //save to store

                store = RecordStore.openRecordStore(storeName, true);

                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, 1);
                } else {
                    store.setRecord(1, data, 0, 1);
                }

                store.closeRecordStore();

            } catch (Exception e) {
            }

        }

/**
 * Chooses text by matching the file name against helpFiles or "about.txt" and stores its bytes in
 * textBuffer, returning their count. A name that matches nothing leaves textBuffer as it was, and
 * the length of that old buffer is returned.
 */
int loadHelpText(Graphics g,String file,int offset,int width,int colour) {

            if (file.equals(helpFiles[0])) {
                textBuffer = Language.strings[Language.TEXT_HELP_PAGE_1].getBytes();

               
            } else if (file.equals(helpFiles[1])) {
                textBuffer = Language.strings[Language.TEXT_HELP_PAGE_2].getBytes();

            } else if (file.equals(helpFiles[2])) {
                textBuffer = Language.strings[Language.TEXT_HELP_PAGE_3].getBytes();

            } else if (file.equals(helpFiles[3])) {
                textBuffer = Language.strings[Language.TEXT_HELP_PAGE_4].getBytes();

            } else if (file.equals("about.txt")) {


                // The about text has versionText appended, which the constructor built from the
                // MIDlet-Version application property.
                textBuffer = new String(new StringBuffer().
                        append("ABOUT\n\n\u00a92004 Acme Licensing Co.\n\nTM Globex Media Corp.\n\nDeveloped by Example Studio Co.\n\nProgrammer Alex Doe\n\nArtist Sam Roe\n\nPorting Jamie Poe\n\nLead QA Chris Moe\n\nTester: Pat Loe\n\nwww.studio.example").
                        append(versionText).
                        toString()).getBytes();


            }

            
            return textBuffer.length;
        }



/**
 * Word-wraps t and draws it centred at x 88 from y = offset. Each line grows from prex one
 * character at a time and is emitted at a newline, at the last character, or once it is wider than
 * maxWidth, in which case index steps back to the previous space. The newline is left out of the
 * line, while a trailing space is kept. Returns the y below the last line drawn, or the first y
 * past 208, which callers use to decide whether more text lies below. The do-while reads a
 * character before checking the length, so t must not be empty.
 */
int drawWrappedText(Graphics g,String t, int offset,int maxWidth,int colour) {


            Font f=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(f);

            // lineHeight is shared with the help and about scrolling, so a scroll step equals one
            // line here.
            lineHeight=f.getHeight();
            int y=offset;
            g.setColor(colour);
        
            int len = t.length();
            
            int index = 0, prex = 0;
            String temp = null;

            do {
                temp = t.substring(prex, index + 1);
                int w = f.stringWidth(temp);
                char c = t.charAt(index);

                if (c == '\n' || (index + 1) == len || w > maxWidth) {

                    // too wide: step back to the last space
                    if (w > maxWidth) {
                        while (t.charAt(index) != ' ') {
                            index--;
                        }
                    }
                                        
                    String text;
                    if (t.charAt(index) == '\n') {
                        text = t.substring(prex, index);

                    } else {   

                        text = t.substring(prex, index + 1);
                    }

                    // Only lines whose top is on screen are drawn, but lines above the top still
                    // advance y, which is how a negative offset scrolls the text.
                    if (y >= 0 && y < 208) {
                        g.drawString(text, 88, y, Graphics.HCENTER | Graphics.TOP);                       
                    }

                    // With a 13-pixel font, lines are 15 pixels apart. Starting at y 40, twelve
                    // lines are drawn (the last at 205), and the method returns 220 after the
                    // twelfth.
                    y += 2 + lineHeight;
                    if (y > 208) {
                        return y;
                    }
                    prex = index + 1;
                    
                }
            } while (++index < len);
            return y;

        }

 /**
  * Handled for screen 0: puts the cursor and banner on the first row with no bounce or slide, then
  * moves to screen 1 so the next frame runs updateMainMenu.
  */
 public void resetMenu(Graphics g) {

        cursor=0;
        bounceIndex=0;
        targetY = menuPositions[0][1];
        currentY=targetY;
        slideIndex = 0;
        screen=1;
        needsRedraw=1;
        
       

    }


  /**
   * Draws the menu when needsRedraw is 1, then handles input unless an item is sliding out, and
   * advances the bounce, slide and banner-y animations once per frame.
   */
  public void updateMainMenu(Graphics g) {         


      if (needsRedraw == 1) {
         
                drawBackground(g,0);

                
                // Clips to the 56 pixels above the title's bottom edge; introIndex is left at its
                // final value by the intro, so the title sits at y 58.
                g.setClip(13,introOffsets[introIndex]-56,152,56);
                g.drawImage(ImageCache.images[10], 13,introOffsets[introIndex], Graphics.LEFT | Graphics.BOTTOM);              


            
                //draw selection banner
                drawBanner(g,bounceOffsets[bounceIndex]+slideOffsets[slideIndex],currentY);

                g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));

                for (int m = 0; m < 5; m++) {

                        if (cursor==m) {
                            //draw item m as current item
                            GameCanvas.resetClip(g);                            
                            g.setColor(0x110C29);
                            // Each label is drawn twice, first as a dark shadow one pixel up and
                            // left and then in its colour, with the chosen label shifted right and
                            // the others left by the slide offset.
                            g.drawString(mainMenuItems[m], 87+slideOffsets[slideIndex], menuPositions[m][1] + 2-1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0x04B6FC);
                            g.drawString(mainMenuItems[m], 88+slideOffsets[slideIndex], menuPositions[m][1] + 2, Graphics.HCENTER | Graphics.TOP);

                        } else {
                            //draw item m as not current item
                            GameCanvas.resetClip(g);
                            g.setColor(0x110C29);
                            g.drawString(mainMenuItems[m], 87-slideOffsets[slideIndex], menuPositions[m][1] + 2-1, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xBC970F);
                            g.drawString(mainMenuItems[m], 88-slideOffsets[slideIndex], menuPositions[m][1] + 2, Graphics.HCENTER | Graphics.TOP);
                        }

                }
      }

      
      
      // Input is ignored during the slide so the cursor cannot change before nextStates[cursor] is
      // read.
      if (!sliding) {
                if (isPressed(GameCanvas.UP_PRESSED)) {

                    if (cursor!=0) {
                       cursor--;                       

                   } else {
                        //pop to last item
                        bounceIndex=0;
                        // Wrapping from the top row to the bottom row jumps the banner straight
                        // there and restarts the bounce instead of easing over four rows.
                        targetY = menuPositions[4][1];
                        currentY=targetY;                        
                        cursor=4;
                        
                    }

                   // Ordinary moves change only the cursor; the banner reaches the new row through
                   // the per-frame currentY easing below.
                   needsRedraw=1;
                    //clear the board
                    GameCanvas.keyMask = 0x00;

                }

                if (isPressed(GameCanvas.DOWN_PRESSED)) {
                    
                   if (cursor!=4) {

                       cursor++;
                        
                   } else {
                        //pop to first item

                        cursor=0;
                        bounceIndex=0;
                        targetY = menuPositions[0][1];
                        currentY=targetY;
                        
                    }
                    
                    GameCanvas.keyMask = 0x00;
                    needsRedraw=1;
                }

                // The target is recomputed every frame from the cursor, so the easing always heads
                // to the current row.
                targetY = menuPositions[cursor][1];

      
                if (isPressed(GameCanvas.SOFTKEY2_PRESSED)) {
                    //exit screen
                    screen = 12;
                    GameCanvas.keyMask = 0x00;
                }

                if (isPressed(GameCanvas.SOFTKEY1_PRESSED)) {
                    GameCanvas.keyMask = 0x00;
                    sliding = true;
                }
                
      } else {

                    // The slide takes five frames (offsets 10 to 160). On the frame after
                    // slideIndex reaches the last entry, the menu switches to nextStates[cursor].
                    // slideIndex is reset only by resetMenu, so returning goes through screen 0.
                    if (slideIndex==slideOffsets.length-1) {
                        sliding=false;
                         screen=nextStates[cursor];
                    }

                    

                    if (slideIndex<slideOffsets.length-1) {
                        slideIndex++;
                    }

      }

        if (bounceIndex<bounceOffsets.length-1) {
            bounceIndex++;
        }
      
      // Rows are 24 apart, so three 8-pixel steps land exactly: 70, 78, 86, 94.
      if (currentY < targetY) {
                currentY += 8;
        } else if (currentY > targetY) {
                currentY -= 8;
      }
        String leftKey= Language.getString(Language.TEXT_SELECT);
        // The right soft-key label is chosen from Language.exitLabels by the canvas's
        // selectedIndex.
        String rightKey= Language.exitLabels[game.selectedIndex];
        
        drawSoftKeys(g,leftKey,rightKey);

    }


    public void clearScores() {
        for (int i = 0; i < 4; i++) {
            scores[i] = 0;
        }
    }

    /**
     * Must run before updateIntro so that the 4-second timeout and both animations start from
     * zero.
     */
    public void startIntro() {
        startTime = System.currentTimeMillis();
        introIndex=0;
        shipIndex=0;
    }

    /**
     * Draws one intro frame: the title drops through introOffsets, then the sprite moves in along
     * shipX. The right soft key goes to the quit confirmation. Any other key, or more than 4000
     * ms, goes to the main menu; both set gameState 5.
     */
    public void updateIntro(Graphics graphics) {
        graphics.setClip(0,0,176,208);
        graphics.setColor(0x070084);
        graphics.fillRect(0,0,176,208);
        graphics.drawImage(ImageCache.images[7], 0, 20, 0);


         graphics.setClip(13,introOffsets[introIndex]-56,152,56);
        graphics.drawImage(ImageCache.images[10], 13,introOffsets[introIndex], Graphics.LEFT | Graphics.BOTTOM);

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(ImageCache.images[25], shipX[shipIndex], 201, Graphics.RIGHT | Graphics.BOTTOM);


        if (introIndex<introOffsets.length-1) {
           introIndex++;            
        }


        if (introIndex == introOffsets.length-1) { 

             if (shipIndex<shipX.length-1) {          
               shipIndex++;
            }
        }

        


        // Checked before the generic any-key test, which would otherwise send this key to the main
        // menu.
        if (isPressed(GameCanvas.SOFTKEY2_PRESSED)) {
                game.gameState = 5;
                screen = 12;
                GameCanvas.keyMask = 0x00;
                return;
        }

        
        if ((System.currentTimeMillis() - startTime > 4000) ||  GameCanvas.keyMask != 0) {
            game.gameState = 5;
            GameCanvas.keyMask = 0x00;
            screen = 0;
        }

    }

        /**
         * Draws the front end for one frame. The pause popup, when shown, replaces every screen;
         * otherwise screen picks the handler. Screen 2 has no case and draws nothing.
         */
        public void drawState(Graphics g) {

        if (showingPopup) {
            drawPopup(g);
            return;

        }

        switch (screen) {
            case 0:
                resetMenu(g);
                break;
            case 1:
                updateMainMenu(g);
                break;

           case 3:
                updateCharacterSelect(g);
                break;
           case 4:
                startLevelSelect(g);
                break;
           case 5:
                updateLevelSelect(g); // select screen
                break;
           case 6:
                startHelp(g);
                break;
           case 7:
                updateHelp(g);
                break;
           case 8:
                startSoundOptions(g);
                break;
           case 9:
                updateSoundOptions(g);
                break;
           case 10:
                startAbout(g);
                break;
           case 11:
                updateAbout(g);
                break;
            case 12:
                updateConfirm(g);
                break;
        }
        
    }

    /**
     * Draws a black-framed white rounded box sized from the screen width with two lines of text.
     * Any key closes it, plays sound 0 through the canvas and clears the key mask.
     */
    public void drawPopup(Graphics g) {


        g.setColor(0x000000);
        g.fillRoundRect(20, 52, game.screenWidth - 40, 104, 10, 10);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(22, 54, game.screenWidth - 44, 100, 10, 10);
        g.setColor(0x000000);

        g.drawString(Language.strings[Language.TEXT_GAME_PAUSED], 88, 100, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(Language.strings[Language.TEXT_PRESS_ANY_KEY], 88, 104, Graphics.HCENTER | Graphics.TOP);

        if (GameCanvas.keyMask != 0) {
            showingPopup = false;
            game.playSound(0, true);

            GameCanvas.keyMask = 0x00;
        }

    }


    //character/rivals selection screen
    public void updateCharacterSelect(Graphics g) {


        DirectUtils.getDirectGraphics(g);

        //draw background
        drawBackground(g,1);       


        //title
        int tempW = font.stringWidth(Language.strings[Language.TEXT_CHOOSE_DRIVER]);
        // The x is half the screen width minus half the text width, so the title is centred.
        drawOutlinedText(g, Language.strings[Language.TEXT_CHOOSE_DRIVER], game.screenWidth / 2 - tempW / 2, 8, 0xFF0000);


        //soft keys
        drawSoftKeys(g, selectLabel,backLabel);

        
        animTick++;
        if (animTick == 6) {
           animTick = 0;
        }


        // slots
        for (int i = 0; i < 4; i++) {
            // The selected slot gets a 34x35 white box with a black border behind its portrait.
            if (selection == i) {
                g.setColor(0xFFFFFF);
                g.fillRect(slotX[i] - 2, slotY[i] - 2, 34, 35);

                g.setColor(0x000000);
                g.drawRect(slotX[i] - 2, slotY[i] - 2, 34, 35);
                g.drawImage(ImageCache.images[21 + i], slotX[i], slotY[i], Graphics.TOP | Graphics.LEFT);


            } else {
                //unselected
                g.drawImage(ImageCache.images[21 + i], slotX[i], slotY[i], Graphics.TOP | Graphics.LEFT);

            }


        }

        //user input keys
        if (GameCanvas.keyMask != 0) {
            if (isPressed(GameCanvas.UP_PRESSED)) {
                selection -= 2;
            }
            
            if (isPressed(GameCanvas.DOWN_PRESSED)) {
                selection += 2;
            }
             if (isPressed(GameCanvas.LEFT_PRESSED)) {
                selection--;

            }
            if (isPressed(GameCanvas.RIGHT_PRESSED)) {
                 selection++;
            }
            //make positive & mask to wrap if left or up pressed
            selection &= 3;      


            if (isPressed(GameCanvas.SOFTKEY1_PRESSED)) {

                screen = 4; //level select screen;                
            }

            //go back to main menu
            if (isPressed(GameCanvas.SOFTKEY2_PRESSED)) {
                screen = 0;           

            }
            //clear the board
            GameCanvas.keyMask = 0x00;
        }
    }


    public int getSelection() {
        return selection;
    }       


    /**
     * Call before a round of results so updateResults starts by awarding points.
     */
    public void resetPhase() {
        phase = 0;
        cursor = 0;
    }


        /**
         * Runs the results screen as a three-step sequence over successive frames: award points
         * once, sort once, then draw each frame until a soft key is pressed.
         */
        public void updateResults(Graphics g) {

               switch (phase)
               {
                  case 0:
                    // fill in places for racers that did not finish
                    if (GameCanvas.world.placedCount != 4) {

                           // Places not reached by finishing racers are filled from
                           // RaceTrack.defaultOrder for the same positions.
                           for (int i = GameCanvas.world.placedCount; i < 4; i++) {
                               RaceTrack.finishOrder[i] = RaceTrack.defaultOrder[i];
                           }
                    }

                       GameCanvas.world.placedCount = 4;
                           for (int i = 0; i < 4; i++) {
                               // scores is indexed by character id, and finishOrder[i] is the
                               // character in place i; for example, first place adds 10 and fourth
                               // adds 4.
                               scores[RaceTrack.finishOrder[i]] += pointValues[i];//award points by finishing place
                           }

                  phase=1;

                  break;
               case 1://determine winner

                   phase = 2;

                   //clear the board
                   GameCanvas.keyMask = 0x00;

                   // Swap sort of rankOrder by descending score. It starts from the previous
                   // race's order, since rankOrder is never reset here.
                   for (int i = 0; i < 3; i++) { //sort by value
                           for (int j = i + 1; j < 4; j++) {

                               if (scores[rankOrder[i]] < scores[rankOrder[j]]) {
                                   int tempX = rankOrder[i];
                                  rankOrder[i] = rankOrder[j];
                                 rankOrder[j] = tempX;
                           }
                       }
                   }
                   break;

               case 2:
               
                    //draw background
                drawBackground(g,0);


                g.drawImage(ImageCache.images[11], 10, 47, 0);

                //draw text
                int res_x, res_y;
                g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));

                //draw rect
                if (progress != 9) {
                    // The score table is drawn on every results frame except when progress is 9.
                    g.setColor(255, 0xEF, 0x92);
                    g.drawRect(34, 109, 106, 78);

                    g.setColor(0, 0, 0);
                    g.drawLine(34, 109, 140, 109);

                    g.drawRect(36, 109, 102, 76);

                    g.setColor(255, 0xBD, 0x21);
                    g.drawRect(38, 111, 97, 72);

                    g.setColor(0, 0x7B, 0xAD);
                    g.fillRect(39, 112, 96, 70);

                    for (int i = 0; i < 3; i++) {
                        g.setColor(0, 0, 0);
                        g.drawLine(39, 129 + (i * 18), 135, 129 + (i * 18));
                        g.setColor(255, 0xBD, 0x21);
                        g.drawLine(40, 129 + (i * 18), 134, 129 + (i * 18));
                    }
                    g.setColor(255, 0xF1, 0x9D);

                    for (int i = 0; i < 4; i++) {
                        //player name
                        res_x = 44;
                        // Rows are 18 pixels apart, matching the separator lines drawn at 129, 147
                        // and 165.
                        res_y = 114 + (i * 18);
                        GameCanvas.drawText(g, characterNames[rankOrder[i]], res_x, res_y, 0xFFFF80);

                        //scores                 
                        res_x = 98;
                        GameCanvas.drawText(g, new StringBuffer().
                                append(scores[rankOrder[i]]).append(" ").
                                append(Language.strings[Language.TEXT_OPTIONS]).
                                toString(), res_x, res_y, 0xFFFF80);

                    }
                }


                for (int k = 0; k < 4; k++) {
                    GameCanvas.setClipRect(g, playerX[k], playerY[k], 32, 32);
                    // Portrait k is drawn at place k's position, clipped to 32x32, using the image
                    // of the character who finished there.
                    g.drawImage(ImageCache.images[portraitFrames[RaceTrack.finishOrder[k]]], playerX[k], playerY[k], 0);
                }

            
                //continue button              
                drawSoftKeys(g,continueLabel,backLabel);
                // Continue sets gameState 6 and counts the race. After races 3, 6, 9 and 10 it
                // sets gameState 11 instead; for example, progress 2 becomes 3 and leads to state
                // 11.
                if (isPressed(GameCanvas.SOFTKEY1_PRESSED)) {
                    game.gameState = 6;
                    GameCanvas.keyMask=0x00;

                    //show the notice screen after these races
                     progress++;
                     if (progress==3||progress==6||progress==9||progress==10) {
                        game.gameState = 11;

                    }

           
                }

                        //go back to main menu
                        if (isPressed(GameCanvas.SOFTKEY2_PRESSED)) {

                            game.gameState = 5;
                            screen = 0;

                            //clear the board
                            GameCanvas.keyMask = 0x00;
                            game.playSound(0, true);

                        }

                   break;

                     
                }
        }

        public int getProgress() {
            return progress;
        }

        /**
         * Three races per level: progress 0 to 2 gives 0, 3 to 5 gives 1, 6 to 8 gives 2, and 9 or
         * more gives 3.
         */
        public int getLevel() {
            level = progress / 3;
            return level;
        }



    /**
     * Two-item pause menu. The left soft key sets gameState 7 for Continue (cursor 0) or 4 for
     * Quit (cursor 1) and resets the cursor; UP and DOWN set the cursor directly.
     */
    public void updateContinueMenu(Graphics g) {

                //draw background
                drawBackground(g,1);

                //title
                GameCanvas.resetClip(g);
                int tempW = font.stringWidth(Language.strings[Language.TEXT_PAUSED]);
                drawOutlinedText(g, Language.strings[Language.TEXT_PAUSED], game.screenWidth / 2 - tempW / 2, 8, 0xFF0000);


                GameCanvas.setClipRect(g, 0, 0, 176, 208);
                //buttons
                g.drawImage(ImageCache.images[13],29,75,0);
                g.drawImage(ImageCache.images[14],29, 114,0);


                if (cursor==0) {
                            drawOutlinedText(g, Language.strings[Language.TEXT_CONTINUE], 70, 90, 0xFF0000);
                            drawOutlinedText(g, Language.strings[Language.TEXT_QUIT], 70, 130, 0x999999);
                } else {
                            drawOutlinedText(g, Language.strings[Language.TEXT_CONTINUE], 70, 90, 0x999999);
                            drawOutlinedText(g, Language.strings[Language.TEXT_QUIT], 70, 130, 0xFF0000);
                }

                if (isPressed(GameCanvas.SOFTKEY1_PRESSED)) {
                       fillScreen(g, 0x00);
                       GameCanvas.keyMask=0x00;

                        if (cursor==0) {
                             game.gameState = 7;
                        } else if (cursor==1) {
                             game.gameState = 4;
                        }
                        cursor=0;
                  }                              
                        if (isPressed(GameCanvas.UP_PRESSED)) {
                            if (cursor!=0) {
                              cursor=0;
                            }
                        }

                           if (isPressed(GameCanvas.DOWN_PRESSED)) {
                            if (cursor!=1) {
                             cursor=1;
                            }
                        }

    }

    /**
     * Opens help on page 0 with no scroll and an empty key sequence, loads its text, and moves to
     * screen 7.
     */
    void startHelp(Graphics g) {

            screen=7;
            cheatStep=0;
            scrollY=0;
            needsRedraw=1;
            helpIndex = 0;   
		
            if (helpIndex == 2) { 

            }
		
            textLen=loadHelpText(g, helpFiles[helpIndex],40+scrollY,140,0xFFFFFF);
            // The String is rebuilt from the bytes with the same default encoding that getBytes
            // used in loadHelpText.
            text=new String(textBuffer, 0, textLen);

    }



    /**
     * Redraws the text panel only when needsRedraw is set, then handles scrolling, the digit
     * sequence, leaving and paging. Pointers appear above when the text is scrolled and below when
     * the last line ends past y 180.
     */
    void updateHelp(Graphics g)
    {
		
	if (needsRedraw == 1)
	{
                  
            needsRedraw=0;
	    //draw background
                drawBackground(g,1);

            //draw title
            GameCanvas.resetClip(g);
            int tempW = font.stringWidth(Language.strings[Language.TEXT_HELP]);
            drawOutlinedText(g, Language.strings[Language.TEXT_HELP], game.screenWidth / 2 - tempW / 2, 7, 0xFF0000);

	    
	    GameCanvas.setClipRect(g,16,36,144,144); 
            
	    // The text starts at 40 + scrollY inside a 144x144 clip at (16,36), so lines scrolled
	    // above y 36 are clipped away.
	    textHeight=drawWrappedText(g, text,40+scrollY,140,0xFFFFFF);
	    if (scrollY!=0) {
                   drawTopPointer(g, 88,22);
	    }
	    if(textHeight>180) {
                  drawBottomPointer(g,88,180);
            }
                drawLeftPointer(g, 0,104);
                drawRightPointer(g,158,104);

            drawSoftKeys(g, "",backLabel);
	}
    

	    
            // Down is allowed only while the returned end y exceeds 192; each step lifts the text
            // by one line pitch.
            if ((textHeight > 192) && (isPressed(GameCanvas.DOWN_PRESSED)))
            {

                needsRedraw=1;
                    scrollY-=(2+lineHeight);
                    GameCanvas.keyMask = 0x00;
            }
	   if ((scrollY < 0) && (isPressed(GameCanvas.UP_PRESSED)))
	   {

                needsRedraw=1;
                    scrollY+=(2+lineHeight);
		    // Clamped so the text never scrolls below its starting position.
		    if (scrollY > 0) scrollY=0;
                    GameCanvas.keyMask = 0x00;
	    }

            // secret digit sequence unlocks all levels
            int kc = game.lastKeyCode;
            if (kc >= GameCanvas.KEY_NUM0 && kc <= GameCanvas.KEY_NUM9) {

                // Each digit key is compared with the next character of the sequence. A match
                // advances cheatStep and clears the key state; any other digit resets the count to
                // zero. Completing all seven digits enables cheat mode and opens locations 0 to 3
                // in memory only.
                if (cheatStep < "7746884".length() && kc == "7746884".charAt(cheatStep)) {
                    game.lastKeyCode = 0;
                    GameCanvas.keyMask = 0;
                    cheatStep++;
                    if (cheatStep == "7746884".length()) {
                        cheatEnabled = 1;


                        unlocked[0] = 1;
                        unlocked[1] = 1;
                        unlocked[2] = 1;
                        unlocked[3] = 1;

                    }
                } else {
                    cheatStep = 0;
                }
            }


            // Drawn every frame outside the redraw guard, at the top of the screen.
            if (cheatEnabled == 1) {
                GameCanvas.resetClip(g);           
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                GameCanvas.drawText(g, "Cheat Mode ON", 54, 0, 0xFFFFFF);


            }


            //go back to main menu
            if (isPressed(GameCanvas.SOFTKEY2_PRESSED))
            {
                    screen=0;
                    GameCanvas.keyMask = 0x00;
            }

           if (isPressed(GameCanvas.LEFT_PRESSED))
           {

                // helpIndex is a byte, so decrementing from 0 gives -1, which wraps to 2.
                helpIndex--;
                if(helpIndex<0) {
                  helpIndex=2;

                }
                scrollY = 0;
                if (helpIndex == 2) {

                }

                 textLen = loadHelpText(g, helpFiles[helpIndex], 40 + scrollY, 140, 0xFFFFFF);
                 text = new String(textBuffer, 0, textLen);

                 needsRedraw = 1;
                 GameCanvas.keyMask = 0x00;
            }

            if (isPressed(GameCanvas.RIGHT_PRESSED)) {

                    helpIndex++;
                    // Together with the wrap in the LEFT case, paging cycles through indices 0, 1
                    // and 2.
                    if (helpIndex == 3) {
                        helpIndex = 0;
                    }
                    scrollY = 0;

                    if (helpIndex == 2) {

                    }

                    textLen = loadHelpText(g, helpFiles[helpIndex], 40 + scrollY, 140, 0xFFFFFF);
                    text = new String(textBuffer, 0, textLen);

                    needsRedraw = 1;
                    //clear board
                    GameCanvas.keyMask = 0x00;
            }
              
	
    }
     
     
     /**
      * Loads the about text with no scroll and moves to screen 11.
      */
     void startAbout(Graphics g) {

            screen=11;
            scrollY=0;              		
            textLen=loadHelpText(g, "about.txt",40+scrollY,140,0xFFFFFF);
            text=new String(textBuffer, 0, textLen);
            needsRedraw=1;
    }

    /**
     * Works like updateHelp for the about text, without paging, side pointers or the digit
     * sequence.
     */
    void updateAbout(Graphics g)
    {

	if (needsRedraw == 1)
	{
            needsRedraw=0;
	    //draw background
                drawBackground(g,1);


            //draw title
            GameCanvas.resetClip(g);
            int tempW = font.stringWidth(Language.strings[Language.TEXT_ABOUT]);
            drawOutlinedText(g, Language.strings[Language.TEXT_ABOUT], game.screenWidth / 2 - tempW / 2, 8, 0xFF0000);



	    GameCanvas.setClipRect(g,16,36,144,144); 
		
            textHeight=drawWrappedText(g,text,40+scrollY,140,0xFFFFFF);                       
                
	    if (scrollY!=0) {          
                  drawTopPointer(g, 88,22);
	    }
	    if(textHeight>180) {
                  drawBottomPointer(g,88,180);
            }

            drawSoftKeys(g, "",backLabel);

	}

		
	 
            if ((textHeight > 192) && (isPressed(GameCanvas.DOWN_PRESSED)))
            {
                    needsRedraw=1;
                    scrollY-=(2+lineHeight);	    
                    GameCanvas.keyMask = 0x00;
            }
	   if ((scrollY < 0) && (isPressed(GameCanvas.UP_PRESSED)))
	   {
                needsRedraw=1;
                    scrollY+=(2+lineHeight);
		    if (scrollY > 0) scrollY=0;
                    GameCanvas.keyMask = 0x00;
                 
	    }

            //go back to main menu
            if (isPressed(GameCanvas.SOFTKEY2_PRESSED))
            {
                    screen=0;
                    GameCanvas.keyMask = 0x00;
            }
	
    }

     /**
      * Starts level select on the first location and moves to screen 5.
      */
     void startLevelSelect(Graphics g) {          

            //reset cursor
            cursor=0;
            screen=5;

    }


    /**
     * Draws three location tiles and moves a cursor limited to unlocked tiles. The layout is two
     * tiles on top (0 and 1) and one below (2), which is why each arrow key has its own rule.
     */
    void updateLevelSelect(Graphics g) {

        flicker++;
        flicker &= 3;

        //draw background
        drawBackground(g,1);        

        int tempW = font.stringWidth(Language.strings[Language.TEXT_CHOOSE_TRACK]);
        drawOutlinedText(g, Language.strings[Language.TEXT_CHOOSE_TRACK], game.screenWidth / 2 - tempW / 2, 8, 0xFF0000);

        //soft keys
        drawSoftKeys(g,selectLabel,backLabel);
        
        //interact
        for (int i = 0; i < locationNames.length; i++) {


            //check if unlocked
            int tempFlicker = 2;
            if (i == cursor) {
                // flicker / 2 * 2 gives 0, 0, 2, 2 as flicker runs 0 to 3, so the selected tile
                // switches between frames 0 and 2 every two frames.
                tempFlicker = flicker / 2 * 2;
            }

            if (unlocked[i] == 0) {
                // A locked tile always shows frame 1, even when the cursor is on it.
                tempFlicker = 1;
            }

            GameCanvas.setClipRect(g, locationPositions[i][0], locationPositions[i][1], 62, 45);
            // The strip holds frames of four 62-pixel columns, and tile i of frame f starts at (f
            // * 4 + i) * 62; for example, a locked tile 1 is taken from x 310.
            g.drawImage(ImageCache.images[20], locationPositions[i][0] - (i * 62 + tempFlicker * 4 * 62), locationPositions[i][1], 0);


            GameCanvas.resetClip(g);//set clip back

            //draw name

            GameCanvas.drawText(g, locationNames[i], locationPositions[i][0] + 4, locationPositions[i][1] + 50, 0xFFFFFF);

        }

     GameCanvas.setClipRect(g,0,0,176,208);
            //select
            if (isPressed(GameCanvas.SOFTKEY1_PRESSED)&&unlocked[cursor]==1) {
                // progress is set to the location's first race, so getLevel then returns the
                // cursor.
                progress=cursor*3;
                GameCanvas.keyMask=0x00;
                game.gameState = 6;
                return;
                
            }

             //go back to main menu
            if (isPressed(GameCanvas.SOFTKEY2_PRESSED)) {
                game.gameState = 5;
                GameCanvas.keyMask = 0x00;
                //back to main menu
                screen = 0;
                return;
            }

            if (isPressed(GameCanvas.LEFT_PRESSED)) {               
                if (cursor!=0) {
                    cursor--;                
                }
                GameCanvas.keyMask=0x00;
            }
            if (isPressed(GameCanvas.RIGHT_PRESSED)) {
                // RIGHT moves only from tile 0 to tile 1, and only when tile 1 is unlocked.
                if (cursor==0&&unlocked[cursor+1]==1) {
                    cursor++;
                }
                GameCanvas.keyMask=0x00;
            
            }
            if (isPressed(GameCanvas.UP_PRESSED)) {
                if (cursor>1) {
                    cursor=0;
                }
                GameCanvas.keyMask=0x00;
            }
            if (isPressed(GameCanvas.DOWN_PRESSED)) {
                // DOWN moves from either top tile to the lower tile 2 when it is unlocked; UP
                // moves from it back to tile 0.
                if (cursor<2 && unlocked[2] == 1) {
                    cursor=2;
                }
               GameCanvas.keyMask=0x00;
            }
            

       
    }


    
    /**
     * Ten 18-pixel tiles cover 180 pixels, enough for the 176-pixel width. A non-zero gridDisable
     * draws image 5 on top.
     */
    void drawBackground(Graphics g, int gridDisable) {
        GameCanvas.resetClip(g);
        for (int i = 0; i < 10; i++) {
            g.drawImage(ImageCache.images[6], i * 18, 0, 0);
        }
        
        if (gridDisable!=0) {
              g.drawImage(ImageCache.images[5], 0, 0, 0);
        }
    }

/**
 * Asks whether to quit. Yes sets logoX to Integer.MIN_VALUE, so drawLogoSplash shows its finished
 * form, and sets gameState 12. No returns to the main menu with the cursor on the first item.
 */
void updateConfirm(Graphics g)
    {
       
                //draw background
		drawBackground(g,1);
	  
            GameCanvas.resetClip(g);           
              
                int tempW = font.stringWidth(Language.strings[Language.TEXT_QUIT]);
                drawOutlinedText(g, Language.strings[Language.TEXT_QUIT], (game.screenWidth / 2) - tempW / 2, 80, 0xFFFF00);

                drawSoftKeys(g, yesLabel, noLabel);
	   
		if (isPressed(GameCanvas.SOFTKEY1_PRESSED))
		{		    
                        logoX=Integer.MIN_VALUE;
			game.gameState = 12;

                        GameCanvas.keyMask=0x00;
		}

                //go back to main menu
                if (isPressed(GameCanvas.SOFTKEY2_PRESSED))
		{
			
			screen=0;
                        cursor=0;
			GameCanvas.keyMask = 0x00;
		}
		
			
		
    }


/**
 * Draws one splash frame. The first call only blacks the screen and loads both images, and later
 * calls animate. While logoX is at or right of bandLeft, a 40-pixel slice moves left through the
 * 35-pixel band, with the image shown to its right. Then the full band shows while two white lines
 * spread outward below it, and finally the clip opens to the image's full height. For example,
 * with a 150-pixel image, bandLeft is 13, and the lines phase lasts while logoX is above -75.
 */
public void drawLogoSplash(Graphics graphics,boolean useDefaultLogo) {

		int logoCenterX = 88, centerX = 88, bandY = 87, logoCenterY, bandLeft = 0, bandRight = 0;
		fillScreen(graphics,0);

		if (!useDefaultLogo) {
			siteUrl = "publisher.example/popeyekart";
		}

		if (logoImages[0] == null) {
			for (int i=0;i<2;i++) {
				try {
					logoImages[i] = Image.createImage("/mf" + i);
				} catch(Exception e) {}
			}
		} else {
			scrollBandHeight = (byte) (logoImages[1].getHeight() - 35);
			logoCenterY = 104;

			bandLeft = centerX - (logoImages[1].getWidth() >> 1);
			bandRight = bandLeft + logoImages[1].getWidth() - 10;

			// Anchor 3 is HCENTER | VCENTER, which centres the first logo on (88,104).
			graphics.drawImage(logoImages[0], logoCenterX, logoCenterY, 3); // draw splash screen logo

			if (siteUrl != null) {
				graphics.setColor(0xFFFFFF);
				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL));
				graphics.drawString(siteUrl,88,156,Graphics.HCENTER | Graphics.BOTTOM);

				if (logoX == Integer.MIN_VALUE) {
					graphics.drawString("\u00A92004 Sample Publisher Co.",88,26,Graphics.HCENTER | Graphics.TOP);
				}
			}

			graphics.setClip(0,bandY,176,35);

			if (logoX >= bandLeft) {

				// The image is shown only from the slice's right end (logoX + 38) to bandRight,
				// and then the slice itself shows the image's first 40 columns at logoX.
				graphics.clipRect(logoX + 38,bandY,bandRight - (logoX + 38),35);
				graphics.drawImage(logoImages[1],centerX,bandY,Graphics.HCENTER | Graphics.TOP);
				graphics.setClip(0,bandY,176,35);
				graphics.clipRect(logoX,bandY,40,35);
				graphics.drawImage(logoImages[1],logoX,bandY,Graphics.LEFT | Graphics.TOP);
			} else
			if (logoX == Integer.MIN_VALUE) {
				graphics.drawImage(logoImages[1],centerX,bandY,Graphics.HCENTER | Graphics.TOP);
			} else
			if (bandLeft - logoX < centerX) {

				graphics.drawImage(logoImages[1],centerX,bandY,Graphics.HCENTER | Graphics.TOP);

				if (scrollBandHeight == 0) {
					// With no lower part to reveal, logoX jumps 88 further left and the method
					// returns, skipping the line animation.
					logoX -= centerX;
					return;
				}

				graphics.setColor(0xFFFFFF);
				// d = bandLeft - logoX grows by 6 per frame, so the lines at centerX plus or minus
				// d move apart and the clip width is 1 + 2d.
				graphics.setClip(centerX - (bandLeft - logoX),bandY + 35,1 + ((bandLeft - logoX) << 1),scrollBandHeight);
				graphics.fillRect(centerX - (bandLeft - logoX),bandY + 35,1,scrollBandHeight);
				graphics.fillRect(centerX + (bandLeft - logoX),bandY + 35,1,scrollBandHeight);

				graphics.drawImage(logoImages[1],centerX,bandY,Graphics.HCENTER | Graphics.TOP);

			} else {

				graphics.setClip(0,bandY,176,35 + scrollBandHeight);
				graphics.drawImage(logoImages[1],centerX,bandY,Graphics.HCENTER | Graphics.TOP);
			}

			// Stops moving once logoX passes -88, which also keeps Integer.MIN_VALUE from
			// changing.
			if (logoX >= -centerX) {
				logoX -= 6;
			}
		}
	}

         /**
          * Draws the loading background with a bar of width 176 * count / total whose green rises
          * with progress, from red toward yellow; for example, 3 of 4 gives a width of 132 and
          * green 191. total must not be zero.
          */
         public void drawLoadingBar(Graphics g, int count, int total, int state) {

        g.setClip(0,0,176,208);
        g.setColor(0x070084);
        g.fillRect(0,0,176,208);
        g.drawImage(ImageCache.images[7], 0, 20, 0);

        g.setColor(0xFF, 255*count/total,0x00);
        g.fillRect(0, 192, 176*count/total, 16);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
       

        
           GameCanvas.drawText(g, Language.strings[Language.TEXT_LOADING], 20, 194, 0xFFFFFF);
       
    }

    void startSoundOptions(Graphics g) {
            screen=9;
            cursor = 0;           
    }

    /**
     * Shows the sound switch. The left soft key toggles soundOn, playing sound 0 when turning on
     * and stopping music when turning off, and the right soft key saves the settings and returns
     * to the main menu.
     */
    void updateSoundOptions(Graphics g) {
        int p;


        //draw background
        drawBackground(g,1);

        GameCanvas.resetClip(g);           
        int tempW = font.stringWidth(Language.strings[Language.TEXT_OPTIONS_TITLE]);
        drawOutlinedText(g, Language.strings[Language.TEXT_OPTIONS_TITLE], game.screenWidth / 2 - tempW / 2, 8, 0xFF0000);


        //soft keys
        drawSoftKeys(g, selectLabel,backLabel);

        cursor=0;


        GameCanvas.resetClip(g);
        //Show sound options
        p=110-font.stringWidth(Language.strings[Language.TEXT_SOUND]);
        // The label's right edge sits at x 110, just left of the 37-pixel switch icon at 117.
        drawOutlinedText(g, Language.strings[Language.TEXT_SOUND],p,87, 0xFFFF00);
        
        GameCanvas.setClipRect(g,117,74,37,37);
        // The icon is a strip of 37-pixel frames; shifting it left by 37 shows the off frame.
        g.drawImage(ImageCache.images[19],117-(soundOn==0?37:0),74,0);

             if (isPressed(GameCanvas.SOFTKEY1_PRESSED)) {
                    if (soundOn==0) {
                        soundOn=1;
                        game.playSound(0,true);

                    } else {
                        soundOn=0;
                        game.stopMusic();
                    }
                    GameCanvas.keyMask=0x00;
            }
          

                       
                if (isPressed(GameCanvas.SOFTKEY2_PRESSED)) {
                    saveSettings();
                    screen=0;
                    GameCanvas.keyMask=0x00;
            }    

    }


    
    
    /**
     * Draws the text eight times in black, one pixel away in each direction, then once in the
     * colour on top. Anchor 0 is treated as TOP | LEFT.
     */
    public void drawOutlinedText(Graphics g, String text, int tx, int ty, int color) {

        g.setFont(font);
        g.setColor(0, 0, 0);

        g.drawString(text, tx - 1, ty - 1, 0);
        g.drawString(text, tx, ty - 1, 0);
        g.drawString(text, tx + 1, ty - 1, 0);
        g.drawString(text, tx - 1, ty, 0);
        g.drawString(text, tx + 1, ty, 0);
        g.drawString(text, tx - 1, ty + 1, 0);
        g.drawString(text, tx, ty + 1, 0);
        g.drawString(text, tx + 1, ty + 1, 0);

        g.setColor(color);
        g.drawString(text, tx, ty, 0);


    }

     boolean isPressed(int key) {       
        // True only when every bit of key is set, so a mask of several keys needs all of them
        // pressed.
        return ((GameCanvas.keyMask & key) == key);
    }

    //MISC
     static void fillScreen(Graphics g, int level) {
        

        // level is used as an RGB colour, so 0 fills black.
        g.setColor(level);
        GameCanvas.resetClip(g);
        g.fillRect(0,0,176,208);

    }

     void drawSoftKeys(Graphics g, String key1, String key2) {


            
            // Image 5 is drawn 20 pixels up, so only the part of it that falls in the bottom
            // 20-pixel strip shows.
            GameCanvas.setClipRect(g, 0, 188, 176, 20);

            //draw bottom bar
            g.drawImage(ImageCache.images[5],0,-20,0);


            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

            GameCanvas.resetClip(g);   //remove clip
        
            //softkey labels shadow
            g.setColor(0, 0, 0);            
            // Labels are drawn one pixel down and left in black first, as a shadow under the white
            // text.
            g.drawString(key1, 5, 207, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(key2, 169, 207, Graphics.RIGHT | Graphics.BOTTOM);

            //softkey labels
            g.setColor(0xFFFFFF);
            g.drawString(key1, 6, 206, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(key2, 170, 206, Graphics.RIGHT | Graphics.BOTTOM);
    }

    //pointer up
   void drawTopPointer(Graphics g, int x, int y) {
            g.setClip(x-9,y,18,14);
            // Each pointer is a region of image 6 brought into its clip by shifting the image up;
            // this one shows image rows 208 to 221.
            g.drawImage(ImageCache.images[6],(x-9)-(0), y-208, 0);
    }

       //pointer down
   void drawBottomPointer(Graphics g, int x, int y) {
            g.setClip(x-9,y,18,14);
            // Shows rows 223 to 236 of image 6.
            g.drawImage(ImageCache.images[6],(x-9)-(0), y-223, 0);
   }

       //pointer left
   void drawLeftPointer(Graphics g, int x, int y) {
            g.setClip(x,y,18,10);
            // Shows rows 250 to 259 of image 6.
            g.drawImage(ImageCache.images[6],x-(0), y-250, 0);
   }

       //pointer right
   void drawRightPointer(Graphics g, int x, int y) {

            g.setClip(x,y,18,10);
            // Shows rows 238 to 247 of image 6.
            g.drawImage(ImageCache.images[6],x-(0), y-238, 0);

    }
   
 /**
  * Draws the menu selection banner with its left edge at x and top at y. A 122x15 white bar has an
  * 8x5 checker over its first 40 pixels, two lines form its slanted end to x + 131, and image 8 is
  * placed there 12 pixels higher. The clip limits all of it to 163x29 starting 12 above y.
  */
 void drawBanner(Graphics g, int x, int y) {
      
    g.setClip(x,y-12,163,29);

    //draw banner   
    g.setColor(0xF5F5F5);
    g.fillRect(x,y,122,15);

    g.setColor(0x0E0871);
    //checker pattern, top row
    g.fillRect(x,y,8,5);
    g.fillRect(x+16,y,8,5);
    g.fillRect(x+32,y,8,5);

    //middle row
    g.fillRect(x+8,y+5,8,5);
    g.fillRect(x+24,y+5,8,5);

    //bottom row
    g.fillRect(x,y+10,8,5);
    g.fillRect(x+16,y+10,8,5);
    g.fillRect(x+32,y+10,8,5);
    
    //draw slant on banner    
    g.drawLine(x+122,y,x + 131,y+5);
    g.drawLine(x+122,y+15,x+ 131,y+10);

    g.drawImage(ImageCache.images[8],x+131,y-12,Graphics.TOP | Graphics.LEFT);

    
 }


        
    
}
