/*
 * Each test starts a level through GameTest's helpers, places the player, presses keys, and then
 * waits for fields of the player, the enemies or the level to change. The waits use
 * Emulator.waitFor, so each check allows the game about 10 s.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The rifle, the knife, the enemies and the machine-gun nest, worked by keys in the emulator. */
public class FightTest extends GameTest
{
  private static int ammo()
  {
    return ((int[]) get(agent(), "ammo"))[0];
  }

  private static int shots()
  {
    return num(level(), "shotCount");
  }

  @Test
  public void rifleShootsThenReloadsAndNeedsAmmo() throws Exception
  {
    play(0);
    place(100, 149, 0);
    press("SELECT");
    waitFor("aiming", () -> action() == 10);
    // The first SELECT both aims and fires: ammo is 3 after it and 2 after the second shot.
    assertEquals(3, ammo());
    assertEquals("text 48 while reloading", 1, num("GameCanvas", "reloadFlag"));
    press("SELECT");
    assertEquals("no shot before the cooldown", 3, ammo());
    waitFor("reloaded", () -> num("GameCanvas", "reloadFlag") == 0);
    press("SELECT");
    waitFor("second shot", () -> ammo() == 2);
    ((int[]) get(agent(), "ammo"))[0] = 0;
    Thread.sleep(700);
    press("SELECT");
    Thread.sleep(300);
    assertEquals("no shot with no ammo", 0, ammo());
    assertEquals(10, action());
    press("ASTERISK");
    assertEquals("no second weapon to change to", 0, num(agent(), "mode"));
  }

  @Test
  public void shotStopsAtAWallAndKillsTheEnemyItMeets() throws Exception
  {
    play(0);
    // Facing 1 near the map's left end, the shot meets a wall and the shot count drops to 0.
    place(30, 149, 1);
    press("SELECT");
    waitFor("shot gone at the wall", () -> action() == 10 && shots() == 0);
    waitFor("reloaded", () -> num("GameCanvas", "reloadFlag") == 0);
    place(380, 149, 0);
    press("SELECT");
    // The hit enemy takes action 10 and becomes inactive, while the game stays in state 8.
    waitFor("enemy down", () -> num(unit(0), "action") == 10);
    assertEquals(0, num(unit(0), "active"));
    assertEquals(8, state());
  }

  @Test
  public void knifeKillsFromBehind() throws Exception
  {
    play(0);
    Object enemy = unit(0);
    waitFor("walking away", () -> num(enemy, "action") == 2);
    // 14 px past the enemy's x, facing 1, which puts the player at its back while it walks away.
    place(num(enemy, "posX") + 14, 149, 1);
    press("SELECT");
    waitFor("stabbed", () -> num(agent(), "kills") == 1);
    assertEquals(0, num(enemy, "active"));
  }

  @Test
  public void enemyPatrolsAndTurnsAtItsBound() throws Exception
  {
    play(0);
    Object enemy = unit(0);
    waitFor("stops at the left bound", () -> num(enemy, "action") == 8);
    assertEquals(484, num(enemy, "posX"));
    waitFor("turns", () -> num(enemy, "facing") == 0);
    waitFor("walks back", () -> num(enemy, "posX") > 490);
  }

  @Test
  public void enemySpotsThePlayerUpCloseAndStabsHim() throws Exception
  {
    play(0);
    Object enemy = unit(0);
    place(num(enemy, "posX") - 20, 149, 0);
    waitFor("red marks", () -> num(enemy, "action") == 6);
    waitFor("stab", () -> action() == 16);
    // After the stab the player comes back at x 20 with action 0, and one death is counted.
    waitFor("back at the start", () -> action() == 0 && x() == 20);
    assertEquals("deaths", 1, num(agent(), "deaths"));
    assertEquals(8, state());
  }

  @Test
  public void machineGunNestIsTakenManned() throws Exception
  {
    play(3);
    place(260, 149, 0);
    Object nest = unit(0);
    press("SELECT");
    waitFor("gunner down", () -> num(nest, "action") == 10);
    hold("RIGHT");
    waitFor("at the nest", () -> x() >= 385);
    release("RIGHT");
    press("SELECT");
    waitFor("manning", () -> action() == 29);
    // Manning the gun snaps the player to x 400, facing 1.
    assertEquals(400, x());
    assertEquals(1, num(agent(), "facing"));
    press("RIGHT");
    // RIGHT turns the nest to facing 0, and the next SELECT fires at unit 1 behind it.
    assertEquals(0, num(nest, "facing"));
    press("SELECT");
    waitFor("the soldier behind falls", () -> num(unit(1), "active") == 0);
    press("UP");
    waitFor("left the gun", () -> action() == 0);
  }

  @Test
  public void leverOpensTheDoorAndMakesTheFinish() throws Exception
  {
    play(0);
    // Kills unit 0 through call, on the game thread, so the enemy cannot get in the way.
    call(unit(0), "die");
    place(590, 149, 0);
    hold("RIGHT");
    Thread.sleep(600);
    release("RIGHT");
    // Walking right for 600 ms stops short of x 640, against the closed door's walls.
    assertTrue("the door blocks", x() < 640);
    press("SELECT");
    // SELECT at the lever marks exit 0 as used (type 13) at once; the door, object 0, reaches type
    // 14 later.
    assertEquals(13, num(((Object[]) get("Level", "exits"))[0], "type"));
    waitFor("door open", () -> action() == 0 && num(object(0), "type") == 14);
    // Point 0 is then kind 3, a finish.
    assertEquals(3, ((short[]) get("Level", "pointKinds"))[0]);
    hold("RIGHT");
    waitFor("through the door", () -> x() > 650);
    release("RIGHT");
  }
}
