import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J5: the system menu's quit leads back to the title, whose exit destroys the MIDlet. */
public class ExitTest {
   @Test
   public void quitToTitleThenExit() {
      GameHarness.start();
      BJGame game = (BJGame) MIDletBridge.getCurrentMIDlet();
      GameHarness.newGame();
      GameHarness.press(GameHarness.LEFT_SOFT);
      GameHarness.waitFor("runMenuChoice");
      GameHarness.press(GameHarness.DOWN, 3);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.choose(3);
      GameHarness.waitUntil("the game thread to end", () -> !GameHarness.showing("run"));
      assertNotSame(game, MIDletBridge.getCurrentMIDlet());
   }
}
