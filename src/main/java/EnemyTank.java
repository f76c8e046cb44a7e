/*
 * Drives one computer-controlled tank that moves one pixel per call over the same 4-by-4-pixel
 * tile grid the bullets use. Each draw call runs one frame: it may fire into a free bullet slot in
 * Tank.game, turns when the path ahead is blocked, then moves and repaints only the strip it
 * vacated. isBlocked tests the tiles or field border one step ahead in the current heading, and
 * overlapsAt tests the box the tank would occupy after that step. The low four bits of direction
 * give the heading (1 left, 2 right, 3 up, 4 down), and bit 0x10 marks a heading chosen after a
 * block.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class EnemyTank
  implements Runnable
{
  private static Graphics offGraphics = null;
  private static Random rand = new Random();
  private Image img;
  private Image imgLeft;
  private Image imgRight;
  private Image imgUp;
  private Image imgDown;
  private Image currImg;
  boolean alive;
  int x;
  int y;
  /**
   * 20 is 0x10 | 4, so the tank starts heading down with the change bit set.
   */
  int direction = 20;
  int width;
  int height;
  private int speed = 1;

  boolean fired = false;
  /**
   * Bullet slot used by this tank's last shot, valid while fired is set.
   */
  int bulletnum;
  /**
   * Calls left before another shot is allowed; reset to 50 on each shot.
   */
  int firedecay;

  EnemyTank()
  {
    try
    {
      this.img = Image.createImage("/tank_enemy.png");
      // Same strip layout as the bullet sprite: left, right, up and down frames, each a quarter of
      // the width.
      this.width = (this.img.getWidth() / 4);
      this.height = this.img.getHeight();
      this.imgLeft = Image.createImage(this.width, this.height); offGraphics = this.imgLeft.getGraphics();
      offGraphics.drawImage(this.img, 0, 0, Graphics.TOP | Graphics.LEFT);
      this.imgRight = Image.createImage(this.width, this.height); offGraphics = this.imgRight.getGraphics();
      offGraphics.drawImage(this.img, -this.width, 0, Graphics.TOP | Graphics.LEFT);
      this.imgUp = Image.createImage(this.width, this.height); offGraphics = this.imgUp.getGraphics();
      offGraphics.drawImage(this.img, -(this.width << 1), 0, Graphics.TOP | Graphics.LEFT);
      this.imgDown = Image.createImage(this.width, this.height); offGraphics = this.imgDown.getGraphics();
      offGraphics.drawImage(this.img, -(this.width * 3), 0, Graphics.TOP | Graphics.LEFT);

      offGraphics = null;

      this.currImg = this.imgDown;
    }
    catch (Exception e)
    {
      System.out.println(e);
    }
  }

  public final void run()
  {
  }

  final synchronized void draw(Graphics g)
  {
    int dirtyx = this.x;
    int dirtyy = this.y;
    int dirtyw = this.width;
    int dirtyh = this.height;

    // A shot needs no bullet of ours in flight, an elapsed cooldown and a zero random bit 1, which
    // holds on about half of the calls.
    if ((!this.fired) && ((rand.nextInt() & 0x2) == 0) && (this.firedecay == 0))
    {
      int bpos;
      // Finds the first free slot from index 1 on, skipping slot 0; bpos ends at bulletCount when
      // all are taken, and then no shot is made.
      for (bpos = 1; (bpos < Tank.game.bulletCount) && (Tank.game.bulletFired[bpos]); bpos++);
      if ((bpos > 0) && (bpos < Tank.game.bulletCount))
      {
        // Combined with the decrement below, the next shot can come 50 draw calls later at the
        // soonest.
        this.firedecay = 50;
        this.bulletnum = bpos;
        // fired is set only when a slot was free; TankCanvas clears it when that bullet is gone.
        this.fired = true;
        Tank.game.fireBullet(this.bulletnum, this.direction, this.x, this.y, 3);
      }
    }

    if (this.firedecay > 0)
      this.firedecay -= 1;
    // On a block the tank picks a new heading before moving; if none is free it keeps its old one
    // and stands still this call, since the move step checks isBlocked again.
    if (isBlocked())
    {
      int newDirection = this.direction;

      // try the sideways directions in random order, then the reverse; 0x10 marks a changed direction
      choose:
      {
        // Heading down or up: left and right are tried in random order, then the opposite vertical
        // heading. If a downward tank is blocked and the random bit is 0, left is tried first, and
        // if it is free the result is 1 | 0x10 = 17.
        if (((this.direction & 0xF) == 4) || ((this.direction & 0xF) == 3)) {
          if ((rand.nextInt() & 1) == 0) {
            this.direction = 1;
            if (!this.isBlocked()) { newDirection = this.direction | 0x10; break choose; }
            this.direction = 2;
            if (!this.isBlocked()) { newDirection = this.direction | 0x10; break choose; }
          }
          else
          {
            this.direction = 2;
            if (!this.isBlocked()) { newDirection = this.direction | 0x10; break choose; }
            this.direction = 1;
            if (!this.isBlocked()) { newDirection = this.direction | 0x10; break choose; }
          }

          // newDirection still holds the original heading here, so its low bits choose the
          // reverse.
          if ((newDirection & 0xF) == 3) {
            this.direction = 4;
            if (!this.isBlocked()) { newDirection = this.direction | 0x10; break choose; }
          } else {
            this.direction = 3;
            if (!this.isBlocked()) { newDirection = this.direction | 0x10; break choose; }
          }
        }
        // After a vertical search finds nothing, direction holds a vertical value, so this block
        // is skipped.
        if (((this.direction & 0xF) == 2) || ((this.direction & 0xF) == 1)) {
          if ((rand.nextInt() & 1) == 0) {
            this.direction = 4;
            if (!this.isBlocked()) { newDirection = this.direction | 0x10; break choose; }
            this.direction = 3;
            if (!this.isBlocked()) { newDirection = this.direction | 0x10; break choose; }
          }
          else
          {
            this.direction = 3;
            if (!this.isBlocked()) { newDirection = this.direction | 0x10; break choose; }
            this.direction = 4;
            if (!this.isBlocked()) { newDirection = this.direction | 0x10; break choose; }
          }

          // If every direction is blocked, newDirection keeps the original heading, but this.direction is
          // left at the last one tried; the next line restores it.
          if ((newDirection & 0xF) == 1) {
            this.direction = 2;
            if (!this.isBlocked()) newDirection = this.direction | 0x10;
          } else {
            this.direction = 1;
            if (!this.isBlocked()) newDirection = this.direction | 0x10;
          }

        }
      }

      this.direction = newDirection;
    }

    // Black is the erase colour for the vacated strip.
    g.setColor(0);

    // Moves one step only when inside the field and not blocked; otherwise the dirty rectangle
    // stays the whole sprite and the tank is repainted in place.
    switch (this.direction & 0xF)
    {
    case 1:
      if ((this.x > Tank.game.fieldX) && (!isBlocked()))
      {
        this.x -= this.speed;
        this.currImg = this.imgLeft;
        // Moving left, the uncovered strip lies just right of the new position and is speed pixels
        // wide.
        dirtyx = this.x + this.width;
        dirtyy = this.y;
        dirtyw = this.speed;
        dirtyh = this.height;
      }
      break;
    case 2:
      if ((this.x < Tank.game.fieldX + Tank.game.fieldWidth - this.width) && (!isBlocked()))
      {
        this.x += this.speed;
        this.currImg = this.imgRight;
        dirtyx = this.x - this.speed;
        dirtyy = this.y;
        dirtyw = this.speed;
        dirtyh = this.height;
      }
      break;
    case 3:
      if ((this.y > Tank.game.fieldY) && (!isBlocked()))
      {
        this.y -= this.speed;
        this.currImg = this.imgUp;
        dirtyx = this.x;
        dirtyy = this.y + this.height;
        dirtyw = this.width;
        dirtyh = this.speed;
      }
      break;
    case 4:
      if ((this.y < Tank.game.fieldY + Tank.game.fieldHeight - this.height) && (!isBlocked()))
      {
        this.y += this.speed;
        this.currImg = this.imgDown;
        dirtyx = this.x;
        dirtyy = this.y - this.speed;
        dirtyw = this.width;
        dirtyh = this.speed;
      }
      break;
    }
    g.fillRect(dirtyx, dirtyy, dirtyw, dirtyh);
    g.drawImage(this.currImg, this.x, this.y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Tests the tile column or row that the tank's leading edge would enter after one step, or the
   * field border. For left travel nextx is the new left x, and 0 or less counts as blocked. A
   * 16-pixel-high tank at my = 8 checks rows 2 to 5 of that column.
   */
  private boolean isBlocked()
  {
    boolean hit = false;

    int mx = this.x - Tank.game.fieldX;
    int my = this.y - Tank.game.fieldY;
    int tilexpos;
    switch (this.direction & 0xF)
    {
    case 1:
      int nextx = mx - this.speed;
      if (nextx <= 0)
      {
        hit = true;
      }
      else {
        hit = false;
        // As in Bullet, the scan runs to my + height - 1, the bottom row of the tank.
        for (tilexpos = my / 4 * (Tank.game.fieldWidth / 4) + nextx / 4; tilexpos <= (my + this.height - 1) / 4 * (Tank.game.fieldWidth / 4) + nextx / 4; tilexpos += Tank.game.fieldWidth / 4)
        {
          if (Tank.game.mapTiles[tilexpos] != 0) {
            hit = true;
            break;
          }
        }
      }
      break;
    case 2:
      // For right travel the checked column is mx + width + speed, and reaching fieldWidth counts
      // as blocked.
      nextx = mx + this.width + this.speed;
      if (nextx >= Tank.game.fieldWidth)
      {
        hit = true;
      }
      else {
        hit = false;
        for (tilexpos = my / 4 * (Tank.game.fieldWidth / 4) + nextx / 4; tilexpos <= (my + this.height - 1) / 4 * (Tank.game.fieldWidth / 4) + nextx / 4; tilexpos += Tank.game.fieldWidth / 4)
        {
          if (Tank.game.mapTiles[tilexpos] != 0) {
            hit = true;
            break;
          }
        }
      }
      break;
    case 3:
      int nexty = my - this.speed;
      if (nexty <= 0)
      {
        hit = true;
      }
      else {
        hit = false;
        // Scans the row of the new top edge across every column the tank's width covers.
        for (tilexpos = nexty / 4 * (Tank.game.fieldWidth / 4) + mx / 4; tilexpos <= nexty / 4 * (Tank.game.fieldWidth / 4) + (mx + this.width - 1) / 4; tilexpos++)
        {
          if (Tank.game.mapTiles[tilexpos] != 0) {
            hit = true;
            break;
          }
        }
      }
      break;
    case 4:
      nexty = my + this.height + this.speed;
      if (nexty >= Tank.game.fieldHeight)
      {
        hit = true;
      }
      else
      {
        hit = false;
        for (tilexpos = nexty / 4 * (Tank.game.fieldWidth / 4) + mx / 4; tilexpos <= nexty / 4 * (Tank.game.fieldWidth / 4) + (mx + this.width - 1) / 4; tilexpos++)
        {
          if (Tank.game.mapTiles[tilexpos] != 0) {
            hit = true;
            break;
          }
        }
      }
      break;
    }
    return hit;
  }

  /**
   * Moves a copy of the position one step along the heading and tests strict overlap with a box of
   * this tank's own size at (x, y); touching edges do not count, and the tank itself does not
   * move.
   */
  final boolean overlapsAt(int x, int y)
  {
    boolean flag = false;
    int tempx = this.x;
    int tempy = this.y;

    switch (this.direction & 0xF)
    {
    case 1:
      tempx -= this.speed;
      break;
    case 2:
      tempx += this.speed;
      break;
    case 3:
      tempy -= this.speed;
      break;
    case 4:
      tempy += this.speed;
    }

    if ((tempx < x + this.width) && (tempx + this.width > x) && (tempy < y + this.height) && (tempy + this.height > y))
      flag = true;

    return flag;
  }
}
