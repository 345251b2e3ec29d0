/*
 * Drives one enemy unit that reacts to the player held in target. update advances a per-unit tick
 * and finishes any animation-locked action. It then calls scanAhead to set alerted, and either
 * patrols between its bounds or turns, shoots or strikes at close range. setAction maps each
 * action number to an animation frame by kind and fires the side effects of starting that action.
 * die pushes the unit out of walls and starts action 4. spawn and resetPosition restore the start
 * state. Action 9 waits out reviveDelay before a revival. Level and GameCanvas supply the shared
 * map, units and camera.
 */
package unnamed;

public final class Unit extends Sprite
{
  public static SpriteSheet sheet;
  public static int[] frameFlags;
  public static byte[] frameBytes;
  public int startX;
  public int startY;
  public int startDir;
  public int leftBound;
  public int rightBound;
  public byte kind;
  public Player2 target;
  /**
   * phase is 0 right after a kind 1 shot and 1 otherwise, so a kind 1 unit fires at frameTick 1
   * only if the previous update did not fire.
   */
  public int phase = 0;
  public int lastStopTick;
  public int idleLimit;
  public int lastTick;
  public int waitLimit;
  public int deathTick;
  public int reviveDelay;
  public boolean alerted;
  public boolean hasRespawn;
  public boolean foundHidden;
  public int reviveCount;
  public int maxRevives;
  /**
   * Patrol limits, taken from Level.spawnData or set to 40 px either side of the start position.
   */
  public short minX;
  public short maxX;
  public int tick;
  public int lastSeenTick;
  public int active;

  /**
   * Each unit copies the shared static sheet and frame tables, so these must be set before
   * construction. target is bound only when a level exists.
   */
  public Unit()
  {
    spriteSheet = sheet;
    frameFlagData = frameFlags;
    frameByteData = frameBytes;

    if (GameCanvas.level != null)
      target = Level.player;
  }

  /**
   * Walking is refused near the patrol edge ahead, or when a type 6 object on the same row
   * overlaps the 8 px ahead. It is also refused near a type 9 exit whose y lies from 0 to 20 below
   * posY. At an exit, the unit also turns around when it has not seen the target for over 10
   * ticks.
   */
  private boolean isPathClear()
  {
    // Facing 0 moves toward maxX and facing 1 toward minX, so only the edge ahead counts. For
    // example, maxX 140, facing 0 and posX 136 is blocked.
    if (((posX < this.maxX - 4) || (this.facing != 0)) && ((posX > this.minX + 4) || (this.facing != 1)))
    {
      for (int i = 0; i < Level.objectCount; i++)
      {
        MapObject mapObject;
        if (((mapObject = Level.objects[i]).type == 6) && (mapObject.y == posY))
        {
          if ((this.facing == 0) && (posX + 8 >= mapObject.x - 4) && (posX <= mapObject.x + 4))
            return false;
          if ((this.facing == 1) && (posX >= mapObject.x - 4) && (posX - 8 <= mapObject.x + 4))
            return false;
        }
      }
      for (int i = 0; i < Level.exitCount; i++)
      {
        MapObject mapObject;
        if (((mapObject = Level.exits[i]).type == 9) && (mapObject.y <= posY) && (mapObject.y >= posY - 20))
        {
          if ((this.facing == 0) && (posX + 8 >= mapObject.x - 14) && (posX <= mapObject.x + 14))
          {
            if (this.tick - this.lastSeenTick > 10)
              this.facing = 1;
            return false;
          }if ((this.facing == 1) && (posX >= mapObject.x - 14) && (posX - 8 <= mapObject.x + 14))
          {
            if (this.tick - this.lastSeenTick > 10)
              this.facing = 0;
            return false;
          }
        }
      }
      return true;
    }
    return false;
  }

