/*
 * Tests hold or press keys and then read the player's action number, position and facing, or the
 * level's camera, through the emulator. Most start a level with play() and use place() to stand
 * the player beside the feature under test. In level 0 these are the ladder near x 190 and the
 * cover near 380. In level 1 they are the rope near 352, the hiding spot near 245 and the crate
 * near 90. Walking is timed with real sleeps, so the position checks use loose bounds.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Loading a level and moving through it, worked by keys in the emulator. */
public class PlayTest extends GameTest
{
  @Test
  public void selectOnTheStoryShowsLoadingThenTheLevel() throws Exception
  {
    press("SELECT");
    waitFor("story", () -> state() == 12);
    hold("SELECT");
    // The loading screens, state 7 or 6, can pass between two polls, so reaching play, state 8,
    // also ends the wait.
    waitFor("loading", () -> state() == 7 || state() == 6 || state() == 8);
    release("SELECT");
    waitFor("play", () -> state() == 8);
    assertEquals(0, num("GameCanvas", "levelIndex"));
    assertEquals(20, x());
    assertEquals(4, ((int[]) get(agent(), "ammo"))[0]);
    assertEquals(-1, num(game(), "currentMenu"));
    assertFalse("top bar painted", flag("GameCanvas", "topBarDirty"));
  }

  @Test
  public void walkTurnAndTheCameraFollows() throws Exception
  {
    play(0);
    // LEFT held 300 ms turns the player to facing 1; 800 ms in all against the left wall must
    // leave x at 9 or more.
    holdFor("LEFT", 300);
    assertEquals(1, num(agent(), "facing"));
    holdFor("LEFT", 500);
    assertTrue("the wall stops him", x() >= 9);
    press("RIGHT");
    assertEquals(0, num(agent(), "facing"));
    holdFor("RIGHT", 1500);
    assertTrue(x() > 120);
    assertTrue(num(level(), "cameraX") > 0);
  }

  @Test
  public void ladderUpThenDown() throws Exception
  {
    play(0);
    place(185, 149, 0);
    hold("UP");
    // UP from x 185 climbs to the ledge at y 99, and the player is set onto the ladder's x 190 on
    // the way.
    waitFor("on the ledge", () -> action() == 0 && y() == 99);
    release("UP");
    assertEquals(190, x());
    hold("DOWN");
    waitFor("on the ground", () -> action() == 0 && y() == 149);
    release("DOWN");
  }

  @Test
  public void crawlForwardBackAndStandUp() throws Exception
  {
    play(0);
    place(100, 149, 0);
    press("DOWN");
    waitFor("lying", () -> action() == 5);
    // Each 600 ms crawl must change x in the direction of the key, right first and then left.
    holdFor("RIGHT", 600);
    int ahead = x();
    assertTrue(ahead > 100);
    holdFor("LEFT", 600);
    assertTrue(x() < ahead);
    assertEquals("crawling back keeps the facing", 0, num(agent(), "facing"));
    press("UP");
    waitFor("standing", () -> action() == 0);
  }

  @Test
  public void coverHidesTheCrawlingPlayer() throws Exception
  {
    play(0);
    place(380, 149, 0);
    press("DOWN");
    waitFor("lying", () -> action() == 5);
    press("RIGHT");
    waitFor("hidden", () -> flag(agent(), "hidden"));
    Object enemy = unit(0);
    set(enemy, "posX", 440);
    set(enemy, "facing", 1);
    Thread.sleep(800);
    assertFalse("not seen", flag(enemy, "alerted"));
    assertEquals(8, state());
  }

  @Test
  public void ropeComesToThePlayerAndCarriesHimUpAndDown() throws Exception
  {
    play(1);
    place(352, 149, 0);
    press("UP");
    assertEquals("the rope end comes", 34, action());
    waitFor("rope end here", () -> action() == 0);
    assertEquals(149, num(object(1), "y"));
    press("UP");
    // The climb ends at y 60 or above; a step right then leaves the player on the ledge at 59.
    waitFor("up the rope", () -> action() == 0 && y() <= 60);
    holdFor("RIGHT", 300);
    assertEquals("on the ledge", 59, y());
    // From x 362 on the ledge, facing left, DOWN takes the rope back to the floor.
    place(362, 59, 1);
    press("DOWN");
    waitFor("down the rope", () -> action() == 0 && y() == 149);
  }

  @Test
  public void hidingSpotHidesUntilAKey() throws Exception
  {
    play(1);
    place(245, 149, 0);
    press("DOWN");
    waitFor("hidden", () -> action() == 22);
    assertTrue(flag(agent(), "hidden"));
    assertEquals(18, num(((Object[]) get("Level", "exits"))[0], "type"));
    Thread.sleep(300);
    press("RIGHT");
    // Action 23 is also treated as still inside, so the wait ends only once the player is out of
    // both.
    waitFor("out", () -> action() != 22 && action() != 23);
    assertFalse(flag(agent(), "hidden"));
  }

  @Test
  public void crateIsPushedUntilTheWall() throws Exception
  {
    play(1);
    place(90, 149, 1);
    hold("LEFT");
    waitFor("pushing", () -> action() == 26);
    // The crate, objects[2], must end at x 13 against the wall while the player leaves the push,
    // action 26, still right of x 21.
    waitFor("the wall stops it", () -> num(object(2), "x") == 13 && action() != 26);
    release("LEFT");
    assertTrue(x() > 21);
  }

  @Test
  public void lookAheadWhileHashIsHeld() throws Exception
  {
    play(0);
    place(150, 149, 0);
    // The camera settles on the player first, so the shift measured while # is held is the
    // look-ahead alone: over 40 px ahead, and back within 20 px after release.
    Thread.sleep(300);
    int camera = num(level(), "cameraX");
    hold("POUND");
    assertEquals(24, action());
    Thread.sleep(600);
    assertTrue(num(level(), "cameraX") > camera + 40);
    release("POUND");
    waitFor("control back", () -> action() == 0);
    assertTrue(Math.abs(num(level(), "cameraX") - camera) < 20);
  }
}
