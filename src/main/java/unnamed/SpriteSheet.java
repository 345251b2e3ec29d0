/*
 * Reads a .frm header and draws its frames as plain boxes into the game's back buffer. load must
 * run first, and update(i) must have built frame i's image before drawFrame can draw that frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of one .frm file. Layout, little-endian: a short frame count; per frame the shorts
 * width, height, offsetX and offsetY (from the sprite's feet to the frame's top-left when facing
 * right); then the sheet's colour as an int 0xRRGGBB. Each frame is a box of its size in that
 * colour, its front (the right side) a lighter strip, so a person sees where each thing is.
 */
public class SpriteSheet
{
  public int count;
  public short[] widths;
  public short[] heights;
  public short[] offsetXs;
  public short[] offsetYs;
  private int colour;
  private Image[] images;

  public void load(String name)
  {
    GameCanvas.openResource(name);
    count = GameCanvas.readShort();
    widths = new short[count];
    heights = new short[count];
    offsetXs = new short[count];
    offsetYs = new short[count];
    for (int i = 0; i < count; i++)
    {
      widths[i] = GameCanvas.readShort();
      heights[i] = GameCanvas.readShort();
      offsetXs[i] = GameCanvas.readShort();
      offsetYs[i] = GameCanvas.readShort();
    }
    colour = GameCanvas.readInt();
    images = new Image[count];
  }

  /** Makes frame i's image. */
  public void update(int i)
  {
    Image image = Image.createImage(widths[i], heights[i]);
    Graphics g = image.getGraphics();
    g.setColor(colour);
    g.fillRect(0, 0, widths[i], heights[i]);
    // OR with 0x808080 sets the top bit of each colour channel, giving a lighter shade of the same
    // colour.
    g.setColor(colour | 0x808080);
    g.fillRect(widths[i] - 2, 0, 2, heights[i]);
    images[i] = image;
  }

  /**
   * With topLeft, (x, y) is the frame's top-left on the screen. Otherwise (x, y) is the sprite's
   * feet on the view that starts at viewTop: the offsets apply, mirrored when facing is 1.
   */
  public void drawFrame(int frame, int x, int y, int facing, boolean topLeft, int viewTop)
  {
    if (!topLeft)
    {
      // Facing 1 mirrors the offset about the feet. Example: offsetX 2 and width 10 at x 100 span
      // 102 to 112 facing right, and 88 to 98 facing left.
      x = facing == 0 ? x + offsetXs[frame] : x - (offsetXs[frame] + widths[frame]);
      y += offsetYs[frame] + viewTop;
    }
    GameCanvas.bufferGraphics.drawRegion(images[frame], 0, 0, widths[frame], heights[frame],
        facing == 0 ? 0 : 2, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
