/*
 * Test helper that boots the game in MicroEmulator once, then lets tests press keys, wait for
 * conditions, and read, write or call game members by name through reflection. start must come
 * first, because every lookup goes through the MIDlet class loader it records. Keys go through the
 * device's input method, with a 120 ms pause after each change so the game's frames can see it.
 * waitFor polls a Condition for up to about 10 s.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game once per test JVM in MicroEmulator, headless, as the README's start command
 * does, and works it by its keys. The game's classes live in the emulator's MIDlet class loader,
 * so their state is read through reflection.
 */
public final class Emulator
{
  private static ClassLoader loader;

  public static synchronized void start() throws Exception
  {
    // A recorded loader marks a started emulator, so later calls return at once; synchronized
    // keeps two threads from starting it twice.
    if (loader != null)
      return;
    Headless.main(new String[] { "--appclasspath", "target/classes", "--rms", "memory", "--resizableDevice",
        "208", "211", "--propertiesjad", "wwii.jad", "unnamed.CMIDlet" });
    // Waits up to 200 times 50 ms, about 10 s, for the MIDlet to appear.
    for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++)
      Thread.sleep(50);
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    waitFor("main menu", () -> state() == 3);
  }

  public static Class<?> type(String name) throws Exception
  {
    // Passing true initialises the class, running its static initialisers if they have not run
    // yet.
    return Class.forName("unnamed." + name, true, loader);
  }

  private static Field field(Class<?> type, String name) throws Exception
  {
    // Searches the class and then its superclasses, so Sprite's fields such as posX are found from
    // an object of a subclass. The first match by name wins.
    for (Class<?> c = type; c != null; c = c.getSuperclass())
      for (Field f : c.getDeclaredFields())
        if (f.getName().equals(name))
        {
          f.setAccessible(true);
          return f;
        }
    throw new NoSuchFieldException(name);
  }

  /** A static field of a game class, or a field of a game object. */
  public static Object get(Object owner, String name)
  {
    try
    {
      // A String owner names a game class and means a static field; any other owner is an
      // instance.
      if (owner instanceof String)
        return field(type((String) owner), name).get(null);
      return field(owner.getClass(), name).get(owner);
    }
    catch (Exception e)
    {
      // Reflection failures are rethrown unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  public static int num(Object owner, String name)
  {
    return ((Number) get(owner, name)).intValue();
  }

  public static boolean flag(Object owner, String name)
  {
    return (Boolean) get(owner, name);
  }

  public static void set(Object owner, String name, Object value)
  {
    try
    {
      if (owner instanceof String)
        field(type((String) owner), name).set(null, value);
      else
        field(owner.getClass(), name).set(owner, value);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /** Calls a method (private ones too) of a game class (its name) or object, on the game's thread. */
  public static Object call(Object owner, String name, Object... args) throws Exception
  {
    Class<?> type = owner instanceof String ? type((String) owner) : owner.getClass();
    for (Class<?> c = type; c != null; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
        {
          m.setAccessible(true);
          Object target = owner instanceof String ? null : owner;
          Object[] result = new Object[1];
          Throwable[] error = new Throwable[1];
          CountDownLatch done = new CountDownLatch(1);
          ((Display) get("CMIDlet", "display")).callSerially(() -> {
            try
            {
              result[0] = m.invoke(target, args);
            }
            catch (Throwable e)
            {
              error[0] = e;
            }
            done.countDown();
          });
          if (!done.await(5, TimeUnit.SECONDS))
            throw new AssertionError("the game's thread did not run " + name);
          // Failures come back on the test thread. An exception thrown by the method itself
          // arrives wrapped in InvocationTargetException, as Method.invoke does.
          if (error[0] instanceof Exception)
            throw (Exception) error[0];
          if (error[0] != null)
            throw (Error) error[0];
          return result[0];
        }
    throw new NoSuchMethodException(name);
  }

  public static Object game()
  {
    return get("CMIDlet", "gameEngine");
  }

  public static Object agent()
  {
    return get("GameCanvas", "agent");
  }

  public static int state()
  {
    return num("GameCanvas", "state");
  }

  private static J2SEButton button(String name)
  {
    for (Object o : DeviceFactory.getDevice().getButtons())
      if (((J2SEButton) o).getName().equals(name))
        return (J2SEButton) o;
    throw new IllegalArgumentException(name);
  }

  private static J2SEInputMethod input()
  {
    return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
  }

  /** Presses a key (a button name: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 0-9, ASTERISK, POUND). */
  public static void hold(String name) throws Exception
  {
    input().buttonPressed(button(name), '\0');
    // The 120 ms sleep after each press and release gives the game time to see the change.
    Thread.sleep(120);
  }

  public static void release(String name) throws Exception
  {
    input().buttonReleased(button(name), '\0');
    Thread.sleep(120);
  }

  public static void press(String... names) throws Exception
  {
    for (String name : names)
    {
      hold(name);
      release(name);
    }
  }

  public interface Condition
  {
    boolean holds() throws Exception;
  }

  public static void waitFor(String what, Condition condition) throws Exception
  {
    // Tries 400 times, 25 ms apart, which is about 10 s, before failing with the game's state in
    // the message.
    for (int i = 0; i < 400; i++)
    {
      if (condition.holds())
        return;
      Thread.sleep(25);
    }
    throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
  }
}
