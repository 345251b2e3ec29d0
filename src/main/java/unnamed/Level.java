/*
 * Holds the loaded level in static arrays shared with Sprite and MapObject, and runs it one frame
 * at a time. loadLevel reads the level file in a fixed order and keeps copies of the objects,
 * exits and point kinds. It then calls reset(true), which restores those copies, rebuilds the door
 * walls and places everyone. Each frame, update ticks the player and enemies, moves the shots,
 * applies checkpoints, the finish and crate pushes, and eases the camera; draw then paints the
 * world shifted by the camera. walls holds four shorts per wall (x, top, bottom, face): the loaded
 * walls first, then the door walls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The level being played: its map, its enemies, the shots and the camera.
 *
 * A level file (level0.pk .. level4.pk) is read with GameCanvas's little-endian readers, all
 * shorts but where said:
 * widthTiles (16 px tiles); the player's startX, startY (his feet), defaultFacing;
 * a count and per wall x, top, bottom, face (1: pushes to the right, 0: to the left);
 * a count and per platform y, left, right;
 * a count and per ladder top, bottom, x;
 * a count and per object type, x, y, data (an int), and the point of the same index: left, right,
 * y (the floor), kind (3 finish, 4 and 5 checkpoints, 0 nothing yet, 255 none), flags;
 * a count and per exit type, x, y, data (an int);
 * a count and per cover zone left, right, top, bottom, type;
 * a count and per spawn entry three shorts (unused, minX, maxX);
 * a count and per enemy kind, startX, startY, startDir, leftBound, rightBound, idleLimit,
 * waitLimit, reviveDelay, hasRespawn (a byte, 1 for yes), maxRevives, spawnIndex (-1 none).
 * Object and exit y is the feet line of whoever stands at them (the floor's y - 1).
 */
public class Level
{
  public static Player2 player;
  public static short[] walls;
  public static int wallCount;
  public static short[] platforms;
  public static int platformCount;
  public static short[] ladders;
  public static MapObject[] objects;
  public static int objectCount;
  public static MapObject[] exits;
  public static int exitCount;
  public static Unit[] npcs;
  public static int npcCount;
  public static int zoneCount;
  public static short[] zoneLeft;
  public static short[] zoneRight;
  public static short[] zoneTop;
  public static short[] zoneBottom;
  public static short[] zoneType;
  public static short[] pointLeft;
  public static short[] pointRight;
  public static short[] pointY;
  public static short[] pointKinds;
  public static short[] pointNextKinds;
  public static short[] pointFlags;
  public static short[] spawnData;

  public int widthTiles;
  /**
   * Top-left of the 208 by 164 px view in world pixels. update eases it towards its target each
   * frame, and centreCamera sets it at once.
   */
  public int cameraX;
  public int cameraY;
  /** Paused time of the current level, in ms. */
  public long startTimeMs;
  /**
   * -1 while not paused; otherwise the monotonic time at which the pause began.
   */
  private long pauseStart = -1;
  /**
   * Number of walls read from the file. Door walls go after them, and wallCount counts both.
   */
  private int baseWallCount;
  private int bottomY;
  /**
   * Load-time type, x and y of each object, three ints per object, so that reset(true) can undo
   * opened doors and moved crates.
   */
  private int[] loadedObjects;
  private int[] loadedExits;
  private short[] loadedKinds;

  private static final int SHOT_SPEED = 8;
  private static final int CAMERA_SPEED = 8;
  /**
   * Up to 16 shots in parallel arrays. The first shotCount entries are live, and their order does
   * not matter because a removal swaps in the last entry.
   */
  private final int[] shotX = new int[16];
  private final int[] shotY = new int[16];
  private final int[] shotDir = new int[16];
  private final boolean[] shotByEnemy = new boolean[16];
  private int shotCount;

  private static short[] readShorts(int count)
  {
    short[] values = new short[count];
    for (int i = 0; i < count; i++)
      values[i] = GameCanvas.readShort();
    return values;
  }

