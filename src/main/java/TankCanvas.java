import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

final public class TankCanvas
	extends Canvas
	implements Runnable {

	ChoiceGroup resultChoice;

	private Display display;
	private CommandListener commandListener;
	private Form resultForm;

	private PlayerTank playerTank;
	private Bullet[] bullets;
	private EnemyTank[] enemies;

	private int enemiesLeft;

	private TickTask ticker;
	private Timer gameTimer = new Timer();

	private volatile Thread gameThread = null;

	int state;

	private int screenWidth, screenHeight;

	// map
	int[] mapTiles = new int[52 * 52];

	private boolean paused;
	int lives, stage;
	private static Graphics scratchGraphics = null;
	private int fontHeight;
	boolean won, lost;
	
	boolean largeScreen = false;

	public TankCanvas(Display disp) {
		display = disp;

		ticker = new TickTask();
		// delay of 50ms, period of 1s
		gameTimer.schedule(ticker, 50, 1000);

		playerTank = new PlayerTank();

		int i;
		// creating three bullets
		bullets = new Bullet[3];
		// creating three enemies
		enemies = new EnemyTank[3];
		stage = 1;
		enemyCount = 3;
		bulletCount = 3;

		for (i = 0; i < enemyCount; i++) {
			enemyAlive[i] = true;
			enemies[i] = new EnemyTank();
			enemies[i].alive = true;
		}

		for (i = 0; i < bulletCount; i++) {
			bulletFired[i] = false;
			bullets[i] = new Bullet();
		}

		lives = 3;
		state = 1;
		phase = 1;
		animW = 0;

		fontHeight = Font.getDefaultFont().getHeight();

		// caching screen size
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// set the game field; its size is rounded down to a multiple of 16
		fieldWidth = screenWidth < screenHeight ? screenWidth : screenHeight;
		// Rounds down to a multiple of 16: a 176x220 screen gives 176, a 150-wide one gives 144.
		// The cap of 208 matches the 52 map tiles of 4 pixels each.
		fieldWidth = (fieldWidth / 16) << 4;
		if (fieldWidth > 208)
			fieldWidth = 208;
		fieldHeight = fieldWidth;

		// largeScreen is true for the larger fields (144 and up); those load the full-size intro
		// images, the rest load the "_s" variants.
		if (fieldWidth >= 144)
			largeScreen = true;
		else
			largeScreen = false;
			
		// the game is paused (just the intro is showing)
		paused = true;

		// loading intro images

		try {
			if (largeScreen) {
				logoImage = Image.createImage("/ic_logo.png");
				banner = Image.createImage("/interscape.png");
			}
			else {
				logoImage = Image.createImage("/ic_logo_s.png");
				banner = Image.createImage("/interscape_s.png");
			}
		}
		catch (Exception ex) {
			System.out.println(ex);
		}

	}

	public final void run() {
		Thread thisThread = Thread.currentThread();
		int framePeriod = 20;

		long st, timeTaken;
		// state is read once on entry, so a thread started before state becomes 3 keeps the 20 ms
		// period until a new thread is started.
		if (state == 3)
			framePeriod = 80;
		else
			framePeriod = 20;

		try {
			// The loop exits once gameThread no longer refers to this thread; pause() clears it
			// and resume()/startLevel() replace it, so an old thread stops after its current
			// frame.
			while (thisThread == gameThread) {
				st = System.currentTimeMillis();
				repaint(0, 0, getWidth(), getHeight());
				serviceRepaints();
				timeTaken = System.currentTimeMillis() - st;
				// Each frame lasts at least framePeriod ms: a repaint taking 12 ms is followed by
				// an 8 ms wait at the default 20 ms.
				if (timeTaken < framePeriod)
					synchronized (this) {
						wait(framePeriod - timeTaken);
					}
			}
		}
		catch (InterruptedException ie) {}
	}

	// intro logo images (credits) and animations
	private Image logoImage, banner;
	// game field size and position
	int fieldWidth, fieldHeight, fieldX, fieldY;
	private int mapOffsetX, mapOffsetY;

	// drawing state machine phase (useful to get different phases in one state)
	private int phase;
	private Image tempImage, tilesImage, groundImage, steelImage, waterImage, treesImage, baseImage, resultImage;

	// animation position and clip rectangle
	private int animX, animY, animW, animH;

	// full redraw of the screen is pending
	private boolean redrawPending = true;
	// stage intro is pending (enables the 2 second waiting delay)
	private boolean introPending = true;
	// enemy tanks' alive states
	private boolean[] enemyAlive = new boolean[3];
	// bullets currently in flight
	boolean[] bulletFired = new boolean[3];
	// number of enemy tanks
	private int enemyCount;
	// number of bullet slots
	int bulletCount;

	protected final void paint(Graphics g) {
		/*----------------------------------
		 * Animation custom iterators
		 ----------------------------------*/
		int i, j;

		g.setFont(Font.getDefaultFont());
		// state machine for displaying the forms and re-drawing them
		switch (state) {
			/*-----------------------------------------------------------
			 * SPLASH SCREEN
			 ------------------------------------------------------------*/
			case 1:
				switch (phase) {
					case 1:
						// draw the background
						if (redrawPending) {
							// white background for displaying images
							g.setColor(0xffffff);
							g.fillRect(0, 0, screenWidth, screenHeight);
							redrawPending = false;
						}
						// set the new origin
						g.translate((screenWidth - banner.getWidth()) / 2, (screenHeight - banner.getHeight() - logoImage.getHeight()) / 2 + logoImage.getHeight());

						// set the starting clip rectangle
						g.setClip(0, 0, animW, banner.getHeight());

						g.drawImage(banner, 0, 0, Graphics.TOP | Graphics.LEFT);

						// dig up
						if (animW < banner.getWidth())
							animW += 8;
						else {
							phase = 2;
							// ticker.count is reset when a phase starts, and the TickTask
							// scheduled in the constructor is the only other code that changes it,
							// so later checks such as count > 0 or >= 2 wait for that count to
							// advance.
							ticker.count = 0;
						}
						break;
					case 2:
						// keep image for a while
						g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, (screenHeight - banner.getHeight() - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						if (ticker.count > 0) {
							phase = 3;
							ticker.count = 0;
						}
						break;
					case 3:
						if (ticker.count > 0) {
							// clear the image resources
							banner = null;
							logoImage = null;

							// load title image for the next phase
							try {
								if (screenWidth >= 160)
									tempImage = Image.createImage("/title.png");
								else
									tempImage = Image.createImage("/title_s.png");
							}
							catch (Exception ex) {
								System.out.println(ex);
							}
							phase = 4;
							redrawPending = true;
						}
						break;

					case 4:
						if (redrawPending) {
							g.setColor(0x000000);
							g.fillRect(0, 0, screenWidth, screenHeight);
							animY = tempImage.getHeight() / 2;
							animH = 0;
							redrawPending = false;
						}
						g.setColor(0xffffff);
						g.fillRect(0, (screenHeight - animH) / 2, (screenWidth - tempImage.getWidth()) / 2, animH);
						g.fillRect((screenWidth + tempImage.getWidth()) / 2, (screenHeight - animH) / 2, (screenWidth - tempImage.getWidth()) / 2, animH);
						// set the new origin
						g.translate((screenWidth - tempImage.getWidth()) / 2, (screenHeight - tempImage.getHeight()) / 2);

						// set the starting clip rectangle
						g.setClip(0, animY, tempImage.getWidth(), animH);

						g.drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						// dig up or down
						if (animH < tempImage.getHeight()) {
							animY -= 4;
							animH += 8;
						}
						else {
							animH = 0;
							phase = 5;
							ticker.count = 0;
						}
						break;
					case 5:
						// draw two black rectangles closing over the title image
						if (ticker.count >= 2) {
							g.setColor(0x000000);
							g.fillRect(0, (screenHeight - tempImage.getHeight()) / 2, screenWidth, animH);
							g.fillRect(0, (screenHeight + tempImage.getHeight()) / 2 - animH, screenWidth, animH);
							if (animH < tempImage.getHeight() / 2) {
								animH += 4;
							}
							else {
								tempImage = null;
								phase = 6;
							}
						}
						break;
					case 6:
						// loading next (game) scene animation image
						try {
							tempImage = Image.createImage("/tank_e.png");
						}
						catch (Exception ex) {
							System.out.println(ex);
						}

						// preparing the next scene (intro screen)
						animH = 0;
						state = 2;
						phase = 1;
						redrawPending = true;
						ticker.count = 0;
						break;
				}
				break;
			/*------------------------------------------------------
			 * INTRO (Enemy is coming...)
			 ------------------------------------------------------*/
			case 2:
				switch (phase) {
					case 1:
						// open a white band for the intro animation
						g.setColor(0xffffff);
						g.fillRect(0, (screenHeight + fontHeight) / 2 - animH, screenWidth, animH << 1);
						if (animH < tempImage.getHeight() / 2) {
							animH += 2;
						}
						else {
							phase = 2;
						}
						break;
					case 2:
						// text display with almost white color
						g.setColor(0xfffffe);
						g.drawString("Enemy is coming...", screenWidth / 2, (screenHeight - tempImage.getHeight() - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
						if (ticker.count >= 2) {
							ticker.count = 0;
							// image display control (used in the next phase)
							phase = 3;
							animX = -tempImage.getWidth();
						}
						break;
					// enemy tank is coming
					case 3:
						g.drawImage(tempImage, animX, (screenHeight - tempImage.getHeight() + fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
						if (animX <= (screenWidth - tempImage.getWidth()) / 2)
							animX++;
						else {
							tempImage = null;
							phase = 4;
							ticker.count = 0;
							// preparing tank image
							try {
								tempImage = Image.createImage("/tank_a.png");
							}
							catch (Exception ex) {
								System.out.println(ex);
							}
							animX = screenWidth + tempImage.getWidth();
						}
						break;
					case 4:
						g.drawImage(tempImage, animX, (screenHeight - tempImage.getHeight() + fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
						if (animX >= (screenWidth - tempImage.getWidth()) / 2)
							animX -= 2;
						else {
							phase = 5;
							ticker.count = 0;
							// remove anotation message before displaying the attack message
							g.setColor(0x000000);
							g.fillRect(0, 0, screenWidth, (screenHeight - tempImage.getHeight() + fontHeight) / 2 - 1);
						}
						break;
					case 5:
						g.setColor(0xfffffe);
						g.drawString("Let's FIGHT!", screenWidth / 2, (screenHeight - tempImage.getHeight() - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
						if (ticker.count >= 2) {
							ticker.count = 0;
							phase = 6;
						}
						break;
					case 6:
						if (ticker.count > 0) {
							logoImage = null;
							ticker.count = 0;
							// Passing List.SELECT_COMMAND tells the listener the intro has ended.
							if (commandListener != null)
								commandListener.commandAction(List.SELECT_COMMAND, this);
						}
						break;
				}
				break;
			/*------------------------------------------------------
			 * FIGHT !
			 ------------------------------------------------------*/
			case 3:
				if (introPending) {
					if (ticker.count < 2) {
						g.setColor(0x000000);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.setColor(0xfffffe);
						g.drawString("Stage  " + stage, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
						break;
					}
					else
						introPending = false;
				}
				boolean hor;
				hor = screenWidth > screenHeight;
				if (redrawPending) {
					boolean baseDrawn = false;
					// paint clean background
					g.setColor(0x3f3f3f);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// paint game field using level blueprint
					for (j = 0; j < fieldHeight / 4; j += 2) {
						for (i = 0; i < fieldWidth / 4; i += 2) {
							switch (mapTiles[j * fieldWidth / 4 + i]) {
								case 0:
									g.drawImage(groundImage, fieldX + (i << 2), fieldY + (j << 2), Graphics.TOP | Graphics.LEFT);
									break;
								case 1:
									g.drawImage(steelImage, fieldX + (i << 2), fieldY + (j << 2), Graphics.TOP | Graphics.LEFT);
									break;
								case 2:
									g.drawImage(waterImage, fieldX + (i << 2), fieldY + (j << 2), Graphics.TOP | Graphics.LEFT);
									break;
								case 3:
									g.drawImage(treesImage, fieldX + (i << 2), fieldY + (j << 2), Graphics.TOP | Graphics.LEFT);
									break;
								case 4:
								case 5:
								case 6:
								case 7:
									// The base is 16x16 and drawn once per full redraw at the first base
									// cell found; later base cells are skipped.
									if (!baseDrawn) {
										g.drawImage(baseImage, fieldX + (i << 2), fieldY + (j << 2), Graphics.TOP | Graphics.LEFT);
										baseDrawn = true;
									}
									break;
							}
						}
					}
					// draw the hud
					g.setColor(0x000000);
					if (hor) {
						g.drawImage(logoImage, fieldX + fieldWidth + 2, fieldY + 2, Graphics.TOP | Graphics.LEFT);
						g.drawImage(banner, fieldX + fieldWidth + 2, fieldY + fieldHeight / 2, Graphics.TOP | Graphics.LEFT);
					}
					else {
						g.drawImage(logoImage, fieldX + 2, fieldY + fieldHeight + 2, Graphics.TOP | Graphics.LEFT);
						g.drawImage(banner, fieldX + fieldWidth / 2, fieldY + fieldHeight + 2, Graphics.TOP | Graphics.LEFT);
					}
					redrawPending = false;
				}
				if (hor) {
					// erase hud text
					g.setColor(0x3f3f3f);
					g.fillRect(fieldX + fieldWidth + 1, fieldY + playerTank.shellHeight + 3, 20, fontHeight);
					g.fillRect(fieldX + fieldWidth + 1, fieldY + fieldHeight / 2 + playerTank.shellHeight + 2, 20, fontHeight);
					g.setColor(0xfffffe);
					g.drawString(" " + lives, fieldX + fieldWidth + 2, fieldY + playerTank.shellHeight + 1, Graphics.TOP | Graphics.LEFT);
					g.drawString(" " + enemiesLeft, fieldX + fieldWidth + 2, fieldY + fieldHeight / 2 + playerTank.shellHeight, Graphics.TOP | Graphics.LEFT);
				}
				else {
					g.setColor(0x3f3f3f);
					g.fillRect(fieldX + playerTank.shellWidth + 3, fieldY + fieldHeight + 1, 20, fontHeight);
					g.fillRect(fieldX + fieldWidth / 2 + playerTank.shellWidth + 1, fieldY + fieldHeight + 1, 20, fontHeight);
					g.setColor(0xfffffe);
					g.drawString(" " + lives, fieldX + playerTank.shellWidth + 2, fieldY + fieldHeight, Graphics.TOP | Graphics.LEFT);
					g.drawString(" " + enemiesLeft, fieldX + fieldWidth / 2 + playerTank.shellWidth, fieldY + fieldHeight, Graphics.TOP | Graphics.LEFT);
				}
				playerTank.draw(g);

				// enemy tank
				for (i = 0; i < enemyCount; i++) {
					if (enemyAlive[i]) {
						enemies[i].draw(g);

						// enemy avoiding collision
						for (j = 0; j < enemyCount; j++) {
							if (i != j && enemies[j].alive) {
								if (enemies[i].overlapsAt(enemies[j].x, enemies[j].y)) {
									// XOR with 7 and then masking with 3 reverses the direction: 1
									// and 2 swap, 3 becomes 0 and is turned into 4, and 4 becomes
									// 3.
									enemies[i].direction ^= 0x07;
									enemies[i].direction &= 0x03;
									if (enemies[i].direction == 0)
										enemies[i].direction = 4;
								}
							}

						}
						if (enemies[i].overlapsAt(playerTank.shellX, playerTank.shellY)) {
							// Only an alive player tank (phase 1) reacts; phase 7 makes it
							// explode, and clearing the high bits of flags keeps its facing
							// while dropping movement.
							if (playerTank.phase == 1) {
								// avoid player tank
								enemies[i].direction ^= 0x07;
								enemies[i].direction &= 0x03;
								if (enemies[i].direction == 0)
									enemies[i].direction = 4;

								playerTank.phase = 7;
								// stop the player tank
								playerTank.flags &= 0x0f;
								playerTank.explodeTimer = 8;
							}
						}

						// did you hit by player tank?
						if (bullets[0].alive) {
							if (bullets[0].intersects(enemies[i].x, enemies[i].y, enemies[i].width) && !bullets[0].boomDrawn) {
								// explosion action to the player bullet
								bullets[0].destx = enemies[i].x;
								bullets[0].desty = enemies[i].y;
								bullets[0].boomDrawn = true;

								bullets[0].boom = 8;
								enemyAlive[i] = false;
								enemies[i].alive = false;
								enemiesLeft--;
								if (enemiesLeft == 0)
									won = true;

								// manually erase the image of the destroyed enemy
								g.fillRect(enemies[i].x, enemies[i].y, enemies[i].width, enemies[i].height);
							}
						}

					}
					else if (enemiesLeft >= enemyCount)
						// respawn only while enough enemies remain
					{
						switch (i) {
							case 0:
								// 1st enemy
								enemies[0].x = fieldX + fieldWidth / 2 - enemies[0].width / 2;
								enemies[0].y = fieldY + 2;
								break;
							case 1:
								// 2nd enemy
								enemies[1].x = fieldX;
								enemies[1].y = fieldY + 2;
								break;
							case 2:
								// 3rd enemy
								enemies[2].x = fieldX + fieldWidth - enemies[2].width;
								enemies[2].y = fieldY + 2;
								break;
						}

						enemies[i].alive = true;
						enemyAlive[i] = true;
						// A respawned enemy that overlaps a live tank is marked dead again and
						// retried on a later frame.
						for (j = 0; j < enemyCount; j++) {
							// new enemy turn to dead if it is colliding with other tank
							if (enemyAlive[j] && i != j) {
								if (enemies[j].overlapsAt(enemies[i].x, enemies[i].y)) {
									enemies[i].alive = false;
									enemyAlive[i] = false;
								}
							}
						}

					}
				}

				// check if the player's tank bullet is alive
				if (bullets[0].alive)

					// draw it
				{
					bullets[0].draw(g);
				}
				else {
					// recharged for next shot
					playerTank.fired = false;
					bulletFired[0] = false;
				}

				// drawing the other bullets
				for (i = 1; i < bulletCount; i++) {
					if (bulletFired[i]) {
						// drawing bullet i
						bullets[i].draw(g);

						// if the bullet is not alive then recharge the bullet
						// and its tank
						if (!bullets[i].alive) {
							bulletFired[i] = false;
							// search all enemy tanks and recharge them
							for (j = 0; j < enemyCount; j++) {
								if (enemies[j].bulletnum == i && enemies[j].fired) {
									enemies[j].fired = false;
								}
							}
						}
						// if the player's bullet is present and the bullet i and the
						// player's bullet are in the same place then destroy both
						// bullets
						if (bulletFired[0] && bullets[i].intersects(bullets[0].x, bullets[0].y, bullets[0].width)) {
							if (playerTank.phase == 1 && !bullets[i].boomDrawn && !bullets[0].boomDrawn) {
								// turn the both the bullets off
								bullets[i].alive = false;
								bullets[0].alive = false;
								bulletFired[0] = false;
								bulletFired[i] = false;
								g.fillRect(bullets[i].x, bullets[i].y, bullets[i].width, bullets[i].height);
								g.fillRect(bullets[0].x, bullets[0].y, bullets[0].width, bullets[0].height);
							}
						}
						// if the bullet number i hit the player's tank, then destroy
						// the bullet
						if (bullets[i].intersects(playerTank.shellX, playerTank.shellY, playerTank.shellWidth)) {
							if (playerTank.phase == 1 && !bullets[i].boomDrawn) {
								bullets[i].alive = false;
								bulletFired[i] = false;
								g.fillRect(bullets[i].x, bullets[i].y, bullets[i].width, bullets[i].height);

								// stop the player tank
								playerTank.phase = 7;
								playerTank.flags &= 0x0f;
								playerTank.explodeTimer = 8;
							}
						}
					}
				}

				// is the game already won or lost?
				if (won || lost) {

					// loading result image (win or lose?)
					try {

						// loading the win image?
						if (won)
							resultImage = Image.createImage("/win.png");
						// loading the lose image?
						if (lost)
							resultImage = Image.createImage("/lose.png");
					}
					catch (Exception ex) {
						System.out.println(ex);
					}

					// hiding the result; preparing for next state
					phase = 1;
					redrawPending = true;
					state = 4;
				}

				break;
			case 4:
				if (redrawPending) {
					redrawPending = false;

					animX = resultImage.getWidth() / 2;
					animY = resultImage.getHeight() / 2;
					animW = 0;
					animH = 0;
				}

				switch (phase) {
					case 1:
						// set the new origin
						g.translate((screenWidth - resultImage.getWidth()) / 2, (screenHeight - resultImage.getHeight()) / 3);

						// important: set the starting clip rectangle
						g.setClip(animX, animY, animW, animH);

						g.drawImage(resultImage, 0, 0, Graphics.TOP | Graphics.LEFT);

						// dig
						if (animW < resultImage.getWidth()) {
							animX -= 4;
							animY -= 4;
							animW += 8;
							animH += 8;
						}
						else {
							ticker.count = 0;

							// player has finished the game?
							if (won && stage == 20) {
								// display the pretty medal image for a while
								try {
									tempImage = Image.createImage("/medal.png");
								}
								catch (Exception ex) {
									System.out.println(ex);
								}
								phase = 2;
							}
							else
								// not? then just finish this screen
								phase = 4;
						}
						break;
					case 2:
						// player has won the game? show a medal image.

						if (ticker.count >= 2) {
							ticker.count = 0;

							phase = 3;

							g.setColor(0x000000);
							g.fillRect(0, 0, screenWidth, screenHeight);
						}
						break;
					case 3:

						g.drawImage(tempImage, (screenWidth - tempImage.getWidth()) / 2, (screenHeight - tempImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						g.setColor(0xffffff);
						g.drawString("You are a HERO!", screenWidth / 2, (screenHeight + tempImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

						// display the image and acomplishment text for a
						// while...

						if (ticker.count >= 2) {
							ticker.count = 0;
							phase = 4;
						}

						break;
					case 4:
						// dismiss screen
						resultImage = null;
						// Phase 4 calls the listener again on every repaint until it moves off
						// this state.
						if (commandListener != null)
							commandListener.commandAction(List.SELECT_COMMAND, this);
						break;
				}
				break;


		}
	}

	public final void keyPressed(int key) {
		switch (this.getGameAction(key)) {
			case Canvas.UP:
				// The high nibble 0x10 marks the tank as moving; the low nibble is the direction
				// (1 left, 2 right, 3 up, 4 down) and is kept on key release.
				playerTank.flags = 0x13;
				break;
			case Canvas.DOWN:
				playerTank.flags = 0x14;
				break;
			case Canvas.LEFT:
				playerTank.flags = 0x11;
				break;
			case Canvas.RIGHT:
				playerTank.flags = 0x12;
				break;
			case Canvas.FIRE:
				if (!playerTank.fired) {
					// Firing needs a tank phase of 0 or 1, so an exploding tank (phase 7) cannot
					// shoot.
					if (playerTank.phase <= 1)
						// fire only when the tank is ready
					{
						playerTank.fired = true;
						fireBullet(0, playerTank.flags, playerTank.shellX, playerTank.shellY, 3);
					}
				}
				break;
		}

	}

	public final void keyReleased(int key) {
		switch (this.getGameAction(key)) {
			case Canvas.UP:
			case Canvas.DOWN:
			case Canvas.LEFT:
			case Canvas.RIGHT:
				// clear the movement flag, keep the direction
				playerTank.flags &= 0x0f;
				break;
		}
	}

	protected final void pointerPressed(int x, int y) {
	}

	/**
	 * Decodes the stage map into a 52x52 grid, then copies the part that fits the field into
	 * mapTiles, row by row with fieldWidth/4 entries per row. Returns false when the resource is
	 * missing or reading fails.
	 */
	private boolean loadMap(int stage) {
		int[] tempMap = new int[52 * 52];
		int repeatCounter;
		int i;
		try {
			InputStream is = getClass().getResourceAsStream("/tank_map." + stage);
			if (is != null) {
				int code = 0, counter = 0;

				// run-length encoded map: repeat count followed by tile type
				while ((code = is.read()) != -1) {
					repeatCounter = code; // time counter
					code = is.read(); // tile type
					for (i = 0; i < repeatCounter; i++) {
						tempMap[counter] = code;
						tempMap[counter + 52] = code;
						tempMap[counter + 1] = code;
						tempMap[counter + 52 + 1] = code;
						counter += 2;
						if (counter % 52 == 0)
							counter += 52;
					}
				}
				is.close();
			}
			else {
				System.out.println("Could not find the map for level " + stage);
				return false;
			}
		}
		catch (IOException ie) {
			return false;
		}

		// copy the visible part of the map
		int counter = 0;
		// rowStart starts at the first visible cell and moves down one map row each time a visible
		// row ends, so mapTiles holds a fieldWidth/4 by fieldWidth/4 window. With fieldWidth 176
		// that is 44 cells per row starting at column 4.
		int rowStart = mapOffsetY * 52 + mapOffsetX;
		for (i = 0; i < 52 * 52; i++) {
			if (i >= rowStart && i < rowStart + fieldWidth / 4) {
				mapTiles[counter++] = tempMap[i];
			}
			else if (i == rowStart + fieldWidth / 4) {
				rowStart += 52;
				if (i == rowStart)
					mapTiles[counter++] = tempMap[i];
			}
		}
		return true;
	}

	/**
	 * Does nothing if the bullet is still alive. The low 4 bits of direction choose the travel
	 * direction, and 0 counts as up. The start position is clamped to stay inside the field.
	 */
	final void fireBullet(int bulletID, int direction, int originX, int originY, int rateOfFire) {
		if (!bullets[bulletID].alive) {
			bulletFired[bulletID] = true;
			bullets[bulletID].alive = true;
			bullets[bulletID].direction = direction & 0x0f;

			if (bullets[bulletID].direction == 0)
				bullets[bulletID].direction = 3;

			switch (bullets[bulletID].direction) {
				case 1: // shot left
					bullets[bulletID].y = originY + 3;
					if (originX > fieldX + 2)
						bullets[bulletID].x = originX;
					else
						bullets[bulletID].x = fieldX + 2;
					break;
				case 2: // shot right
					bullets[bulletID].y = originY + 3;
					if (originX < fieldX + fieldWidth - 18) {
						bullets[bulletID].x = originX + 6;
					}
					else
						bullets[bulletID].x = fieldX + fieldWidth - 10;
					break;
				case 3: // shot up
					bullets[bulletID].x = originX + 3;
					if (originY > fieldY + 2) {
						bullets[bulletID].y = originY;
					}
					else
						bullets[bulletID].y = fieldY + 2;
					break;
				case 4: // shot down
					bullets[bulletID].x = originX + 3;
					if (originY < fieldY + fieldHeight - 18)
						bullets[bulletID].y = originY + 6;
					else
						bullets[bulletID].y = fieldY + fieldHeight - 10;
					break;
			}
		}
	}

	// wrap commands to one listener
	public final void setCommandListener(CommandListener listener) {
		super.setCommandListener(listener);
		commandListener = listener;
	}


	/**
	 * Builds the choice form: the first entry depends on the result, and "Back to Menu" and "Quit"
	 * are always added after it.
	 */
	public final Screen createResultScreen() {
		String s = "Result";
		resultChoice = new ChoiceGroup("Your choice", Choice.EXCLUSIVE);
		resultForm = new Form(null);

		if (won) {
			if (stage < 20)
				resultChoice.append("Next Level", null);
			else
				resultChoice.append("Play Again", null);
		}
		else
			resultChoice.append("Try Again", null);

		resultChoice.append("Back to Menu", null);

		resultChoice.append("Quit", null);

		if (won)
			s = "You Win!";
		if (lost)
			s = "You lose!";

		resultForm.append(resultChoice);
		resultForm.setTitle(s);

		return resultForm;
	}

	final boolean isPaused() {
		return paused;
	}

	/**
	 * Clearing gameThread ends the loop in run(); the pending full redraw repaints the screen on
	 * return.
	 */
	final void pause() {
		if (!paused) {
			paused = true;
			gameThread = null;
		}
		redrawPending = true;
		repaint();
	}

	final void resume() {
		if (paused) {
			paused = false;
			display.setCurrent(this);
		}
		else {
			redrawPending = true;
			display.setCurrent(this);
			repaint();
		}
		// A new thread is always started, even when the game was not paused; the old one stops on
		// its next check.
		gameThread = new Thread(this);
		gameThread.start();
	}

	final void startLevel() {
		int i;
		state = 3;
		phase = 1;
		redrawPending = true;

		won = false;
		lost = false;
		enemyCount = 3;
		bulletCount = 3;
		// Stage 1 gives 6 enemies to destroy, stage 5 gives 18.
		enemiesLeft = enemyCount + stage * 3;
		try {
			tilesImage = Image.createImage("/tiles.png");

			groundImage = Image.createImage(8, 8);
			scratchGraphics = groundImage.getGraphics();
			scratchGraphics.drawImage(tilesImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			steelImage = Image.createImage(8, 8);
			scratchGraphics = steelImage.getGraphics();
			scratchGraphics.drawImage(tilesImage, -8, 0, Graphics.TOP | Graphics.LEFT);
			waterImage = Image.createImage(8, 8);
			scratchGraphics = waterImage.getGraphics();
			scratchGraphics.drawImage(tilesImage, 0, -8, Graphics.TOP | Graphics.LEFT);
			treesImage = Image.createImage(8, 8);
			scratchGraphics = treesImage.getGraphics();
			scratchGraphics.drawImage(tilesImage, -8, -8, Graphics.TOP | Graphics.LEFT);
			baseImage = Image.createImage(16, 16);
			scratchGraphics = baseImage.getGraphics();
			scratchGraphics.drawImage(tilesImage, -16, 0, Graphics.TOP | Graphics.LEFT);

			// On landscape screens the HUD goes to the right of the field, otherwise below it; the
			// field is shifted by one tank size to make room.
			if (screenWidth > screenHeight) {
				fieldX = (screenWidth - fieldWidth - playerTank.shellWidth) / 2;
				fieldY = (screenHeight - fieldHeight) / 2;
			}
			else {
				fieldX = (screenWidth - fieldWidth) / 2;
				fieldY = (screenHeight - fieldHeight - playerTank.shellHeight) / 2;
			}
			// Centres the window horizontally and aligns it to the bottom of the map: for
			// fieldWidth 176, mapOffsetX is 4 and mapOffsetY is 8.
			mapOffsetX = (52 * 4 - fieldWidth) / 2 / 4;
			mapOffsetY = (52 * 4 - fieldHeight) / 4;

			// logoImage and banner are reused here as HUD icons: the third quarter of each tank
			// sheet.
			tempImage = Image.createImage("/tanks.png");
			logoImage = Image.createImage(tempImage.getWidth() / 4, tempImage.getHeight());
			scratchGraphics = logoImage.getGraphics();
			scratchGraphics.drawImage(tempImage, -tempImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
			tempImage = Image.createImage("/tank_enemy.png");
			banner = Image.createImage(tempImage.getWidth() / 4, tempImage.getHeight());
			scratchGraphics = banner.getGraphics();
			scratchGraphics.drawImage(tempImage, -tempImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
			scratchGraphics = null;
			tempImage = null;
		}
		catch (Exception ex) {
			System.out.println(ex);
		}

		// A missing map for the current stage restarts from stage 1.
		if (!loadMap(stage)) {
			stage = 1;
			loadMap(stage);
		}

		for (i = 0; i < enemyCount; i++) {
			enemyAlive[i] = true;
			enemies[i].alive = true;
			enemies[i].fired = false;
		}

		for (i = 0; i < bulletCount; i++) {
			bulletFired[i] = false;
			bullets[i].alive = false;
			bullets[i].boomDrawn = false;
		}
		// 1st enemy
		enemies[0].x = fieldX + (fieldWidth - enemies[0].width) / 2;
		enemies[0].y = fieldY + 2;
		enemies[0].firedecay = 30;

		// 2nd enemy
		enemies[1].x = fieldX + 2;
		enemies[1].y = fieldY + 2;
		enemies[1].firedecay = 50;

		// 3rd enemy
		enemies[2].x = fieldX + fieldWidth - enemies[2].width - 2;
		enemies[2].y = fieldY + 2;
		enemies[2].firedecay = 40;

		// clear the tiles around the enemy spawn points
		for (i = 0; i < 4; i++) {
			mapTiles[0 + (fieldWidth / 4) * i] = 0;
			mapTiles[1 + (fieldWidth / 4) * i] = 0;
			mapTiles[2 + (fieldWidth / 4) * i] = 0;
			mapTiles[3 + (fieldWidth / 4) * i] = 0;
			mapTiles[(fieldWidth / 4 - 1) / 2 - 1 + (fieldWidth / 4) * i] = 0;
			mapTiles[(fieldWidth / 4 - 1) / 2 + (fieldWidth / 4) * i] = 0;
			mapTiles[(fieldWidth / 4 - 1) / 2 + 1 + (fieldWidth / 4) * i] = 0;
			mapTiles[(fieldWidth / 4 - 1) / 2 + 2 + (fieldWidth / 4) * i] = 0;
			mapTiles[(fieldWidth / 4) - 1 + (fieldWidth / 4) * i] = 0;
			mapTiles[(fieldWidth / 4) - 2 + (fieldWidth / 4) * i] = 0;
			mapTiles[(fieldWidth / 4) - 3 + (fieldWidth / 4) * i] = 0;
			mapTiles[(fieldWidth / 4) - 4 + (fieldWidth / 4) * i] = 0;
		}

		// extra life every third stage
		if (stage % 3 == 0)
			lives++;
		// getting the player ready
		playerTank.shellX = fieldX + fieldWidth / 2 - 16 - playerTank.shellWidth - 2;
		playerTank.shellY = fieldY + fieldHeight - playerTank.shellHeight - 2;
		playerTank.phase = 0;
		playerTank.explodeTimer = 40;
		playerTank.flags = 3;
		playerTank.fired = false;

		// go to game's first intro
		introPending = true;

		// gain control for the game screen
		display.setCurrent(this);

		// redraw the current frame
		repaint();

		ticker.count = 0;

		// start the game thread
		paused = false;
		gameThread = new Thread(this);
		gameThread.start();

	}
}
