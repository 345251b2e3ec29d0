/*
 * Runs the whole game screen as a state machine that run() drives one frame at a time, re-queuing
 * itself with display.callSerially. Each frame handles at most one pending key, renders the
 * current state into a 208x211 off-screen image and repaints it. keyPressed turns device key codes
 * into bit values in the shared static key and sets keyPending. handleKey and the menu methods
 * read key and move the static state between loading, menus, text pages, story, play, results and
 * yes/no dialogs. Resource data is read through one shared InputStream (openResource, the read
 * helpers, then closeResource); settings and best times go to a record store, and MIDI tracks play
 * through one Player.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable {
    /**
     * Current screen. 0 ends the app after the frame, 1 and 2 are loading steps, 3 is the main
     * menu, 4 and 5 are paged text, 6 loads a level, 7 is the level title card, 8 is play, 9 is
     * results, 10 is a yes/no dialog, 11 sets up the story and 12 shows it.
     */
    public static int state;
    /**
     * Graphics of the off-screen buffer. Every draw call targets it, and paint only copies the
     * buffer to the screen.
     */
    public static Graphics bufferGraphics;
    private static byte[] charMap;
    /**
     * Bit value of the last key: 1 up, 2 down, 4 left, 8 right, 16 fire, 64 star, 256 pound, 1024
     * zero, and 128 and 512 for device codes -6 and -7. 0 means none.
     */
    public static int key;
    public static Level level;
    /**
     * Set by keyPressed and cleared by run after handleKey. While it is set, keyPressed ignores
     * presses, so at most one key is handled per frame.
     */
    public static boolean keyPending;
    /**
     * Advanced once per run frame. It is the clock for the reload and damage windows and for the
     * blinking prompt on the results screen.
     */
    public static int frameCounter;
    /**
     * Seconds taken by the last finished level, set by finishLevel and shown in state 9.
     */
    public static long levelTime;
    /**
     * Current level, 0 to 4. Level names are text 41+levelIndex and story texts are 68+levelIndex.
     */
    public static int levelIndex;
    /**
     * Slot 1 holds UI sprites loaded in the first loading step. Slots 0, 2 and 3 are filled by
     * loadExtraSprites, and slot 3 supplies the weapon icons in the top bar.
     */
    public static SpriteSheet[] sheets;
    public static Player2 agent;
    /**
     * Sheet whose frames updateActiveSprites refreshes. It must be assigned before that call.
     */
    public static SpriteSheet activeSheet;
    /**
     * When true, the next play frame redraws the top bar once and clears the flag, so the bar is
     * not repainted every frame.
     */
    public static boolean topBarDirty;
    public static Image logo;
    public Image icon;
    public Image buffer;
    /**
     * Count of cleared levels, saved as record byte 0. The level-select menu shows
     * unlockedLevels+1 entries, capped at 5.
     */
    public static int unlockedLevels;
    /**
     * Pixel offset into the laid-out text, where each line is 20 px tall.
     */
    public static int scrollY;
    /**
     * 1 while weapon mode 0 is inside its cost window with ammo left. A change in this value marks
     * the top bar dirty.
     */
    public static int reloadFlag;
    /**
     * 1 for 15 frames after the agent's lastDamageTime.
     */
    public static int damageFlag;
    /**
     * Text id of the question in state 10, which also selects the action: 23 quits to the main
     * menu, 24 restarts the level, 25 exits and 26 resets progress.
     */
    public int confirmId;
    /**
     * Records whether the text-67 page was opened from the main menu, so leaving it returns there
     * rather than to the paused game.
     */
    public boolean briefingFromMenu;
    /**
     * Set by hideNotify and cleared by showNotify. While set, the key-57 shortcut in keyPressed is
     * ignored.
     */
    public boolean paused;
    public static long timestamp;
    /**
     * Written by drawWrappedText: true when every character of the visible lines is revealed.
     * scrollStory reads it.
     */
    public static boolean textFullyShown;
    public static boolean vibrate;
    /**
     * Time the main menu opened. render resets it to -1 once 300 ms have passed.
     */
    public long startTime;
    public static int lineCount;
    /**
     * One packed entry per line, laid out as end index << 16 | start index. With 70 entries, a
     * text may hold at most 69 '|' separators.
     */
    public static int[] lineOffsets;
    /**
     * Best time per slot in seconds, where 0 means no time yet. Six slots match the six 4-byte
     * fields of the saved record.
     */
    public static int[] bestTimes;
    /**
     * The one stream that openResource, the read helpers and closeResource share. Only one
     * resource can be open at a time.
     */
    public static InputStream is;
    /**
     * Each entry is a text id that serves as both the label and the action code in selectMenuItem.
     * Menus: 0 main, 1 level select, 2 pause, 3 options.
     */
    public int[][] menuItems;
    /**
     * Index into menuItems of the open menu, or -1 when none is open. It decides whether keys go
     * to handleMenuKey.
     */
    public int currentMenu;
    public int cursor;
    public int itemCount;
    /**
     * Count of characters revealed from the first visible line. 255 means the whole text; story
     * texts start at 0 and grow by one per frame.
     */
    public static int visibleChars;
    /**
     * Starts at -1 so the first frame differs from state and run draws the bottom bar.
     */
    public static int lastState;
    /**
     * Id of the text currently held in lineOffsets. layoutText skips work when asked for the same
     * id.
     */
    public static int layoutTextId;
    /**
     * Both time fields are used only by getMonotonicTime.
     */
    public static long prevTime;
    public static long lastTime;
    public static Font font;
    public static Player musicPlayer;
    public static boolean soundOn;

    static {
        charMap = new byte[256];
        keyPending = false;
        frameCounter = 0;
        sheets = new SpriteSheet[4];
        topBarDirty = true;
        vibrate = true;
        lineOffsets = new int[70];
        bestTimes = new int[]{0, 0, 0, 0, 0, 0};
        // -1 cannot equal any state, so run draws the bottom bar on the very first frame.
        lastState = -1;
        font = Font.getDefaultFont();
        soundOn = true;
    }

    /**
     * Lays out itemCount labels 19 px apart, centred on x=104 from top, then places cursor frame
     * 33 of sheet 1 beside the selected label.
     */
    private void drawMenu(int top) {
        int[] items = this.menuItems[this.currentMenu];
        int y = top;
        int i = 0;
        while (i < this.itemCount) {
            GameCanvas.drawText(GameCanvas.getText(items[i]), 104, y, Graphics.TOP | Graphics.HCENTER);
            y += 19;
            ++i;
        }
        y = this.cursor * 19 + top;
        // The x expression parses as (208 - width - 20) >> 1. For a 60 px label that gives 64,
        // while the label itself starts at 104-30=74, so the marker sits 10 px to its left, 6 px
        // below the row top.
        GameCanvas.sheets[1].drawFrame(33, 208 - GameCanvas.textWidth(GameCanvas.getText(items[this.cursor])) - 20 >> 1, y + 4 + 2, 0, true, 0);
    }

    /**
     * Opens a menu with the cursor on its first entry and any pending key discarded. Callers that
     * need another cursor set it afterwards.
     */
    private void openMenu(int menu) {
        this.currentMenu = menu;
        // The bottom bar reads currentMenu, so currentMenu must be assigned first. The bar still
        // reflects the old state when a caller changes state after this call, and run redraws it
        // on the next frame when state has changed.
        this.drawBottomBar();
        this.cursor = 0;
        key = 0;
        this.itemCount = this.menuItems[menu].length;
        // The options and pause menus hold the sound and vibrate toggles at different indexes.
        // Their ids are rewritten so the labels (3/4 and 7/8) match the current settings.
        if (menu == 3) {
            this.menuItems[menu][0] = soundOn ? 3 : 4;
            this.menuItems[menu][1] = vibrate ? 7 : 8;
        }
        if (menu == 2) {
            this.menuItems[menu][1] = soundOn ? 3 : 4;
            this.menuItems[menu][2] = vibrate ? 7 : 8;
            // Opening the pause menu calls level.pause(). Closing it with back calls
            // level.resume().
            level.pause();
        }
        if (menu == 1) {
            // For example, unlockedLevels 2 shows three levels, and 5 or more shows all five.
            this.itemCount = unlockedLevels + 1;
            if (this.itemCount > 5) {
                this.itemCount = 5;
            }
        }
    }

    /**
     * Handles a key while a menu or dialog is open. Up and down move the cursor with wrap-around,
     * fire (16) or 128 selects, and 512 goes back.
     */
    private void handleMenuKey() {
        if (key == 1) {
            --this.cursor;
            // Wrap-around: with five items, up from 0 lands on 4 and down from 4 lands on 0.
            if (this.cursor < 0) {
                this.cursor = this.itemCount - 1;
            }
        }
        if (key == 2) {
            ++this.cursor;
            if (this.cursor >= this.itemCount) {
                this.cursor = 0;
            }
        }
        if (key == 16 || key == 128) {
            this.selectMenuItem();
        }
        // Back from a submenu of the main menu reopens it with the cursor on index 1 or 2. The
        // return keeps 512 from reaching the checks below.
        if (key == 512 && state == 3) {
            if (this.currentMenu == 1) {
                this.openMenu(0);
                this.cursor = 1;
            } else if (this.currentMenu == 3) {
                this.openMenu(0);
                this.cursor = 2;
            }
            return;
        }
        // Declining a dialog: 23 and 24 come from the pause menu, so play is redrawn with that
        // menu reopened. Other dialogs return to the main menu with currentMenu unchanged.
        if (key == 512 && state == 10) {
            if (this.confirmId == 23 || this.confirmId == 24) {
                state = 8;
                this.drawTopBar();
                level.draw();
                // openMenu clears key, so the pause-menu check below does not also close the menu
                // just reopened.
                this.openMenu(2);
            } else {
                state = 3;
            }
        }
        // Back in the pause menu resumes the level and closes the menu.
        if (key == 512 && this.currentMenu == 2) {
            level.resume();
            this.currentMenu = -1;
            this.drawBottomBar();
        }
    }

    /**
     * In state 10 this acts as "yes" for confirmId. Otherwise it dispatches on the text id under
     * the cursor. Dialog ids without a case here fall through to the menu dispatch.
     */
    private void selectMenuItem() {
        if (state == 10) {
            switch (this.confirmId) {
                case 23: {
                    this.showMainMenu();
                    return;
                }
                case 24: {
                    this.currentMenu = -1;
                    state = 8;
                    level.reset(true);
                    return;
                }
                case 25: {
                    // State 0 makes run call destroyApp at the end of the next frame.
                    GameCanvas.stopMusic();
                    state = 0;
                    return;
                }
                case 26: {
                    // Clears progress and best times and writes them out at once, then returns to
                    // options with the cursor on index 1.
                    unlockedLevels = 0;
                    for (int i = 0; i < 6; ++i) {
                        GameCanvas.bestTimes[i] = 0;
                    }
                    GameCanvas.saveConfig();
                    state = 3;
                    this.openMenu(3);
                    this.cursor = 1;
                    return;
                }
            }
        }
        // Menu selection: the chosen item's text id decides the action.
        key = 0;
        int[] items = this.menuItems[this.currentMenu];
        switch (items[this.cursor]) {
            case 1: {
                // Starts a new game at level 0. State 11 lays out that level's story before play.
                this.currentMenu = -1;
                levelIndex = 0;
                state = 11;
                return;
            }
            case 2: {
                this.openMenu(1);
                return;
            }
            case 14: {
                this.openMenu(3);
                return;
            }
            // Sound toggle. Its index is 0 in options and 1 in the pause menu, so the label is
            // updated in place and the setting saved.
            case 3:
            case 4: {
                soundOn = !soundOn;
                if (!soundOn) {
                    GameCanvas.stopMusic();
                }
                // Turning sound back on does not restart music here; playMusic starts it on the
                // next track change.
                int soundIndex = this.currentMenu == 3 ? 0 : 1;
                this.menuItems[this.currentMenu][soundIndex] = soundOn ? 3 : 4;
                GameCanvas.saveConfig();
                return;
            }
            // Vibrate toggle. Its index is 1 in options and 2 in the pause menu.
            case 7:
            case 8: {
                vibrate = !vibrate;
                int vibrateIndex = this.currentMenu == 3 ? 1 : 2;
                this.menuItems[this.currentMenu][vibrateIndex] = vibrate ? 7 : 8;
                GameCanvas.saveConfig();
                return;
            }
            // Opens the text-67 page from the top, remembering whether it came from the main menu
            // so leaving it returns to the right place.
            case 12: {
                scrollY = 0;
                this.currentMenu = -1;
                key = 0;
                GameCanvas.layoutText(67);
                this.briefingFromMenu = state == 3;
                state = 5;
                return;
            }
            // Opens the text-66 page; leaving it returns to the main menu.
            case 9: {
                scrollY = 0;
                this.currentMenu = -1;
                key = 0;
                GameCanvas.layoutText(66);
                state = 4;
                return;
            }
            case 41: 
            case 42: 
            case 43: 
            case 44: 
            case 45: {
                this.currentMenu = -1;
                // Level ids 41 to 45 map to indexes 0 to 4; for example, 43 gives levelIndex 2.
                levelIndex = items[this.cursor] - 41;
                state = 11;
                return;
            }
            // Dialog entries lay out the question text (its id equals confirmId) before entering
            // state 10, because render only draws the lines already in lineOffsets.
            case 13: {
                this.confirmId = 24;
                key = 0;
                GameCanvas.layoutText(this.confirmId);
                state = 10;
                return;
            }
            case 15: {
                this.confirmId = 26;
                key = 0;
                GameCanvas.layoutText(this.confirmId);
                state = 10;
                return;
            }
            case 11: {
                this.confirmId = 25;
                key = 0;
                GameCanvas.layoutText(this.confirmId);
                state = 10;
                return;
            }
            // Resume entry: same effect as back in the pause menu.
            case 28: {
                level.resume();
                this.currentMenu = -1;
                this.drawBottomBar();
                return;
            }
            case 27: {
                this.confirmId = 23;
                key = 0;
                GameCanvas.layoutText(this.confirmId);
                state = 10;
                return;
            }
        }
    }

    /**
     * Reads a sprite sheet by resource name, runs update on every frame index, then closes the
     * shared stream, so is is null afterwards.
     */
    private static void loadSheet(SpriteSheet sheet, String name) {
        sheet.load(name);
        for (int i = 0; i < sheet.count; ++i) {
            sheet.update(i);
        }
        GameCanvas.closeResource();
    }

    /**
     * Shows the main menu and records when it appeared. System.gc is called first because this
     * also follows loading and leaving play.
     */
    public final void showMainMenu() {
        key = 0;
        System.gc();
        this.openMenu(0);
        state = 3;
        this.startTime = GameCanvas.getMonotonicTime();
    }

    /**
     * Draws the title string in a tan colour one pixel above and below, then in white at y=20,
     * giving a shadowed outline.
     */
    private static void drawTitle() {
        String title = "\u8363\u8a89\u52cb\u7ae0";
        bufferGraphics.setColor(200, 179, 130);
        bufferGraphics.drawString(title, 104, 19, Graphics.TOP | Graphics.HCENTER);
        bufferGraphics.drawString(title, 104, 21, Graphics.TOP | Graphics.HCENTER);
        bufferGraphics.drawString(title, 104, 19, Graphics.TOP | Graphics.HCENTER);
        bufferGraphics.drawString(title, 104, 21, Graphics.TOP | Graphics.HCENTER);
        bufferGraphics.setColor( 0xffffff );
        bufferGraphics.drawString(title, 104, 20, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Blacks out the 208x188 area above the 23-pixel soft-key bar and redraws the title.
     */
    private void clearScreen() {
        bufferGraphics.setColor( 0x000000 );
        bufferGraphics.fillRect(0, 0, 208, 188);
        GameCanvas.drawTitle();
    }

    /**
     * Scrolls the story by delta pixels (±100) and restarts the character reveal. Moves past
     * either end of the text are refused.
     */
    private void scrollStory(int delta) {
        // scrolling down first reveals the whole text before moving
        if (delta > 0 && !textFullyShown) {
            visibleChars = 255;
            this.clearScreen();
            return;
        }
        if (delta > 0) {
            // With lineCount 8 (160 px): from 0, +100 is allowed; from 100, 200 >= 160 is refused.
            if (scrollY + delta >= lineCount * 20) {
                return;
            }
            scrollY += delta;
        } else {
            // An upward move is refused unless the full step fits above: scrollY 60 cannot move by
            // -100.
            if (scrollY < -delta) {
                return;
            }
            scrollY += delta;
        }
        this.clearScreen();
        // The reveal restarts at 0 after every accepted scroll, so textFullyShown is reset to
        // match.
        textFullyShown = false;
        visibleChars = 0;
    }

    /**
     * Maps a device key code to a key bit and marks it pending; presses arriving before run
     * consumes the pending key are dropped.
     */
    public final void keyPressed(int n2) {
        // Code 57 is the '9' key. During unpaused play, with CMIDlet.promptHidden false, it sets
        // CMIDlet.fullVersion and CMIDlet.state=1, which run handles on its next frame instead of
        // a normal frame.
        if (state == 8 && n2 == 57 && !this.paused && !CMIDlet.promptHidden) {
            key = 0;
            CMIDlet.fullVersion = true;
            CMIDlet.state = 1;
            return;
        }
        if (keyPending) {
            return;
        }
        // Keypad digits are matched first, so 2/4/6/8/5 act as directions and fire whatever
        // getGameAction would return for them.
        switch (n2) {
            case -7: {
                key = 512;
                keyPending = true;
                return;
            }
            case -6: {
                key = 128;
                keyPending = true;
                return;
            }
            case KEY_POUND: {
                key = 256;
                keyPending = true;
                return;
            }
            case KEY_STAR: {
                key = 64;
                keyPending = true;
                return;
            }
            case KEY_NUM0: {
                key = 1024;
                keyPending = true;
                return;
            }
            case KEY_NUM4: {
                key = 4;
                keyPending = true;
                return;
            }
            case KEY_NUM2: {
                key = 1;
                keyPending = true;
                return;
            }
            case KEY_NUM6: {
                key = 8;
                keyPending = true;
                return;
            }
            case KEY_NUM8: {
                key = 2;
                keyPending = true;
                return;
            }
            case KEY_NUM5: {
                key = 16;
                keyPending = true;
                return;
            }
        }
        // Other codes go through getGameAction. A code with no game action leaves key unchanged
        // but still marks it pending.
        switch (this.getGameAction(n2)) {
            case UP: {
                key = 1;
                break;
            }
            case DOWN: {
                key = 2;
                break;
            }
            case LEFT: {
                key = 4;
                break;
            }
            case RIGHT: {
                key = 8;
                break;
            }
            case FIRE: {
                key = 16;
                break;
            }
        }
        keyPending = true;
    }

    /**
     * Applies the pending key for the current state. The order of checks matters, because several
     * states share 16, 128 and 512.
     */
    private void handleKey() {
        // Captured before any branch can clear key, for the paged-text handling below.
        boolean back = key == 512;
        // Back during the story skips to the main menu; fire or 128 goes to the level title card.
        // The fire path does not return, and no later branch acts in state 7.
        if (key == 512 && state == 12) {
            GameCanvas.stopMusic();
            this.openMenu(0);
            state = 3;
            GameCanvas.playMusic(2);
            return;
        }
        if ((key == 16 || key == 128) && state == 12) {
            state = 7;
            GameCanvas.stopMusic();
        }
        // With a menu or dialog open, select and back always go to the menu handler.
        if (this.currentMenu != -1 && (key == 16 || key == 128 || key == 512)) {
            this.handleMenuKey();
            return;
        }
        // During play, 128 opens the pause menu, and 512 is swallowed.
        if (state == 8 && key == 128) {
            key = 0;
            this.openMenu(2);
            return;
        }
        if (state == 8 && key == 512) {
            key = 0;
            return;
        }
        if (this.currentMenu != -1) {
            this.handleMenuKey();
            return;
        }
        // During play without a menu, every other key is passed to level.update.
        if (state == 8 && this.currentMenu == -1) {
            level.update();
        }
        if (state == 12) {
            if (key == 1) {
                this.scrollStory(-100);
            }
            if (key == 2) {
                this.scrollStory(100);
            }
        }
        if (state == 4 || state == 5) {
            boolean leave = false;
            if (!back) {
                // Pages move 120 px. Paging down is allowed only while another page starts before
                // the end (lineCount*20).
                if (key == 2 && scrollY + 120 < lineCount * 20) {
                    scrollY += 120;
                    if (scrollY >= lineCount * 20) {
                        leave = true;
                    }
                } else if (key == 1 && scrollY > 0) {
                    // Paging up from a position that is not a multiple of 120 goes negative and
                    // leaves the page; for example, 60 becomes -60.
                    scrollY -= 120;
                    if (scrollY < 0) {
                        leave = true;
                    }
                }
            } else {
                leave = true;
            }
            // The text-66 page returns to the main menu with the cursor on index 3, the entry that
            // opened it.
            if (leave && state == 4) {
                key = 0;
                state = 3;
                this.openMenu(0);
                this.cursor = 3;
            }
            if (leave && state == 5) {
                key = 0;
                if (this.briefingFromMenu) {
                    state = 3;
                    this.openMenu(0);
                    this.cursor = 1;
                } else {
                    // Opened from the pause menu: the play screen and top bar are redrawn, and the
                    // pause menu is reopened.
                    this.drawTopBar();
                    level.draw();
                    state = 8;
                    this.openMenu(2);
                }
            }
        }
        // Any key on the results screen advances to the next level's story. After the fifth level
        // (levelIndex reaching 5) it wraps to 0 and returns to the main menu.
        if (state == 9) {
            ++levelIndex;
            if (levelIndex >= 5) {
                levelIndex = 0;
                this.showMainMenu();
                GameCanvas.stopMusic();
                this.currentMenu = -1;
                this.openMenu(0);
                state = 3;
                return;
            }
            state = 11;
        }
    }

    /**
     * Only key is cleared; keyPending stays set. A press and release between two frames therefore
     * reaches handleKey with key 0.
     */
    public final void keyReleased(int keyCode) {
        key = 0;
    }

    /**
     * Undoes hideNotify, but only when CMIDlet.instance.o is true and a pause was recorded.
     */
    public final void showNotify() {
        int track;
        if (!CMIDlet.instance.o) {
            return;
        }
        if (!this.paused) {
            return;
        }
        key = 0;
        this.paused = false;
        // Play comes back with the pause menu open: openMenu(2) calls level.pause right after
        // resume, so the level stays paused until the player resumes.
        if (state == 8 && this.currentMenu == -1) {
            level.resume();
            this.openMenu(2);
        }
        if (state == 12) {
            this.clearScreen();
        }
        // Music restarts only for the main menu (track 2) and the story (track 3), and only with
        // sound on.
        if (state == 3 && soundOn) {
            track = 2;
        } else if (state == 12 && soundOn) {
            track = 3;
        } else {
            return;
        }
        GameCanvas.playMusic(track);
    }

    /**
     * When hidden, the game pauses, pauses the level if playing, and stops music.
     */
    public final void hideNotify() {
        // Does nothing when CMIDlet.instance.o is false, the same gate as in showNotify.
        if (!CMIDlet.instance.o) {
            return;
        }
        this.paused = true;
        key = 0;
        if (state == 8) {
            level.pause();
        }
        GameCanvas.stopMusic();
    }

    /**
     * Draws the scroll-hint frames of sheet 1 near the bottom edge. Each flag is computed by the
     * caller from scrollY and the text height.
     */
    private static void drawArrows(boolean arrowLeft, boolean arrowRight) {
        if (arrowLeft) {
            GameCanvas.sheets[1].drawFrame(35, 106, 182, 0, true, 0);
        }
        if (arrowRight) {
            GameCanvas.sheets[1].drawFrame(34, 97, 182, 0, true, 0);
        }
    }

    /**
     * Only copies the off-screen buffer. On failure, the exception message is drawn in red
     * instead.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.drawImage(this.buffer, 0, 0, 0);
        }
        catch (Exception exception) {
            graphics.setColor(0xFF0000);
            graphics.drawString(exception.getMessage(), 0, 160, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills the play area white and shows the logo. The logo is null after loading finishes, and
     * also if logo.png could not be read.
     */
    private static void drawLoadingScreen() {
        bufferGraphics.setColor( 0xFFFFFF );
        bufferGraphics.fillRect(0, 0, 208, 188);
        if (logo != null) {
            bufferGraphics.drawImage(logo, 104, 10, Graphics.TOP | Graphics.HCENTER);
        }
        System.gc();
    }

    /**
     * Called between heavy loading steps to free memory and let other threads run.
     */
    private static void yieldFrame() {
        System.gc();
        Thread.yield();
    }

    /**
     * Draws one frame for the current state. The loading, level-load and story-setup states do
     * their work here, advancing state so the next frame continues.
     */
    public final void render() {
        int titleId;
        // Clip covers the play area and the 23-pixel bar, matching the 208x211 buffer.
        bufferGraphics.setClip(0, 0, 208, 211);
        switch (state) {
            // Split across two frames so the loading screen is shown before the second, longer
            // step starts.
            case 1: { // loading screen, sprites.frm and charmap.pk
                GameCanvas.drawLoadingScreen();
                GameCanvas.yieldFrame();
                GameCanvas.sheets[1] = new SpriteSheet();
                GameCanvas.loadSheet(GameCanvas.sheets[1], "sprites.frm");
                GameCanvas.yieldFrame();
                GameCanvas.openResource("charmap.pk");
                GameCanvas.readBytes(charMap);
                GameCanvas.closeResource();
                state = 2;
                return;
            }
            case 2: { // loading screen, config, animations, sprite sheets and icon.png
                GameCanvas.drawLoadingScreen();
                GameCanvas.yieldFrame();
                GameCanvas.loadConfig();
                GameCanvas.agent = new Player2();
                GameCanvas.yieldFrame();
                GameCanvas.openResource("animssnd.pk");
                // animssnd.pk holds two frame tables read back to back. The first goes to the
                // agent and the second to Unit, so the order of these calls must match the file.
                Sprite.loadFrames();
                GameCanvas.agent.frameFlagData = Sprite.flagData;
                GameCanvas.agent.frameByteData = Sprite.byteData;
                Sprite.loadFrames();
                Unit.frameFlags = Sprite.flagData;
                Unit.frameBytes = Sprite.byteData;
                GameCanvas.yieldFrame();
                GameCanvas.agent.spriteSheet = new SpriteSheet();
                GameCanvas.loadSheet(GameCanvas.agent.spriteSheet, "agent.frm");
                GameCanvas.yieldFrame();
                Unit.sheet = new SpriteSheet();
                GameCanvas.loadSheet(Unit.sheet, "enemy.frm");
                GameCanvas.yieldFrame();
                try {
                    this.icon = Image.createImage("/icon.png");
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
                this.loadExtraSprites();
                GameCanvas.logo = null;
                GameCanvas.yieldFrame();
                // Primes lastTime so the next getMonotonicTime call compares against a current
                // reading.
                GameCanvas.getMonotonicTime();
                GameCanvas.playMusic(2);
                this.showMainMenu();
                return;
            }
            case 3: {
                bufferGraphics.setColor( 0x000000 );
                bufferGraphics.fillRect(0, 0, 208, 188);
                // Clears startTime to -1 after 300 ms on the menu.
                if (this.startTime != -1L) {
                    long now = GameCanvas.getMonotonicTime();
                    if (now - this.startTime >= 300L) {
                        this.startTime = -1L;
                    }
                }
                // Submenus show a heading (text 18 for options, 19 for level select) in place of
                // the title.
                if (this.currentMenu == 3) {
                    this.drawMenu(50);
                    GameCanvas.drawText(GameCanvas.getText(18), 104, 20, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                if (this.currentMenu == 1) {
                    this.drawMenu(50);
                    GameCanvas.drawText(GameCanvas.getText(19), 104, 20, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                this.drawMenu(50);
                GameCanvas.drawTitle();
                return;
            }
            case 4:
            case 5: {
                bufferGraphics.setColor( 0x000000 );
                bufferGraphics.fillRect(0, 0, 208, 188);
                if (state == 4) {
                    // Text 66 and text 67 pages share layout: 119 px visible from y=50, with
                    // arrows shown while there is text above or below.
                    GameCanvas.drawWrappedText(66, scrollY, 119, 50);
                    titleId = 16;
                } else {
                    GameCanvas.drawWrappedText(67, scrollY, 119, 50);
                    titleId = 17;
                }
                GameCanvas.drawText(GameCanvas.getText(titleId), 104, 20, Graphics.TOP | Graphics.HCENTER);
                GameCanvas.drawArrows(scrollY > 0, scrollY + 120 < lineCount * 20);
                break;
            }
            // State 7 drew the title card on the previous frame, so it stays on screen while
            // loadLevel runs here.
            case 6: {
                GameCanvas.stopMusic();
                level.loadLevel(levelIndex);
                key = 0;
                state = 8;
                break;
            }
            case 9: {
                bufferGraphics.setColor( 0x000000 );
                bufferGraphics.fillRect(0, 0, 208, 188);
                GameCanvas.drawText(GameCanvas.getText(41 + levelIndex), 104, 1, Graphics.TOP | Graphics.HCENTER);
                GameCanvas.drawText(GameCanvas.getText(29), 104, 21, Graphics.TOP | Graphics.HCENTER);
                GameCanvas.drawText(GameCanvas.getText(30), 5, 50, Graphics.TOP | Graphics.LEFT);
                // Formats as minutes:seconds with two-digit seconds; for example, 125 s becomes
                // "2:" + "0" + 5 = "2:05".
                String time = levelTime / 60L + ":";
                long seconds = levelTime % 60L;
                if (seconds < 10L) {
                    time = time + "0";
                }
                GameCanvas.drawText(time + seconds, 203, 50, Graphics.TOP | Graphics.RIGHT);
                GameCanvas.drawText(GameCanvas.getText(31), 5, 70, Graphics.TOP | Graphics.LEFT);
                String best = bestTimes[levelIndex] / 60 + ":";
                long bestSeconds = bestTimes[levelIndex] % 60;
                if (bestSeconds < 10L) {
                    best = best + "0";
                }
                GameCanvas.drawText(best + bestSeconds, 203, 70, Graphics.TOP | Graphics.RIGHT);
                // The last level (index 4) shows text 34 where the other levels show the kill
                // count.
                if (levelIndex >= 4) {
                    GameCanvas.drawText(GameCanvas.getText(32), 5, 90, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.drawText("" + Level.player.deaths, 203, 90, Graphics.TOP | Graphics.RIGHT);
                    GameCanvas.drawText(GameCanvas.getText(34), 104, 110, Graphics.TOP | Graphics.HCENTER);
                } else {
                    GameCanvas.drawText(GameCanvas.getText(32), 5, 90, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.drawText("" + Level.player.deaths, 203, 90, Graphics.TOP | Graphics.RIGHT);
                    GameCanvas.drawText(GameCanvas.getText(51), 5, 110, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.drawText("" + Level.player.kills, 203, 110, Graphics.TOP | Graphics.RIGHT);
                }
                // The prompt shows for two frames and hides for two, following bit 1 of
                // frameCounter.
                if ((frameCounter >> 1 & 1) == 0) {
                    GameCanvas.drawText(GameCanvas.getText(39), 104, 150, Graphics.TOP | Graphics.HCENTER);
                }
                System.gc();
                return;
            }
            case 10: {
                bufferGraphics.setColor( 0x000000 );
                bufferGraphics.fillRect(0, 0, 208, 188);
                // The dialog question is laid out by the caller and drawn unscrolled in a 48-pixel
                // band from y=54.
                GameCanvas.drawWrappedText(this.confirmId, 0, 48, 54);
                break;
            }
            case 8: {
                // Paused: the level is drawn frozen under a framed 130x130 box holding the menu.
                if (this.currentMenu != -1) {
                    level.draw();
                    bufferGraphics.setColor( 0x000000 );
                    bufferGraphics.fillRect(39, 36, 130, 130);
                    bufferGraphics.setColor( 0xCACACA );
                    bufferGraphics.drawRect(39, 36, 130, 130);
                    this.drawMenu(45);
                    return;
                }
                int previousReload = reloadFlag;
                int mode = GameCanvas.agent.mode;
                // 1 when the agent uses mode 0, fewer than costs[0] frames have passed since
                // lastUseTime, and mode-0 ammo remains.
                reloadFlag = mode == 0 && frameCounter - GameCanvas.agent.lastUseTime < GameCanvas.agent.costs[mode] && GameCanvas.agent.ammo[mode] > 0 ? 1 : 0;
                if (reloadFlag != previousReload) {
                    topBarDirty = true;
                }
                damageFlag = frameCounter - GameCanvas.agent.lastDamageTime < 15 ? 1 : 0;
                if (topBarDirty) {
                    this.drawTopBar();
                    if (reloadFlag == 1) {
                        GameCanvas.drawText(GameCanvas.getText(48), 75, 6, Graphics.TOP | Graphics.LEFT);
                    }
                    topBarDirty = false;
                }
                level.update();
                level.draw();
                // Player action 34 shows text 40 in the prompt strip. Otherwise CMIDlet draws its
                // scrolling prompt just above the bar.
                if (Level.player.action == 34) {
                    GameCanvas.drawText(GameCanvas.getText(40), 104, 168, Graphics.TOP | Graphics.HCENTER);
                } else {
                    CMIDlet.drawScrollingPrompt(bufferGraphics, 0, 188 - CMIDlet.promptLineHeight - 2, this.buffer.getWidth(), CMIDlet.promptLineHeight + 2);
                }
                if (damageFlag == 1) {
                    // When CMIDlet.promptHidden is set, damage sets CMIDlet.fullVersion with
                    // CMIDlet.state 0, which run handles on its next frame.
                    if (CMIDlet.promptHidden) {
                        CMIDlet.fullVersion = true;
                        CMIDlet.state = 0;
                    }
                    GameCanvas.drawText(GameCanvas.getText(47), 33, 45, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            case 7: {
                bufferGraphics.setColor( 0x000000 );
                bufferGraphics.fillRect(0, 0, 208, 188);
                GameCanvas.drawText(GameCanvas.getText(41 + levelIndex), 104, 44, Graphics.TOP | Graphics.HCENTER);
                GameCanvas.drawText(GameCanvas.getText(0), 104, 84, Graphics.TOP | Graphics.HCENTER);
                state = 6;
                break;
            }
            case 12: {
                // One more character is revealed per frame, up to 255. The background is not
                // cleared each frame, because characters are only ever added; state 11 and
                // scrollStory clear it when the view changes.
                if (++visibleChars >= 255) {
                    visibleChars = 255;
                }
                GameCanvas.drawWrappedText(68 + levelIndex, scrollY, 99, 55);
                GameCanvas.drawArrows(scrollY > 0, scrollY + 100 < lineCount * 20);
                break;
            }
            // Prepares the story for levelIndex. layoutText starts story ids at visibleChars 0, so
            // the text types itself out in state 12.
            case 11: {
                key = 0;
                this.currentMenu = -1;
                visibleChars = 0;
                scrollY = 0;
                GameCanvas.layoutText(68 + levelIndex);
                state = 12;
                this.clearScreen();
                GameCanvas.playMusic(3);
                break;
            }
            default: {
                return;
            }
        }
        System.gc();
    }

    /**
     * One frame of the game loop. The loop keeps going because every path queues this Runnable
     * again with display.callSerially, except the error path at the end.
     */
    public final void run() {
        try {
            // While CMIDlet.instance.o is false, frames only re-queue themselves without drawing
            // or handling keys.
            if (!CMIDlet.instance.o) {
                CMIDlet.display.callSerially(this);
                return;
            }
            // Runs instead of a normal frame after keyPressed or damage sets CMIDlet.fullVersion.
            // It builds a code string from CMIDlet.smsPorts, userCode and CMIDlet.state+1.
            if (CMIDlet.fullVersion) {
                String prompt;
                String string;
                int n3;
                if (CMIDlet.state == 0) {
                    string = CMIDlet.smsPorts[CMIDlet.isOperator02] + CMIDlet.userCode + (CMIDlet.state + 1) + ",,";
                    if (CMIDlet.isOperator02 == 1) {
                        n3 = 1;
                        CMIDlet.instance.a("sms://5550123401", null);
                        prompt = CMIDlet.promptTexts[5];
                    } else {
                        CMIDlet.instance.a("sms://55501234", null);
                        n3 = 3;
                        prompt = CMIDlet.promptTexts[0];
                    }
                } else {
                    CMIDlet.instance.a("sms://55501234", null);
                    prompt = CMIDlet.promptTexts[CMIDlet.state];
                    string = CMIDlet.smsPorts[0] + CMIDlet.userCode + (CMIDlet.state + 1) + ",,";
                    n3 = 1;
                }
                System.out.println("code: " + string);
                // The address, prompt text and count n3 depend on CMIDlet.state and isOperator02.
                // Afterwards any pending key is dropped and the flag cleared, so this runs once
                // per request.
                CMIDlet.instance.a(prompt, this, string, n3, n3);
                key = 0;
                keyPending = false;
                CMIDlet.fullVersion = false;
                CMIDlet.display.callSerially(this);
                return;
            }
            long time = System.currentTimeMillis();
            // The bottom bar is redrawn only when state changes, or when a caller redraws it
            // explicitly, as openMenu does.
            if (lastState != state) {
                this.drawBottomBar();
                lastState = state;
            }
            if (keyPending) {
                this.handleKey();
                keyPending = false;
            }
            this.render();
            this.repaint();
            // The next frame is queued before the optional sleep below, so the sleep delays when
            // that queued call can run.
            CMIDlet.display.callSerially(this);
            ++frameCounter;
            // State 0, set by the exit dialog, ends the application once this frame is drawn.
            if (state == 0) {
                CMIDlet.instance.destroyApp(false);
            }
            // keep a frame at least 30 ms long
            if ((time = System.currentTimeMillis() - time) >= 30L) {
                return;
            }
            try {
                // A 12 ms frame sleeps 18 ms; a frame of 30 ms or longer does not sleep.
                Thread.sleep(30L - time);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                return;
            }
        }
        catch (Exception exception) {
            // Any failure in a frame is drawn in blue into the buffer, and the loop is not
            // re-queued from here.
            bufferGraphics.setColor(255);
            bufferGraphics.drawString(exception.getMessage(), 0, 180, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static String getText(int index) {
        return TextTable.entries[index];
    }

    /**
     * Splits a text on '|' into lineOffsets entries and sets how much of it is revealed. Repeat
     * calls for the same id do nothing.
     */
    public static void layoutText(int textIndex) {
        int i;
        if (layoutTextId == textIndex) {
            return;
        }
        layoutTextId = textIndex;
        String text = GameCanvas.getText(textIndex);
        lineCount = 0;
        int lineStart = 0;
        // each entry holds the line end in the high half and its start in the low half
        for (i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c != '|') continue;
            // For "ab|cd": the first entry is (2<<16)+0 and the second (5<<16)+3, giving lineCount
            // 2. Indexes must stay below 65536 to fit the low half.
            GameCanvas.lineOffsets[lineCount++] = (i << 16) + lineStart;
            lineStart = i + 1;
        }
        // The text after the last '|' is always added, so even an empty text gives one line.
        GameCanvas.lineOffsets[lineCount++] = (i << 16) + lineStart;
        // Ids 68 to 73 are story texts, which start hidden and are revealed by render; all other
        // texts show at once.
        visibleChars = textIndex >= 68 && textIndex <= 73 ? 0 : 255;
    }

    /**
     * Draws the lines of textId that fall within height pixels from scroll, at 20 px per line,
     * starting at y=top. It relies on lineOffsets having been laid out for the same textId.
     */
    public static void drawWrappedText(int textId, int scroll, int height, int top) {
        boolean story = state == 12;
        int firstLine = scroll / 20;
        int lastLine = (scroll + height) / 20;
        if (firstLine < 0) {
            firstLine = 0;
        }
        if (lastLine >= lineCount) {
            lastLine = lineCount - 1;
        }
        int firstStart = GameCanvas.lineOffsets[firstLine] & 65535;
        int lastEnd = GameCanvas.lineOffsets[lastLine] >> 16;
        String text = GameCanvas.getText(textId);
        for (int i = firstLine; i <= lastLine && i < lineCount; ++i) {
            int lineEnd = GameCanvas.lineOffsets[i] >> 16;
            int lineStart = GameCanvas.lineOffsets[i] & 65535;
            // The reveal counts from the start of the first visible line. A line whose end lies
            // past firstStart+visibleChars is cut there, and lines starting after that point are
            // skipped.
            if (lineEnd - firstStart > visibleChars) {
                lineEnd = firstStart + visibleChars;
            }
            if (lineStart < lineEnd) {
                char[] chars = new char[lineEnd - lineStart];
                text.getChars(lineStart, lineEnd, chars, 0);
                // A line holding only '^' is replaced by "Version " and the MIDlet-Version
                // property.
                String line = chars.length == 1 && chars[0] == '^' ? "Version " + CMIDlet.instance.getAppProperty("MIDlet-Version") : new String(chars);
                // The story (state 12) is drawn left-aligned at x=2; other texts are centred on
                // x=104.
                if (!story) {
                    GameCanvas.drawText(line, 104, i * 20 - scroll + top, Graphics.TOP | Graphics.HCENTER);
                    continue;
                }
                GameCanvas.drawText(line, 2, i * 20 - scroll + top, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The range checked is from the first visible line's start to the last visible line's end,
        // which scrollStory uses to decide between revealing everything and scrolling.
        textFullyShown = lastEnd - firstStart <= visibleChars;
    }

    /**
     * Resource names are resolved from the root of the application jar. If the resource is
     * missing, is becomes null and the read helpers return zeros.
     */
    public static void openResource(String name) {
        is = "a".getClass().getResourceAsStream("/" + name);
    }

    /**
     * Errors on close, including a null stream, are ignored; is is always null afterwards.
     */
    public static void closeResource() {
        try {
            is.close();
        }
        catch (Exception exception) {
        }
        is = null;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234. At end of stream, read returns -1, which
     * the mask turns into 255.
     */
    public static short readShort() {
        try {
            return (short) ((is.read() & 255) + ((is.read() & 255) << 8));
        }
        catch (Exception exception) {
            return 0;
        }
    }

    public static byte readByte() {
        try {
            return (byte)(is.read() & 255);
        }
        catch (Exception exception) {
            return 0;
        }
    }

    /**
     * A single read fills at most bytes.length bytes; errors are ignored.
     */
    public static void readBytes(byte[] bytes) {
        try {
            is.read(bytes);
        }
        catch (Exception exception) {
        }
    }

    public static void readBytesRange(byte[] bytes, int offset, int length) {
        try {
            is.read(bytes, offset, length);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Reads count little-endian ints. If a read throws, the bytes not yet read for that int stay 0.
     */
    public static void readInts(int[] values, int count) {
        for (int i = 0; i < count; ++i) {
            int b0 = 0;
            int b1 = 0;
            int b2 = 0;
            int b3 = 0;
            try {
                b0 = is.read() & 255;
                b1 = is.read() & 255;
                b2 = is.read() & 255;
                b3 = is.read() & 255;
            }
            catch (Exception exception) {
            }
            // Bytes 01 00 00 80 give 0x80000001.
            values[i] = b3 << 24 | b2 << 16 | b1 << 8 | b0;
        }
    }

    /**
     * True only when the next byte is exactly 1.
     */
    public static boolean readFlag() {
        return GameCanvas.readByte() == 1;
    }

    /**
     * Little-endian like readInts, but if any read throws, the whole value is 0.
     */
    public static int readInt() {
        int value = 0;
        try {
            int b0 = is.read() & 255;
            int b1 = is.read() & 255;
            int b2 = is.read() & 255;
            value = (is.read() & 255) << 24 | b2 << 16 | b1 << 8 | b0;
        }
        catch (Exception exception) {
        }
        return value;
    }

    /**
     * Fills the remaining sprite slots. Each load closes the shared stream via loadSheet.
     */
    private void loadExtraSprites() {
        sheets[0] = new SpriteSheet();
        GameCanvas.loadSheet(sheets[0], "generator.frm");
        sheets[2] = new SpriteSheet();
        GameCanvas.loadSheet(sheets[2], "v1.frm");
        sheets[3] = new SpriteSheet();
        GameCanvas.loadSheet(sheets[3], "weapons.frm");
    }

    /**
     * Runs update on every frame of activeSheet, as loadSheet does after a load.
     */
    public static void updateActiveSprites() {
        for (int i = 0; i < activeSheet.count; ++i) {
            activeSheet.update(i);
        }
    }

    /**
     * Reads the first record of "wwiiconf". Byte 0 is unlockedLevels, byte 1 holds flags (bit 0
     * sound, bit 2 vibrate), bytes 2 to 25 are six little-endian best times, and the last byte is
     * 0 when the prompt is hidden.
     */
    private static void loadConfig() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("wwiiconf", true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            // With no record, or on any exception, the static defaults stay: sound and vibrate on,
            // no progress.
            if (recordEnumeration.hasNextElement()) {
                byte[] record = recordStore.getRecord(recordEnumeration.nextRecordId());
                unlockedLevels = record[0];
                CMIDlet.promptHidden = record[record.length - 1] == 0;
                byte flags = record[1];
                // For example, flags 5 turns on both sound and vibrate; flags 1 turns on sound
                // only.
                soundOn = (flags & 1) != 0;
                vibrate = (flags & 4) != 0;
                for (int i = 0; i < 6; ++i) {
                    GameCanvas.bestTimes[i] = (record[2 + i * 4] & 0xFF) + ((record[2 + i * 4 + 1] & 0xFF) << 8) + ((record[2 + i * 4 + 2] & 0xFF) << 16) + ((record[2 + i * 4 + 3] & 0xFF) << 24);
                }
            }
            recordEnumeration.destroy();
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Rewrites the whole store, so it always holds a single record, the one loadConfig reads.
     */
    public static void saveConfig() {
        try {
            // Deleting first keeps old records from piling up; the exception when no store exists
            // yet is ignored.
            RecordStore.deleteRecordStore("wwiiconf");
        }
        catch (Exception exception) {
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("wwiiconf", true);
            // 27 bytes: unlockedLevels, flags, 6 x 4 bytes of best times (bytes 2 to 25), then the
            // prompt flag in byte 26.
            byte[] record = new byte[27];
            record[0] = (byte)unlockedLevels;
            record[record.length - 1] = (byte)(CMIDlet.promptHidden ? 0 : 1);
            record[1] = 0;
            if (soundOn) {
                record[1] = (byte)(record[1] | 1);
            }
            if (vibrate) {
                record[1] = (byte)(record[1] | 4);
            }
            for (int i = 0; i < 6; ++i) {
                int time = GameCanvas.bestTimes[i];
                record[2 + i * 4] = (byte)(time & 255);
                record[2 + i * 4 + 1] = (byte)(time >> 8 & 255);
                record[2 + i * 4 + 2] = (byte)(time >> 16 & 255);
                record[2 + i * 4 + 3] = (byte)(time >> 24 & 255);
            }
            recordStore.addRecord(record, 0, record.length);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Redraws the 24-pixel bar: ammo on the left, the weapon icon, and the icon image at x=146,
     * framed by grey lines with dividers at x=45 and x=130.
     */
    private void drawTopBar() {
        GameCanvas.bufferGraphics.setColor(0, 0, 0);
        GameCanvas.bufferGraphics.fillRect(0, 0, 208, 24);
        GameCanvas.bufferGraphics.drawImage(this.icon, 146, 4, 0);
        int mode = GameCanvas.agent.mode;
        int ammo = GameCanvas.agent.ammo[mode];
        // Mode 1 shows its ammo as at least two digits (7 becomes "07"); other modes draw one
        // sprite per round, 4 px apart.
        if (mode == 1) {
            if (ammo < 10) {
                GameCanvas.drawText("0" + ammo, 16, 4, Graphics.TOP | Graphics.LEFT);
            } else {
                GameCanvas.drawText("" + ammo, 16, 4, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            for (int i = 0; i < ammo; ++i) {
                GameCanvas.sheets[1].drawFrame(6, 15 + i * 4, 5, 0, true, 0);
            }
        }
        switch (mode) {
            case 0: {
                GameCanvas.sheets[3].drawFrame(0, 60, 8, 0, true, 0);
                break;
            }
            case 1: {
                GameCanvas.sheets[3].drawFrame(1, 60, 2, 0, true, 0);
            }
        }
        GameCanvas.bufferGraphics.setColor(202, 202, 202);
        GameCanvas.bufferGraphics.drawLine(0, 0, 208, 0);
        GameCanvas.bufferGraphics.drawLine(0, 23, 208, 23);
        GameCanvas.bufferGraphics.drawLine(0, 0, 0, 24);
        GameCanvas.bufferGraphics.drawLine(207, 0, 207, 24);
        GameCanvas.bufferGraphics.drawLine(130, 0, 130, 24);
        GameCanvas.bufferGraphics.drawLine(45, 0, 45, 24);
    }

    /**
     * Records the level time, keeps the best time, unlocks the next level and moves to the results
     * screen.
     */
    public static void finishLevel() {
        // Elapsed seconds are the current time minus Level.player.startTime and level.startTimeMs,
        // divided by 1000.
        levelTime = (GameCanvas.getMonotonicTime() - Level.player.startTime - GameCanvas.level.startTimeMs) / 1000L;
        // A time replaces the stored one when it is equal or faster, or when none is stored (0).
        if (GameCanvas.bestTimes[levelIndex] >= levelTime || GameCanvas.bestTimes[levelIndex] == 0) {
            GameCanvas.bestTimes[levelIndex] = (int)levelTime;
        }
        // Finishing level index 1 gives 2, so level select then offers three levels. The value is
        // capped at 5.
        int unlocked = levelIndex + 1 > 5 ? 5 : levelIndex + 1;
        key = 0;
        // saveConfig runs only when unlockedLevels rises. Other best-time changes reach storage
        // with the next saveConfig call.
        if (unlocked > unlockedLevels) {
            unlockedLevels = unlocked;
            GameCanvas.saveConfig();
        }
        state = 9;
    }

    /**
     * Returns the current time, or one more than the previous reading if the clock went back. Only
     * the immediately previous reading is compared: after 1000 then 990 it returns 1001, and a
     * next reading of 995 is returned as is.
     */
    public static long getMonotonicTime() {
        prevTime = lastTime;
        lastTime = System.currentTimeMillis();
        if (lastTime < prevTime) {
            prevTime += 1L;
            return prevTime;
        }
        return lastTime;
    }

    /**
     * Repaints the 23-pixel soft-key bar below the play area with labels chosen by state and
     * currentMenu. The caller's clip is saved and restored around it.
     */
    private void drawBottomBar() {
        int clipX = bufferGraphics.getClipX();
        int clipY = bufferGraphics.getClipY();
        int clipWidth = bufferGraphics.getClipWidth();
        int clipHeight = bufferGraphics.getClipHeight();
        GameCanvas.bufferGraphics.setClip(0, 0, 220, 220);
        // The bar matches the white loading screen in states 1 and 2 and is black otherwise.
        if (GameCanvas.state == 1 || GameCanvas.state == 2) {
            bufferGraphics.setColor( 0xFFFFFF );
        } else {
            bufferGraphics.setColor( 0x000000 );
        }
        GameCanvas.bufferGraphics.fillRect(0, 188, 208, 23);
        switch (state) {
            case 3: {
                if (this.currentMenu == 1 || this.currentMenu == 3) {
                    GameCanvas.drawSoftKey("\u8fd4\u56de", false);
                }
                GameCanvas.drawSoftKey("\u786e\u5b9a", true);
                break;
            }
            case 8: {
                if (this.currentMenu != -1) {
                    GameCanvas.drawSoftKey("\u8fd4\u56de", false);
                    GameCanvas.drawSoftKey("\u786e\u5b9a", true);
                    break;
                }
                GameCanvas.drawSoftKey("\u83dc\u5355", true);
                break;
            }
            case 4: 
            case 5: {
                GameCanvas.drawSoftKey("\u8fd4\u56de", false);
                break;
            }
            case 12: {
                GameCanvas.drawSoftKey("\u786e\u5b9a", true);
                GameCanvas.drawSoftKey("\u8fd4\u56de", false);
                break;
            }
            case 10: {
                GameCanvas.drawSoftKey("\u5426", false);
                GameCanvas.drawSoftKey("\u662f", true);
            }
        }
        GameCanvas.bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * left=true draws at the bottom-left corner and false at the bottom-right, both at y=208.
     */
    private static void drawSoftKey(String label, boolean left) {
        GameCanvas.bufferGraphics.setColor( 0xFFFFFF );
        if (left) {
            GameCanvas.bufferGraphics.drawString(label, 3, 208, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            GameCanvas.bufferGraphics.drawString(label, 205, 208, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Spaces count as 5 px, as in drawText, so centred and right-aligned text lines up with how
     * drawText advances.
     */
    private static int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == ' ') {
                width += 5;
                continue;
            }
            width += font.charWidth(c);
        }
        return width;
    }

    /**
     * Only the HCENTER and RIGHT anchor bits are honoured. Each character is drawn at y+2
     * with a TOP|LEFT anchor.
     */
    private static void drawText(String text, int x, int y, int anchor) {
        int drawX = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            drawX -= GameCanvas.textWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            drawX -= GameCanvas.textWidth(text);
        }
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == ' ') {
                drawX += 5;
                continue;
            }
            // The colour is set for every character, so the colour the caller left on
            // bufferGraphics is replaced.
            GameCanvas.bufferGraphics.setColor( 0xE7D384 );
            GameCanvas.bufferGraphics.drawChar(c, drawX, y + 2, Graphics.TOP | Graphics.LEFT);
            drawX += font.charWidth(c);
        }
    }

    /**
     * Replaces any playing track with the given one. Nothing happens while sound is off, and a
     * start failure leaves no player.
     */
    private static void playMusic(int track) {
        if (!soundOn) {
            return;
        }
        GameCanvas.stopMusic();
        GameCanvas.loadMusic(track);
        if (musicPlayer == null) {
            return;
        }
        try {
            musicPlayer.start();
        }
        catch (Exception exception) {
            musicPlayer = null;
        }
    }

    /**
     * Closes and drops the player; musicPlayer is null afterwards even if close throws.
     */
    public static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
        }
        catch (Exception exception) {
            musicPlayer = null;
        }
    }

    /**
     * Track 2 is title.mid and 3 is story.mid; any other track leaves the name empty. Any
     * exception while opening or realizing leaves musicPlayer null, which playMusic checks.
     */
    private static void loadMusic(int track) {
        String name = "";
        switch (track) {
            case 2: {
                name = "title.mid";
                break;
            }
            case 3: {
                name = "story.mid";
                break;
            }
        }
        try {
            InputStream inputStream = "a".getClass().getResourceAsStream("/" + name);
            musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
            musicPlayer.realize();
        }
        catch (Exception exception) {
            musicPlayer = null;
        }
    }

    /**
     * Sets up the menus, loads the optional logo, creates the Level and the 208x211 buffer (188 px
     * play area plus 23 px bar), and starts in state 1 so the first render begins loading.
     */
    public GameCanvas() {
        this.currentMenu = -1;
        this.briefingFromMenu = false;
        // Main: 1, 12, 14, 9, 11. Level select: 41 to 45. Pause: 28, sound, vibrate, 12, 27, 13.
        // Options: sound, vibrate. openMenu overwrites the toggle ids to match the current
        // settings.
        this.menuItems = new int[][]{{1, 12, 14, 9, 11}, {41, 42, 43, 44, 45}, {28, 3, 7, 12, 27, 13}, {3, 7}};
        this.setFullScreenMode(true);
        try {
            // A missing logo is ignored; the loading screen then shows only white.
            logo = Image.createImage("/logo.png");
        }
        catch (Exception exception) {
        }
        level = new Level();
        state = 1;
        try {
            this.buffer = Image.createImage(208, 211);
            bufferGraphics = this.buffer.getGraphics();
        }
        catch (Exception exception) {
        }
    }
}