  private static MapObject readObject()
  {
    MapObject object = new MapObject();
    object.type = GameCanvas.readShort();
    object.x = GameCanvas.readShort();
    object.y = GameCanvas.readShort();
    object.data = GameCanvas.readInt();
    return object;
  }

  public void loadLevel(int index)
  {
    player = GameCanvas.agent;
    // Every read below must keep the file's order; a wrong count shifts all later fields.
    GameCanvas.openResource("level" + index + ".pk");
    widthTiles = GameCanvas.readShort();
    player.startX = GameCanvas.readShort();
    player.startY = GameCanvas.readShort();
    player.defaultFacing = GameCanvas.readShort();
    baseWallCount = GameCanvas.readShort();
    // base is copied into walls only once the object count, and so the room needed for door walls,
    // is known.
    short[] base = readShorts(baseWallCount * 4);
    platformCount = GameCanvas.readShort();
    platforms = readShorts(platformCount * 3);
    // Ladders are three shorts each and their count is not kept; draw walks ladders.length in
    // steps of 3.
    ladders = readShorts(GameCanvas.readShort() * 3);
    objectCount = GameCanvas.readShort();
    objects = new MapObject[objectCount];
    pointLeft = new short[objectCount];
    pointRight = new short[objectCount];
    pointY = new short[objectCount];
    pointKinds = new short[objectCount];
    pointNextKinds = new short[objectCount];
    pointFlags = new short[objectCount];
    for (int i = 0; i < objectCount; i++)
    {
      objects[i] = readObject();
      pointLeft[i] = GameCanvas.readShort();
      pointRight[i] = GameCanvas.readShort();
      pointY[i] = GameCanvas.readShort();
      pointKinds[i] = GameCanvas.readShort();
      pointFlags[i] = GameCanvas.readShort();
    }
    exitCount = GameCanvas.readShort();
    exits = new MapObject[exitCount];
    for (int i = 0; i < exitCount; i++)
      exits[i] = readObject();
    zoneCount = GameCanvas.readShort();
    zoneLeft = new short[zoneCount];
    zoneRight = new short[zoneCount];
    zoneTop = new short[zoneCount];
    zoneBottom = new short[zoneCount];
    zoneType = new short[zoneCount];
    for (int i = 0; i < zoneCount; i++)
    {
      zoneLeft[i] = GameCanvas.readShort();
      zoneRight[i] = GameCanvas.readShort();
      zoneTop[i] = GameCanvas.readShort();
      zoneBottom[i] = GameCanvas.readShort();
      zoneType[i] = GameCanvas.readShort();
    }
    spawnData = readShorts(GameCanvas.readShort() * 3);
    npcCount = GameCanvas.readShort();
    npcs = new Unit[npcCount];
    for (int i = 0; i < npcCount; i++)
    {
      Unit unit = new Unit();
      // The kind is read as a short, and only its low 8 bits are kept.
      unit.kind = (byte) GameCanvas.readShort();
      unit.startX = GameCanvas.readShort();
      unit.startY = GameCanvas.readShort();
      unit.startDir = GameCanvas.readShort();
      unit.leftBound = GameCanvas.readShort();
      unit.rightBound = GameCanvas.readShort();
      unit.idleLimit = GameCanvas.readShort();
      unit.waitLimit = GameCanvas.readShort();
      unit.reviveDelay = GameCanvas.readShort();
      unit.hasRespawn = GameCanvas.readFlag();
      unit.maxRevives = GameCanvas.readShort();
      unit.spawnIndex = GameCanvas.readShort();
      npcs[i] = unit;
    }
    GameCanvas.closeResource();

    // Each closed door adds two walls: one for each side it is met from.
    walls = new short[(baseWallCount + 2 * objectCount) * 4];
    // The loaded walls fill the front of walls, and refresh rewrites only the slots after
    // baseWallCount. Two slots per object leave room even if every object is a closed door, so
    // addWall cannot run past the end.
    System.arraycopy(base, 0, walls, 0, base.length);
    bottomY = 0;
    // bottomY becomes the largest platform y, the lowest floor, which limits how far down the
    // camera goes; it stays 0 with no platforms.
    for (int i = 0; i < platformCount; i++)
      if (platforms[i * 3] > bottomY)
        bottomY = platforms[i * 3];
    loadedObjects = new int[objectCount * 3];
    for (int i = 0; i < objectCount; i++)
    {
      loadedObjects[i * 3] = objects[i].type;
      loadedObjects[i * 3 + 1] = objects[i].x;
      loadedObjects[i * 3 + 2] = objects[i].y;
    }
    loadedExits = new int[exitCount];
    for (int i = 0; i < exitCount; i++)
      loadedExits[i] = exits[i].type;
    loadedKinds = new short[objectCount];
    System.arraycopy(pointKinds, 0, loadedKinds, 0, objectCount);
    // reset(true) fills pointNextKinds and builds the door walls, so loadLevel must reach it
    // before any frame runs.
    reset(true);
  }

