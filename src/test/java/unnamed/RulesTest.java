/*
 * Each test calls one of the game's methods directly with made-up positions, walls or platforms
 * and checks the result, instead of driving keys and waiting. The @Before reload of level 0 runs
 * after GameTest has gone to the main menu and restores the level's tables between tests. Tests on
 * level 1 or 2 load it themselves. The helpers overwrite Level's platform table, append walls in
 * place and run whole Level.update frames.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the screens and the play rest on, called on the game's thread with level 0 loaded and
 * the game on its main menu, so that no frame moves anything in between.
 */
public class RulesTest extends GameTest
{
  @Before
  public void levelZeroStill() throws Exception
  {
    call(level(), "loadLevel", 0);
  }

  private static Object player(int x, int y, int facing) throws Exception
  {
    // Places the player and hands back the player object for direct method calls.
    place(x, y, facing);
    return agent();
  }

  private static void platforms(int... values)
  {
    // Three values per platform: the count is values.length / 3, so a trailing partial triple
    // would be copied but never read.
    short[] p = new short[values.length];
    for (int i = 0; i < values.length; i++)
      p[i] = (short) values[i];
    set("Level", "platforms", p);
    set("Level", "platformCount", values.length / 3);
  }

  private static void wall(int x, int top, int bottom, int face)
  {
    // The wall goes into the existing walls array at slot wallCount, four shorts each: x, top,
    // bottom, face. The array must already be large enough for that slot.
    short[] w = (short[]) get("Level", "walls");
    int i = num("Level", "wallCount");
    w[i * 4] = (short) x;
    w[i * 4 + 1] = (short) top;
    w[i * 4 + 2] = (short) bottom;
    w[i * 4 + 3] = (short) face;
    set("Level", "wallCount", i + 1);
  }

  private static void frames(int count) throws Exception
  {
    // One call is one game frame, so frame counts replace sleeps and the results do not depend on
    // timing.
    for (int i = 0; i < count; i++)
      call(level(), "update");
  }

  @Test
  public void textLayoutSplitsLinesAndOnlyStoriesAreTyped() throws Exception
  {
    call("GameCanvas", "layoutText", 23);
    assertEquals(2, num("GameCanvas", "lineCount"));
    int[] offsets = (int[]) get("GameCanvas", "lineOffsets");
    String text = ((String[]) get("TextTable", "entries"))[23];
    assertEquals(text.indexOf('|'), offsets[0] >> 16);
    assertEquals(text.indexOf('|') + 1, offsets[1] & 0xFFFF);
    // Texts other than stories are shown whole, visibleChars 255. Story text 68 starts typing from
    // 0, but laying out the same id again keeps the 7 already shown.
    assertEquals(255, num("GameCanvas", "visibleChars"));
    call("GameCanvas", "layoutText", 68);
    assertEquals(0, num("GameCanvas", "visibleChars"));
    set("GameCanvas", "visibleChars", 7);
    call("GameCanvas", "layoutText", 68);
    assertEquals("the same text keeps its reveal", 7, num("GameCanvas", "visibleChars"));
    String help = ((String[]) get("TextTable", "entries"))[66];
    assertTrue("help ends with the version line", help.endsWith("|^"));
  }

  @Test
  public void configIsOneRecordOf27BytesThatLoadsBack() throws Exception
  {
    set("GameCanvas", "soundOn", false);
    set("GameCanvas", "unlockedLevels", 3);
    ((int[]) get("GameCanvas", "bestTimes"))[1] = 300;
    call("GameCanvas", "saveConfig");
    // The store is opened with create false, so the test fails if saveConfig left no store behind.
    RecordStore store = RecordStore.openRecordStore("wwiiconf", false);
    assertEquals(1, store.getNumRecords());
    byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
    store.closeRecordStore();
    // Byte 0 holds the 3 unlocked levels. Bytes 6 to 9 hold the 300 in bestTimes[1], low byte
    // first: 0x2C + 1 × 256 = 300.
    assertEquals(27, record.length);
    assertEquals(3, record[0]);
    assertEquals("vibrate alone", 4, record[1]);
    assertArrayEquals(new byte[] { 0x2C, 1, 0, 0 }, java.util.Arrays.copyOfRange(record, 6, 10));
    assertEquals("trial", 0, record[26]);
    set("GameCanvas", "soundOn", true);
    ((int[]) get("GameCanvas", "bestTimes"))[1] = 0;
    // The changed fields must come back from the record on loadConfig.
    call("GameCanvas", "loadConfig");
    assertFalse(flag("GameCanvas", "soundOn"));
    assertEquals(300, ((int[]) get("GameCanvas", "bestTimes"))[1]);
    set("GameCanvas", "soundOn", true);
    set("GameCanvas", "unlockedLevels", 0);
    ((int[]) get("GameCanvas", "bestTimes"))[1] = 0;
    // The defaults are saved again so later tests in this emulator start with sound on, nothing
    // unlocked and no best time.
    call("GameCanvas", "saveConfig");
  }

