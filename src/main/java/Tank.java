import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows a loading screen, builds the game canvas and runs the main menu and the
 * result screen between stages.
 */
public class Tank extends MIDlet implements CommandListener {
  /** The game canvas, shared with the sprites */
  static TankCanvas game;

  private Display display;
  private List menu;
  private Command okCommand;

  /**
   * Sets the game up on the first call and resumes a paused game on later calls.
   */
  public void startApp() {
    // Only the first call finds display null; later calls come after pauseApp and only resume the
    // game.
    if (display != null) {
      // the game was paused by pauseApp, not by showing the menu or the result screen
      if (display.getCurrent() == game && game.isPaused())
        game.resume();
      return;
    }
    display = Display.getDisplay(this);
    try {
      // loading screen, its frames the intro's two tank images
      AnimationCanvas loading = new AnimationCanvas();
      Vector frames = new Vector();
      frames.addElement(Image.createImage("/tank_e.png"));
      frames.addElement(Image.createImage("/tank_a.png"));
      loading.setFrames(frames);
      display.setCurrent(loading);

      // Built while the loading screen shows, so that screen stays up during the canvas's setup.
      game = new TankCanvas(display);
      game.setCommandListener(this);
      // shows the canvas, which plays the splash and the intro
      game.resume();
      // Runs only after the game canvas has taken the screen, so the loading screen no longer
      // draws these frames.
      loading.releaseFrames();
    }
    catch (Exception ex) {
      MessageForm form = new MessageForm("Error", this);
      // A null message shows as an empty line, as MessageForm.append allows.
      form.append(ex.getMessage());
      display.setCurrent(form);
    }
  }

  public void pauseApp() {
    // no game when the setup failed and the error message shows
    if (game != null)
      game.pause();
  }

  /**
   * Nothing to release: the game thread is stopped while the menu or the result screen shows.
   */
  public void destroyApp(boolean unconditional) {
  }

  /**
   * The game canvas sends List.SELECT_COMMAND when the intro or a stage is over; the menu and the
   * result screen send their own selections.
   */
  public void commandAction(Command c, Displayable d) {
    if (d == game) {
      if (game.state == 2) {
        // the intro is over
        showMenu();
        // The menu is made current before pausing, so a later startApp finds the menu, not the
        // canvas, and leaves the game paused.
        game.pause();
      }
      else if (game.state == 4) {
        // the stage is over; the canvas is hidden before pause() asks for a last repaint
        Screen result = game.createResultScreen();
        // A new command per result screen; the okCommand branch below compares by identity with
        // the latest one.
        okCommand = new Command("OK", Command.OK, 1);
        result.addCommand(okCommand);
        result.setCommandListener(this);
        display.setCurrent(result);
        game.pause();
      }
    }
    else if (d == menu) {
      // The indices follow the order showMenu appends the entries in.
      switch (menu.getSelectedIndex()) {
        case 0:
          game.stage = 1;
          game.lives = 3;
          game.startLevel();
          break;
        case 1:
          AboutScreen.showAbout(display);
          break;
        case 2:
          notifyDestroyed();
          break;
      }
    }
    else if (c == okCommand) {
      // The strings must match resultChoice's entries exactly; any other entry, such as "Quit",
      // ends the MIDlet.
      String choice = game.resultChoice.getString(game.resultChoice.getSelectedIndex());
      if (choice.equals("Next Level")) {
        game.stage++;
      }
      else if (choice.equals("Play Again")) {
        game.stage = 1;
        game.lives = 3;
      }
      else if (choice.equals("Try Again")) {
        // Try Again keeps the stage and only restores the lives.
        game.lives = 3;
      }
      else if (choice.equals("Back to Menu")) {
        showMenu();
        return;
      }
      else {
        notifyDestroyed();
        return;
      }
      // Reached only by Next Level, Play Again and Try Again.
      game.startLevel();
    }
  }

  private void showMenu() {
    // Built once and reused, so later calls show the same List instance.
    if (menu == null) {
      menu = new List("Tank", Choice.IMPLICIT);
      menu.append("New Game", null);
      menu.append("About", null);
      menu.append("Exit", null);
      menu.setCommandListener(this);
    }
    display.setCurrent(menu);
  }
}
