import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The AnimationCanvas class displays an animation consisting of frames
 * specified by an image set. The animation is only run if more than
 * one frame is present in the image set. Otherwise, only the first frame
 * is drawn, centered.
 *
 */
final class AnimationCanvas extends Canvas implements Runnable, CommandListener {
  /** Off-screen buffer holding the background and the border */
  private Image buffer;
  /** The vector containing the image frames */
  private Vector frames;
  /** Current frame index */
  private int frameIndex;
  /** Delay in between frames */
  private final static int frameDelays[] =
    { 999999999, 500, 250, 100, 0 };
  /** Animation delay */
  private int delayIndex;
  /** The animation thread */
  private Thread animThread;
  /** The x coordinate of the animation */
  private int imageX;
  /** The y coordinate of the animation */
  private int imageY;
  /** The animation image width */
  private int imageWidth;
  /** The animation image height */
  private int imageHeight;
  /** The type of border drawn around the animation */
  private int borderStyle;
  /** Time of the last paint */
  private long lastFrameTime;
  /** Start of the current FPS measurement interval */
  private long fpsStartTime;
  /** The frame count */
  private int frameCount;
  /** FPS calculation */
  private int fps;
  /** A small border corner image */
  private Image cornerImage;

  /**
   * Initializes the AnimationCanvas and draws the background.
   */
  AnimationCanvas() {
    // Buffer size and image centring both come from the canvas size. No frames exist yet, so the
    // image size is 0 and the image sits at the centre point.
    int w = getWidth();
    int h = getHeight();

    resizeBuffer(w, h);
    borderStyle = 0;
    // This needs buffer, which resizeBuffer has just created.
    drawFrame(
      borderStyle,
      imageX,
      imageY,
      imageWidth,
      imageHeight);
    // Index 0 selects the first entry of frameDelays, so run waits up to 999999999 ms per frame
    // while delayIndex stays 0.
    delayIndex = 0;
    fpsStartTime = 0;
  }

  /**
   * There are no commands.
   */
  public final void commandAction(Command c, Displayable d) {
  }

  /**
   * Creates a new image buffer given the canvas width and height. The
   * border and animation image are drawn within this buffer.
   */
  private void resizeBuffer(int w, int h) {
    // The old buffer is replaced, not copied. Everything is redrawn by drawFrame below.
    buffer = Image.createImage(w, h);

    // Only frame 0's size is read. paint and the border use it for every frame.
    if (frames != null && frames.size() > 0) {
      Image img = (Image) frames.elementAt(0);
      imageWidth = img.getWidth();
      imageHeight = img.getHeight();
    }
    else {
      imageWidth = 0;
      imageHeight = 0;
    }

    // Resetting keeps paint from skipping the frame when the new list is shorter than the old
    // index.
    frameIndex = 0;
    // This centres the image: a 176x208 canvas and a 40x30 image give imageX 68 and imageY 89. An
    // image larger than the canvas gives negative offsets.
    imageX = (w - imageWidth) / 2;
    imageY = (h - imageHeight) / 2;
    
    drawFrame(
      borderStyle,
      imageX,
      imageY,
      imageWidth,
      imageHeight);
  }

  /**
   * Sets the animation image frames and initializes the buffer. 
   */
  final void setFrames(Vector f) {
    frames = f;
    resizeBuffer(getWidth(), getHeight());
  }

  /**
   * Releases references to allocated image frames.
   */
  final void releaseFrames() {
    frames = null;
    // Clearing the thread field also ends the loop in run, the same way hideNotify does.
    animThread = null;
  }

  /**
   * Starts the animation. Called when the MIDlet displays the canvas.
   */
  protected final void showNotify() {
    // With zero or one frame no thread is started and paint shows frame 0 as a still.
    if (frames == null || frames.size() <= 1) return;

    animThread = new Thread(this);
    animThread.start();
  }

  /**
   * Stops the animation. Called when the MIDlet finishes
   * the canvas.
   */
  protected final void hideNotify() {
    // Clearing the field ends the loop in run after its current wait. The thread is not
    // interrupted.
    animThread = null;
  }

  /**
   * Displays the animation. This is the main thread, and it
   * acknowledges the dissappearence of the canvas, relinquishing
   * control when this occurs.
   */
  public final void run() {
    Thread thisThread = Thread.currentThread();
    long t, deltaT;
    t = System.currentTimeMillis();
    // t is an absolute schedule. Each pass adds one delay to t, not to the current time, so a late
    // paint shortens the next wait instead of adding drift.
    lastFrameTime = fpsStartTime = t;
    frameCount = fps = 0;

    while (animThread == thisThread) {
      // Compute the time left until the next frame is due
      t += frameDelays[delayIndex];
      // lastFrameTime is set in paint. With a delay of 100, t moves to 1100; if the last paint was
      // at 1030, the wait is 70 ms. When paint runs behind, deltaT is 0 or less and there is no
      // wait.
      deltaT = t - lastFrameTime;

      // Should we give up CPU to let other threads do some work?
      if (deltaT > 0) {
        // wait needs the monitor of this. The deltaT > 0 guard matters because wait(0) would block
        // until notified.
        synchronized (this) {
          try {
            // An interrupt only cuts the wait short. The loop condition decides whether to stop.
            wait(deltaT);
          }
          catch (InterruptedException ie) {
          }
        }
      }

      // Advance to the next frame, wrapping around at the end or
      // when there are no frames
      if (frames == null || ++frameIndex >= frames.size()) {
        frameIndex = 0;
      }

      repaint();
      // This makes paint finish before the next pass, so lastFrameTime is current when deltaT is
      // computed.
      serviceRepaints();
    }
  }

