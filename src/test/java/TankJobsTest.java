/*
 * Plays each job of the Tank MIDlet end to end through Host, which launches it in MicroEmulator's
 * headless host and steps the canvas one frame at a time with the game thread stopped. Tests place
 * sprites or set flags in private fields by reflection, advance frames and assert on the fields
 * and screens that follow. Most tests begin with Host.menu or Host.stage, which relaunch Tank
 * whenever it is no longer the current MIDlet, so a test that quits the game leaves the next one a
 * new instance.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Each job of the game, played through the Tank MIDlet as MicroEmulator runs it.
 */
public class TankJobsTest {

  /**
   * Sprites are read from the canvas's private fields by name, so a renamed field fails here with
   * NoSuchFieldException at run time.
   */
  private static Object playerTank() throws Exception {
    return Host.get(Host.game, "playerTank");
  }

  private static Object enemy(int i) throws Exception {
    return ((Object[]) Host.get(Host.game, "enemies"))[i];
  }

  private static Object bullet(int i) throws Exception {
    return ((Object[]) Host.get(Host.game, "bullets"))[i];
  }

  /** Chooses an entry of the result form with its OK command. */
  private static void choose(Displayable result, String entry) throws Exception {
    // If no entry matches, the selection stays as it was and OK acts on that entry.
    Form form = (Form) result;
    for (int i = 0; i < Host.game.resultChoice.size(); i++)
      if (Host.game.resultChoice.getString(i).equals(entry))
        Host.game.resultChoice.setSelectedIndex(i, true);
    // The form is neither the canvas nor the menu, so Tank's commandAction takes its okCommand
    // branch, as a press of OK on the device would.
    Host.tank.commandAction((Command) Host.get(Host.tank, "okCommand"), form);
  }

  @Test
  public void startShowsLoadingThenIntoTheMenu() throws Exception {
    // Cleared so that element 0 is the first canvas built by this launch, the loading screen.
    Host.canvases.removeAllElements();
    List menu = Host.menu();

    assertNotNull(menu);
    assertEquals("New Game", menu.getString(0));
    assertSame(Host.game, Tank.game);
    // State 2 is the value at which Tank's commandAction swaps the finished intro for the menu.
    assertEquals(2, Host.game.state);
    assertTrue(Host.canvases.elementAt(0) instanceof AnimationCanvas);
    // Checks that the loading screen holds no frames once startApp has called releaseFrames.
    assertNull(Host.get(Host.canvases.elementAt(0), "frames"));
  }

  @Test
  public void setupFailureShowsTheErrorMessage() throws Exception {
    final URL classes = Tank.class.getProtectionDomain().getCodeSource().getLocation();
    // the game's own classes with its loading screen's first frame missing
    ClassLoader loader = new URLClassLoader(new URL[] {classes}, Host.class.getClassLoader()) {
      protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Names with a dot, and names with no class file in the game's directory, go to the
        // parent; the game's own classes are defined here, so they look up resources through this
        // loader.
        if (name.indexOf('.') >= 0 || !new File(classes.getPath(), name + ".class").exists())
          return super.loadClass(name, resolve);
        // The per-name lock and findLoadedClass keep a class from being defined twice, which would
        // throw LinkageError.
        synchronized (getClassLoadingLock(name)) {
          Class c = findLoadedClass(name);
          return c != null ? c : findClass(name);
        }
      }

      public URL getResource(String name) {
        return name.equals("tank_e.png") ? null : super.getResource(name);
      }
    };
    // startApp runs on this thread, so the error form is already requested when shown waits for
    // the display to catch up.
    MIDlet midlet = Host.launch(loader.loadClass("Tank"));
    Form form = (Form) Host.shown(midlet);

    assertEquals("MessageForm", form.getClass().getName());
    assertEquals("Error", form.getTitle());
    assertEquals("/tank_e.png could not be found.", ((StringItem) form.get(0)).getText());
    // the phone may pause it while the message shows
    MIDletBridge.getMIDletAccess(midlet).pauseApp();

