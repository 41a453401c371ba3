import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM in MicroEmulator's headless host and plays it: key codes go
 * through the host's display, which queues them to the canvas as the phone window does.
 */
public class GameHarness {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   /** GameScreen.gameVars slots of the player's money, HP, stamina, level and experience. */
   public static final int MONEY = 201, HP = 202, STAMINA = 203, LEVEL = 204, EXP = 205;

   /** Starts the MIDlet in the headless host, as the tests' one player. */
   public static void launch() {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BJGame"});
   }

   /** Launches and waits for the title's menu to settle. */
   public static void start() {
      launch();
      waitFor("runSelectionLoop");
      pause(1500);
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** A short tap: one step in the field, one move or choice in a menu. */
   public static void press(int key) {
      display().keyPressed(key);
      display().keyReleased(key);
      pause(300);
   }

   public static void press(int key, int times) {
      for (int i = 0; i < times; i++) {
         press(key);
      }
   }

   /** From the title, the choice (0 new game, 1 continue, 2 help, 3 exit) taken with FIRE. */
   public static void choose(int choice) {
      waitFor("runSelectionLoop");
      press(RIGHT, choice);
      press(FIRE);
   }

   /** From the field, opens the system menu and takes the entry (0 save, 1 load, 2 help, 3 quit). */
   public static void systemMenu(int entry) {
      press(LEFT_SOFT);
      waitFor("runSystemMenu");
      press(DOWN, entry);
      press(FIRE);
   }

   /** Starts a new game from the title and waits for the field. */
   public static void newGame() {
      choose(0);
      waitIdle();
   }

   /** Turns message pages, each once it is shown, until the game waits in the named method. */
   public static void read(String method) {
      read(method, () -> waiting(method));
   }

   public static void read(String what, Condition until) {
      waitUntil(what, () -> {
         if (waiting("showMessageBox")) {
            fire();
         }
         return until.holds();
      });
   }

   /** Presses FIRE and waits until the game has taken it. */
   public static void fire() {
      display().keyPressed(FIRE);
      display().keyReleased(FIRE);
      waitUntil("FIRE to be taken", () -> !GameScreen.fireFlag);
   }

   /** Reads any messages until the field loop waits for the player's next key. */
   public static void waitIdle() {
      read("runMainGameLoop");
   }

   /** True while the game thread is inside the named GameScreen method. */
   public static boolean showing(String method) {
      for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
         for (StackTraceElement frame : thread.getValue()) {
            if (frame.getClassName().startsWith("GameScreen") && frame.getMethodName().equals(method)) {
               return true;
            }
         }
      }
      return false;
   }

   /** True while the named GameScreen method shows a frame and waits for the next. */
   public static boolean waiting(String method) {
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
         for (int i = 0; i + 1 < stack.length; i++) {
            if (stack[i].getMethodName().equals("refreshAndWait") && stack[i + 1].getMethodName().equals(method)) {
               return true;
            }
         }
      }
      return false;
   }

   public static void waitFor(String method) {
      waitUntil(method, () -> showing(method));
   }

   public interface Condition {
      boolean holds();
   }

   public static void waitUntil(String what, Condition condition) {
      long end = System.currentTimeMillis() + 30000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         pause(50);
      }
   }

   /** A private static field of GameScreen, such as unitX. */
   public static Object field(String name) {
      try {
         Field field = GameScreen.class.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(BJGame.screen);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   public static int unit(String array, int slot) {
      return ((byte[]) field(array))[slot];
   }

   /** What the game has drawn, as ARGB pixels of its back buffer. */
   public static int[] picture() {
      Image image = (Image) field("backBuffer");
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return pixels;
   }

   public static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }
}