  /**
   * full restarts the level from its start, as loaded; otherwise the player comes back at the last
   * checkpoint after a death.
   */
  public void reset(boolean full)
  {
    if (full)
    {
      // Forgets any checkpoint reached; update only ever stores a point's midpoint here.
      Player2.checkpointX = -1;
      for (int i = 0; i < objectCount; i++)
      {
        objects[i].type = loadedObjects[i * 3];
        objects[i].x = loadedObjects[i * 3 + 1];
        objects[i].y = loadedObjects[i * 3 + 2];
      }
      for (int i = 0; i < exitCount; i++)
        exits[i].type = loadedExits[i];
      // Both point-kind arrays go back to the loaded kinds, since pointNextKinds is never read
      // from the file.
      System.arraycopy(loadedKinds, 0, pointKinds, 0, objectCount);
      System.arraycopy(loadedKinds, 0, pointNextKinds, 0, objectCount);
      startTimeMs = 0;
      pauseStart = -1;
      // Rebuilds the door walls from the restored types, so doors opened in the last run are
      // closed again.
      refresh(true);
    }
    // A partial reset leaves objects, exits, enemies and time as they are; only the player, the
    // shots and the camera start over.
    player.reset(full);
    if (full)
      for (int i = 0; i < npcCount; i++)
        npcs[i].spawn();
    shotCount = 0;
    centreCamera();
    GameCanvas.topBarDirty = true;
  }

  /** The pause starts: its time is left out of the level's time. */
  public void pause()
  {
    // A second call while paused keeps the first start time, so no stretch of time is counted
    // twice.
    if (pauseStart == -1)
      pauseStart = GameCanvas.getMonotonicTime();
  }

  /** The pause ends. */
  public void resume()
  {
    // Example: paused at 10000 ms and resumed at 13000 ms adds 3000 to startTimeMs. A resume with
    // no pause adds nothing.
    if (pauseStart != -1)
      startTimeMs += GameCanvas.getMonotonicTime() - pauseStart;
    pauseStart = -1;
    GameCanvas.topBarDirty = true;
  }

  /** With doors, the walls are built again: a closed door (type 2) blocks, an open one does not. */
  public void refresh(boolean doors)
  {
    if (!doors)
      return;
    // Dropping back to baseWallCount discards the door walls of the last build before the current
    // ones are added.
    wallCount = baseWallCount;
    for (int i = 0; i < objectCount; i++)
    {
      MapObject door = objects[i];
      if (door.type != 2)
        continue;
      // Two 40 px walls run from y - 40 down to the feet line y, 3 px either side of the door's x.
      // The left one (face 0) pushes back to the left whoever comes from the left, and the right
      // one (face 1) pushes to the right.
      addWall(door.x - 3, door.y - 40, door.y, 0);
      addWall(door.x + 3, door.y - 40, door.y, 1);
    }
  }