  @Test
  public void playerLandsOnlyWhereAGapIsNoWiderThanHimAndIsPushedOutOfWalls() throws Exception
  {
    Object p = player(104, 149, 0);
    // Two floor pieces at y 150 leave a gap from x 100 to 109, 9 px wide, and the player at x 104
    // lands at y 149. Widened to 100..112, 12 px, findLandingY gives -1, no landing.
    platforms(150, 0, 100, 150, 109, 300);
    assertEquals(149, call(p, "findLandingY", 1));
    platforms(150, 0, 100, 150, 112, 300);
    assertEquals(-1, call(p, "findLandingY", 1));
    platforms(150, 0, 300);
    // A wall at x 110 with face 0 sets the player at 108 back to 105, 5 px left of it. The face 1
    // wall at 100 keeps him at 105, 5 px right of it, and pushes him from 103 up to 105.
    wall(110, 0, 150, 0);
    set(p, "posX", 108);
    call(p, "update", -1);
    assertEquals("face 0 pushes left", 105, x());
    wall(100, 0, 150, 1);
    call(p, "update", -1);
    assertEquals("face 1 pushes right", 105, x());
    set(p, "posX", 103);
    call(p, "update", -1);
    assertEquals(105, x());
  }

  @Test
  public void laddersAreTakenUpWithinReachAndDownOnlyFromTheirTop() throws Exception
  {
    Object p = player(180, 149, 0);
    // From x 180, within reach of the ladder at 190, climbing up snaps him onto x 190 in action
    // 17.
    assertEquals(true, call(p, "tryLadder", true));
    assertEquals(190, x());
    assertEquals(17, action());
    player(190, 120, 0);
    // Going down works only from the ladder's top: refused at y 120 mid-ladder, taken at y 99 from
    // x 195 as action 20.
    assertEquals(false, call(p, "tryLadder", false));
    player(195, 99, 0);
    assertEquals(true, call(p, "tryLadder", false));
    assertEquals(20, action());
    player(230, 149, 0);
    assertEquals("out of reach", false, call(p, "tryLadder", true));
  }

  @Test
  public void ropeIsGrabbedAtItsEndOrFetchedFirst() throws Exception
  {
    call(level(), "loadLevel", 1);
    Object p = player(352, 149, 0);
    // With the rope end away from him, tryRope still succeeds but sends him to fetch it, action
    // 34.
    assertEquals(true, call(p, "tryRope"));
    assertEquals("fetch the end", 34, action());
    set(object(1), "y", 145);
    // Once the end is at his height, y 145, and setAction has made him idle, he grabs it: action
    // 32, moved to the rope's x 360 and the end's y 145.
    call(agent(), "setAction", 0, 0);
    assertEquals(true, call(p, "tryRope"));
    assertEquals(32, action());
    assertEquals(360, x());
    assertEquals(145, y());
    player(420, 149, 0);
    assertEquals("out of reach", false, call(p, "tryRope"));
  }

  @Test
  public void enemySeesOnlyInFrontWithinRangeWithNoWallAndNotAHiddenPlayer() throws Exception
  {
    Object enemy = unit(0);
    player(450, 149, 0);
    // Enemy 0 stands right of x 480 facing left, so the player at 450 is in front and is seen.
    call(enemy, "scanAhead");
    assertTrue("in front", flag(enemy, "alerted"));
    set(enemy, "lastSeenTick", -20);
    set(enemy, "facing", 0);
    // lastSeenTick is pushed back once, to -20, so the first sighting no longer counts; every
    // later scan must fail on its own.
    call(enemy, "scanAhead");
    assertFalse("behind", flag(enemy, "alerted"));
    set(enemy, "facing", 1);
    set(agent(), "hidden", true);
    call(enemy, "scanAhead");
    assertFalse("hidden", flag(enemy, "alerted"));
    set(agent(), "hidden", false);
    // A wall at x 480, between the player and the enemy, blocks the view.
    wall(480, 0, 150, 1);
    call(enemy, "scanAhead");
    assertFalse("behind a wall", flag(enemy, "alerted"));
    player(420, 149, 0);
    call(enemy, "scanAhead");
    assertFalse("out of range", flag(enemy, "alerted"));
  }

