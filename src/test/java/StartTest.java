import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
   @Test
   public void startReachesTheTitle() {
      GameHarness.start();
      assertEquals("开始游戏", GameScreen.messages[0]);
      GameHarness.press(GameHarness.RIGHT);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitUntil("the field", () -> GameHarness.showing("runMainGameLoop"));
      assertEquals(3000, GameScreen.gameVars[201]);
   }
}
