/*
 * Runs the MIDlet lifecycle around one GameScreen. The first startApp builds it, stores it in the
 * static screen field that other classes call through, and makes it the current display. Every
 * startApp then resumes it, while pauseApp and destroyApp pause it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BJGame extends MIDlet {
   private static boolean started = false;
   private static boolean logEnabled = true;
   public static GameScreen screen;

   public void startApp() {
      if (!started) {
         started = true;
         screen = new GameScreen(this);
         Display.getDisplay(this).setCurrent(screen);
      }

      screen.resume();
   }

   public void pauseApp() {
      screen.pause();
   }

   public void destroyApp(boolean unconditional) {
      screen.pause();
   }

   public void quit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }

   public static void log(String message) {
      if (logEnabled) {
         System.out.println(message);
      }

   }

   // Combines two bytes in little-endian order.
   public static int bytesToShort(byte low, byte high) {
      return (high & 255) << 8 | low & 255;
   }
}
