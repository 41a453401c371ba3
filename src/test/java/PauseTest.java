/*
 * Holds RIGHT until the player walks, then hides the canvas behind a Form. Once hidden, the
 * running flag must drop, rightPressed must clear and unitX must stop. Showing the canvas again
 * restarts the frames, but without the held key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** J17: hiding the screen pauses the game thread's frames and drops held keys; showing resumes. */
public class PauseTest extends GameHarness {
   @Test
   public void hideStopsTheFramesAndShowRestartsThem() {
      start();
      newGame();
      display().keyPressed(RIGHT);
      waitUntil("the held key to walk", () -> unit("unitX", 0) >= 5);
      display().setCurrent(new Form("away"));
      waitUntil("the pause", () -> !(Boolean) field("running"));
      assertFalse(GameScreen.rightPressed);
      pause(300);
      int x = unit("unitX", 0);
      pause(1000);
      assertEquals("no frame while hidden", x, unit("unitX", 0));
      display().setCurrent(BJGame.screen);
      waitUntil("the resume", () -> (Boolean) field("running"));
      waitIdle();
      pause(500);
      // RIGHT is still physically down at this point, so an unchanged x shows that the pause
      // dropped the press.
      assertEquals("the held key was dropped", x, unit("unitX", 0));
      display().keyReleased(RIGHT);
      press(LEFT);
      assertEquals("frames go on", x - 1, unit("unitX", 0));
   }
}
