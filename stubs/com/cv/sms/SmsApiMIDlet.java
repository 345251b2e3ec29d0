/*
 * Stand-in for the SMS purchase SDK, which is a billing service and is not served anywhere. It holds
 * only what CMIDlet and GameCanvas call. Every purchase request is answered unpaid: the refusal
 * callback a() is called and the paid callback a(int) never is, so the trial stays in force.
 */
package com.cv.sms;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class SmsApiMIDlet extends MIDlet
{
  /** The user's code from the SDK; the stand-in has none. */
  public String n;
  public boolean p;
  /** True while no purchase screen is up. */
  public boolean o;
  public String port;
  public String address;
  private Displayable screen;

  protected void startApp()
  {
    o = true;
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public void a(String port)
  {
    this.port = port;
  }

  public void a(String address, Object unused)
  {
    this.address = address;
  }

  /** A purchase request: always answered unpaid. */
  public void a(String prompt, Displayable screen, String code, int count, int count2)
  {
    this.screen = screen;
    o = false;
    a();
  }

  /** Paid callback. */
  public void a(int code)
  {
    endRequest();
  }

  /** Refusal callback. */
  public void a()
  {
    endRequest();
  }

  private void endRequest()
  {
    o = true;
    Display display = Display.getDisplay(this);
    if (screen != null && display.getCurrent() != screen)
      display.setCurrent(screen);
  }
}
