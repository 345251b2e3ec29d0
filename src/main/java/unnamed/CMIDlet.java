/*
 * Starts the game and applies purchase results to it. The constructor takes a code from the
 * superclass and derives userCode and the isOperator02 flag. It also records the instance and the
 * display. startApp builds one GameCanvas, runs it on its own thread and shows it. The two a
 * overrides act on the shared state field: a(int) either shows the scrolling prompt and saves the
 * config, or fills ammo slot 1 and sets mode 1. a() returns to the main menu. unlockFullVersion
 * sets state 2. Both overrides do nothing until startApp has built gameEngine.
 */
package unnamed;

import com.cv.sms.SmsApiMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CMIDlet extends SmsApiMIDlet
{
  public static CMIDlet instance;
  public static Display display;
  public static GameCanvas gameEngine = null;
  public static String userCode;
  public static final String[] smsPorts = { "612345,", "312345," };
  public static int isOperator02 = 0;
  public static boolean promptHidden = true;
  public static boolean fullVersion = false;
  public static final String[] promptTexts = { "敬爱的用户，本游戏试用已经结束，按确认键购买正式版，收费3元，每次1元共发送3次。一次性收取，无其他费用。", "按确认键可获得威力强大的冲锋枪一把，本次收费2元，无其他费用。", "按确认可使战士复活，继续游戏！本次收费2元，无其他费用。", "按数字９键购买重型武器。        ", "按“９”键可复活。", "敬爱的用户，本游戏试用已经结束，按确认键购买正式版，收费3元。一次性收取，无其他费用。" };
  /**
   * Chooses the branch in a(int) and a(): 0 and 1 select cases there, and unlockFullVersion sets
   * 2.
   */
  public static int state = 0;
  /**
   * Left x of the scrolling prompt text. drawScrollingPrompt moves it one pixel left per call and
   * resets it past the box's right edge.
   */
  public static int promptX = 208;
  public static Font promptFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static int promptLineHeight = promptFont.getHeight();

  public CMIDlet()
  {
    userCode = super.n;

    if (userCode == null)
      userCode = "";
    // The flag is 1 when "02" appears anywhere in the code. The null check above keeps indexOf
    // from throwing.
    isOperator02 = userCode.indexOf("02") >= 0 ? 1 : 0;
    // The suffix is added after the flag test, so it cannot change isOperator02.
    userCode = (userCode + ",1," + "000");

    super.p = false;
    a(":5000");
    a("sms://10660000", null);

    instance = this;
    display = Display.getDisplay(this);
  }

  public void startApp()
  {
    super.startApp();

    // On a restart the existing canvas is shown again rather than building a second canvas and
    // thread.
    if (gameEngine == null)
    {
      gameEngine = new GameCanvas();
      new Thread(gameEngine).start();
    }
    display.setCurrent(gameEngine);
  }

  public void pauseApp()
  {
    super.pauseApp();
  }

  public void destroyApp(boolean unconditional)
  {
    super.destroyApp(unconditional);
    // Music stops after the superclass cleanup and before notifyDestroyed ends the app.
    GameCanvas.stopMusic();
    notifyDestroyed();
  }

  public final void a(int code)
  {
    // Before startApp has built the canvas there is nothing to update, and the superclass a() is
    // skipped too.
    if (gameEngine == null)
      return;

    switch (state)
    {
    case 0:
      promptHidden = false;
      GameCanvas.saveConfig();
      break;
    case 1:
      GameCanvas.agent.ammo[1] = GameCanvas.agent.limits[1];
      GameCanvas.agent.hasKey = true;
      GameCanvas.topBarDirty = true;
      // Only a switch out of mode 0 clears GameCanvas.key.
      if (GameCanvas.agent.mode == 0)
      {
        GameCanvas.key = 0;
        GameCanvas.topBarDirty = true;
      }
      GameCanvas.agent.mode = 1;
    }

    super.a();
  }

  public final void a()
  {
    if (gameEngine == null)
      return;

    switch (state)
    {
    // No break: state 0 hides the prompt and then falls into the state 2 menu return. State 1 does
    // nothing here.
    case 0:
      promptHidden = true;
    case 2:
      gameEngine.showMainMenu();
      gameEngine.render();
    }

    super.a();
  }

  public static void unlockFullVersion()
  {
    state = 2;
    fullVersion = true;
    GameCanvas.keyPending = true;
  }

  public static void drawScrollingPrompt(Graphics graphics, int x, int y, int width, int height)
  {
    if (promptHidden)
      return;

    Font savedFont = graphics.getFont();
    graphics.setFont(promptFont);

    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();

    // The caller's clip is saved first and restored at the end, so the text stays inside the box
    // and later drawing is unaffected.
    graphics.setClip(x, y, width, height);
    graphics.setColor(231, 211, 132);
    graphics.drawString(promptTexts[3], promptX, y, Graphics.TOP | Graphics.LEFT);

    // scroll leftwards and wrap back to the right edge once fully out of view
    promptX -= 1;

    // Wraps once the text's right end passes the box's left edge. For example, with x 0, width 208
    // and text width 100, promptX resets to 208 when it reaches -101.
    if (promptX + promptFont.stringWidth(promptTexts[3]) < x)
      promptX = (x + width);
    graphics.setFont(savedFont);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
