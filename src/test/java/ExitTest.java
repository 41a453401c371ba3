import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J5: the system menu's quit leads back to the title, whose exit destroys the MIDlet. */
public class ExitTest extends GameHarness {
   @Test
   public void quitToTitleThenExit() {
      start();
      BJGame game = (BJGame) MIDletBridge.getCurrentMIDlet();
      newGame();
      systemMenu(3);
      choose(3);
      waitUntil("the game thread to end", () -> !showing("run"));
      assertNotSame(game, MIDletBridge.getCurrentMIDlet());
   }
}
