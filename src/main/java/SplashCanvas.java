/*
 * Shows a full-screen splash image centred on black, then hands control back to the midlet after a
 * delay. The constructor decodes the midlet's byte array into that image, starts a thread and
 * makes this canvas current. The thread sleeps, then calls xConst and xCont on the midlet. A
 * decode failure, a paint with no image, or an exception in the thread ends the app through
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

  private TwinSpin3 midlet;
  private String key;
  private int centerX;
  private int centerY;
  private Image splashImage;

  public SplashCanvas(TwinSpin3 midlet) {
    // key must be set before createSplashImage, whose decoding reads its first three characters as
    // single decimal digits.
    key = scrambledStrings[ 0 ];
    setFullScreenMode(true);
    this.midlet = midlet;
    centerX = getWidth()  / 2;
    centerY = getHeight() / 2;
    splashImage = createSplashImage();
    Thread thread = new Thread(this);
    thread.start();
    Display display = Display.getDisplay(midlet);
    display.setCurrent(this);
  }

  protected void paint(Graphics graphics) {
    graphics.setColor(0x000000); 
    graphics.fillRect(0, 0, getWidth(), getHeight());
    if (splashImage != null) {
      graphics.drawImage(splashImage, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
    } else {
      exitApp();
    }
  }

  private Image createSplashImage() {    
    Image image = null;
    try {
      byte data[] = this.midlet.xBbt;
      byte[] prefix = new byte[data.length];
      for (int i = prefix.length - 1; i >= 0; i--) {
        // Each byte becomes its complement minus digit one, plus one more where the index modulo
        // digit zero equals digit two; with digits 3,5,1, index 4 gives 4 % 3 == 1 and gets the
        // extra increment.
        byte src =(byte) (~data[i] - digitValue(key.charAt(1)));
        if (i % digitValue(key.charAt(0)) == digitValue(key.charAt(2))) {
          ++src;
        }
        prefix[i] = src;
      }
      image = Image.createImage(prefix, 0, prefix.length);
    } catch (Exception e) {
      exitApp();
    }
    return image;
  }

  private int digitValue(char c) {
    // A non-digit character throws NumberFormatException, which the callers' catch blocks turn
    // into an exit.
    return Integer.parseInt(String.valueOf(c));
  }

  private void exitApp() {
    midlet.notifyDestroyed();
  }

  public void run() {
    try {
      // The delay is the second decoded string parsed as milliseconds.
      Thread.currentThread().sleep(Long.parseLong(scrambledStrings[ 1 ]));
      midlet.xConst();
      midlet.xCont();
    } catch (Exception ignore) {
      exitApp();
    }
  }

   // apply string decoding to both scrambled values
  private static final String[] scrambledStrings = new String[] {
    decodeString(toCharBuffer("")),
    decodeString(toCharBuffer(""))
  };

// String -> char[], flipping a lone character
  private static char[] toCharBuffer(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      // A one-character input is XORed with 33 before decodeString runs.
      chars[ 0 ] ^= 33;
    }
    return chars;
  }

// XOR the characters with a repeating five-value key
  private static String decodeString(char[] chars) {
    int len = chars.length;
    for (int i = 0; i < len; i++) {
      int key;
      // The XOR value cycles every five characters, and applying the same XOR twice restores the
      // input.
      switch (i % 5) {
        case 0:
          key = 126;
          break;
        case 1:
          key = 58;
          break;
        case 2:
          key = 92;
          break;
        case 3:
          key = 106;
          break;
        default:
          key = 33;
          break;
      }
      chars[ i ] ^= (char) key;
    }
    return new String(chars);
  }
}
