import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on: the sprites' blocking and hit rules, the bullets' start positions
 * and the loading screen's layout, on a stage of the running game.
 */
public class GameRulesTest {
  private TankCanvas game;
  private int row;

  @Before
  public void startStage() throws Exception {
    // The stage runs with its game thread stopped, so each test steps frames by hand.
    Host.stage(1);
    game = Host.game;
    // Tiles are 4 pixels wide; tile (r, c) is mapTiles[r * row + c], e.g. x 24 is column 6.
    row = game.fieldWidth / 4;
  }

  private Object item(String array, int i) throws Exception {
    return ((Object[]) Host.get(game, array))[i];
  }

  /**
   * Sprite coordinates are screen coordinates, so field offsets get the field origin added.
   */
  private void put(Object sprite, String xName, int x, String yName, int y) throws Exception {
    Host.set(sprite, xName, Integer.valueOf(game.fieldX + x));
    Host.set(sprite, yName, Integer.valueOf(game.fieldY + y));
  }

  private boolean alive(Object sprite) throws Exception {
    return Host.get(sprite, "alive") == Boolean.TRUE;
  }

  @Test
  public void playerTankStopsAtTheRightAndBottomEdgesAndNotWhileExploding() throws Exception {
    Object player = Host.get(game, "playerTank");
    put(player, "shellX", 150, "shellY", 150);
    Host.press(Canvas.RIGHT);
    Host.frames(10);
    // From x 150, ten frames carry the tank to its limit of fieldWidth - 18 from the field's left.
    assertEquals(game.fieldX + game.fieldWidth - 18, Host.num(player, "shellX"));
    Host.press(Canvas.DOWN);
    Host.frames(10);
    assertEquals(game.fieldY + game.fieldHeight - 18, Host.num(player, "shellY"));

    // Phase 7 with the explosion timer running ignores the movement keys.
    Host.set(player, "phase", Integer.valueOf(7));
    Host.set(player, "explodeTimer", Integer.valueOf(8));
    Host.press(Canvas.UP);
    Host.frame();
    assertEquals(game.fieldY + game.fieldHeight - 18, Host.num(player, "shellY"));
  }

  @Test
  public void enemiesTurnWhenBlockedAndAvoidLiveTanksOnly() throws Exception {
    Object first = item("enemies", 0), second = item("enemies", 1), third = item("enemies", 2);
    // heading down onto the wall row at y 48
    put(first, "x", 20, "y", 31);
    Host.set(first, "direction", Integer.valueOf(4));
    // heading into each other
    put(second, "x", 60, "y", 130);
    Host.set(second, "direction", Integer.valueOf(2));
    put(third, "x", 76, "y", 130);
    Host.set(third, "direction", Integer.valueOf(1));
    Host.frame();
    int turn = Host.num(first, "direction");
    // Only the low four bits hold the heading; a tank blocked going down (4) turns left (1) or
    // right (2).
    assertTrue(turn == 0x11 || turn == 0x12);
    // Second (right, 2) and third (left, 1) block each other, and both reverse.
    assertEquals(1, Host.num(second, "direction") & 0x0f);
    assertEquals(2, Host.num(third, "direction") & 0x0f);

    // the player's shot destroys the third enemy, and too few are left for it to come back
    Host.set(game, "enemiesLeft", Integer.valueOf(2));
    game.fireBullet(0, 3, game.fieldX + 120, game.fieldY + 140, 3);
    put(third, "x", 120, "y", 136);
    Host.frame();
    assertEquals(1, Host.num(game, "enemiesLeft"));
    // The dead third still lies at x 120, yet the second keeps heading right.
    put(second, "x", 105, "y", 136);
    Host.set(second, "direction", Integer.valueOf(2));
    Host.frame();
    assertEquals(2, Host.num(second, "direction") & 0x0f);
  }

  @Test
  public void enemiesFireOnlyIntoAFreeBulletSlot() throws Exception {
    Object enemy = item("enemies", 0);
    put(enemy, "x", 80, "y", 2);
    // Bullet slots 1 and 2 both hold live enemy shots, so this enemy has no slot to fire into.
    game.fireBullet(1, 4, game.fieldX + 2, game.fieldY + 100, 3);
    game.fireBullet(2, 4, game.fieldX + 160, game.fieldY + 100, 3);
    // No fire delay left, so only the busy slots hold the shot back.
    Host.set(enemy, "firedecay", Integer.valueOf(0));
    Host.frames(3);
    assertFalse(Host.get(enemy, "fired") == Boolean.TRUE);

    // By now those shots have left the field and freed a slot.
    Host.frames(30);
    assertTrue(Host.get(enemy, "fired") == Boolean.TRUE);
    assertTrue(alive(item("bullets", Host.num(enemy, "bulletnum"))));
  }

