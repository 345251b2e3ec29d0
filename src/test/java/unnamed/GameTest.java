/*
 * Subclasses share one emulator per test class and a return to the main menu, state 3 with menu 0,
 * before every test, so no test depends on the screen the last one left. The static helpers read
 * the player, reached through agent(), and the level by field name. PaidTest imports them
 * statically and calls showMainMenu itself, since it does not extend this class.
 */
package unnamed;

import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.BeforeClass;

/** A test class's game: the emulator started, each test begun on the main menu, and helpers for play. */
public abstract class GameTest
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    Emulator.start();
  }

  @Before
  public void mainMenu() throws Exception
  {
    call(game(), "showMainMenu");
    waitFor("main menu", () -> state() == 3 && num(game(), "currentMenu") == 0);
  }

  static Object level()
  {
    return get("GameCanvas", "level");
  }

  static int action()
  {
    return num(agent(), "action");
  }

  static int x()
  {
    return num(agent(), "posX");
  }

  static int y()
  {
    return num(agent(), "posY");
  }

  /** Starts level index from its story, as the results screen and new game do. */
  static void play(int index) throws Exception
  {
    set("GameCanvas", "levelIndex", index);
    set("GameCanvas", "state", 11);
    // State 11 hands the start to the game, which shows the chosen level's story, state 12; play
    // is ready once in state 8 with the player idle.
    waitFor("story", () -> state() == 12);
    press("SELECT");
    waitFor("play", () -> state() == 8 && action() == 0);
  }

  /** Puts the player at (x, y) facing the given way, the camera on him. */
  static void place(int x, int y, int facing) throws Exception
  {
    set(agent(), "posX", x);
    set(agent(), "posY", y);
    set(agent(), "facing", facing);
    // The fields were set directly, so the hitbox and the camera are brought to the new spot by
    // hand.
    call(agent(), "updateHitbox");
    call(level(), "centreCamera");
  }

  static Object unit(int i)
  {
    return ((Object[]) get("Level", "npcs"))[i];
  }

  static Object object(int i)
  {
    return ((Object[]) get("Level", "objects"))[i];
  }

  static void holdFor(String key, long ms) throws Exception
  {
    hold(key);
    Thread.sleep(ms);
    release(key);
  }
}
