package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play, worked by keys in the emulator. */
public class PlayTest
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    Emulator.start();
  }

  private static Object level()
  {
    return get("GameCanvas", "level");
  }

  private static void play(int index) throws Exception
  {
    call(game(), "showMainMenu");
    set("GameCanvas", "levelIndex", index);
    set("GameCanvas", "state", 11);
    waitFor("story", () -> state() == 12);
    press("SELECT");
    waitFor("play", () -> state() == 8);
  }

  @Test
  public void selectOnTheStoryLoadsTheLevel() throws Exception
  {
    call(game(), "showMainMenu");
    press("SELECT");
    waitFor("story", () -> state() == 12);
    press("SELECT");
    waitFor("play", () -> state() == 8);
    assertEquals(0, num("GameCanvas", "levelIndex"));
    assertEquals(20, num(agent(), "posX"));
    assertEquals(4, ((int[]) get(agent(), "ammo"))[0]);
    assertEquals(-1, num(game(), "currentMenu"));
  }

  @Test
  public void walkingMovesThePlayerAndTheCamera() throws Exception
  {
    play(0);
    hold("RIGHT");
    Thread.sleep(1500);
    release("RIGHT");
    assertTrue(num(agent(), "posX") > 120);
    assertTrue(num(level(), "cameraX") > 0);
  }
}