  @Test
  public void bulletsHitWallsAndBordersAndCancelOnlyFlyingShots() throws Exception {
    Object shot = item("bullets", 0), enemyShot = item("bullets", 1);
    Host.set(shot, "x", Integer.valueOf(16));
    Host.set(shot, "y", Integer.valueOf(0));
    // A box from x 10, 6 wide, ends at 16 and only touches the bullet at 16; from 11 it overlaps.
    assertFalse(((Bullet) shot).intersects(10, 0, 6));
    assertTrue(((Bullet) shot).intersects(11, 0, 6));

    // shot right into the wall column at x 24: four rows of its first column go
    game.fireBullet(0, 2, game.fieldX + 6, game.fieldY + 97, 3);
    Host.frames(3);
    // y 97 / 4 is row 24; the shot clears rows 24 to 27 of column 6, and row 28 and column 7 stay
    // walls.
    for (int r = 24; r < 28; r++)
      assertEquals(0, game.mapTiles[r * row + 6]);
    assertEquals(1, game.mapTiles[28 * row + 6]);
    assertEquals(1, game.mapTiles[24 * row + 7]);
    Host.frames(6);
    assertFalse(alive(shot));

    // shot left at the border: an explosion and no tile
    game.fireBullet(1, 1, game.fieldX + 4, game.fieldY + 60, 3);
    Host.frame();
    // A shot at the border explodes instead of breaking a tile.
    assertTrue(Host.get(enemyShot, "boomDrawn") == Boolean.TRUE);
    Host.frames(5);
    assertFalse(alive(enemyShot));

    // shot up from the left edge, where enemy 2 comes back: it breaks the wall tile it meets
    game.mapTiles[20 * row] = 1;
    game.fireBullet(1, 3, game.fieldX, game.fieldY + 100, 3);
    Host.frames(6);
    assertEquals(0, game.mapTiles[20 * row]);

    // with the player alive, an enemy shot crosses where the wall shot ended, then one meets
    // the player's flying shot
    Host.frames(41);
    game.fireBullet(1, 4, game.fieldX + 13, game.fieldY + 80, 3);
    Host.frames(10);
    assertTrue(Host.num(enemyShot, "y") > game.fieldY + 110);
    Object otherShot = item("bullets", 2);
    game.fireBullet(0, 3, game.fieldX + 100, game.fieldY + 120, 3);
    // Slot 2 flies down from y 100 into the player's shot flying up from y 120, and both end.
    game.fireBullet(2, 4, game.fieldX + 100, game.fieldY + 100, 3);
    Host.frames(3);
    assertFalse(alive(shot));
    assertFalse(alive(otherShot));
  }

  @Test
  public void fireBulletStartsInsideTheField() throws Exception {
    Object shot = item("bullets", 0);
    int[][] cases = {
      // direction, origin x, origin y, expected x, expected y
      {1, 0, 50, 2, 53}, {2, 170, 50, game.fieldWidth - 10, 53},
      {0, 50, 0, 53, 2}, {4, 50, 170, 53, game.fieldHeight - 10}};
    for (int i = 0; i < cases.length; i++) {
      Host.set(shot, "alive", Boolean.FALSE);
      game.fireBullet(0, cases[i][0], game.fieldX + cases[i][1], game.fieldY + cases[i][2], 3);
      assertEquals(game.fieldX + cases[i][3], Host.num(shot, "x"));
      assertEquals(game.fieldY + cases[i][4], Host.num(shot, "y"));
    }
    // The last case left slot 0 alive, so the next call into the busy slot leaves its direction at
    // 4.
    assertEquals(4, Host.num(shot, "direction"));
    game.fireBullet(0, 1, game.fieldX + 100, game.fieldY + 100, 3);
    assertEquals(4, Host.num(shot, "direction"));
  }

  @Test
  public void loadingScreenCentresItsFirstFrame() throws Exception {
    AnimationCanvas loading = new AnimationCanvas();
    Vector frames = new Vector();
    frames.addElement(Image.createImage(40, 30));
    frames.addElement(Image.createImage(60, 60));
    loading.setFrames(frames);
    // Only the first frame's size, 40 by 30, sets the position; the 60 by 60 frame doesn't.
    assertEquals((loading.getWidth() - 40) / 2, Host.num(loading, "imageX"));
    assertEquals((loading.getHeight() - 30) / 2, Host.num(loading, "imageY"));
  }

  @Test
  public void messageFormShowsANullMessageAsEmpty() throws Exception {
    MessageForm form = new MessageForm("Error", Host.tank);
    // The returned index is the item's position in the form.
    assertEquals(0, form.append((String) null));
    assertEquals("", ((StringItem) form.get(0)).getText());
  }
}
