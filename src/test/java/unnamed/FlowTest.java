/*
 * Each test enters a level through play(), moves the player with place() or held keys, then polls
 * through the emulator with waitFor until the expected screen or action appears. The states the
 * waits use are 3 for the main menu, 5 briefing, 8 play, 9 results, 10 a confirmation and 12 a
 * story. Action 0 is the idle player and 16 his death. finish() is shared by the two tests that
 * end a level. The results test also reloads the config to see what reached the record store.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Deaths, the finish, the pause menu, the trial and hiding the game, worked by keys in the emulator. */
public class FlowTest extends GameTest
{
  /** Opens the level's door with its lever (the enemies out of the way) and walks to the finish. */
  private static void finish(int lever) throws Exception
  {
    // Every NPC is killed first so no enemy can shoot or block the walk from the lever to the
    // finish.
    for (Object unit : (Object[]) get("Level", "npcs"))
      call(unit, "die");
    // Five pixels left of the lever on the floor line y 149, facing right: finish(630) stands the
    // player at x 625 before SELECT pulls it.
    place(lever - 5, 149, 0);
    press("SELECT");
    // The door counts as open only once the player is idle again and objects[0] has turned to type
    // 14; RIGHT is held only after that.
    waitFor("door open", () -> action() == 0 && num(object(0), "type") == 14);
    hold("RIGHT");
    // RIGHT stays held until state 9 and is released before the caller presses keys on the results
    // screen.
    waitFor("results", () -> state() == 9);
    release("RIGHT");
  }

  @Test
  public void fallKillsAndThePlayerComesBackAtTheCheckpoint() throws Exception
  {
    play(2);
    place(140, 149, 0);
    // The checkpoint must be taken at x 140 before the fall, or the respawn check below could not
    // tell it from the level start.
    waitFor("checkpoint", () -> num("Player2", "checkpointX") == 140);
    // From the ledge at y 59, walking right runs off its edge into action 12, the fall.
    place(320, 59, 0);
    hold("RIGHT");
    waitFor("fall", () -> action() == 12);
    release("RIGHT");
    waitFor("dead", () -> action() == 16);
    // The respawn is done once the player stands idle on the floor line y 149 again.
    waitFor("back", () -> action() == 0 && y() == 149);
    assertEquals(140, x());
    assertEquals("kind 4 faces left", 1, num(agent(), "facing"));
    assertEquals(1, num(agent(), "deaths"));
  }

  @Test
  public void finishShowsResultsThenTheNextStory() throws Exception
  {
    play(0);
    finish(630);
    assertEquals(1, num("GameCanvas", "unlockedLevels"));
    set("GameCanvas", "unlockedLevels", 0);
    // With the field zeroed, only the record store can bring the 1 back, so the reload proves the
    // unlock was saved.
    call("GameCanvas", "loadConfig");
    assertEquals("unlocked in the record store", 1, num("GameCanvas", "unlockedLevels"));
    // DOWN leaves the results for level 1's story, text 69, one past level 0's story text 68.
    press("DOWN");
    waitFor("next story", () -> state() == 12);
    assertEquals(1, num("GameCanvas", "levelIndex"));
    assertEquals(69, num("GameCanvas", "layoutTextId"));
  }

  @Test
  public void lastLevelFinishedGoesBackToTheMainMenu() throws Exception
  {
    play(4);
    finish(750);
    press("SELECT");
    waitFor("main menu", () -> state() == 3 && num(game(), "currentMenu") == 0);
    // After the last level, index 4, levelIndex is back at 0.
    assertEquals(0, num("GameCanvas", "levelIndex"));
  }