  @Test
  public void patrolStopsAtCratesAndTurnsAtMarkers() throws Exception
  {
    call(level(), "loadLevel", 1);
    Object enemy = unit(0);
    set(enemy, "posX", 700);
    set(enemy, "facing", 0);
    // In level 1, enemy 0 at x 700 walking right has a clear path until objects[2], the crate, is
    // put 10 px ahead at 710 on the floor.
    assertEquals(true, call(enemy, "isPathClear"));
    set(object(2), "x", 710);
    set(object(2), "y", 149);
    assertEquals("a crate ahead", false, call(enemy, "isPathClear"));
    set(object(2), "x", 13);
    set(enemy, "posX", 770);
    // With the crate moved away, at x 770 he meets a marker: the path is reported blocked and he
    // turns to facing 1.
    assertEquals("the marker", false, call(enemy, "isPathClear"));
    assertEquals("turned", 1, num(enemy, "facing"));
  }

  @Test
  public void enemyStabsOnlyWithinReach() throws Exception
  {
    Object enemy = unit(0);
    player(490, 149, 0);
    // Action 7 is the stab. From 30 px, with the player at 490, it leaves him idle; at 500, 20 px
    // away, it kills him, action 16. So enemy 0 stands at 520 and the reach lies between 20 and 30
    // px.
    call(enemy, "setAction", 7, -1);
    assertEquals("30 px away", 0, action());
    player(500, 149, 0);
    call(enemy, "setAction", 7, -1);
    assertEquals(16, action());
  }

  @Test
  public void killedEnemyComesBackAtHisStartOnlyWhileRevivesAreLeft() throws Exception
  {
    call(level(), "loadLevel", 2);
    // Enemy 1 of level 2 starts down. Each pass waits reviveDelay updates for him to stand at his
    // start x 560, moves and kills him, and runs up to 50 updates until he lies down, action 9.
    // After two comebacks the third wait leaves him down.
    Object enemy = unit(1);
    for (int life = 0; life < 2; life++)
    {
      for (int i = 0; i < num(enemy, "reviveDelay"); i++)
        call(enemy, "update");
      assertEquals("standing again", 0, num(enemy, "action"));
      assertEquals("at his start", 560, num(enemy, "posX"));
      set(enemy, "posX", 540);
      call(enemy, "die");
      for (int i = 0; i < 50 && num(enemy, "action") != 9; i++)
        call(enemy, "update");
    }
    for (int i = 0; i < num(enemy, "reviveDelay"); i++)
      call(enemy, "update");
    assertEquals("stays down", 9, num(enemy, "action"));
  }

  @Test
  public void enemyShotsPassOverACrawlingPlayerAndHitAStandingOne() throws Exception
  {
    player(300, 149, 0);
    // The player at 300 lies in action 5 with the hitbox refreshed. An enemy shot from x 340, y
    // 126, moving left, passes over him in 8 moves. Standing, the same shot hits him into action
    // 16 within 30 frames.
    call(agent(), "setAction", 5, 15);
    call(agent(), "updateHitbox");
    call(level(), "spawnEnemyShot", 340, 126, 1);
    for (int i = 0; i < 8; i++)
      call(level(), "moveShots");
    assertEquals(5, action());
    call(agent(), "setAction", 0, 0);
    call(agent(), "updateHitbox");
    call(level(), "spawnEnemyShot", 340, 126, 1);
    for (int i = 0; i < 8; i++)
      call(level(), "moveShots");
    assertEquals(16, action());
    assertTrue(num("GameCanvas", "frameCounter") - num(agent(), "lastDamageTime") < 30);
  }