    ((CommandListener) form).commandAction((Command) Host.get(form, "okCommand"), form);
    // OK on the message form is expected to end the MIDlet, so the host no longer reports it as
    // current.
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void menuStartsNewGameAndAboutAndExit() throws Exception {
    List menu = Host.menu();
    menu.setSelectedIndex(1, true);
    // Index 1 is About; SELECT_COMMAND from the menu reaches the menu branch of commandAction.
    Host.tank.commandAction(List.SELECT_COMMAND, menu);
    Alert about = (Alert) Host.current();
    assertTrue(about.getString().startsWith("Copyright 2002 Bramblewood Studio"));
    assertNotNull(about.getImage());
    assertEquals(Alert.FOREVER, about.getTimeout());
    Host.command(Alert.DISMISS_COMMAND, about);
    assertSame(menu, Host.current());

    menu.setSelectedIndex(0, true);
    // New Game sets stage 1 and 3 lives and starts the level; Host.stop halts the thread so the
    // fields hold still.
    Host.tank.commandAction(List.SELECT_COMMAND, menu);
    Host.stop();
    assertEquals(3, Host.game.state);
    assertEquals(1, Host.game.stage);
    assertEquals(3, Host.game.lives);
    assertEquals(6, Host.num(Host.game, "enemiesLeft"));

    // A lost stage needs one frame to reach state 4; Host.result then plays the end screens
    // through to the result form.
    Host.game.lost = true;
    Host.frame();
    choose(Host.result(), "Back to Menu");
    assertSame(menu, Host.current());
    menu.setSelectedIndex(2, true);
    // Exit is index 2 and calls notifyDestroyed.
    Host.tank.commandAction(List.SELECT_COMMAND, menu);
    assertFalse(Host.alive());
  }

  @Test
  public void stageStartsFromItsMap() throws Exception {
    Host.stage(3);
    int[] map = Host.game.mapTiles;
    int row = Host.game.fieldWidth / 4;
    Object player = playerTank();

    // Host.stage set 3 lives, so the 4 shows that starting stage 3 adds one.
    assertEquals(4, Host.game.lives);
    assertEquals(12, Host.num(Host.game, "enemiesLeft"));
    // the HUD under the field fits on the screen
    assertTrue(Host.game.fieldY >= 0 && Host.game.fieldY + Host.game.fieldHeight + 16 <= Host.game.getHeight());
    // A row holds fieldWidth / 4 tiles, so this is tile 20 of row 40.
    assertEquals(4, map[40 * row + 20]);
    assertEquals(1, map[38 * row + 20]);
    assertEquals(0, map[0] + map[3 * row + 21] + map[4 * row - 1]);
    assertEquals(Host.game.fieldX + 54, Host.num(player, "shellX"));
    assertEquals(Host.game.fieldY + 158, Host.num(player, "shellY"));
    assertEquals(0, Host.num(player, "phase"));
    // Phase turns from 0 to 1 between the 31st and the 41st frame of the stage; other tests wait
    // 41 frames for it.
    Host.frames(30);
    assertEquals(0, Host.num(player, "phase"));
    Host.frames(11);
    assertEquals(1, Host.num(player, "phase"));

    // The stage after 20 starts over at stage 1 with its map.
    Host.stage(21);
    assertEquals(1, Host.game.stage);
    assertEquals(4, Host.game.mapTiles[40 * row + 20]);
  }

  @Test
  public void arrowKeysDriveTheTank() throws Exception {
    Host.stage(1);
    Object player = playerTank();
    int x = Host.num(player, "shellX");

    Host.press(Canvas.LEFT);
    Host.frame();
    // Two pixels a frame, so 30 frames reach the left limit at fieldX + 2.
    assertEquals(x - 2, Host.num(player, "shellX"));
    Host.frames(30);
    assertEquals(Host.game.fieldX + 2, Host.num(player, "shellX"));
    Host.release(Canvas.LEFT);
    assertEquals(1, Host.num(player, "flags"));

    Host.press(Canvas.RIGHT);
    Host.frames(30);
    assertEquals(x, Host.num(player, "shellX"));

    Host.press(Canvas.UP);
    Host.frames(30);
    // Driving up stops at y 104 in the field, short of the top edge, and stays there after the key
    // is released.
    assertEquals(Host.game.fieldY + 104, Host.num(player, "shellY"));
    Host.release(Canvas.UP);
    Host.frame();
    assertEquals(Host.game.fieldY + 104, Host.num(player, "shellY"));
    assertEquals(3, Host.num(player, "flags"));
  }

  @Test
  public void fireShootsWallsAndEnemies() throws Exception {
    Host.stage(1);
    Object player = playerTank();
    Object shot = bullet(0);
    int row = Host.game.fieldWidth / 4;

    Host.press(Canvas.FIRE);
    assertTrue(Host.get(shot, "alive") == Boolean.TRUE);
    assertEquals(3, Host.num(shot, "direction"));
    Host.frame();
    int y = Host.num(shot, "y");
    // A second FIRE while the shot flies leaves it where it is rather than firing it again.
    Host.press(Canvas.FIRE);
    assertEquals(y, Host.num(shot, "y"));
    Host.frames(20);
    assertEquals(0, Host.game.mapTiles[25 * row + 14]);
    assertEquals(3, Host.game.mapTiles[24 * row + 14]);
    assertEquals(3, Host.game.mapTiles[25 * row + 17]);
    Host.frames(5);
    assertFalse(Host.get(shot, "alive") == Boolean.TRUE);

    Object target = enemy(0);
    // The enemy sits in the player's column, in the path of a shot fired upward.
    Host.set(target, "x", Host.get(player, "shellX"));
    Host.set(target, "y", Integer.valueOf(Host.game.fieldY + 110));
    Host.press(Canvas.FIRE);
    for (int i = 0; i < 20 && Host.num(Host.game, "enemiesLeft") == 6; i++)
      Host.frame();
    assertEquals(5, Host.num(Host.game, "enemiesLeft"));
    Host.frame();
    // The destroyed enemy comes back at the top of the field.
    assertEquals(Host.game.fieldY + 2, Host.num(target, "y"));

    Host.frames(10);
    // Phase 7 is the exploding phase, in which FIRE shoots nothing.
    Host.set(player, "phase", Integer.valueOf(7));
    Host.press(Canvas.FIRE);
    assertFalse(Host.get(shot, "alive") == Boolean.TRUE);
  }