  @Test
  public void pauseMenuContinuesTogglesBriefsQuitsAndRestarts() throws Exception
  {
    play(0);
    press("SELECT");
    // One shot takes ammo[0] from 4 to 3; the restart below must bring it back to 4.
    waitFor("shot", () -> ((int[]) get(agent(), "ammo"))[0] == 3);
    // SOFT1 during play opens the pause menu, menu 2, at once, as the assert after it has no wait.
    press("SOFT1");
    assertEquals(2, num(game(), "currentMenu"));
    // The one-second stay in the menu is what the check below measures: startTimeMs at 900 or more
    // allows 100 ms of timer slack.
    Thread.sleep(1000);
    press("SELECT");
    assertEquals("continue", -1, num(game(), "currentMenu"));
    assertTrue("the pause is left out", num(level(), "startTimeMs") >= 900);
    press("SOFT1", "DOWN", "SELECT");
    assertFalse(flag("GameCanvas", "soundOn"));
    press("SELECT", "DOWN", "SELECT");
    assertFalse(flag("GameCanvas", "vibrate"));
    press("SELECT", "DOWN", "SELECT");
    // The briefing opened from the pause menu goes back to the pause menu on SOFT2, not to the
    // main menu.
    waitFor("briefing", () -> state() == 5);
    press("SOFT2");
    waitFor("pause menu", () -> state() == 8 && num(game(), "currentMenu") == 2);
    press("UP", "SELECT");
    // Restart asks first: a confirmation, state 10, with confirmId 24; quit uses 23.
    waitFor("restart?", () -> state() == 10 && num(game(), "confirmId") == 24);
    press("SOFT1");
    waitFor("restarted", () -> state() == 8 && num(game(), "currentMenu") == -1);
    // SOFT1 accepted the restart, which reloads the level: full ammo, no deaths and the timer back
    // at 0.
    assertEquals(4, ((int[]) get(agent(), "ammo"))[0]);
    assertEquals(0, num(agent(), "deaths"));
    assertEquals(0, num(level(), "startTimeMs"));
    press("SOFT1", "UP", "UP", "SELECT");
    waitFor("quit?", () -> state() == 10 && num(game(), "confirmId") == 23);
    // SOFT2 refuses the quit and leaves the player in the pause menu, still in the level.
    press("SOFT2");
    waitFor("pause menu", () -> state() == 8 && num(game(), "currentMenu") == 2);
    press("UP", "UP", "SELECT");
    waitFor("quit?", () -> state() == 10);
    // This time SOFT1 accepts and the game returns to the main menu.
    press("SOFT1");
    waitFor("main menu", () -> state() == 3);
  }

  @Test
  public void firstHitInTheTrialAsksForThePurchaseAndEndsThePlay() throws Exception
  {
    play(0);
    Object enemy = unit(0);
    // Sixty pixels left of enemy 0 on the floor, facing right, is close enough to be seen and
    // shot.
    place(num(enemy, "posX") - 60, 149, 0);
    // Either condition ends the first wait, because the hit can end the trial play and reach the
    // main menu before a poll sees shotCount above zero.
    waitFor("shot at", () -> num(level(), "shotCount") > 0 || state() == 3);
    waitFor("main menu", () -> state() == 3);
    assertTrue("hit", num(agent(), "lastDamageTime") > 0);
    assertTrue("still the trial", flag("CMIDlet", "promptHidden"));
    // SELECT on the main menu's first item starts a new game's story.
    press("SELECT");
    waitFor("a new game", () -> state() == 12);
  }

  @Test
  public void hidingTheGamePausesItAndShowingItOpensThePauseMenu() throws Exception
  {
    play(0);
    Display display = (Display) get("CMIDlet", "display");
    Displayable canvas = (Displayable) game();
    // Making any other Displayable current hides the canvas, as an incoming call would; the game
    // must then pause and release its music player.
    display.setCurrent(new Form("call"));
    waitFor("paused", () -> flag(canvas, "paused"));
    assertNull(get("GameCanvas", "musicPlayer"));
    // Showing the canvas again unpauses it into the pause menu, menu 2, not straight back into
    // play.
    display.setCurrent(canvas);
    waitFor("pause menu", () -> num(canvas, "currentMenu") == 2);
    assertFalse(flag(canvas, "paused"));
  }
}
