import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 *
 * Displays a credits page for the MIDlet.
 *
 */
public final class AboutScreen {
  /** The quoted copyright notice */
  private static String copyright =
    "Copyright 2002 Bramblewood Studio All Rights Reserved.\n";

  /**
   * No instantiation allowed.
   */
  private AboutScreen() {
  }

  /**
   * Displays the logo picture, on displays with colours, and the
   * copyright notice on the designated display until dismissed.
   */
  public static void showAbout(Display display) {
    Alert a = new Alert("Bramblewood Studio");
    // The alert stays until the user dismisses it.
    a.setTimeout(Alert.FOREVER);

    // numColors counts colours or grey levels, so the logo is skipped only on two-level displays.
    if (display.numColors() > 2) {
      String fileName;

      if (Tank.game.largeScreen) {
        fileName = "/ic_logo.png";
      }
      else {
        fileName = "/ic_logo_s.png";
      }

      // If the image fails to load, the alert shows the text alone.
      try {
        a.setImage(Image.createImage(fileName));
      }
      catch (IOException io) {
      }
    }

    a.setString(copyright);
    display.setCurrent(a);
  }
}