  public final void setAction(int newAction, int animation)
  {
    // A blocked walk becomes idle (0). A walk while already walking only advances the animation
    // and skips every side effect below.
    if (newAction == 2)
    {
      if (!isPathClear())
      {
        this.action = 0;
        newAction = 0;
      }
      else if (this.action == 2)
      {
        super.tick();
        return;
      }

    }

    // Actions 4, 5, 9 and 10 mark the unit inactive. Inactive units are skipped by isBlockedByAlly
    // and die.
    this.active = ((newAction != 4) && (newAction != 10) && (newAction != 9) && (newAction != 5) ? 1 : 0);

    // Marks when the unit stopped, so update can measure idleLimit.
    if (newAction == 8)
      this.lastStopTick = this.tick;

    // Kind 2 fires at the start of action 3, while kinds 0 and 1 fire later from update. lastTick
    // restarts the waitLimit cool-down.
    if (newAction == 3)
    {
      if (this.kind == 2)
        spawnBullet();
      this.lastTick = this.tick;
    }

    if (newAction == 7)
    {
      int dx = posX - this.target.posX;
      if (dx < 0)
        dx = -dx;
      int dy = posY - this.target.posY;

      // Both axes must be under 24, except that a target whose posY is larger counts up to 27
      // vertically.
      if (dy < 0)
      {
        if ((dx < 24) && (-dy < 28))
          this.target.die();
      }
      else if ((dx < 24) && (dy < 24))
        this.target.die();

      this.lastTick = this.tick;
    }

    // The frame equals the action number, except that action 8 reuses frame 0. Kind 1 adds 9 and
    // kind 2 adds 18. For example, kind 1 in action 7 with posY 100 and target posY 90 gives 7 + 9
    // + 1 = 17.
    int frame = newAction == 8 ? 0 : newAction;

    if (this.kind == 1)
    {
      frame += 9;
      if ((newAction == 7) && (posY - this.target.posY > 7))
        frame += 1;
    }
    else if (this.kind == 0)
    {
      if ((newAction == 7) && (posY - this.target.posY > 7))
        frame++;
    }
    else if (this.kind == 2)
    {
      frame += 18;
    }

    super.setAction(newAction, frame);
  }

  /**
   * -20 makes both cool-downs read as expired once tick restarts at 0. update also reads lastTick
   * -20 as "has not attacked yet".
   */
  private void resetPosition()
  {
    posX = this.startX;
    posY = this.startY;
    this.facing = this.startDir;

    this.lastTick = -20;
    this.lastSeenTick = -20;
    this.alerted = false;
    this.foundHidden = false;
    this.tick = 0;
    this.active = 1;
  }

  public final void spawn()
  {
    resetPosition();
    this.reviveCount = 0;

    // spawnData holds three shorts per spawn. Entries 1 and 2 are the limits, so index 2 reads
    // entries 7 and 8.
    if (this.spawnIndex != -1)
    {
      this.minX = Level.spawnData[(this.spawnIndex * 3 + 1)];
      this.maxX = Level.spawnData[(this.spawnIndex * 3 + 2)];
    }
    else
    {
      this.minX = ((short)(posX - 40));
      this.maxX = ((short)(posX + 40));
    }

    // Units with hasRespawn start out dead in action 9 and appear only after update revives them.
    if (this.hasRespawn)
    {
      this.deathTick = this.tick;
      this.action = 9;
    }
    else
    {
      setAction(0, -1);
    }
  }

  private void spawnBullet()
  {
    // Muzzle point by kind, mirrored horizontally by facing.
    int bulletY = this.kind == 2 ? posY - 22 : this.kind == 1 ? posY - 19 : posY - 23;
    int bulletX;
    if (this.facing == 0)
      bulletX = this.kind == 2 ? posX + 25 : posX + 8;
    else
      bulletX = this.kind == 2 ? posX - 25 : posX - 8;

    GameCanvas.level.spawnEnemyShot(bulletX, bulletY, this.facing);
  }