  @Test
  public void playerShotsKillOnlyActiveEnemiesAndStopAtWalls() throws Exception
  {
    Object enemy = unit(0);
    set(enemy, "active", 0);
    // spawnEffect with 0 puts a player shot in the level's shot list. With enemy 0 inactive it
    // survives three moves; once he is active, two moves kill him into action 4.
    call(level(), "spawnEffect", 500, 126, 0);
    call(level(), "moveShots");
    call(level(), "moveShots");
    call(level(), "moveShots");
    assertEquals("passes a dead one", 1, num(level(), "shotCount"));
    set(enemy, "active", 1);
    call(level(), "spawnEffect", 500, 126, 0);
    call(level(), "moveShots");
    call(level(), "moveShots");
    assertEquals(4, num(enemy, "action"));
    // A wall at x 560 must then remove every shot left, including the one that passed the inactive
    // enemy, within ten moves.
    wall(560, 0, 150, 0);
    for (int i = 0; i < 10; i++)
      call(level(), "moveShots");
    assertEquals("stopped by the wall", 0, num(level(), "shotCount"));
  }

  @Test
  public void checkpointsAreSetWhereTheyStandAndTheFinishEndsTheLevel() throws Exception
  {
    player(260, 149, 0);
    // One frame standing at x 260 records the checkpoint there, with kind 5.
    frames(1);
    assertEquals(260, num("Player2", "checkpointX"));
    assertEquals(149, num("Player2", "checkpointY"));
    assertEquals(5, num("Player2", "checkpointKind"));
    ((short[]) get("Level", "pointKinds"))[0] = 3;
    // With pointKinds[0] set to 3, the player at x 700 reaches the finish, but it is not taken
    // while he is dying in action 16.
    player(700, 149, 0);
    call(agent(), "setAction", 16, 22);
    frames(1);
    assertEquals("not while dying", 16, action());
    call(agent(), "setAction", 0, 0);
    frames(1);
    // Once idle, the finish starts action 15, and 25 frames later the results, state 9, are up and
    // level 1 is unlocked. unlockedLevels is then zeroed for later tests.
    assertEquals(15, action());
    frames(25);
    assertEquals(9, state());
    assertEquals(1, num("GameCanvas", "unlockedLevels"));
    set("GameCanvas", "unlockedLevels", 0);
  }

  @Test
  public void pausedTimeIsLeftOutOnce() throws Exception
  {
    // Pause is called twice 200 ms apart, then resume twice. startTimeMs moves by the whole 400 ms
    // from the first pause, not 200 ms from the second, and the second resume changes nothing.
    call(level(), "pause");
    Thread.sleep(200);
    call(level(), "pause");
    Thread.sleep(200);
    call(level(), "resume");
    long paused = ((Number) get(level(), "startTimeMs")).longValue();
    assertTrue(paused >= 400 && paused < 1000);
    call(level(), "resume");
    assertEquals(paused, ((Number) get(level(), "startTimeMs")).longValue());
  }

  @Test
  public void animationsStepByFacingAndHoldOrLoopAtTheirEnd() throws Exception
  {
    Object enemy = unit(0);
    set(enemy, "posX", 500);
    set(enemy, "facing", 1);
    // Enemy 0 facing left in walking animation 2 moves 1 px per tick, 500 to 499, and its
    // frameTick is back at 0 after two ticks.
    call(enemy, "setAnimation", 2);
    call(enemy, "tick");
    assertEquals(499, num(enemy, "posX"));
    call(enemy, "tick");
    assertEquals("walking loops", 0, num(enemy, "frameTick"));
    call(enemy, "setAnimation", 4);
    // Dying animation 4 stops at its last frameTick, 5, and sets frameEnded, even after 8 ticks.
    for (int i = 0; i < 8; i++)
      call(enemy, "tick");
    assertEquals("dying holds its last tick", 5, num(enemy, "frameTick"));
    assertTrue(flag(enemy, "frameEnded"));
  }

  @Test
  public void crateMovesUntilAWallIsInItsWay() throws Exception
  {
    call(level(), "loadLevel", 1);
    Object crate = object(2);
    player(80, 149, 1);
    // In level 1 the player at x 80 facing left can push the crate. With the crate at x 13 against
    // the wall he cannot, but facing right, away from the wall, he can.
    assertEquals(true, call(crate, "canPush"));
    set(crate, "x", 13);
    assertEquals(false, call(crate, "canPush"));
    set(agent(), "facing", 0);
    assertEquals("away from the wall", true, call(crate, "canPush"));
  }
}