  @Test
  public void enemyBulletsAndContactDestroyThePlayer() throws Exception {
    Host.stage(1);
    Object player = playerTank();
    Host.frames(41);
    int x = Host.num(player, "shellX"), y = Host.num(player, "shellY");

    // Bullet slot 1 fired down from 30 pixels above the player hits it within 5 frames.
    Host.game.fireBullet(1, 4, x, y - 30, 3);
    Host.frames(5);
    assertEquals(7, Host.num(player, "phase"));
    Host.frames(10);
    // After 10 frames of explosion a life is gone and the tank is back in phase 0.
    assertEquals(2, Host.game.lives);
    assertEquals(0, Host.num(player, "phase"));

    Host.frames(41);
    Object enemy = enemy(1);
    Host.set(enemy, "x", Integer.valueOf(x));
    // An enemy 17 pixels above and heading down touches the player on the next frame; with 1 life
    // left the explosion ends the stage lost.
    Host.set(enemy, "y", Integer.valueOf(y - 17));
    Host.set(enemy, "direction", Integer.valueOf(4));
    Host.game.lives = 1;
    Host.frame();
    assertEquals(7, Host.num(player, "phase"));
    Host.frames(10);
    assertTrue(Host.game.lost);
    assertEquals(4, Host.game.state);
  }

  @Test
  public void aBulletOnTheBaseLosesTheStage() throws Exception {
    Host.stage(1);
    // A shot one frame above the base ends the stage at once.
    Host.game.fireBullet(1, 4, Host.game.fieldX + 80, Host.game.fieldY + 148, 3);
    Host.frame();
    assertTrue(Host.game.lost);
    assertEquals(4, Host.game.state);
  }

  @Test
  public void stageEndOffersTheNextStep() throws Exception {
    Host.stage(1);
    Host.game.won = true;
    Host.frame();
    Displayable result = Host.result();
    assertEquals("You Win!", result.getTitle());
    assertEquals("Next Level", Host.game.resultChoice.getString(0));
    assertEquals("Back to Menu", Host.game.resultChoice.getString(1));
    assertEquals("Quit", Host.game.resultChoice.getString(2));
    choose(result, "Next Level");
    Host.stop();
    assertEquals(2, Host.game.stage);
    assertEquals(3, Host.game.state);

    // After Try Again the stage stays at 2 and the lives go back to 3.
    Host.game.lives = 1;
    Host.game.lost = true;
    Host.frame();
    result = Host.result();
    assertEquals("You lose!", result.getTitle());
    choose(result, "Try Again");
    Host.stop();
    assertEquals(2, Host.game.stage);
    assertEquals(3, Host.game.lives);

    // Winning the last stage offers Play Again, which goes back to stage 1.
    Host.stage(20);
    Host.game.won = true;
    Host.frame();
    choose(Host.result(), "Play Again");
    Host.stop();
    assertEquals(1, Host.game.stage);
    assertEquals(3, Host.game.state);

    Host.game.won = true;
    Host.frame();
    choose(Host.result(), "Quit");
    // Quit takes the else branch, which calls notifyDestroyed.
    assertFalse(Host.alive());
  }

  @Test
  public void pauseStopsTheGameThreadAndStartResumesIt() throws Exception {
    Host.stage(2);
    // as New Game or a result choice starts it
    Host.game.startLevel();
    Thread running = (Thread) Host.get(Host.game, "gameThread");
    assertTrue(running.isAlive());

    Host.tank.pauseApp();
    running.join(2000);
    assertFalse(running.isAlive());
    assertTrue(Host.game.isPaused());

    // The display is already set and the paused canvas is current, so startApp only resumes the
    // game.
    Host.tank.startApp();
    assertTrue(((Thread) Host.get(Host.game, "gameThread")).isAlive());
    assertSame(Host.game, Host.current());
    assertEquals(2, Host.game.stage);
    Host.stop();
  }
}