  /**
   * Recomputes alerted on every call. It stops early when the target is hidden and unseen for over
   * 10 ticks, or when posY is outside the band from hitTop to hitBottom + 40. It also stops when
   * the current frame is not fully inside the 208 by 164 view.
   */
  private void scanAhead()
  {
    int distance = this.target.posX - posX;
    if (distance < 0)
      distance = -distance;

    // Kind 2 sees 32 px further: a target 100 px away counts as 68, which is within the 85 px
    // limit.
    if ((distance > 85) && (this.kind == 2))
      distance -= 32;
    this.alerted = false;

    if (((this.target.hidden) && (this.tick - this.lastSeenTick > 10)) || (posY < this.target.hitTop) || (posY - 40 > this.target.hitBottom))
      return;
    int base = frameFlagData[this.frame] & 0xFFFF;
    byte frame;
    // Flag 0x2000000 means four bytes per animation tick, so the frame index is at base +
    // frameTick * 4. Otherwise there is one byte per tick.
    if ((frameFlagData[this.frame] & 0x2000000) != 0)
    {
      frame = frameByteData[(base + (this.frameTick << 2))];
    }
    else
    {
      frame = frameByteData[(base + this.frameTick)];
    }

    int frameWidth = this.spriteSheet.widths[frame];
    int frameHeight = this.spriteSheet.heights[frame];
    int screenX = posX - GameCanvas.level.cameraX;
    // When facing 1 the frame is mirrored, so its left edge lies offset plus width to the left of
    // screenX.
    int left = this.facing == 0 ? screenX + this.spriteSheet.offsetXs[frame] : screenX - (this.spriteSheet.offsetXs[frame] + frameWidth);
    int top = posY - GameCanvas.level.cameraY + this.spriteSheet.offsetYs[frame];

    // only react while the current frame is fully on screen
    if (left < 0)
      return;
    if (left + frameWidth >= 208)
      return;
    if (top + frameHeight < 0)
      return;
    if (top >= 164)
      return;
    // A target within 3 px counts as seen at once, with no line-of-sight test.
    if (distance <= 3)
    {
      this.alerted = true;
      return;
    }

    // A unit in action 4 within 40 px on the same row alerts this one and turns it toward the
    // target.
    Unit[] units = Level.npcs;
    int unitCount = Level.npcCount;

    for (int u = 0; u < unitCount; u++)
    {
      Unit other = units[u];
      if (posY == other.posY)
      {
        int gap = other.posX - posX;
        if (gap < 0)
          gap = -gap;
        if ((gap <= 40) && (other.action == 4))
        {
          if ((this.facing == 0) && (this.target.posX < posX))
            this.facing = 1;
          else if ((this.facing == 1) && (this.target.posX > posX))
            this.facing = 0;

          this.alerted = true;
          this.lastSeenTick = this.tick;
          return;
        }
      }
    }
    if (distance > 85) {
      return;
    }
    if (((this.target.posX >= posX) && (this.facing == 0)) || ((this.target.posX <= posX) && (this.facing == 1)))
    {
      // The sight line runs at the target's hitTop when hitTop >= posY - 15, otherwise at posY -
      // 25.
      int lineY = this.target.hitTop >= posY - 15 ? this.target.hitTop : posY - 25;

      int fromX = posX;
      int toX = this.target.posX;

      if (this.target.posX < posX)
      {
        fromX = this.target.posX;
        toX = posX;
      }

      short[] solids = Level.walls;
      int solidCount = Level.wallCount;

      // look for a wall standing between this unit and the target
      int n;
      // walls hold four shorts each: x, top, bottom and a side flag used by die. The loop stops at
      // the first wall whose x lies between fromX and toX and whose span covers lineY, so n ==
      // solidCount means the line is clear.
      for (n = 0; 
        (n < solidCount) && ((solids[(n * 4 + 1)] > lineY) || (lineY > solids[(n * 4 + 2)]) || (fromX > solids[(n * 4)]) || (solids[(n * 4)] > toX)); 
        n++) {}

      if (n == solidCount)
      {
        this.alerted = true;
        this.lastSeenTick = this.tick;
      }
    }
    else if (this.tick - this.lastSeenTick < 10)
    {
      this.alerted = true;
      this.lastSeenTick = this.tick;
    }
  }

  /**
   * Returns true when another active unit on the same row stands between this one and the target.
   * When the target is in action 5, or in 24 returning to 5, the span reaches 80 px past the
   * target.
   */
  private boolean isBlockedByAlly()
  {
    Unit[] units = Level.npcs;
    int unitCount = Level.npcCount;

    for (int j = 0; j < unitCount; j++)
    {
      Unit other = units[j];

      if ((posY == other.posY) && (other.active != 0) && (other != this))
      {
        int from = posX;
        int to = this.target.posX;
        if ((this.target.action == 5) || ((this.target.action == 24) && (this.target.returnState == 5)))
          to += 80;

        if (this.facing != 0)
        {
          from = this.target.posX;
          to = posX;
          if ((this.target.action == 5) || ((this.target.action == 24) && (this.target.returnState == 5)))
            from -= 80;
        }

        if ((other.posX >= from) && (other.posX <= to))
          return true;
      }
    }
    return false;
  }