  private void addWall(int x, int top, int bottom, int face)
  {
    // wallCount is post-incremented, and the old value is shifted left by 2 to index four shorts
    // per wall.
    int wi = wallCount++ << 2;
    walls[wi] = (short) x;
    walls[wi + 1] = (short) top;
    walls[wi + 2] = (short) bottom;
    walls[wi + 3] = (short) face;
  }

  /** The camera is back on the player at once. */
  public void centreCamera()
  {
    cameraX = cameraTargetX();
    cameraY = cameraTargetY();
  }

  private int cameraTargetX()
  {
    // The player is kept 35 px from the view's left edge when facing right and 91 px from it when
    // facing left.
    int target = player.facing == 0 ? player.posX - 35 : player.posX - 91;
    // With action 24 and key 256, the target moves 100 px further the way the player faces.
    if (player.action == 24 && GameCanvas.key == 256)
      target += player.facing == 0 ? 100 : -100;
    // During action 35 the view centres on the player's door, 104 being half the 208 px width.
    if (player.action == 35)
      target = player.door.x - 104;
    // Clamped to the map. Example: widthTiles 40 is 640 px, so the target is at most 432. A result
    // below 0 becomes 0, which also decides the case of a map narrower than the view.
    if (target + 208 > widthTiles * 16)
      target = widthTiles * 16 - 208;
    return target < 0 ? 0 : target;
  }

  private int cameraTargetY()
  {
    // The feet sit 120 px below the view's top. The clamp keeps 8 px below the lowest platform at
    // the bottom of the 164 px view; for example, bottomY 300 caps the target at 144.
    int target = player.posY - 120;
    if (target + 164 > bottomY + 8)
      target = bottomY + 8 - 164;
    return target < 0 ? 0 : target;
  }

  private static int approach(int value, int target)
  {
    // Moves 8 px towards the target and snaps to it once within 8. Example: from 0 towards 20
    // gives 8, then 16, then 20.
    if (value < target - CAMERA_SPEED)
      return value + CAMERA_SPEED;
    if (value > target + CAMERA_SPEED)
      return value - CAMERA_SPEED;
    return target;
  }

  /** One frame of play. */
  public void update()
  {
    // The player, the enemies and the shots all move before the checks below, so those checks see
    // this frame's positions.
    player.tick();
    for (int i = 0; i < npcCount; i++)
      npcs[i].update();
    moveShots();

    // Checkpoints and the finish take effect while the player stands on their stretch of floor.
    if (player.action != 16 && player.action != 15)
    {
      for (int i = 0; i < objectCount; i++)
      {
        int kind = pointKinds[i];
        // Matches only when the feet are exactly on the line above the point's floor and x lies
        // inside its stretch, ends included.
        if (player.posY != pointY[i] - 1 || player.posX < pointLeft[i] || player.posX > pointRight[i])
          continue;
        if (kind == 4 || kind == 5)
        {
          // A checkpoint stores the midpoint of its stretch on that feet line. Standing there each
          // frame rewrites the same values.
          Player2.checkpointX = (pointLeft[i] + pointRight[i]) / 2;
          Player2.checkpointY = pointY[i] - 1;
          Player2.checkpointKind = kind;
        }
        else if (kind == 3)
        {
          // Action 15 also keeps this block from running again while it lasts, and break ends the
          // scan.
          player.setAction(15, 25);
          break;
        }
      }
    }

    // Walking into a crate starts a push.
    if (player.action == 2 || player.action == 3)
    {
      for (int i = 0; i < objectCount; i++)
      {
        MapObject crate = objects[i];
        // The gap between the player's front edge and the crate's near side; the crate is 16 px
        // wide around x. Example: facing right, crate x 200 and hitRight 191 give a gap of 1,
        // which is close enough. Overlaps of up to 4 px still count.
        int gap = player.facing == 0 ? crate.x - 8 - player.hitRight : player.hitLeft - (crate.x + 8);
        // Only a crate on the player's own feet line can be pushed, and the first one that fits
        // wins.
        if (crate.type == 6 && crate.y == player.posY && gap <= 1 && gap >= -4)
        {
          player.pushable = crate;
          player.setAction(25, 0);
          break;
        }
      }
    }

    // The camera eases after all the movement above, so it follows the player's new position.
    cameraX = approach(cameraX, cameraTargetX());
    cameraY = approach(cameraY, cameraTargetY());
  }

