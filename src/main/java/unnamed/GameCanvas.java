/*
 * Drives the game frame by frame. The thread running run requests a repaint about every 70 ms
 * until requestExit is called, then calls notifyDestroyed on STA.instance. Key callbacks store
 * codes in static fields, and paint hands at most one new press per frame to the screen through
 * lastKey. paint draws the pause overlay while paused, the splash logo while
 * SplashScreen.logoState is non-negative, and otherwise the GameScreen. The static drawing helpers
 * use graphics, which is set at the start of paint and cleared at its end, so they must be called
 * from within paint. Music playback, a packed save buffer kept in a record store, and index and
 * random helpers share the same static state.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import game.GameScreen;
import game.STA;
import game.SplashScreen;

public final class GameCanvas extends FullCanvas implements Runnable{

	public static Font font;
	public static int fontHeight;

	static {
		// pick the plain system font whose height is closest to 18 pixels
		int[] heights = new int[3];
		heights[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		heights[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
		heights[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
		int bestDiff = 100;
		int best = -1;
		for (int i = 0; i < 3; i++) {
			// Strict less-than keeps the smaller size on ties: heights 14, 22, 28 give differences
			// 4, 4, 10, so SIZE_SMALL is chosen.
			if (Math.abs(heights[i] - 18) < bestDiff) {
				best = i;
				bestDiff = Math.abs(heights[i] - 18);
			}
		}
		// Maps the index back to a size constant; if best stayed -1 (no difference under 100),
		// SIZE_LARGE is used.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				best == 0 ? Font.SIZE_SMALL : best == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
		fontHeight = font.getHeight();
	}

	// key handed to the screen this frame
	public static int lastKey;
	
	// 0x0FFFFFFF if no key is held
	public static int heldKey; // one key at a time
	
	/**
	 * Set by keyReleased and reset by paint; while it holds a code, the next game frame also
	 * clears heldKey, which drops a key pressed after the release but before that frame ends.
	 */
	private static int releasedKey; // one key at a time
	
	/**
	 * Counts game frames since the last key press: keyPressed resets it and each game frame in
	 * paint adds one.
	 */
	private static int idleFrames;

	// 0x0FFFFFFF if no key is pending
	private static int pendingKey; 
	
	/**
	 * Single game screen, created by the constructor; static so that resume can save its progress.
	 */
	private static GameScreen screen;
	/**
	 * Polled by run on each pass; once it is set, the loop ends and the application is destroyed.
	 */
	private static boolean exitRequested;
	/**
	 * Set by hideNotify and cleared only by resume, which runs from setVisible or from the menu
	 * soft key on the pause overlay.
	 */
	private static boolean paused;
	/**
	 * The overlay is drawn only when paused and visible are both true; a paused frame that is not
	 * visible falls through to normal drawing.
	 */
	private static boolean visible;
	public static Graphics graphics;

	/**
	 * Only sets the flag; the run loop notices it within about one 70 ms frame.
	 */
	public static void requestExit() {	
		exitRequested = true;
	}
	/**
	 * Sets every key field to the 0x0FFFFFFF "none" marker and seeds the shared Random from the
	 * clock; buffer and blankImage are created only once and kept by later constructions.
	 */
	public GameCanvas() {
		
		screen = new GameScreen();
		
		lastKey = heldKey =  releasedKey =  pendingKey = 0x0FFFFFFF;
		idleFrames = 0;
		
		exitRequested = false;
		random = new Random(System.currentTimeMillis());

		if (buffer == null) {
			buffer = new int[900];
		}
		
		if (blankImage == null) {
			blankImage = Image.createImage(30, 30);
			blankImage.getGraphics().setColor(0x0);
			blankImage.getGraphics().fillRect(0,0,30,30);
			
		}

		// setVisible(true) also resumes at once if a pause is still pending.
		setVisible(true);

		getWidth();
		getHeight();

	}

	/**
	 * Holds the canvas monitor for the whole loop. The deadline is taken before repaint and then
	 * waited out in 10 ms sleeps, so each pass lasts at least 70 ms and overshoots by at most
	 * about one sleep step.
	 */
	public final synchronized void run() {
		
		try {

			while (!exitRequested) {
				
				long next = System.currentTimeMillis() + 70;
				repaint();
				while (next > System.currentTimeMillis()) {
					try {
						Thread.sleep(10);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
			}
		} catch (Exception e) {
		}
		// the loop has ended: close the application
		STA.instance.notifyDestroyed();
	}


	/**
	 * Does nothing; a paused game resumes through setVisible or through the soft key on the pause
	 * overlay.
	 */
	public final void showNotify() {

	}

	/**
	 * Restarts the music only when it had been started by playLooped (musicPlaying is false after
	 * playOnce or stopMusic). playLooped closes that same SoundPlayer through stopMusic and
	 * prepares it again from its stored bytes, which hideNotify left in place.
	 */
	private static void resume() {
		if ((paused) && (volume != 0) && (music != null) && (musicPlaying)) {
			playLooped(music);
		}
		GameScreen.restartStateMusic();
		paused = false;

		if (screen != null) {
			screen.saveProgress();
		}

	}

	public static void setVisible(boolean v) {

		visible = v;
		if (paused) {
			resume();
		}
	}

	public final void hideNotify() {

		// When the canvas is hidden the game pauses and music stops; the music is kept, so resume
		// restarts it only if it was looping.
		paused = true;
		if (music != null) {
			try {
				music.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A second press before the next frame replaces the pending code, so only the latest press is
	 * delivered.
	 */
	protected final void keyPressed(int keyCode) {

		pendingKey = keyCode;
		
		heldKey = keyCode;
		idleFrames = 0;
	}

	/**
	 * pendingKey is left alone, so a key pressed and released before the next frame is still
	 * delivered by paint.
	 */
	protected final void keyReleased(int keyCode) {

		releasedKey = keyCode;// released key
		lastKey = 0x0FFFFFFF;
		heldKey = 0x0FFFFFFF;// no key is held
	}



	/**
	 * Shared by all drawing helpers; between calls it holds the 10x10 placeholder spriteImage with
	 * TRANS_NONE.
	 */
	private static Sprite sprite;
	private static Image spriteImage;
	/**
	 * Frame counter kept modulo 50 to trigger garbage collection.
	 */
	private int frameTick;
	
	public final void paint(Graphics g) {

		graphics = g;

		// Created lazily, so the drawing helpers need at least one earlier paint before sprite is
		// non-null.
		if (sprite == null) {
			spriteImage = Image.createImage(10, 10);
			sprite = new Sprite(spriteImage);
		}

		// Full logical screen, 240x320, since HALF_W and HALF_H are half of those sizes.
		graphics.setClip(0, 0, HALF_W * 2, HALF_H * 2);
		graphics.setFont(font);

		// While paused and visible, only the overlay is drawn and all key state is discarded each
		// frame; a pending -6 resumes the game.
		if (paused && visible) {
			SplashScreen.drawPausedOverlay();
			
			if((pendingKey == -6/*soft menu*/))
				resume();
			pendingKey = 0x0FFFFFFF;
			releasedKey = 0x0FFFFFFF;
			heldKey = 0x0FFFFFFF;
			return;	
		}
		
		// A negative logoState selects the game screen; any other value keeps drawing the splash
		// logo.
		if(SplashScreen.logoState < 0)
		{
			GameScreen.applyPendingState();

			// The pending press moves into lastKey and is cleared, so screen.paint sees it for
			// exactly one frame.
			lastKey = pendingKey;
			pendingKey = 0x0FFFFFFF;
			screen.paint(graphics);

			idleFrames++;
			
			if (releasedKey != 0x0FFFFFFF) {
				releasedKey = 0x0FFFFFFF;
				heldKey = 0x0FFFFFFF;
			}
			
			frameTick++;
			frameTick %= 50;
			// Every 50th game frame; at 70 ms a frame that is about every 3.5 seconds.
			if(frameTick == 0)
				System.gc();
		}
		else
		{
			try{
				SplashScreen.drawLogo();
			}catch(Exception e){
			new StringBuffer().append("Loading Err @ ").append(SplashScreen.logoState).toString();			
			}
			// Presses made during the logo are dropped.
			pendingKey = 0x0FFFFFFF;	
		}
		
		// Helper calls outside paint now find null rather than the previous frame's Graphics.
		graphics = null;
	}

	// ########################### Screen Functions ###########################
	public static void fillScreen(int color) {
		// Drawing is limited by the current clip, which paint sets to the full screen at the start
		// of each frame.
		graphics.setColor(color);
		graphics.fillRect(0, 0, HALF_W * 2, HALF_H * 2);
	}
	
	/**
	 * Draws the totalWidth by totalHeight window of img that starts at (offsetX, offsetY) onto
	 * (targetX, targetY): the clip limits output to the target rectangle and the image is shifted
	 * back by the offset. For example, offsets 30, 0 with size 30x30 show the second 30-pixel cell
	 * of a strip. The clip is then reset to the full screen.
	 */
	public static void drawClipped(Image img, int targetX, int targetY, int offsetX, int offsetY, int totalWidth, int totalHeight){
		graphics.setClip(targetX, targetY ,totalWidth, totalHeight);
		graphics.drawImage(img, targetX - offsetX, targetY - offsetY, Graphics.TOP
				| Graphics.LEFT);

		graphics.setClip( 0, 0, HALF_W * 2, HALF_H * 2);
	}

	private static Image blankImage = null;
	

	/**
	 * Resolves the anchor to a top-left corner from the untransformed width and height, paints
	 * through the shared sprite with the given transform, then restores the placeholder and
	 * TRANS_NONE. Unset or LEFT/TOP anchor bits keep x and y as the corner; a 40x20 image anchored
	 * HCENTER|BOTTOM at (100,200) is placed at (80,180).
	 */
	public static void drawTransformed(Image img,
			int x, int y, int anchor, int transform) {
		

		int w = img.getWidth();
		int h = img.getHeight();
		int left = x;
		int top = y;
		

		switch (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) {
		case Graphics.RIGHT:
			left = x - w;
			break;

		case Graphics.HCENTER:
			left = x - (w >> 1);
			break;

		}

		switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) {
		case Graphics.BOTTOM:
			top = y - h;
			break;

		case Graphics.VCENTER:
			top = y - (h >> 1);
			break;
		}
		// Using the full image size makes the whole image a single frame.
		sprite.setImage(img, w, h);
		
		sprite.setTransform(transform);		
		sprite.setPosition(left, top);		
		sprite.paint(graphics);	
		// Restoring the placeholder drops the sprite's reference to img between calls.
		sprite.setImage(spriteImage, 10, 10);
		sprite.setTransform(Sprite.TRANS_NONE);
	}

	/**
	 * Top-left anchored form of drawTransformed.
	 */
	public static void drawImage(Image img, int x, int y, int transform) {
		drawTransformed(img, x, y, Graphics.TOP | Graphics.LEFT, transform);
	}

	/**
	 * @param img image to draw
	 * @param x, y   x y
	 * @param anchor logic position
	 */
	public static void drawMirrored(Image img, int x, int y, int anchor) {

		// Same anchoring as drawTransformed, with TRANS_MIRROR fixed, which flips the image left
		// to right.
		int w = img.getWidth();
		int h = img.getHeight();

		int left = x;
		int top = y;

		sprite.setImage(img, w, h);

		switch (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) {
		case Graphics.RIGHT:
			left = x - w;
			break;

		case Graphics.HCENTER:
			left = x - (w >> 1);
			break;

		}

		switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) {
		case Graphics.BOTTOM:
			top = y - h;
			break;

		case Graphics.VCENTER:
			top = y - (h >> 1);
			break;
		}

		sprite.setTransform(Sprite.TRANS_MIRROR);
		sprite.setPosition(left, top);
		sprite.paint(graphics);
		sprite.setImage(spriteImage, 10, 10);
		sprite.setTransform(Sprite.TRANS_NONE);
	}

/**
 * @param img image to draw
 * @param x, y   x y
 * @param anchor logic position
 */
	public static void drawRotated180(Image img, int x, int y, int anchor) {

		// Same anchoring again, with TRANS_MIRROR_ROT180, which flips the image top to bottom.
		int w = img.getWidth();
		int h = img.getHeight();

		int left = x;
		int top = y;

		sprite.setImage(img, w, h);

		switch (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) {
		case Graphics.RIGHT:
			left = x - w;
			break;

		case Graphics.HCENTER:
			left = x - (w >> 1);
			break;
		}

		switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) {
		case Graphics.BOTTOM:
			top = y - h;
			break;
		case Graphics.VCENTER:
			top = y - (h >> 1);
			break;
		}

		sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
		sprite.setPosition(left, top);
		sprite.paint(graphics);
		sprite.setImage(spriteImage, 10, 10);
		sprite.setTransform(Sprite.TRANS_NONE);
	}

// ########################### Sound Functions ############################
	
	private static boolean musicPlaying;

	/**
	 * Set only after a successful start by playLooped or playOnce and cleared by stopMusic;
	 * hideNotify closes the player but keeps this reference.
	 */
	public static SoundPlayer music;

	/**
	 * With volume 0 it returns before stopMusic, so any current music keeps playing. If prepare or
	 * start throws, music stays null and musicPlaying false, as stopMusic left them.
	 */
	public static void playLooped(SoundPlayer player) {
		if (volume == 0)
			return;

		stopMusic();

		if (player == null) {
			return;
		}

		try {
			player.prepare();
			player.playLooped();
			music = player;
			musicPlaying = true;
		} catch (Exception e) {
		}
	}

	/**
	 * SoundPlayer.prepare sets the volume on new players; this call covers a change made while a
	 * player is live.
	 */
	public static void applyVolume() {
		try {
			if (music != null && music.player != null) {

				// This local shadows the volume field, hence the qualified GameCanvas.volume
				// below.
				VolumeControl volume = (VolumeControl) music.player.getControl("VolumeControl");
				if (volume != null ) {
					volume.setLevel(GameCanvas.volume);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like playLooped, but plays once and leaves musicPlaying false, so resume does not restart it
	 * after a pause.
	 */
	public static void playOnce(SoundPlayer player) {
		if (volume == 0)
			return;

		stopMusic();

		if (player == null) {
			return;
		}

		try {
			player.prepare();
			player.playOnce();
			music = player;

		} catch (Exception e) {
		}
	}

	public static void stopMusic() {
		if (music != null) {
			try {
				music.close();
			} catch (Exception e) {
			}
			music = null;
		}
		musicPlaying = false;
	}

// ########################### Global Variables ###########################
	private static int[] buffer = null;

	public final static int SC_W = 240;
	public final static int SC_H = 320;
	/**
	 * 120 and 160; doubled back to full size for clips and fills.
	 */
	public final static int HALF_W = SC_W >> 1;
	public final static int HALF_H = SC_H >> 1;

	/**
	 * 0 makes playLooped and playOnce do nothing.
	 */
	public static int volume = 80; // 0~100

	
	private static Random random;

	/**
	 * Inclusive at both ends: min 3 and max 5 take nextInt modulo 3 plus 3, giving 3, 4 or 5.
	 * Requires max >= min and a constructed GameCanvas, since random is created there.
	 */
	public static int randomRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}
	
	/**
	 * Wraps to 0 or clamps at count - 1: with count 4, index 3 becomes 0 when circular and stays 3
	 * otherwise.
	 */
	public static int nextIndex(int index, int count, boolean circular) {
		index++;
		
		if (index >= count) {
			index = circular ? 0 : (count - 1);
		}
		
		return index;
	}
	
	/**
	 * Wraps to count - 1 or clamps at 0: with count 4, index 0 becomes 3 when circular and stays 0
	 * otherwise.
	 */
	public static int previousIndex(int index, int count, boolean circular) {
		index--;
		
		if (index < 0) {
			index = circular ? (count - 1) : 0;
		}
		
		return index;
	}
	
	public static long currentTime(){
		return 0;
	}
	

	/**
	 * Writes the whole saveData buffer over record 1 of store "sg_S-Normal", creating the store if
	 * needed; loadRecord must have run first to create the record and the buffer. Failures are
	 * ignored.
	 */
	public static void saveRecord() {
		try{		
			RecordStore recordStore = null;
			recordStore = RecordStore.openRecordStore("sg_S-Normal", true );

			if(recordStore==null)
				return;
			recordStore.setRecord(1, saveData, 0, saveData.length );
			
			if(recordStore != null)
				recordStore.closeRecordStore();
		}catch(Exception e){
		}

	}
	/**
	 * Save image shared by readPacked and writePacked; 2398 bytes when loadRecord creates it.
	 */
	private static byte saveData[];
	/**
	 * An empty store receives a zeroed 2398-byte record, which becomes record 1 as the first
	 * record added; otherwise record 1 is read into saveData.
	 */
	public static void loadRecord() {
		try{	
			RecordStore recordStore = null;
			
			recordStore = RecordStore.openRecordStore("sg_S-Normal", true );

			if(recordStore==null)
				return;
			
			int nextRecordID = recordStore.getNumRecords();
			
			if(nextRecordID == 0){ // create an empty record
				
				saveData = null;//release
				saveData = new byte[2400-2];
				recordStore.addRecord(saveData, 0, saveData.length );

			}else {
				saveData = null;//release
				saveData = recordStore.getRecord(1);
			}
			
			if(recordStore != null)
				recordStore.closeRecordStore();
		}catch(Exception e){
		}
	}
	
	/**
	 * key packs a byte offset in its upper bits and a byte count (0 to 15) in its low 4 bits. Each
	 * save slot moves the offset by count bytes. Bytes are read little-endian, so key 0x12 with
	 * slot 1 reads 2 bytes at index 3.
	 */
	public static int readPacked(int key, int slot)
	{	
		int result = 0;
		int count = (key & 0xf);
		int i = (key >> 4) + slot*count ;

		// A start at or past the 2398-byte limit returns 0: key 0x9564 (offset 2390, 4 bytes) with
		// slot 2 starts at 2398.
		if(i >= (2400-2)){
			return 0;
		}
		
		// Byte j fills bits 8*j upward; masking with 0xff stops negative bytes from
		// sign-extending. Bytes past the limit are skipped, so only the part inside is read.
		for(int j=0;i < (2400-2) && j < count; j++, i++)
			result |= ((0xff) & saveData[i]) <<(j<<3);
		
		return result;
	}

	/**
	 * Inverse of readPacked with the same key and slot layout: stores the low count bytes of
	 * value, lowest first, and drops higher bytes and any past the limit. Only the buffer changes;
	 * saveRecord persists it.
	 */
	public static void writePacked(int value, int key, int slot)
	{		
		int count = (key & 0xf);
		int i = (key >> 4) + slot*count ;
		
		if(i >= (2400-2)){
			return;
		}
		
		for(int j=0;i < (2400-2) && j < count; j++, i++){	

			saveData[i] = (byte) (0xff & value);
			value>>=8;

		}
	}


	
	/**
	 * Unlike stopMusic, this also discards the SoundPlayer's sound bytes and leaves music and
	 * musicPlaying unchanged, so that object has no data left to prepare from.
	 */
	public static void releaseMusic(){
		try{
			if(music != null)
				music.closeQuietly();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
