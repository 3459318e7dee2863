/*
 * Static helpers for a MIDP game. They read length-prefixed binary resources through one shared
 * stream and byte counter, and keep GameData in a single record of a record store. They also
 * reference-count cached images and draw them whole or through tile-table regions with a clip
 * test, and drive MIDI playback and vibration. A resource read needs openResource before any read
 * call and closeResource after it, and drawing needs loadImage on the underlying image first. All
 * state sits in static fields here and in GameData and GameCanvas.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class Assets {

	/**
	 * cr, cg and cb are the backdrop colour that drawOutlinedText paints behind text; setColorRgb
	 * sets them.
	 */
	public static int cr;

	public static int cg;

	public static int cb;

	/**
	 * si is the stream opened by openResource, sp counts payload bytes read since then, and ss is
	 * the payload size taken from the resource header.
	 */
	public static InputStream si;

	public static int sp;

	public static int ss;

	/**
	 * A shared scratch buffer for readByte, readShort and readInt, so each value must be decoded
	 * before the next read overwrites it.
	 */
	private static byte[] byte1 = new byte[4];

	public static RecordStore store;

	static {
		new Random(System.currentTimeMillis());
	}

	public static void setColorRgb(int red, int green, int blue) {
		cr = red;
		cg = green;
		cb = blue;
	}

	/**
	 * Loops until size bytes arrive or read returns zero or less; an IOException just ends the
	 * loop, so the caller can get a partly filled buffer with no signal.
	 */
	private static void readFully(InputStream in, byte[] buffer, int offset, int size) {
		try {
			int nRead = 0;
			int n;
			do {
				n = in.read(buffer, nRead + offset, size - nRead);
				nRead += n;
			} while (n > 0 && nRead < size);
			return;
		}
		catch (IOException ex) {
			return;
		}
	}

	/**
	 * The first four bytes are the payload length, decoded by GameData.readInt; sp restarts at 0
	 * so it counts only the bytes after this header, and cacheMidi sizes its buffer from the
	 * returned value.
	 */
	public static int openResource(int id) {
		si = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(
				"/" + GameData.resourceNames[id]));
		byte[] buf = new byte[4];
		readFully(si, buf, 0, 4);
		ss = GameData.readInt(buf, 0);
		sp = 0;
		return ss;
	}

	public static void closeResource() {
		try {
			si.close();
		}
		catch (IOException ex) {
		}
		si = null;
	}

	private static byte readByte() {
		readFully(si, byte1, 0, 1);
		sp++;
		return (byte1[0]);
	}

	public static short readShort() {
		readFully(si, byte1, 0, 2);
		sp += 2;
		return (GameData.readShort(byte1, 0));
	}

	public static int readInt() {
		readFully(si, byte1, 0, 4);
		sp += 4;
		return (GameData.readInt(byte1, 0));
	}

	private static void readBytes(byte[] data, int offset, int count) {
		readFully(si, data, offset, count);
		sp += count;
	}

	/**
	 * A short gives the count and each element is one byte, nonzero meaning true; a count of zero
	 * gives an empty array.
	 */
	public static boolean[] readBooleans() {
		boolean[] ret = new boolean[(readShort())];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = readByte() != 0;
		}
		return ret;
	}

	public static short[] readShortArray() {
		int len;
		// Unlike readBooleanArray, a zero length gives null, so callers must check for it.
		if ((len = readShort()) == 0) {
			return null;
		}
		short[] ret = new short[len];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = readShort();
		}
		return ret;
	}

	/**
	 * Opens the store without creating it. A missing store, any store error, or a record shorter
	 * than getRecordSize clears the scores and returns false; a longer record is still handed to
	 * GameData.load.
	 */
	public static boolean loadSettings() {
		boolean b = false;
		try {
			store = RecordStore.openRecordStore("GameTest", false);
			byte[] b0 = store.getRecord(1);
			store.closeRecordStore();
			if (b0.length >= GameData.getRecordSize()) {
				GameData.load(b0);
			}
			else {
				b = true;
			}
		}
		catch (RecordStoreException ex0) {
			b = true;
			closeSaveStore();
		}
		if (b) {
			GameData.clearScores();
		}
		return !b;
	}

	public static boolean saveSettings() {
		// Deleting first means the open below creates an empty store, so addRecord makes record 1;
		// setRecord runs only when deletion failed and records remain. A failed delete is ignored.
		deleteSaveStore();
		byte[] b0 = new byte[GameData.getRecordSize()];
		GameData.save(b0);
		try {
			store = RecordStore.openRecordStore("GameTest", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(b0, 0, b0.length);
			}
			else {
				store.setRecord(1, b0, 0, b0.length);
			}
			store.closeRecordStore();
			return true;
		}
		catch (RecordStoreFullException ex0) {
			closeSaveStore();
			GameCanvas.crashed = true;
			GameCanvas.errorMessage = selectString(GameData.FREE_SOME_MEMORY);
			return false;
		}
		catch (RecordStoreException ex0) {
			closeSaveStore();
			return false;
		}
	}

	/**
	 * Closes the store left open when a read or write failed; a store that is already closed, or
	 * was never opened, is left as it is.
	 */
	private static void closeSaveStore() {
		if (store != null) {
			try {
				store.closeRecordStore();
			}
			catch (RecordStoreException ex0) {
			}
		}
	}

	private static boolean deleteSaveStore() {
		try {
			RecordStore.deleteRecordStore("GameTest");
			return true;
		}
		catch (RecordStoreException ex0) {
			return false;
		}
	}

	/**
	 * Indexes by GameData.language, so every label array needs an entry for each language value.
	 */
	public static String selectString(String[] ss) {
		return ss[GameData.language];
	}

	public static int getStringWidth(Font font, String str) {
		return font.stringWidth(str);
	}

	public static int fontHeight(Font font) {
		return font.getHeight();
	}

	/**
	 * Effect bit 1 paints the text first in cr, cg, cb. With bit 2 it is drawn four times, offset
	 * one pixel left, up, right and down, to form an outline; otherwise it is drawn once at
	 * (-1,-1). The final pass uses color, dir and style as the red, green and blue parts, and
	 * anchor 0 is top-left.
	 */
	public static void drawOutlinedText(Graphics graphics, String str, int x, int y,
			int color, int dir, int style, int effect) {
		boolean mask = (effect & 1) != 0;
		boolean ol = (effect & 2) != 0;
		if (mask) {
			setGraphicsColorRgb(graphics, cr, cg, cb);
			if (ol) {
				graphics.drawString(str, x - 1, y, 0);
				graphics.drawString(str, x, y - 1, 0);
				graphics.drawString(str, x + 1, y, 0);
				graphics.drawString(str, x, y + 1, 0);
			}
			else {
				graphics.drawString(str, x - 1, y - 1, 0);
			}
		}
		setGraphicsColorRgb(graphics, color, dir, style);
		graphics.drawString(str, x, y, 0);
	}

	public static void drawCentered(Graphics graphics, String str, int y, int color, int dir,
			int style, int effect) {
		// Subtracts half the string width from centerX; a 50-pixel string with centerX 120 starts
		// at x 95.
		drawOutlinedText(graphics, str,
				GameCanvas.centerX - (getStringWidth(graphics.getFont(), str) >> 1), y, color, dir, style,
				effect);
	}

	public static void drawTextAtCenter(Graphics graphics, String str, int x, int y, int color,
			int dir, int style, int effect) {
		drawOutlinedText(graphics, str,
				x - (getStringWidth(graphics.getFont(), str) >> 1), y, color, dir, style,
				effect);
	}

	public static void setColor(Graphics graphics, int color) {
		graphics.setColor(color);
	}

	public static void setGraphicsColorRgb(Graphics graphics, int red, int green, int blue) {
		graphics.setColor(red, green, blue);
	}

	/**
	 * Negative ids are ignored and tile ids map to their base image. Only ids below 21 are
	 * counted, and the image is loaded on the 0-to-1 transition. A failed load leaves the slot
	 * null while the count still rises. Progress advances on every call while active.
	 */
	public static void loadImage(int i) {
		if (i < 0) {
			return;
		}
		if (i >= 27) {
			i = GameData.tileTables[i - 27][0];
		}
		if (i < 21) {
			GameData.imageRefCounts[i]++;
			if (GameData.imageRefCounts[i] == 1) {
				try {
					GameData.cachedImages[i] = Image.createImage("/" + GameData.resourceNames[i]);
				}
				catch (IOException ex) {
				}
			}
		}
		if (GameCanvas.progressActive) {
			GameCanvas.advanceProgress();
		}
	}

	/**
	 * The count never drops below zero, and the image is dropped whenever it is zero.
	 */
	public static void unloadImage(int i) {
		if (i < 0) {
			return;
		}
		if (i >= 27) {
			i = GameData.tileTables[i - 27][0];
		}
		if (GameData.imageRefCounts[i] > 0) {
			GameData.imageRefCounts[i]--;
		}
		if (GameData.imageRefCounts[i] == 0) {
			GameData.cachedImages[i] = null;
		}
	}

	/**
	 * A tile entry holds image, source x, source y, width, height and transform, plus optional x
	 * and y offsets subtracted from the position; a width or height of -1 means the full image
	 * size. Plain ids draw the whole image at top-left with no clip test.
	 */
	public static void drawSprite(Graphics graphics, int sprite, int x, int y) {
		if (sprite < 0) {
			return;
		}
		if (sprite >= 27) {
			sprite -= 27;
			int image = GameData.tileTables[sprite][0];
			int imageX = GameData.tileTables[sprite][1];
			int imageY = GameData.tileTables[sprite][2];
			int regionW = GameData.tileTables[sprite][3];
			int regionH = GameData.tileTables[sprite][4];
			int transformIdx = GameData.tileTables[sprite][5];
			if (GameData.tileTables[sprite].length >= 7) {
				x -= GameData.tileTables[sprite][6];
			}
			if (GameData.tileTables[sprite].length >= 8) {
				y -= GameData.tileTables[sprite][7];
			}
			if (regionW == -1) {
				regionW = imageWidth(image);
			}
			if (regionH == -1) {
				regionH = imageHeight(image);
			}
			drawImageRegion(graphics, image, x, y, imageX, imageY, regionW, regionH,
					transformIdx);
		}
		else {
			graphics.drawImage(GameData.cachedImages[sprite], x, y, 0);
		}
	}

	/**
	 * The table's own transform at index 5 is ignored in favour of the caller's flags, and plain
	 * ids go through drawImageRegion so the flags apply to them too.
	 */
	public static void drawImage(Graphics graphics, int sprite, int x, int y, int flags) {
		if (sprite < 0) {
			return;
		}
		if (sprite >= 27) {
			sprite -= 27;
			int image = GameData.tileTables[sprite][0];
			int imageX = GameData.tileTables[sprite][1];
			int imageY = GameData.tileTables[sprite][2];
			int regionW = GameData.tileTables[sprite][3];
			int regionH = GameData.tileTables[sprite][4];
			if (GameData.tileTables[sprite].length >= 7) {
				x -= GameData.tileTables[sprite][6];
			}
			if (GameData.tileTables[sprite].length >= 8) {
				y -= GameData.tileTables[sprite][7];
			}
			if (regionW == -1) {
				regionW = imageWidth(image);
			}
			if (regionH == -1) {
				regionH = imageHeight(image);
			}
			drawImageRegion(graphics, image, x, y, imageX, imageY, regionW, regionH, flags);
		}
		else {
			drawImageRegion(graphics, sprite, x, y, 0, 0, imageWidth(sprite),
					imageHeight(sprite), flags);
		}
	}

	/**
	 * Returns the table width unless it is -1, then the base image width, which needs that image
	 * loaded; an entry of -1 over a 64-pixel image gives 64.
	 */
	public static int imageWidth(int sprite) {
		if (sprite < 0) {
			return 0;
		}
		if (sprite >= 27) {
			int entry = sprite - 27;
			sprite = GameData.tileTables[entry][0];
			int tbl = GameData.tileTables[entry][3];
			if (tbl != -1) {
				return tbl;
			}
		}
		return GameData.cachedImages[sprite].getWidth();
	}

	public static int imageHeight(int sprite) {
		if (sprite < 0) {
			return 0;
		}
		if (sprite >= 27) {
			int entry = sprite - 27;
			sprite = GameData.tileTables[entry][0];
			int tbl = GameData.tileTables[entry][4];
			if (tbl != -1) {
				return tbl;
			}
		}
		return GameData.cachedImages[sprite].getHeight();
	}

	// Flag bit 1 mirrors horizontally, bit 2 mirrors and rotates by 180 degrees
	public static void drawImageRegion(Graphics graphics, int image, int x, int y,
			int imageX, int imageY, int regionW, int regionH, int transformIdx) {
		// Draws only if the region overlaps the clip rectangle; with clipX 0 and regionW 16, x -15
		// is drawn and x -16 is skipped.
		if (image >= 27) {
			image = GameData.tileTables[image - 27][0];
		}
		if (x > graphics.getClipX() - regionW && y > graphics.getClipY() - regionH
				&& x < graphics.getClipX() + graphics.getClipWidth()
				&& y < graphics.getClipY() + graphics.getClipHeight()) {
			// Bit 1 is tested first, so when both bits are set only transform 2 is used.
			if ((transformIdx & 1) != 0) {
				graphics.drawRegion(GameData.cachedImages[image], imageX, imageY, regionW,
						regionH, 2, x, y, 0);
			}
			else if ((transformIdx & 2) != 0) {
				graphics.drawRegion(GameData.cachedImages[image], imageX, imageY, regionW,
						regionH, 1, x, y, 0);
			}
			else {
				graphics.drawRegion(GameData.cachedImages[image], imageX, imageY, regionW,
						regionH, 0, x, y, 0);
			}
		}
	}

	/**
	 * Loads the bytes after the header only once and keeps them until clearMidi.
	 */
	public static void loadSound(int soundWithStop) {
		if (GameData.soundData[soundWithStop] == null) {
			byte[] data = new byte[(openResource(soundWithStop))];
			readBytes(data, 0, data.length);
			closeResource();
			GameData.soundData[soundWithStop] = data;
		}
	}

	public static void unloadSound(int soundWithStop) {
		GameData.soundData[soundWithStop] = null;
	}

	public static void stopSound() {
		// Track and looping state are reset first and errors from the player are swallowed, so the
		// player is always set to null.
		GameCanvas.currentTrack = -1;
		GameCanvas.looping = false;
		if (GameCanvas.player != null) {
			try {
				GameCanvas.player.stop();
				GameCanvas.player.deallocate();
				GameCanvas.player.close();
			}
			catch (Exception ex) {
			}
		}
		GameCanvas.player = null;
	}

	/**
	 * Does nothing while sound is off, and needs the track already cached through cacheMidi.
	 */
	public static void playSound(int sound, boolean loopMusic) {
		if (!GameData.soundOn) {
			return;
		}
		if (GameCanvas.player != null) {
			stopSound();
		}
		byte[] data = GameData.soundData[sound];
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			GameCanvas.player = Manager.createPlayer(bais, "audio/midi");
			// A newly created player reported as prefetched is deallocated back to realized, so
			// the switch below prefetches it again.
			if (GameCanvas.player.getState() == Player.PREFETCHED) {
				GameCanvas.player.deallocate();
			}
			GameCanvas.player.addPlayerListener(GameCanvas.instance);
		}
		catch (Exception ex) {
		}
		GameCanvas.currentTrack = sound;
		GameCanvas.soundEnabled = loopMusic;
		GameCanvas.looping = loopMusic;
		try {
			switch (GameCanvas.player.getState()) {
				// UNREALIZED falls through to REALIZED, so a new player is realized and then
				// prefetched; any other state, such as STARTED, returns without starting.
				case Player.UNREALIZED:
					GameCanvas.player.realize();
				case Player.REALIZED:
					GameCanvas.player.prefetch();
					break;
				case Player.PREFETCHED:
					break;
				default:
					return;
			}
			GameCanvas.player.start();
			VolumeControl vc = (VolumeControl)((Controllable)GameCanvas.player).getControl("VolumeControl");
			byte setting = GameData.volumeSetting;
			// The level is fixed at 30 on the 0 to 100 scale; volumeSetting is read but has no
			// effect here.
			vc.setLevel(30);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Any running vibration is cancelled first; time is in milliseconds, and failures are ignored.
	 */
	public static void vibrate(int time) {
		stopVibrate();
		try {
			Display.getDisplay(GameCanvas.midlet).vibrate(time);
		}
		catch (Exception ex) {
		}
	}

	public static void stopVibrate() {
		try {
			// A duration of 0 stops vibration under MIDP.
			Display.getDisplay(GameCanvas.midlet).vibrate(0);
		}
		catch (Exception ex) {
		}
	}
}