  /** The player's shot. */
  public void spawnEffect(int x, int y, int facing)
  {
    addShot(x, y, facing, false);
  }

  /** An enemy's shot. */
  public void spawnEnemyShot(int x, int y, int facing)
  {
    addShot(x, y, facing, true);
  }

  private void addShot(int x, int y, int facing, boolean byEnemy)
  {
    // With 16 shots in flight, a new shot is dropped.
    if (shotCount == shotX.length)
      return;
    shotX[shotCount] = x;
    shotY[shotCount] = y;
    // Facing 0 flies towards larger x, facing 1 towards smaller x.
    shotDir[shotCount] = facing == 0 ? 1 : -1;
    shotByEnemy[shotCount++] = byEnemy;
  }

  /** Each shot flies 8 px a frame, 1 px at a time, until it meets a wall, its target or the edge. */
  private void moveShots()
  {
    // Runs backwards because a removed shot is replaced by the last one, which has already moved
    // this frame.
    for (int i = shotCount - 1; i >= 0; i--)
    {
      // Moving 1 px at a time lets the exact-x test in shotHits catch a wall that an 8 px jump
      // would pass over.
      for (int step = 0; step < SHOT_SPEED; step++)
      {
        shotX[i] += shotDir[i];
        if (shotHits(shotX[i], shotY[i], shotByEnemy[i]))
        {
          shotCount--;
          shotX[i] = shotX[shotCount];
          shotY[i] = shotY[shotCount];
          shotDir[i] = shotDir[shotCount];
          shotByEnemy[i] = shotByEnemy[shotCount];
          break;
        }
      }
    }
  }

  private boolean shotHits(int x, int y, boolean byEnemy)
  {
    // Leaving the map ends a shot.
    if (x < 0 || x >= widthTiles * 16)
      return true;
    for (int i = 0; i < wallCount; i++)
    {
      int wi = i << 2;
      // Walls are vertical lines: the shot must be on their x with y between top and bottom, ends
      // included. Door walls count as well.
      if (walls[wi] == x && walls[wi + 1] <= y && y <= walls[wi + 2])
        return true;
    }
    if (byEnemy)
    {
      // An enemy's shot hurts only the player, and not during action 16; it passes through
      // enemies.
      if (player.action == 16 || x < player.hitLeft || x > player.hitRight || y < player.hitTop
          || y > player.hitBottom)
        return false;
      // The damage frame is stored before die is called, and the phone vibrates for 300 ms when
      // vibration is on.
      player.lastDamageTime = GameCanvas.frameCounter;
      if (GameCanvas.vibrate)
        CMIDlet.display.vibrate(300);
      player.die();
      return true;
    }
    for (int i = 0; i < npcCount; i++)
    {
      Unit unit = npcs[i];
      // A player's shot hits the first active enemy not in action 9 whose box holds the point. The
      // box reaches 6 px either side of posX and 30 px up from the feet.
      if (unit.active != 0 && unit.action != 9 && x >= unit.posX - 6 && x <= unit.posX + 6
          && y <= unit.posY && y >= unit.posY - 30)
      {
        unit.die();
        return true;
      }
    }
    return false;
  }

  /** Frame f of sheet at the world point (x, y), its top-left. */
  private void put(SpriteSheet sheet, int f, int x, int y)
  {
    // Converts world to screen by subtracting the camera and adding the 24 px top bar. topLeft is
    // true, so the sheet applies no offsets.
    sheet.drawFrame(f, x - cameraX, y - cameraY + 24, 0, true, 0);
  }

