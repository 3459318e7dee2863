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

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class Assets {

	/**
	 * backdropRed, backdropGreen and backdropBlue are the backdrop colour that drawOutlinedText
	 * paints behind text; setBackdropColor sets them.
	 */
	public static int backdropRed;

	public static int backdropGreen;

	public static int backdropBlue;

	/**
	 * stream is the stream opened by openResource, bytesRead counts payload bytes read since then,
	 * and payloadSize is the payload size taken from the resource header.
	 */
	public static InputStream stream;

	public static int bytesRead;

	public static int payloadSize;

	/**
	 * A shared scratch buffer for readByte, readShort and readInt, so each value must be decoded
	 * before the next read overwrites it.
	 */
	private static byte[] scratch = new byte[4];

	public static RecordStore store;

	public static void setBackdropColor(int red, int green, int blue) {
		backdropRed = red;
		backdropGreen = green;
		backdropBlue = blue;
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
	 * The first four bytes are the payload length, decoded by GameData.readInt; bytesRead restarts
	 * at 0 so it counts only the bytes after this header, and loadSound sizes its buffer from the
	 * returned value.
	 */
	public static int openResource(int id) {
		stream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(
				"/" + GameData.resourceNames[id]));
		byte[] buf = new byte[4];
		readFully(stream, buf, 0, 4);
		payloadSize = GameData.readInt(buf, 0);
		bytesRead = 0;
		return payloadSize;
	}

	public static void closeResource() {
		try {
			stream.close();
		}
		catch (IOException ex) {
		}
		stream = null;
	}

	private static byte readByte() {
		readFully(stream, scratch, 0, 1);
		bytesRead++;
		return scratch[0];
	}

	public static short readShort() {
		readFully(stream, scratch, 0, 2);
		bytesRead += 2;
		return GameData.readShort(scratch, 0);
	}

	public static int readInt() {
		readFully(stream, scratch, 0, 4);
		bytesRead += 4;
		return GameData.readInt(scratch, 0);
	}

	private static void readBytes(byte[] data, int offset, int count) {
		readFully(stream, data, offset, count);
		bytesRead += count;
	}

	/**
	 * A short gives the count and each element is one byte, nonzero meaning true; a count of zero
	 * gives an empty array.
	 */
	public static boolean[] readBooleans() {
		boolean[] ret = new boolean[readShort()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = readByte() != 0;
		}
		return ret;
	}

	public static short[] readShortArray() {
		int len;
		// Unlike readBooleans, a zero length gives null, so callers must check for it.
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
		boolean failed = false;
		try {
			store = RecordStore.openRecordStore("GameTest", false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			if (record.length >= GameData.getRecordSize()) {
				GameData.load(record);
			}
			else {
				failed = true;
			}
		}
		catch (RecordStoreException ex) {
			failed = true;
			closeSaveStore();
		}
		if (failed) {
			GameData.clearScores();
		}
		return !failed;
	}

	public static boolean saveSettings() {
		// Deleting first means the open below creates an empty store, so addRecord makes record 1;
		// setRecord runs only when deletion failed and records remain. A failed delete is ignored.
		deleteSaveStore();
		byte[] record = new byte[GameData.getRecordSize()];
		GameData.save(record);
		try {
			store = RecordStore.openRecordStore("GameTest", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			}
			else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
			return true;
		}
		catch (RecordStoreFullException ex) {
			closeSaveStore();
			GameCanvas.crashed = true;
			GameCanvas.errorMessage = selectString(GameData.FREE_SOME_MEMORY);
			return false;
		}
		catch (RecordStoreException ex) {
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
			catch (RecordStoreException ex) {
			}
		}
	}

	private static boolean deleteSaveStore() {
		try {
			RecordStore.deleteRecordStore("GameTest");
			return true;
		}
		catch (RecordStoreException ex) {
			return false;
		}
	}

	/**
	 * Indexes by GameData.language, so every label array needs an entry for each language value.
	 */
	public static String selectString(String[] strings) {
		return strings[GameData.language];
	}

	public static int getStringWidth(Font font, String str) {
		return font.stringWidth(str);
	}

	public static int fontHeight(Font font) {
		return font.getHeight();
	}

	/**
	 * Effect bit 1 paints the text first in the backdrop colour. With bit 2 it is drawn four times,
	 * offset one pixel left, up, right and down, to form an outline; otherwise it is drawn once at
	 * (-1,-1). The final pass uses red, green and blue, and anchor 0 is top-left.
	 */
	public static void drawOutlinedText(Graphics graphics, String str, int x, int y,
			int red, int green, int blue, int effect) {
		boolean mask = (effect & 1) != 0;
		boolean ol = (effect & 2) != 0;
		if (mask) {
			setGraphicsColorRgb(graphics, backdropRed, backdropGreen, backdropBlue);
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
		setGraphicsColorRgb(graphics, red, green, blue);
		graphics.drawString(str, x, y, 0);
	}

	public static void drawCentered(Graphics graphics, String str, int y, int red, int green,
			int blue, int effect) {
		// Subtracts half the string width from centerX; a 50-pixel string with centerX 120 starts
		// at x 95.
		drawOutlinedText(graphics, str,
				GameCanvas.centerX - (getStringWidth(graphics.getFont(), str) >> 1), y, red, green, blue,
				effect);
	}

	public static void drawTextAtCenter(Graphics graphics, String str, int x, int y, int red,
			int green, int blue, int effect) {
		drawOutlinedText(graphics, str,
				x - (getStringWidth(graphics.getFont(), str) >> 1), y, red, green, blue,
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
		if (i < GameData.cachedImages.length) {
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
			// Bit 1 is tested first, so when both bits are set only TRANS_MIRROR is used.
			if ((transformIdx & 1) != 0) {
				graphics.drawRegion(GameData.cachedImages[image], imageX, imageY, regionW,
						regionH, Sprite.TRANS_MIRROR, x, y, 0);
			}
			else if ((transformIdx & 2) != 0) {
				graphics.drawRegion(GameData.cachedImages[image], imageX, imageY, regionW,
						regionH, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
			}
			else {
				graphics.drawRegion(GameData.cachedImages[image], imageX, imageY, regionW,
						regionH, Sprite.TRANS_NONE, x, y, 0);
			}
		}
	}

	/**
	 * Loads the bytes after the header only once and keeps them until unloadSound.
	 */
	public static void loadSound(int sound) {
		if (GameData.soundData[sound] == null) {
			byte[] data = new byte[openResource(sound)];
			readBytes(data, 0, data.length);
			closeResource();
			GameData.soundData[sound] = data;
		}
	}

	public static void unloadSound(int sound) {
		GameData.soundData[sound] = null;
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
	 * Does nothing while sound is off, and needs the track already cached through loadSound.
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
		GameCanvas.currentTrackLoops = loopMusic;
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
			VolumeControl vc = (VolumeControl)GameCanvas.player.getControl("VolumeControl");
			// The level is fixed at 30 on the 0 to 100 scale; volumeSetting has no effect here.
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