  public final void update()
  {
    // Actions 10 and 11 freeze this unit. Target actions 35 and 28 freeze every unit.
    if ((this.action == 10) || (this.action == 11))
    {
      return;
    }if ((this.target.action == 35) || (this.target.action == 28)) {
      return;
    }
    this.tick += 1;
    switch (this.action)
    {
    case 1:
      super.tick();

      if (this.frameEnded)
      {
        this.facing = (1 - this.facing);
        setAction(0, -1);
      }

      return;
    case 3:
      super.tick();

      if (this.kind == 0)
      {
        if (this.frameTick == 3)
          spawnBullet();
      }
      else if (this.kind == 1)
      {
        if ((this.frameTick == 1) && (this.phase == 1))
        {
          spawnBullet();
          this.phase = 0;
        }
        else
        {
          this.phase = 1;
        }

      }

      if (this.frameEnded)
        setAction(0, -1);

      return;
    case 4:
    case 5:
      super.tick();

      if (this.frameEnded)
      {
        // With maxRevives 0 death is final (10). Otherwise case 9 below waits for a revival.
        if (this.maxRevives == 0)
        {
          this.action = 10;
        }
        else
        {
          this.deathTick = this.tick;
          this.action = 9;
        }
      }
      return;
    case 6:
      if (((this.facing == 0) && (this.target.posX < posX)) || ((this.facing != 0) && (this.target.posX >= posX)))
      {
        this.facing = (1 - this.facing);
      }
      super.tick();

      if (this.frameEnded)
        this.action = 0;

      return;
    case 7:
      super.tick();

      if (this.frameEnded)
        setAction(0, -1);
      // Unlike the other cases, action 7 and uncased actions such as 0, 2 and 8 go on to the
      // sensing logic below.
      break;
    case 9:
      // A revival needs a nonzero reviveDelay, the delay elapsed and revives left. For example,
      // deathTick 50 with reviveDelay 30 revives at tick 80.
      if ((this.reviveDelay != 0) && (this.tick - this.deathTick >= this.reviveDelay) && (this.reviveCount < this.maxRevives))
      {
        resetPosition();
        this.reviveCount += 1;
        setAction(0, -1);
      }
      return;
    default:
      break;
    }

    // The unit plays action 6 only on the update where it first becomes alerted.
    boolean wasAlerted = this.alerted;

    scanAhead();

    if (!this.alerted)
    {
      if (this.action == 8)
      {
        // With an idleLimit of 0 the unit stays put and only turns back to startDir.
        if (this.idleLimit == 0)
        {
          if (this.facing != this.startDir)
          {
            this.facing = this.startDir;
            setAction(0, -1);
          }
          return;
        }
        if (this.tick - this.lastStopTick <= this.idleLimit)
          return;
        // Kind 2 plays action 1, and case 1 flips its facing when that animation ends.
        if (this.kind == 2)
        {
          setAction(1, -1);
          return;
        }
        this.facing = (1 - this.facing);
        setAction(0, -1);
        return;
      }

      if (this.facing == 0)
      {
        if ((posX >= this.rightBound) || (posX >= this.maxX - 4))
        {
          setAction(8, -1);
          return;
        }
      }
      else if ((posX <= this.leftBound) || (posX <= this.minX + 4))
      {
        setAction(8, -1);
        return;
      }

      setAction(2, -1);
      return;
    }

    if (((this.target.posX < posX) && (this.facing == 0)) || ((this.target.posX >= posX) && (this.facing != 0)))
    {
      this.facing = (1 - this.facing);
    }

    if (!wasAlerted)
    {
      this.lastTick = this.tick;
      setAction(6, -1);
      return;
    }
    // While the target is in action 27, the unit only idles.
    if (this.target.action == 27)
    {
      setAction(0, -1);
      return;
    }

    int distance = posX - this.target.posX;
    if (distance < 0)
      distance = -distance;

    // Kind 0 and kind 1 units close in on a higher, falling or hidden target at least 24 px
    // away. They do so only when no type 1 object on this row lies within 24 px of the span.
    if ((this.kind != 2) && (((this.target.action == 5) && (posY < this.target.posY + 15)) || (posY < this.target.posY - 10) || (this.target.hidden)) && (distance >= 24))
    {
      int fromX = this.facing == 1 ? this.target.posX : posX;
      int toX = this.facing == 1 ? posX : this.target.posX;
      if (isBlockedByAlly())
        return;

      MapObject[] mapObjects = Level.objects;
      int mapObjectCount = Level.objectCount;

      int n;
      for (n = 0; 
        (n < mapObjectCount) && ((mapObjects[n].y != posY) || (mapObjects[n].type != 1) || (mapObjects[n].x - 24 > toX) || (mapObjects[n].x + 24 < fromX)); 
        n++) {}

      if (n == mapObjectCount)
      {
        setAction(2, -1);
        return;
      }
    }

    // Attacks once waitLimit ticks have passed since lastTick. It also attacks at once when
    // lastTick is still -20, unless the target is in action 16.
    if (((this.target.action != 16) && (this.lastTick == -20)) || (this.tick - this.lastTick >= this.waitLimit))
    {
      if (isBlockedByAlly())
        setAction(0, -1);
      else if (distance >= 24)
        setAction(3, -1);
      else if ((distance <= 24) && (this.kind != 2) && (this.action != 7))
        if ((this.target.hidden) && (!this.foundHidden))
        {
          this.foundHidden = true;
          this.lastTick = this.tick;
          setAction(6, -1);
        }
        else
        {
          setAction(7, -1);
        }
    }
  }