  /**
   * The play view under the top bar: generator.frm holds the things (0 crate, 1 lever, 2 used lever,
   * 3 closed door, 4 open door, 5 hiding spot, 6 used hiding spot, 7 rope end, 8 sandbags,
   * 9 checkpoint, 10 finish, 11 cover), v1.frm the map (0 floor, 1 wall, 2 rung, 3 rope), and
   * weapons.frm frame 2 a shot.
   */
  public void draw()
  {
    Graphics g = GameCanvas.bufferGraphics;
    // Clips to the play view, 208 by 164 px starting below the 24 px top bar, so nothing is
    // painted over the bar.
    g.setClip(0, 24, 208, 164);
    g.setColor(0x202838);
    g.fillRect(0, 24, 208, 164);
    SpriteSheet things = GameCanvas.sheets[0];
    SpriteSheet map = GameCanvas.sheets[2];
    // Paints back to front: cover, floors, walls, ladders, objects and points, exits, enemies, the
    // player, then shots.
    for (int i = 0; i < zoneCount; i++)
      for (int x = zoneLeft[i]; x < zoneRight[i]; x += 8)
        put(things, 11, x, zoneBottom[i] - 10);
    for (int i = 0; i < platformCount; i++)
      for (int x = platforms[i * 3 + 1]; x <= platforms[i * 3 + 2]; x += 16)
        put(map, 0, x, platforms[i * 3]);
    // Only loaded walls are painted here; doors are shown by their own frames.
    for (int i = 0; i < baseWallCount; i++)
      for (int y = walls[i * 4 + 1]; y < walls[i * 4 + 2]; y += 16)
        put(map, 1, walls[i * 4] - 1, y);
    for (int i = 0; i < ladders.length; i += 3)
      for (int y = ladders[i]; y < ladders[i + 1]; y += 6)
        put(map, 2, ladders[i + 2] - 6, y);
    for (int i = 0; i < objectCount; i++)
    {
      MapObject object = objects[i];
      // Kinds 3 to 5 get a marker 16 px above the floor at the middle of the stretch: the finish
      // frame for kind 3 and the checkpoint frame otherwise.
      if (pointKinds[i] >= 3 && pointKinds[i] <= 5)
        put(things, pointKinds[i] == 3 ? 10 : 9, (pointLeft[i] + pointRight[i]) / 2, pointY[i] - 16);
      switch (object.type)
      {
      case 8:
        // data >> 16 is the rope's top. Segments every 8 px run from there down to y, and the
        // rope's end is drawn after them.
        for (int y = object.data >> 16; y < object.y; y += 8)
          put(map, 3, object.x, y);
        put(things, 7, object.x - 3, object.y - 3);
        break;
      case 6:
        put(things, 0, object.x - 8, object.y - 15);
        break;
      case 1:
        put(things, 8, object.x - 8, object.y - 9);
        break;
      case 2:
        put(things, 3, object.x - 4, object.y - 39);
        break;
      case 14:
        put(things, 4, object.x - 4, object.y - 39);
        break;
      }
    }
    for (int i = 0; i < exitCount; i++)
    {
      MapObject exit = exits[i];
      if (exit.type == 0 || exit.type == 13)
        put(things, exit.type == 0 ? 1 : 2, exit.x - 3, exit.y - 11);
      else if (exit.type == 7 || exit.type == 18)
        put(things, exit.type == 7 ? 5 : 6, exit.x - 12, exit.y - 19);
    }
    for (int i = 0; i < npcCount; i++)
      npcs[i].draw();
    player.draw();
    for (int i = 0; i < shotCount; i++)
      put(GameCanvas.sheets[3], 2, shotX[i] - 2, shotY[i]);
    // Restores the whole 208 by 211 screen as the clip for what is drawn next.
    g.setClip(0, 0, 208, 211);
  }
}
