/*
 * Shared animation runner. loadFrames reads one table into the static flagData and byteData, while
 * each sprite reads through its own frameFlagData and frameByteData. setAction or setAnimation
 * picks an animation and restarts it, tick advances it and applies the tick's step, and draw shows
 * the current tick's frame at the feet.
 */
package unnamed;

/**
 * Base of Player2 and Unit: a position (posX, posY are the feet), a facing (0 right, 1 left), an
 * action and the animation that shows it.
 *
 * An animation table (animssnd.pk holds two: the player's, then the enemies') is: a short count,
 * count little-endian int flags, an int byte count, then the bytes. For animation a,
 * flagData[a] & 0xFFFF is where its ticks start in the bytes, (flagData[a] >> 16) & 0xFF is its
 * tick count, flag 0x1000000 makes it loop, and flag 0x2000000 gives each tick 4 bytes (sheet frame,
 * x step, signed push direction, y step) instead of 1 (sheet frame).
 */
public class Sprite
{
  public static int[] flagData;
  public static byte[] byteData;

  public int posX;
  public int posY;
  public int facing;
  public int action;
  public int frame;
  public int frameTick;
  public boolean frameEnded;
  public int groundIndex = -1;
  public int spawnIndex = -1;
  public SpriteSheet spriteSheet;
  public int[] frameFlagData;
  public byte[] frameByteData;

  public static void loadFrames()
  {
    int count = GameCanvas.readShort();
    flagData = new int[count];
    GameCanvas.readInts(flagData, count);
    byteData = new byte[GameCanvas.readInt()];
    GameCanvas.readBytes(byteData);
  }

  public void setAction(int action, int animation)
  {
    this.action = action;
    setAnimation(animation);
  }

  public void setAnimation(int animation)
  {
    frame = animation;
    frameTick = 0;
    frameEnded = false;
  }

  /** Index of the current tick's data in frameByteData. */
  private int tickData()
  {
    int flags = frameFlagData[frame];
    return (flags & 0xFFFF) + ((flags & 0x2000000) != 0 ? frameTick << 2 : frameTick);
  }

  /**
   * Advances the animation one tick, sets frameEnded on its last tick (a looping one starts over
   * after it), then moves the sprite by the new tick's step.
   */
  public void tick()
  {
    int flags = frameFlagData[frame];
    // Example: a 4-tick animation has ticks 0 to 3. frameEnded turns true at 3; a looping
    // animation then goes back to 0, and a non-looping one stays on 3.
    int last = ((flags >> 16) & 0xFF) - 1;
    if (frameTick < last)
      frameTick++;
    else if ((flags & 0x1000000) != 0)
      frameTick = 0;
    frameEnded = frameTick >= last;
    update((flags & 0x2000000) != 0 ? tickData() : -1);
  }

  /** Applies the step held at data (x mirrored by facing, then y); -1 is no step. */
  public void update(int data)
  {
    if (data < 0)
      return;
    // Steps are signed bytes. The x step is mirrored for facing 1, and the y step is applied as it
    // is.
    int step = frameByteData[data + 1];
    posX += facing == 0 ? step : -step;
    posY += frameByteData[data + 3];
  }

  /** Index of the nearest platform at or below y that spans x, or -1. */
  public int findPlatform(int x, int y)
  {
    int found = -1;
    short[] p = Level.platforms;
    for (int i = 0; i < Level.platformCount; i++)
    {
      int pi = i * 3;
      // Platforms at or below are those whose y is at least the given y, since y grows downward.
      // Of those spanning x, ends included, the smallest y wins, and ties keep the first.
      if (p[pi] >= y && p[pi + 1] <= x && x <= p[pi + 2] && (found == -1 || p[pi] < p[found * 3]))
        found = i;
    }
    return found;
  }

  public void draw()
  {
    // The frame number is the first byte of the tick's data in either layout; 24 places the feet
    // below the top bar.
    spriteSheet.drawFrame(frameByteData[tickData()], posX - GameCanvas.level.cameraX,
        posY - GameCanvas.level.cameraY, facing, false, 24);
  }
}
