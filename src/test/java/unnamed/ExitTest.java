/*
 * Checks the exit confirmation: cancelling it with SOFT2 goes back to the main menu, while
 * confirming with SOFT1 ends the MIDlet and leaves no music player.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it has an emulator of its own. */
public class ExitTest
{
  @Test
  public void exitAsksThenEndsTheMidlet() throws Exception
  {
    Emulator.start();
    press("UP", "SELECT");
    waitFor("confirmation", () -> state() == 10);
    assertEquals(25, num(game(), "confirmId"));
    press("SOFT2");
    waitFor("main menu", () -> state() == 3);
    press("SELECT");
    waitFor("confirmation", () -> state() == 10);
    press("SOFT1");
    // Once the MIDlet has ended, the current MIDlet is no longer the game's recorded instance.
    waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != get("CMIDlet", "instance"));
    assertNull(get("GameCanvas", "musicPlayer"));
  }
}
