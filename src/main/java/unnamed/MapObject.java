/*
 * A mutable map thing. Level reads and resets its type, x, y and data; crates are tested against
 * Level's walls and moved one pixel at a time.
 */
package unnamed;

/**
 * A thing on the map. Exits: 0 lever (data: index of the object it opens; 13 once used), 7 hiding
 * spot (18 once used), 9 turns a patrolling enemy. Objects: 8 rope (data: top << 16 | bottom, y
 * its end), 6 crate (stops patrols, pushed by the player), 1 sandbags (enemies don't close in
 * across them), 2 door (blocks the way; 14 once a lever has opened it), 99 nothing (it only carries
 * the level point of its index).
 */
public class MapObject
{
  public int type;
  public int x;
  public int y;
  public int data;

  /**
   * A crate (16 px wide, x its centre) moves while no wall stands in the span it would take 1 px
   * further the way the player faces.
   */
  public boolean canPush()
  {
    // Example: crate x 100 facing right gives the span 93 to 109. A wall at x 105 with top 120 and
    // bottom 160 then blocks a crate at y 149, because the crate's span from y - 15 to y meets it.
    int left = x - 8 + (GameCanvas.agent.facing == 0 ? 1 : -1);
    for (int i = 0; i < Level.wallCount; i++)
    {
      int wi = i << 2;
      if (left <= Level.walls[wi] && Level.walls[wi] <= left + 16 && Level.walls[wi + 1] <= y
          && Level.walls[wi + 2] >= y - 15)
        return false;
    }
    return true;
  }

  public void push(int dir)
  {
    x += dir;
  }
}
