import java.util.Map;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless host and drives it as a player: key codes go
 * through the host's display, which queues them to the canvas as the phone window does.
 */
public class GameHarness {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   public static void start() {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BJGame"});
      waitUntil("the title", () -> showing("runSelectionLoop"));
   }

   public static void press(int key) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
      pause(120);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      pause(200);
   }

   /** True while the game thread is inside the named GameScreen method. */
   public static boolean showing(String method) {
      for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
         for (StackTraceElement frame : thread.getValue()) {
            if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals(method)) {
               return true;
            }
         }
      }
      return false;
   }

   public interface Condition {
      boolean holds();
   }

   public static void waitUntil(String what, Condition condition) {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         pause(50);
      }
   }

   public static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }
}
