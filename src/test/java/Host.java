import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.UIFactory;

/**
 * Runs the Tank MIDlet in MicroEmulator's headless host, as its launcher starts it, and steps the
 * game canvas one frame at a time with the game thread stopped.
 */
final class Host {
  /** Every Canvas the device has built a UI for */
  static final Vector canvases = new Vector();
  static Tank tank;
  static TankCanvas game;

  private static Image screen;

  /** Starts the host once, with the launcher current. */
  static synchronized void init() throws Exception {
    // Headless.main sets Common's instance, so non-null means the host is already running.
    if (get(Common.class, null, "instance") != null)
      return;
    // MIDlet classes load through the system class loader, so the Tank the host runs is the class
    // these tests cast to.
    Headless.main(new String[] {"--appclassloader", "system"});
    // An off-screen paint target the size of the emulated screen, 176 by 220.
    screen = Image.createImage(176, 220);
    Object device = DeviceFactory.getDevice();
    // The device's UI factory is wrapped so every canvas it builds a UI for is recorded before the
    // call is forwarded.
    Field ui = field(device.getClass(), "ui");
    final Object real = ui.get(device);
    ui.set(device, Proxy.newProxyInstance(Host.class.getClassLoader(), new Class[] {UIFactory.class},
      (proxy, m, args) -> {
        if (m.getName().equals("createCanvasUI"))
          canvases.addElement(args[0]);
        return m.invoke(real, args);
      }));
  }

  /** Starts a MIDlet class the way the host's launcher does; startApp runs on this thread. */
  static MIDlet launch(Class c) throws Exception {
    init();
    // The previous game thread is stopped so it can't paint over the new launch.
    if (game != null)
      stop();
    // startMidlet is private, so it is reached by reflection.
    Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
    start.setAccessible(true);
    start.invoke(get(Common.class, null, "instance"), c, MIDletBridge.getMIDletAccess());
    return MIDletBridge.getCurrentMIDlet();
  }

  /** A new Tank, played through its splash and intro up to the main menu. */
  static List menu() throws Exception {
    tank = (Tank) launch(Tank.class);
    game = Tank.game;
    // Up to 40 seconds for splash and intro; on timeout the current screen is returned, List or
    // not.
    long end = System.currentTimeMillis() + 40000;
    while (!(current() instanceof List) && System.currentTimeMillis() < end)
      Thread.sleep(50);
    return (List) current();
  }

  /** Starts stage n with 3 lives through a running Tank, then stops its thread past the stage intro. */
  static void stage(int n) throws Exception {
    // Relaunches when no Tank ran yet or another MIDlet has become current, such as after an exit.
    if (tank == null || !alive())
      menu();
    game.stage = n;
    game.lives = 3;
    // no repaint of the stage's first frame gets past its "Stage N" screen before the test steps it
    set(get(game, "ticker"), "count", 0);
    game.startLevel();
    stop();
    // enemies turn the same way on every run and hold their fire until a test lets them
    field(EnemyTank.class, "rand").set(null, new Random(1));
    Object[] enemies = (Object[]) get(game, "enemies");
    for (int i = 0; i < enemies.length; i++)
      set(enemies[i], "firedecay", Integer.valueOf(100000));
    set(get(game, "ticker"), "count", 2);
    // With the ticker at 2 this frame passes the stage intro.
    frame();
  }

  /** Stops the game thread and waits until nothing else paints the canvas. */
  static void stop() throws Exception {
    Thread t = (Thread) get(game, "gameThread");
    game.pause();
    if (t != null)
      t.join(5000);
    if (t != null && t.isAlive())
      throw new AssertionError("pause() left the game thread running");
    if (alive())
      current();
  }

  /** One frame of the game's repaint path. */
  static void frame() {
    // One paint call advances the game by one frame.
    game.paint(screen.getGraphics());
  }

  static void frames(int n) {
    for (int i = 0; i < n; i++)
      frame();
  }

  static void press(int action) {
    game.keyPressed(game.getKeyCode(action));
  }

  static void release(int action) {
    game.keyReleased(game.getKeyCode(action));
  }

  static Displayable current() throws InterruptedException {
    return shown(tank);
  }

  /** The MIDlet's current screen, once the host has carried out the screen changes asked for. */
  static Displayable shown(MIDlet midlet) throws InterruptedException {
    final Display display = Display.getDisplay(midlet);
    final Object done = new Object();
    // The lock is held from before callSerially until wait releases it, so the notify can't come
    // before the wait.
    synchronized (done) {
      // callSerially runs after the screen changes already queued, so its notify means they are
      // done.
      display.callSerially(() -> {
        synchronized (done) {
          done.notify();
        }
      });
      done.wait(5000);
    }
    return display.getCurrent();
  }

  static boolean alive() {
    // False after notifyDestroyed or after another MIDlet was launched.
    return MIDletBridge.getCurrentMIDlet() == tank;
  }

  /** Chooses a command as the device does when its key is pressed. */
  static void command(Command c, Displayable d) {
    // Goes through the display so the command reaches the listener the way a key press does, e.g.
    // an Alert's dismiss.
    MIDletBridge.getMIDletAccess(tank).getDisplayAccess().commandAction(c, d);
  }

  /** Plays the stage-end screens up to the result form, with the medal phases' ticks given. */
  static Displayable result() throws Exception {
    // At most 100 frames; setting the ticker each frame lets the medal phases pass at once.
    for (int i = 0; i < 100 && current() == game; i++) {
      set(get(game, "ticker"), "count", 2);
      frame();
    }
    return current();
  }

  static Field field(Class c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object get(Class c, Object o, String name) throws Exception {
    return field(c, name).get(o);
  }

  static Object get(Object o, String name) throws Exception {
    // Looks only at fields declared on the object's own class; inherited fields aren't found.
    return get(o.getClass(), o, name);
  }

  static int num(Object o, String name) throws Exception {
    return ((Integer) get(o, name)).intValue();
  }

  static void set(Object o, String name, Object value) throws Exception {
    field(o.getClass(), name).set(o, value);
  }
}
