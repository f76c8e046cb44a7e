import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player tank sprite moves, blinks while spawning and explodes, drawing straight into the
 * Graphics it is given.
 */
final class PlayerTank implements Runnable {
/**
 * Tank image sheet
 */
private Image tankSheet;
/**
 * The current Tank image pointed at
 */
private Image currentImage;


/**
 * Tank images
 */
private Image frameLeft;
private Image frameRight;
private Image frameUp;
private Image frameDown;

private Image altFrameLeft;
private Image altFrameRight;
private Image altFrameUp;
private Image altFrameDown;
private Image explosion;

/**
 * The x coordinate of the tank shell
 */
int shellX;
/**
 * The y coordinate of the tank shell
 */
int shellY;
/**
 * Tank shell width
 */
int shellWidth;
/**
 * Tank shell height
 */
int shellHeight;

/**
 * Scratch graphics for copying frames out of the image sheet
 */
private static Graphics scratchGraphics = null;

/**
 * Animation phase: 0 while spawning, 1 once spawned, 7 while exploding
 */
int phase = 0;
/** Animation speed */
private int speed = 2;
/** Countdown for the spawn blinking and for the explosion */
int explodeTimer = 40;   
/** Direction in the low nibble (1 left, 2 right, 3 up, 4 down), 0x10 set while moving */
int flags = 3;
/** Is the player's shot in flight */
boolean fired = false; 

/**
 * Create new tank and load images
 */
PlayerTank() {

// Current position
shellX = 70;
// The start position is in screen pixels. Respawn computes its position from the field instead.
shellY = 190;

try {
 tankSheet = Image.createImage("/tank_shell.png");

 // The sheet is 4 columns (left, right, up, down) by 2 rows (normal, alternate). A 64x32 sheet
 // gives 16x16 cells.
 shellWidth = tankSheet.getWidth() / 4;
 shellHeight = tankSheet.getHeight() / 2;

 // Copy each frame out of the sheet
 frameLeft = Image.createImage(shellWidth, shellHeight);
 // Drawing the sheet at a negative offset into a cell-sized image copies one cell, here column 0
 // of row 0.
 scratchGraphics = frameLeft.getGraphics();
 scratchGraphics.drawImage(tankSheet, 0, 0, Graphics.TOP | Graphics.LEFT);

 frameRight = Image.createImage(shellWidth, shellHeight);
 scratchGraphics = frameRight.getGraphics();
 scratchGraphics.drawImage(tankSheet, -shellWidth, 0, 
	Graphics.TOP | Graphics.LEFT);

 frameUp = Image.createImage(shellWidth, shellHeight);
 scratchGraphics = frameUp.getGraphics();
 scratchGraphics.drawImage(tankSheet, -shellWidth * 2, 0, 
	Graphics.TOP | Graphics.LEFT);

 frameDown = Image.createImage(shellWidth, shellHeight);
 scratchGraphics = frameDown.getGraphics();
 scratchGraphics.drawImage(tankSheet, -shellWidth * 3, 0, 
	Graphics.TOP | Graphics.LEFT);

 // Row 1 holds the alternate frames shown on odd counts while spawning.
 altFrameLeft = Image.createImage(shellWidth, shellHeight);
 scratchGraphics = altFrameLeft.getGraphics();
 scratchGraphics.drawImage(tankSheet, 0, -shellHeight, 
	Graphics.TOP | Graphics.LEFT);

 altFrameRight = Image.createImage(shellWidth, shellHeight);
 scratchGraphics = altFrameRight.getGraphics();
 scratchGraphics.drawImage(tankSheet, -shellWidth, -shellHeight, 
	Graphics.TOP | Graphics.LEFT);

 altFrameUp = Image.createImage(shellWidth, shellHeight);
 scratchGraphics = altFrameUp.getGraphics();
 scratchGraphics.drawImage(tankSheet, -shellWidth * 2, -shellHeight, 
	Graphics.TOP | Graphics.LEFT);

 altFrameDown = Image.createImage(shellWidth, shellHeight);
 scratchGraphics = altFrameDown.getGraphics();
 scratchGraphics.drawImage(tankSheet, -shellWidth * 3, -shellHeight, 
	Graphics.TOP | Graphics.LEFT);

 // The Graphics is kept in a static field; clearing it releases the last frame's Graphics.
 scratchGraphics = null;
 
 currentImage = frameUp;

 explosion = Image.createImage("/explode.png");
}
 catch (Exception e) {
  // On a load failure, frames not yet created stay null.
  System.out.println(e);
 }
}

/**
 * Does nothing
 */
public void run() {
}

/**
 * Moves and draws the tank according to its current phase
 */
final synchronized void draw(Graphics g) {  
 // Area to clear behind a moving tank
 int lastShellX = shellX;
 // By default the whole tank rectangle is cleared. That is what gets filled when a move is blocked
 // or at the field edge.
 int lastShellY = shellY;
 int lastShellWidth = shellWidth;
 int lastShellHeight = shellHeight;
 
 g.setColor(0);

 // Moving?
 if ((flags & 0x10) > 0 && phase < 7) {

  // Only the low nibble selects the direction. Any value outside 1 to 4 changes nothing and clears
  // the full rectangle.
  switch (flags & 0x0f) {
   // Move left
   case 1:
    currentImage = frameLeft;
    if (shellX > Tank.game.fieldX && !isBlocked()) {
	 shellX -= speed;

	 // Clear image on move
	 lastShellX = shellX + shellWidth;
	 lastShellY = shellY;

	 // Only the vacated strip, speed pixels wide, is cleared. Moving left from x 70 to 68 with
	 // width 16 clears x 84 to 85.
	 lastShellWidth = speed;
	 lastShellHeight = shellHeight;
    }
    break;

   // Move right
   case 2:
    currentImage = frameRight;
    if (shellX < (Tank.game.fieldX + 
	    Tank.game.fieldWidth - shellWidth) && !isBlocked()) {
	 shellX += speed;

	 // Clear image on move
	 lastShellX = shellX - speed;
	 lastShellY = shellY;

	 // Moving right clears the strip at the old x: from 70 to 72 it clears x 70 to 71.
	 lastShellWidth = speed;
	 lastShellHeight = shellHeight;
    }
    break;

   // Move up
   case 3:
    currentImage = frameUp;
    if (shellY > Tank.game.fieldY && !isBlocked()) {
	 shellY -= speed;

	 // Clear image on move
	 lastShellX = shellX;
	 lastShellY = shellY + shellHeight;

	 lastShellWidth = shellWidth;
	 lastShellHeight = speed;
    }
    break;

   // Move down
   case 4:
    currentImage = frameDown;
    if (shellY < (Tank.game.fieldY + 
		Tank.game.fieldHeight - shellHeight)	&& !isBlocked()) {
	 shellY += speed;

	 // Clear image on move
	 lastShellX = shellX;
	 lastShellY = shellY - speed;

	 lastShellWidth = shellWidth;
	 lastShellHeight = speed;
    }
    break;
  } // flags

  // This uses colour 0 set above. The tank image is drawn again later in this call.
  g.fillRect(lastShellX, lastShellY, lastShellWidth, lastShellHeight);

 } // moving?
 
 // Blink while spawning
 if (phase == 0) {
  // Starting from 40 gives 40 blinking draws: odd counts show the alternate row, even counts the
  // normal row.
  if (explodeTimer > 0) {
   if ((explodeTimer & 0x01) > 0) {
    switch (flags & 0x0f) {
     // Move left
     case 1:
      currentImage = altFrameLeft;
      break;

    // Move right
    case 2:
      currentImage = altFrameRight;
      break;

    // Move up
    case 3:
      currentImage = altFrameUp;
      break;

    // Move down
    case 4:
      currentImage = altFrameDown;
      break;
    }
   }
   else {
    switch (flags & 0x0f) {
	 // Move left
     case 1:
      currentImage = frameLeft;
      break;

     // Move right
     case 2:
      currentImage = frameRight;
      break;

     // Move up
     case 3:
      currentImage = frameUp;
      break;

     // Move down
     case 4:
      currentImage = frameDown;
      break;
    }
   }
   explodeTimer--;
  }
  else {
   // Load the tank images for the spawned tank
   try {
    // Cell size still comes from the first sheet, so both sheets must share it. Only the top row
    // is replaced, and the alternate frames keep their spawn images.
    tankSheet = Image.createImage("/tanks.png");

    // Draw the 4 versions of the images
    // Copy each frame out of the sheet
    frameLeft = Image.createImage(shellWidth, shellHeight);
    scratchGraphics = frameLeft.getGraphics();
    scratchGraphics.drawImage(tankSheet, 0, 0, 
	 Graphics.TOP | Graphics.LEFT);

    frameRight = Image.createImage(shellWidth, shellHeight);
    scratchGraphics = frameRight.getGraphics();
    scratchGraphics.drawImage(tankSheet, -shellWidth, 0, 
	    Graphics.TOP | Graphics.LEFT);

    frameUp = Image.createImage(shellWidth, shellHeight);
    scratchGraphics = frameUp.getGraphics();
    scratchGraphics.drawImage(tankSheet, -shellWidth * 2, 0, 
	    Graphics.TOP | Graphics.LEFT);

    frameDown = Image.createImage(shellWidth, shellHeight);
    scratchGraphics = frameDown.getGraphics();
    scratchGraphics.drawImage(tankSheet, -shellWidth * 3, 0, 
	    Graphics.TOP | Graphics.LEFT);

    // Free reference since the frames have been copied
    scratchGraphics = null;
   }
   catch (Exception e) {
    System.out.println(e);
   }
   // phase becomes 1 even if loading failed.
   phase = 1;
   switch (flags & 0x0f) {
	 // Move left
     case 1:
      currentImage = frameLeft;
      break;

     // Move right
     case 2:
      currentImage = frameRight;
      break;

     // Move up
     case 3:
      currentImage = frameUp;
      break;

     // Move down
     case 4:
      currentImage = frameDown;
      break;
   }
  }
  g.drawImage(currentImage, shellX, shellY, Graphics.TOP | 
	  Graphics.LEFT);
 }
 // Dying animation
 else if (phase == 7) {
  // The countdown runs once per draw, and the explosion area is cleared when it reaches 0.
  g.drawImage(explosion, shellX, shellY, 
	Graphics.TOP | Graphics.LEFT);
  if (explodeTimer > 0) explodeTimer--;
  else {
   // Finish drawing
   g.fillRect(shellX, shellY, explosion.getWidth(), explosion.getHeight());
   
   // Restore only if the tank has lives
   if (Tank.game.lives > 1) {      

	 // With lives at 1 or less, the tank is not restored and the game is marked lost.
	 Tank.game.lives--;

	 // Restore life
     try {
	    // The spawn sheet is reloaded because spawning replaced the normal row with the spawned
	    // tank's frames.
	    tankSheet = Image.createImage("/tank_shell.png");
        // Draw the 4 versions of the images
        // Copy each frame out of the sheet
        frameLeft = Image.createImage(shellWidth, shellHeight);
        scratchGraphics = frameLeft.getGraphics();
        scratchGraphics.drawImage(tankSheet, 0, 0, 
	      Graphics.TOP | Graphics.LEFT);

        frameRight = Image.createImage(shellWidth, shellHeight);
	    scratchGraphics = frameRight.getGraphics();
	    scratchGraphics.drawImage(tankSheet, -shellWidth, 0, 
	      Graphics.TOP | Graphics.LEFT);

        frameUp = Image.createImage(shellWidth, shellHeight);
        scratchGraphics = frameUp.getGraphics();
        scratchGraphics.drawImage(tankSheet, -shellWidth * 2, 0, 
	      Graphics.TOP | Graphics.LEFT);

        frameDown = Image.createImage(shellWidth, shellHeight);
        scratchGraphics = frameDown.getGraphics();
        scratchGraphics.drawImage(tankSheet, -shellWidth * 3, 0, 
	      Graphics.TOP | Graphics.LEFT);

        altFrameLeft = Image.createImage(shellWidth, shellHeight);
        scratchGraphics = altFrameLeft.getGraphics();
        scratchGraphics.drawImage(tankSheet, 0, -shellHeight, 
	      Graphics.TOP | Graphics.LEFT);

        altFrameRight = Image.createImage(shellWidth, shellHeight);
        scratchGraphics = altFrameRight.getGraphics();
        scratchGraphics.drawImage(tankSheet, -shellWidth, -shellHeight, 
	       Graphics.TOP | Graphics.LEFT);

        altFrameUp = Image.createImage(shellWidth, shellHeight);
        scratchGraphics = altFrameUp.getGraphics();
        scratchGraphics.drawImage(tankSheet, -shellWidth * 2, -shellHeight, 
	      Graphics.TOP | Graphics.LEFT);

        altFrameDown = Image.createImage(shellWidth, shellHeight);
        scratchGraphics = altFrameDown.getGraphics();
        scratchGraphics.drawImage(tankSheet, -shellWidth * 3, -shellHeight, 
	      Graphics.TOP | Graphics.LEFT);

        // Free reference since the frames have been copied
        scratchGraphics = null;
       }
       catch (Exception e) {
	    System.out.println(e);
       }

      // For example, fieldX 0, fieldWidth 176 and shellWidth 16 give 88 - 16 - 16 - 2 = 54. y is 2
      // pixels above the field's bottom edge.
      shellX = Tank.game.fieldX +
        (Tank.game.fieldWidth / 2) - 
		16 - shellWidth - 2;
      shellY = Tank.game.fieldY + Tank.game.fieldHeight - 
		shellHeight - 2;

      // This restarts the blink sequence facing up and not moving, since flags 3 lacks the 0x10
      // bit.
      phase = 0;
      explodeTimer = 40;
      flags = 3;
      currentImage = frameUp;
   }
   else Tank.game.lost = true;   
  }
 }
 else {
  // Phase 1 and any phase other than 0 or 7 only draw the current image.
  g.drawImage(currentImage, shellX, shellY, 
	  Graphics.TOP | Graphics.LEFT);
 }
}

/**
 * Is the way blocked when I move
 *
 * @return boolean true is blocked
 */
private boolean isBlocked() { 
 int x, y, n, _x, _y;
 boolean result = false;

 // Coordinates are relative to the field. The map has 4x4-pixel tiles, fieldWidth / 4 per row.
 _x = shellX - Tank.game.fieldX;
 _y = shellY - Tank.game.fieldY;

 // The map is checked in tiles of 4 by 4 pixels
 switch (flags & 0x0f) {
  // Move left?
  case 1:
   // Reaching the field's left edge counts as blocked without reading the map.
   if ((x = _x - speed) <= 0) result = true;
   else {
    result = false;
    // This walks the tile column holding x one row at a time, through the row holding the tank's
    // bottom pixel, _y + shellHeight - 1. fieldWidth 160, _y 20 and x 10 start at index
    // 5 * 40 + 2 = 202.
    for (y = ((_y / 4) * 
                 (Tank.game.fieldWidth / 4) + 
		         (x / 4)); 
	  y <= (((_y + shellHeight - 1) / 4) * 
	             (Tank.game.fieldWidth / 4) + 
	             (x / 4)); 
	  y += Tank.game.fieldWidth / 4) {

	 if (Tank.game.mapTiles[y] != 0) {
	  result = true;
	  break;
	 }
    } // y
   } // !x
   break;
   
  // Move right?
  case 2:
   // x is the first column past the tank's right edge after the move.
   if ((x = _x + shellWidth + speed) >= Tank.game.fieldWidth) {
	  result = true;
   }
   else {
	  result = false;
	  for (y = ((_y / 4) * 
                  (Tank.game.fieldWidth / 4) + 
		          (x / 4)); 
	           y <= (((_y + shellHeight - 1) / 4) * 
	             (Tank.game.fieldWidth / 4) + 
	             (x / 4)); 
	   y += Tank.game.fieldWidth / 4) {

	   if (Tank.game.mapTiles[y] != 0) {
	    result = true;
	    break;
       }
	  } // y
    } // !x
    break;
   
  // Move up?
  case 3:
   if ((y = _y - speed) <= 0) result = true;
   else {
    result = false;
    // This walks one row of tiles, from the column holding _x through the one holding _x +
    // shellWidth - 1, the tank's right pixel.
    for (x = ((n = y / 4) * 
                (Tank.game.fieldWidth / 4) + 
		        (_x / 4)); 
	  x <= (n * (Tank.game.fieldWidth / 4) + 
	          ((_x + shellWidth - 1) / 4)); 
	  x++) {

	 if (Tank.game.mapTiles[x] != 0) {
	  result = true;
	  break;
	}
    } // x
   }
   break;
   
  // Move down?
  case 4:
   // y is the first row below the tank after the move.
   if ((y = _y + shellHeight + speed) >= Tank.game.fieldHeight) 
     result = true;
   else {
    result = false;
    for (x = ((n = y / 4) * 
		        (Tank.game.fieldWidth / 4) + 
		         (_x / 4)); 
	  x <= (n * (Tank.game.fieldWidth / 4) + 
	          ((_x + shellWidth - 1) / 4)); 
	  x++) {

	 if (Tank.game.mapTiles[x] != 0) {
	  result = true;
	  break;
	 }
    } // x
   }
   break;
 } // switch

 return result;
}

} // PlayerTank class