  /**
   * Each wall the unit overlaps pushes it out: flag 0 puts its right edge at wallX - 1, otherwise
   * its left edge at wallX + 1. For example, posX 100, wallX 110 and flag 0 give posX 93.
   */
  public final void die()
  {
    if (this.active == 0) {
      return;
    }
    short[] solids = Level.walls;
    int solidCount = Level.wallCount;

    for (int i = 0; i < solidCount; i++)
    {
      int j = i << 2;
      short wallX = solids[j];
      short wallTop = solids[(j + 1)];
      short wallBottom = solids[(j + 2)];

      // Overlap means the wall spans some y in posY - 9 to posY and its x is within 16 px of posX.
      if ((wallTop <= posY) && (wallBottom >= posY - 10 + 1) && (posX - 16 <= wallX) && (wallX <= posX + 16))
        if (Level.walls[(j + 3)] == 0)
          posX += wallX - 1 - (posX + 16);
        else
          posX += wallX + 1 - (posX - 16);
    }

    setAction(4, -1);
  }

  public final void draw()
  {
    // Dead units waiting in action 9 are not drawn.
    if (this.action == 9) {
      return;
    }
    if (this.action == 6)
    {
      // Two red marks are drawn above the unit while it is in action 6.
      GameCanvas.bufferGraphics.setColor(0xFF0000);
      // A 2x5 bar 15 px above posY and a 2x2 dot 8 px above it, both relative to the camera.
      GameCanvas.bufferGraphics.fillRect(posX - GameCanvas.level.cameraX - 2, posY - 35 - GameCanvas.level.cameraY + 20, 2, 5);
      GameCanvas.bufferGraphics.fillRect(posX - GameCanvas.level.cameraX - 2, posY - 35 - GameCanvas.level.cameraY + 27, 2, 2);
    }

    super.draw();

    // Only kind 2 draws an extra frame from the same sheet over its body.
    if (this.kind != 2)
    {
      return;
    }

    int screenX = posX - GameCanvas.level.cameraX;
    int screenY = posY - GameCanvas.level.cameraY;

    // The extra frame is nudged 1 px toward the facing side during actions 3 and 11.
    if ((this.action == 3) || (this.action == 11))
    {
      if (this.facing == 0)
        screenX++;
      else {
        screenX--;
      }
    }
    int frame;
    int drawY;
    switch (this.action)
    {
    case 1:
    case 11:
      return;
    case 5:
    case 9:
    case 10:
      frame = 45; drawY = screenY;
      break;
    case 4:
      // While dying, the extra frame steps through 49 onward with the animation tick.
      frame = 49 + this.frameTick; drawY = screenY - 13;
      break;
    case 2:
    case 3:
    case 6:
    case 7:
    case 8:
    default:
      frame = 49; drawY = screenY - 13;
    }

    this.spriteSheet.drawFrame(frame, screenX, drawY, this.facing, false, 24);
  }
}