  /**
   * Draws the animation and displays FPS information.
   */
  protected final void paint(Graphics g) {
    int x, y, w, h, elapsed;

    // Store the time we paint to calculate our delay between
    // frames
    lastFrameTime = System.currentTimeMillis();

    // Nothing to draw without a buffer
    if (buffer == null) return;

    // Only paint if the region is outside of the animation
    // image
    x = g.getClipX();
    y = g.getClipY();

    // The buffer is redrawn only when the clip reaches outside the image rectangle. A clip inside
    // it is fully covered by the frame drawn below.
    if (x < imageX || y < imageY || x + g.getClipWidth() >
        imageX + imageWidth || y + g.getClipHeight() > imageY +
        imageHeight) {
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

      // Display the FPS
      if (fps > 0) {
        String fpsString;
        g.fillRect(0, getHeight(), 60, 20);
        fpsString = "FPS = " + fps;
        g.drawString(fpsString, 0, getHeight(), Graphics.BOTTOM |
          Graphics.LEFT);
      }
    }

    // Draw the current frame, if the frames have been assigned
    if (frames != null && frameIndex < frames.size()) {
      // Only draw if the animation image is in the region
      x = imageX;
      y = imageY;
      w = imageWidth;
      h = imageHeight;

      int clipX = g.getClipX();

      // This tests the image rectangle against the clip for overlap.
      if (x + w > clipX && x <= clipX + g.getClipWidth()
          && y + h > g.getClipY() && y <= g.getClipY() + g.getClipHeight()) {
        g.drawImage((Image) frames.elementAt(frameIndex),
          imageX, imageY,
          Graphics.TOP | Graphics.LEFT);
      }
    }
    
    // To calculate the frame rate, we need to count the
    // number of frames produced within a time interval.
    frameCount++;

    // Milliseconds since the current FPS interval started.
    elapsed = (int) (lastFrameTime - fpsStartTime);

    // Intervals of 1000 ms or less keep counting, and intervals of 10000 ms or more give no rate.
    // For example, 13 frames over 1200 ms give (13000 + 500) / 1200 = 11.
    if (elapsed > 1000 && elapsed < 10000) {
      // Calculate the fps
      fps = (1000 * frameCount + 500) / elapsed;

      // Reset frame count
      frameCount = 0;
      fpsStartTime = lastFrameTime;

      // This paints once more so the new FPS value is shown.
      repaint();
    }
  }

  /**
   * Clears the buffer and draws a border around the animation image
   */
  private void drawFrame(int style, int x, int y, int w, int h) {
    Graphics gfx = buffer.getGraphics();
    gfx.setColor(0xFFFFFF);
    // The whole buffer is cleared to white so an old border does not survive a resize or style
    // change.
    gfx.fillRect(0, 0, buffer.getWidth() + 1, buffer.getHeight() + 1);
    // After translate, border coordinates are relative to the image's top-left corner, so (-1, -1)
    // is the pixel just outside it.
    gfx.translate(x, y);
    int i;

    if (style == 1) {
      gfx.setGrayScale(128);
      gfx.drawRect(-1, -1, w + 1, h + 1);
      gfx.drawRect(-2, -2, w + 3, h + 3);
    }

    if (style == 2) {
      // The 5x5 tile is built once and reused on later calls.
      if (cornerImage == null) {
        Image img = Image.createImage(5, 5);
        Graphics g = img.getGraphics();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 5, 5);
        g.setColor(128, 0, 255);
        g.drawLine(2, 1, 2, 3);
        g.drawLine(1, 2, 3, 2);
        cornerImage = img;
      }

      // Each corner tile is anchored just outside an image corner. For example, RIGHT | BOTTOM at
      // (-1, -1) puts the tile's bottom-right at that point.
      int cw = cornerImage.getWidth();
      int ch = cornerImage.getHeight();

      gfx.setGrayScale(128);
      gfx.drawRect(-1, -1, w + 1, h + 1);

      // Side borders
      gfx.drawRect(-cw - 2, -ch - 2, w + (cw << 1) + 3, h + (ch << 1) +
        3);

      // Corners
      gfx.drawImage(cornerImage, -1, -1,
        Graphics.RIGHT | Graphics.BOTTOM);
      gfx.drawImage(cornerImage, -1, h + 1,
        Graphics.RIGHT | Graphics.TOP);
      gfx.drawImage(cornerImage, w + 1, -1,
        Graphics.LEFT | Graphics.BOTTOM);
      gfx.drawImage(cornerImage, w + 1, h + 1,
        Graphics.LEFT | Graphics.TOP);

      // Sides
      for (i = (h % ch) / 2; i < h - ch; i += ch) {
        // Starting at (h % ch) / 2 centres the tiles: h 23 and ch 5 give tiles at 1, 6, 11 and 16.
        gfx.drawImage(cornerImage, -1, i,
          Graphics.RIGHT | Graphics.TOP);
        gfx.drawImage(cornerImage, w + 1, i,
          Graphics.LEFT | Graphics.TOP);
      }

      for (i = (w % cw) / 2; i < w - cw; i += cw) {
        gfx.drawImage(cornerImage, i, -1,
          Graphics.LEFT | Graphics.BOTTOM);
        gfx.drawImage(cornerImage, i, h + 1,
          Graphics.LEFT | Graphics.TOP);
      }

    }
  }

  /**
   * When the canvas is resized by the device, reset the buffer size.
   */
  public final void sizeChanged(int w, int h) {
    // This rebuilds the buffer and re-centres the image. The border style is kept.
    resizeBuffer(w, h);
  }
}
