/*
 * Runs the paid paths on an emulator started inside the test. The paid callback a(0) turns on the
 * full version, which a config reload must keep. In play, key 9 asks for the second weapon and is
 * refused; a(1) then grants mode 1 with 20 rounds, and ASTERISK switches back. A death asks for a
 * revive, which is refused and ends on the main menu with CMIDlet in state 2.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.GameTest.*;

import org.junit.Test;

/**
 * The paid paths: the stand-in never pays, so the test calls the SDK's paid callback itself. It
 * has an emulator of its own, since the full version is kept in the record store.
 */
public class PaidTest
{
  @Test
  public void fullVersionTheSecondWeaponAndTheReviveRequest() throws Exception
  {
    Emulator.start();
    Object midlet = get("CMIDlet", "instance");
    call(midlet, "a", 0);
    assertFalse("full version", flag("CMIDlet", "promptHidden"));
    set("CMIDlet", "promptHidden", true);
    call("GameCanvas", "loadConfig");
    assertFalse("kept in the record store", flag("CMIDlet", "promptHidden"));

    call(game(), "showMainMenu");
    play(0);
    press("9");
    waitFor("weapon request refused", () -> num("CMIDlet", "state") == 1 && !flag("CMIDlet", "fullVersion"));
    assertEquals(8, state());
    assertEquals(0, num(agent(), "mode"));
    call(midlet, "a", 1);
    assertEquals(1, num(agent(), "mode"));
    assertEquals(20, ((int[]) get(agent(), "ammo"))[1]);
    press("SELECT");
    waitFor("fired", () -> ((int[]) get(agent(), "ammo"))[1] < 20);
    press("RIGHT", "ASTERISK");
    assertEquals(0, num(agent(), "mode"));

    call(agent(), "die");
    waitFor("revive asked, refused: back to the menu", () -> state() == 3);
    assertEquals(2, num("CMIDlet", "state"));
  }
}
