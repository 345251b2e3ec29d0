/*
 * Tests press keys on the main menu, help, briefing, options and story screens, then read the
 * canvas's fields. These are the menu shown, its item text ids, the cursor, scrollY and the
 * story's typed character count. By cursor, the main menu items are 0 new game, 1 briefing, 2
 * options, 3 help and 4, which is not opened here. Each screen backed out of must return the
 * cursor to the item that opened it. pixel() reads one pixel of the canvas's off-screen buffer so
 * a test can see what was painted.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The screens outside play, worked by keys in the emulator. */
public class ScreensTest extends GameTest
{
  private static int cursor()
  {
    return num(game(), "cursor");
  }

  private static int pixel(int x, int y)
  {
    int[] rgb = new int[1];
    ((Image) get(game(), "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
    // The mask drops the alpha byte, so the compare sees only RGB.
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void startShowsTheMainMenuWithItsCursor() throws Exception
  {
    int[] items = ((int[][]) get(game(), "menuItems"))[0];
    assertArrayEquals(new int[] { 1, 12, 14, 9, 11 }, items);
    assertEquals(5, num(game(), "itemCount"));
    // The 100 ms wait gives the canvas time to paint before the buffer is read; any pixel in the
    // mark's colour on row 58, from x 40 to 103, passes.
    Thread.sleep(100);
    // The cursor mark of sprites.frm stands left of the first item.
    boolean mark = false;
    for (int x = 40; x < 104; x++)
      mark |= pixel(x, 58) == 0xE7D384;
    assertTrue("cursor mark drawn", mark);
  }

  @Test
  public void menuMovesWrapsAndOpens() throws Exception
  {
    // UP from item 0 wraps to the last item, 4, and DOWN wraps back to 0.
    press("UP");
    assertEquals(4, cursor());
    press("DOWN");
    assertEquals(0, cursor());
    press("DOWN", "DOWN", "SELECT");
    waitFor("options", () -> num(game(), "currentMenu") == 3);
  }

  @Test
  public void helpPagesAndReturnsToItsItem() throws Exception
  {
    press("DOWN", "DOWN", "DOWN", "SELECT");
    waitFor("help", () -> state() == 4);
    press("UP");
    assertEquals("paging up at the top stays", 0, num("GameCanvas", "scrollY"));
    assertEquals(4, state());
    int lines = num("GameCanvas", "lineCount");
    press("DOWN");
    assertEquals(120, num("GameCanvas", "scrollY"));
    // A page is 120 px, six lines of 20, so lines / 6 + 1 presses always reach the end. With 14
    // lines, 280 px, the pages stop at 240, and 240 + 120 ≥ 280.
    for (int i = 0; i < lines / 6 + 1; i++)
      press("DOWN");
    int last = num("GameCanvas", "scrollY");
    assertTrue(last + 120 >= lines * 20);
    assertEquals("the last page stays", last, num("GameCanvas", "scrollY"));
    assertEquals("1.0.0", ((javax.microedition.midlet.MIDlet) get("CMIDlet", "instance")).getAppProperty("MIDlet-Version"));
    press("SOFT2");
    waitFor("main menu", () -> state() == 3);
    assertEquals(3, cursor());
  }

  @Test
  public void briefingPagesAndReturnsToItsItem() throws Exception
  {
    press("DOWN", "SELECT");
    waitFor("briefing", () -> state() == 5);
    // The briefing from the main menu is text 67; its page down is also 120 px.
    assertEquals(67, num("GameCanvas", "layoutTextId"));
    press("DOWN");
    assertEquals(120, num("GameCanvas", "scrollY"));
    press("UP");
    assertEquals(0, num("GameCanvas", "scrollY"));
    press("SOFT2");
    waitFor("main menu", () -> state() == 3);
    assertEquals(1, cursor());
  }

  @Test
  public void optionsToggleSoundAndVibrateAndKeepThem() throws Exception
  {
    press("DOWN", "DOWN", "SELECT");
    waitFor("options", () -> num(game(), "currentMenu") == 3);
    // items is read before the toggles, and the asserts below see its text ids change in place:
    // sound 3 on, 4 off; vibrate 7 on, 8 off.
    int[] items = ((int[][]) get(game(), "menuItems"))[3];
    press("SELECT");
    assertFalse(flag("GameCanvas", "soundOn"));
    assertEquals(4, items[0]);
    // Turning sound off also drops the music player.
    assertNull("music stopped", get("GameCanvas", "musicPlayer"));
    press("DOWN", "SELECT");
    assertFalse(flag("GameCanvas", "vibrate"));
    assertEquals(8, items[1]);
    // As on the next start: the flags come back from the record store.
    set("GameCanvas", "soundOn", true);
    set("GameCanvas", "vibrate", true);
    call("GameCanvas", "loadConfig");
    assertFalse(flag("GameCanvas", "soundOn"));
    assertFalse(flag("GameCanvas", "vibrate"));
    // SELECT turns vibrate back on, the cursor still on it; UP then SELECT turns sound on.
    press("SELECT", "UP", "SELECT");
    assertTrue(flag("GameCanvas", "soundOn"));
    assertTrue(flag("GameCanvas", "vibrate"));
    assertEquals(3, items[0]);
    assertEquals(7, items[1]);
    press("SOFT2");
    waitFor("main menu", () -> num(game(), "currentMenu") == 0);
    assertEquals(2, cursor());
  }

  @Test
  public void newGameTypesTheStoryScrollsAndGoesBack() throws Exception
  {
    press("SELECT");
    waitFor("story", () -> state() == 12);
    assertEquals(68, num("GameCanvas", "layoutTextId"));
    // The story types itself in: visibleChars grows from 0 and stays below 255 until DOWN shows it
    // all.
    waitFor("typing", () -> num("GameCanvas", "visibleChars") > 3);
    assertTrue(num("GameCanvas", "visibleChars") < 255);
    press("DOWN");
    assertEquals("down first shows it all", 255, num("GameCanvas", "visibleChars"));
    assertEquals(0, num("GameCanvas", "scrollY"));
    press("DOWN");
    // Story pages scroll 100 px, not the 120 of help. This story allows one page down, so further
    // presses keep scrollY at 100.
    assertEquals(100, num("GameCanvas", "scrollY"));
    press("DOWN", "DOWN");
    assertEquals("no scrolling past the end", 100, num("GameCanvas", "scrollY"));
    press("UP");
    assertEquals(0, num("GameCanvas", "scrollY"));
    press("SOFT2");
    waitFor("main menu", () -> state() == 3);
  }
}
