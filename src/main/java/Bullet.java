/*
 * Moves a small projectile across a grid of 4-by-4-pixel map tiles, breaks the tiles it runs into
 * and plays a short explosion before marking itself dead. All of this happens in draw, once per
 * call. While flying, it first checks the tiles or field border one step ahead. It then either
 * moves 4 pixels and repaints only the strip it left, or starts the explosion and breaks up to
 * four tiles in a line across its path. Field geometry, the tile array and the lost flag live in
 * Tank.game and are shared with other sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Bullet
  implements Runnable
{
  private static Graphics offGraphics = null;
  private Image img;
  private Image imgLeft;
  private Image imgRight;
  private Image imgUp;
  private Image imgDown;
  private Image currImg;
  private Image imgBoom;
  /**
   * Cleared by draw after the explosion's last frame; nothing in this class sets it true.
   */
  boolean alive;
  int x;
  int y;
  // first map tile to destroy on impact, 65535 when the bullet hit the map border
  private int attachedTo;
  /**
   * 1 left, 2 right, 3 up, 4 down, as used by the movement switch in draw.
   */
  int direction;
  /**
   * Width of one frame: the sprite strip holds four frames side by side.
   */
  int width;
  int height;
  /**
   * Pixels moved per call; also the margin the border test keeps from the field edge.
   */
  private int speed;
  /**
   * Top-left corner of the explosion image, fixed when the hit is detected.
   */
  int destx;
  int desty;
  /**
   * Explosion calls remaining; set to 4 on impact and counted down in draw.
   */
  int boom;
  /**
   * True from impact until the explosion is erased; while set, draw skips collision and movement.
   */
  boolean boomDrawn = false;

  Bullet()
  {
    this.speed = 4;
    try {
      this.img = Image.createImage("/bullet.png");
      // The strip holds left, right, up and down frames in that order, each a quarter of its
      // width.
      this.width = (this.img.getWidth() / 4);
      this.height = this.img.getHeight();
      this.imgLeft = Image.createImage(this.width, this.height); offGraphics = this.imgLeft.getGraphics();
      // Each frame is cut by drawing the whole strip into a frame-sized image shifted left by k
      // frame widths, so only frame k lands inside; with a 32-pixel strip the up frame is drawn at
      // x = -16.
      offGraphics.drawImage(this.img, 0, 0, Graphics.TOP | Graphics.LEFT);
      this.imgRight = Image.createImage(this.width, this.height); offGraphics = this.imgRight.getGraphics();
      offGraphics.drawImage(this.img, -this.width, 0, Graphics.TOP | Graphics.LEFT);
      this.imgUp = Image.createImage(this.width, this.height); offGraphics = this.imgUp.getGraphics();
      offGraphics.drawImage(this.img, -(this.width << 1), 0, Graphics.TOP | Graphics.LEFT);
      this.imgDown = Image.createImage(this.width, this.height); offGraphics = this.imgDown.getGraphics();
      offGraphics.drawImage(this.img, -(this.width * 3), 0, Graphics.TOP | Graphics.LEFT);

      offGraphics = null;

      this.currImg = this.imgUp;

      this.imgBoom = Image.createImage("/explode_s.png");
    }
    catch (Exception e)
    {
      // A failed load is only printed; the object is still built, keeping whatever images loaded
      // before the failure.
      System.out.println(e);
    }
  }

  public final void run()
  {
  }

  final synchronized void draw(Graphics g)
  {
    // Rectangle erased before the sprite is redrawn; it stays the whole sprite unless a move
    // narrows it to the vacated strip.
    int dirtyx = this.x;
    int dirtyy = this.y;
    int dirtyw = this.width;
    int dirtyh = this.height;
    boolean hit;
    int mx;
    int my;
    int edge;
    if (!this.boomDrawn)
    {
      hit = false;
      // Field-relative coordinates; tile (col, row) has index row * (fieldWidth / 4) + col in
      // mapTiles.
      mx = this.x - Tank.game.fieldX;
      my = this.y - Tank.game.fieldY;
      switch (this.direction & 0xF) {
      case 1:
        // edge is the bullet's left x after the next step; the border test fires when that would
        // be closer than speed to the field edge: with speed 4, mx = 6 gives edge 2 and a border
        // hit.
        edge = mx - this.speed;
        // Centres the explosion on the bullet, then shifts it 3 pixels right and down: a 16-pixel
        // explosion puts destx at x - 5.
        this.destx = (this.x - this.imgBoom.getWidth() / 2 + 3);
        this.desty = (this.y - this.imgBoom.getHeight() / 2 + 3);
        if (edge < this.speed) {
          hit = true;
          this.attachedTo = 65535;
          // At the border the explosion is pushed flush against the field edge instead.
          this.destx = Tank.game.fieldX;
        }
        else
        {
          hit = false;
          this.attachedTo = ((my / 4 - 1) * (Tank.game.fieldWidth / 4) + edge / 4);
          // Scans the column under edge from the bullet's top row to its bottom row, stopping at
          // the first non-zero tile; with my = 10 and height 4 it checks rows 2 and 3. The + 1 on
          // the bound adds no row while a row holds more than one tile.
          for (int tilexpos = my / 4 * (Tank.game.fieldWidth / 4) + edge / 4; tilexpos <= (my + this.height - 1) / 4 * (Tank.game.fieldWidth / 4) + edge / 4 + 1; tilexpos += Tank.game.fieldWidth / 4)
          {
            if (Tank.game.mapTiles[tilexpos] != 0) {
              hit = true;
              break;
            }
          }
        }
        break;
      case 2:
        // For rightward travel edge is the pixel column just past the bullet's right side after
        // the step.
        edge = mx + this.width + this.speed;
        this.destx = (this.x - this.imgBoom.getWidth() / 2 + 3);
        this.desty = (this.y - this.imgBoom.getHeight() / 2 + 3);
        if (edge > Tank.game.fieldWidth - this.speed) {
          hit = true;
          this.attachedTo = 65535;
          // Flush with the right edge: the explosion's right side meets fieldX + fieldWidth.
          this.destx = (Tank.game.fieldX + Tank.game.fieldWidth - this.imgBoom.getWidth());
        }
        else
        {
          hit = false;
          this.attachedTo = ((my / 4 - 1) * (Tank.game.fieldWidth / 4) + edge / 4);
          for (int tilexpos = my / 4 * (Tank.game.fieldWidth / 4) + edge / 4; tilexpos <= (my + this.height - 1) / 4 * (Tank.game.fieldWidth / 4) + edge / 4 + 1; tilexpos += Tank.game.fieldWidth / 4)
          {
            if (Tank.game.mapTiles[tilexpos] != 0) {
              hit = true;
              break;
            }
          }
        }
        break;
      case 3:
        edge = my - this.speed;
        this.destx = (this.x - this.imgBoom.getWidth() / 2 + 3);
        this.desty = (this.y - this.imgBoom.getHeight() / 2 + 3);
        if (edge < this.speed) {
          hit = true;
          this.attachedTo = 65535;
          this.desty = Tank.game.fieldY;
        }
        else
        {
          hit = false;
          // For vertical travel the damaged row starts one tile left of the bullet, or at the row's
          // first tile, so the blast spans about four columns.
          this.attachedTo = (edge / 4 * (Tank.game.fieldWidth / 4) + Math.max(mx / 4 - 1, 0));
          // Scans the row under edge across every column the bullet's width covers.
          for (int tilexpos = edge / 4 * (Tank.game.fieldWidth / 4) + mx / 4; tilexpos <= edge / 4 * (Tank.game.fieldWidth / 4) + (mx + this.width - 1) / 4; tilexpos++)
          {
            if (Tank.game.mapTiles[tilexpos] != 0) {
              hit = true;
              break;
            }
          }
        }
        break;
      case 4:
        edge = my + this.height + this.speed;
        this.destx = (this.x - this.imgBoom.getWidth() / 2 + 3);
        this.desty = (this.y - this.imgBoom.getHeight() / 2 + 3);
        if (edge > Tank.game.fieldHeight - this.speed) {
          hit = true;
          this.attachedTo = 65535;
          this.desty = (Tank.game.fieldY + Tank.game.fieldHeight - this.imgBoom.getHeight());
        }
        else
        {
          hit = false;
          this.attachedTo = (edge / 4 * (Tank.game.fieldWidth / 4) + Math.max(mx / 4 - 1, 0));
          for (int tilexpos = edge / 4 * (Tank.game.fieldWidth / 4) + mx / 4; tilexpos <= edge / 4 * (Tank.game.fieldWidth / 4) + (mx + this.width - 1) / 4; tilexpos++)
          {
            if (Tank.game.mapTiles[tilexpos] != 0) {
              hit = true;
              break;
            }
          }
        }
        break;
      }

      if (hit)
      {
        // Erases the bullet with g's current colour before the explosion replaces it.
        g.fillRect(this.x, this.y, this.width, this.height);
        // A border hit (65535) breaks no tiles. Vertical travel breaks tiles rightwards along one
        // row, and horizontal travel breaks them downwards along one column, at most four each.
        if (this.attachedTo < 65535)
          switch (this.direction) {
          case 3:
            for (int i = 0; i < 4; i++) {
              int row = 0;
              int col = 0;
              // Values 1 to 3 are breakable: the tile is cleared and its square painted black.
              // Values of 4 or more set Tank.game.lost and black out the 16-by-16 square at the
              // bottom centre of the field. Zero and negatives are left alone.
              if ((Tank.game.mapTiles[this.attachedTo] > 0) && (Tank.game.mapTiles[this.attachedTo] < 4)) {
                row = this.attachedTo / (Tank.game.fieldWidth / 4);
                col = this.attachedTo - row * (Tank.game.fieldWidth / 4);
                g.setColor(0);
                // Shifting by 2 turns tile coordinates back into pixels: tile 47 with 44 per row
                // is row 1, col 3, drawn at fieldX + 12, fieldY + 4.
                g.fillRect((col << 2) + Tank.game.fieldX, (row << 2) + Tank.game.fieldY, 4, 4);
                Tank.game.mapTiles[this.attachedTo] = 0;
              } else if (Tank.game.mapTiles[this.attachedTo] >= 4) {
                Tank.game.lost = true;
                g.setColor(0);
                g.fillRect(Tank.game.fieldX + Tank.game.fieldWidth / 2 - 8, Tank.game.fieldY + Tank.game.fieldHeight - 16, 16, 16);
              }
              this.attachedTo++;
              // Stops once the next index starts a new row, so the blast does not wrap to the far
              // side: starting at column 42 of 44, it breaks only columns 42 and 43.
              if (this.attachedTo % (Tank.game.fieldWidth / 4) == 0) {
                break;
              }
            }
            break;
          case 4:
            for (int i = 0; i < 4; i++) {
              int row = 0;
              int col = 0;
              if ((Tank.game.mapTiles[this.attachedTo] > 0) && (Tank.game.mapTiles[this.attachedTo] < 4)) {
                row = this.attachedTo / (Tank.game.fieldWidth / 4);
                col = this.attachedTo - row * (Tank.game.fieldWidth / 4);
                g.setColor(0);
                g.fillRect((col << 2) + Tank.game.fieldX, (row << 2) + Tank.game.fieldY, 4, 4);
                Tank.game.mapTiles[this.attachedTo] = 0;
              } else if (Tank.game.mapTiles[this.attachedTo] >= 4) {
                Tank.game.lost = true;
                g.setColor(0);
                g.fillRect(Tank.game.fieldX + Tank.game.fieldWidth / 2 - 8, Tank.game.fieldY + Tank.game.fieldHeight - 16, 16, 16);
              }
              this.attachedTo++;
              if (this.attachedTo % (Tank.game.fieldWidth / 4) == 0) {
                break;
              }
            }
            break;
          case 1:
            for (int i = 0; i < 4; i++) {
              int row = 0;
              int col = 0;
              if ((Tank.game.mapTiles[this.attachedTo] > 0) && (Tank.game.mapTiles[this.attachedTo] < 4)) {
                row = this.attachedTo / (Tank.game.fieldWidth / 4);
                col = this.attachedTo - row * (Tank.game.fieldWidth / 4);
                g.setColor(0);
                g.fillRect((col << 2) + Tank.game.fieldX, (row << 2) + Tank.game.fieldY, 4, 4);
                Tank.game.mapTiles[this.attachedTo] = 0;
              } else if (Tank.game.mapTiles[this.attachedTo] >= 4) {
                Tank.game.lost = true;
                g.setColor(0);
                g.fillRect(Tank.game.fieldX + Tank.game.fieldWidth / 2 - 8, Tank.game.fieldY + Tank.game.fieldHeight - 16, 16, 16);
              }
              // Steps one row down per tile; the check below stops once the index passes the last
              // tile of the map.
              this.attachedTo += Tank.game.fieldWidth / 4;
              if (this.attachedTo >= Tank.game.fieldWidth / 4 * (Tank.game.fieldHeight / 4))
                break;
            }
            break;
          case 2:
            for (int i = 0; i < 4; i++) {
              int row = 0;
              int col = 0;
              if ((Tank.game.mapTiles[this.attachedTo] > 0) && (Tank.game.mapTiles[this.attachedTo] < 4)) {
                row = this.attachedTo / (Tank.game.fieldWidth / 4);
                col = this.attachedTo - row * (Tank.game.fieldWidth / 4);
                g.setColor(0);
                g.fillRect((col << 2) + Tank.game.fieldX, (row << 2) + Tank.game.fieldY, 4, 4);
                Tank.game.mapTiles[this.attachedTo] = 0;
              } else if (Tank.game.mapTiles[this.attachedTo] >= 4) {
                Tank.game.lost = true;
                g.setColor(0);
                g.fillRect(Tank.game.fieldX + Tank.game.fieldWidth / 2 - 8, Tank.game.fieldY + Tank.game.fieldHeight - 16, 16, 16);
              }
              this.attachedTo += Tank.game.fieldWidth / 4;
              if (this.attachedTo >= Tank.game.fieldWidth / 4 * (Tank.game.fieldHeight / 4))
                break;
            }
            break;
          }
        this.boomDrawn = true;
        // With boom at 4, this call and the next three leave the explosion visible, and the fifth
        // call erases it and clears alive.
        this.boom = 4;
      }
    }

    // Also reached in the same call as the impact, so the explosion appears at once.
    if (this.boomDrawn) {
      g.fillRect(this.x, this.y, this.width, this.height);
      g.drawImage(this.imgBoom, this.destx, this.desty, Graphics.TOP | Graphics.LEFT);
      if (this.boom > 0) {
        this.boom -= 1;
      }
      else
      {
        // The last call paints over the explosion's full area with g's current colour.
        g.fillRect(this.destx, this.desty, this.imgBoom.getWidth(), this.imgBoom.getHeight());
        this.boomDrawn = false;
        this.alive = false;
      }
      return;
    }
    // Reached only when nothing was hit: the bullet moves speed pixels, and only the strip it
    // uncovered is erased. Moving right from x = 20, the new x is 24 and the erased strip starts
    // at x 20 and is 4 wide.
    switch (this.direction) {
    case 2:
      this.x += this.speed;
      this.currImg = this.imgRight;
      dirtyx = this.x - this.speed;
      dirtyy = this.y;
      dirtyw = this.speed;
      dirtyh = this.height;
      break;
    case 1:
      this.x -= this.speed;
      this.currImg = this.imgLeft;
      // Moving left, the uncovered strip lies just right of the new position.
      dirtyx = this.x + this.width;
      dirtyy = this.y;
      dirtyw = this.speed;
      dirtyh = this.height;
      break;
    case 3:
      this.y -= this.speed;
      this.currImg = this.imgUp;
      dirtyx = this.x;
      dirtyy = this.y + this.height;
      dirtyw = this.width;
      dirtyh = this.speed;
      break;
    case 4:
      this.y += this.speed;
      this.currImg = this.imgDown;
      dirtyx = this.x;
      dirtyy = this.y - this.speed;
      dirtyw = this.width;
      dirtyh = this.speed;
    }

    // With an unmatched direction the dirty rectangle is still the full sprite, which is erased
    // and redrawn in place.
    g.fillRect(dirtyx, dirtyy, dirtyw, dirtyh);
    g.drawImage(this.currImg, this.x, this.y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Strict overlap test between the bullet and a square of side imgwidth at (x, y); boxes that
   * only touch do not count. A bullet at x = 10 with width 4, against a square at x = 14, gives 14
   * > 14 false, so no hit.
   */
  final boolean intersects(int x, int y, int imgwidth)
  {
    boolean flag = false;

    if ((this.x < x + imgwidth) && (this.x + this.width > x) && (this.y < y + imgwidth) && (this.y + this.height > y))
      flag = true;

    return flag;
  }
}
