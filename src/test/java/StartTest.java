/*
 * Methods run in name order, so the help test goes on from the title that the start test reached,
 * without launching again. The start test checks the logo, then the tables loaded before the title
 * menu; the help test checks scrolling and closing help from the title and from the in-game system
 * menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 start, then J4 help from the title and from the system menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {
   @Test
   public void j01StartShowsTheLogoThenTheTitleWithTheTablesFilled() {
      launch();
      // Pixel 64 of row 64 in the 128-pixel-wide picture must turn the logo colour.
      waitUntil("the logo", () -> picture()[64 * 128 + 64] == 0xFFE04040);
      waitFor("runSelectionLoop");
      byte[] head = (byte[]) field("pngHeader");
      assertEquals("the PNG head from bank 0", "PNG", new String(head, 1, 3));
      assertEquals(Arrays.asList("开始游戏", "继续游戏", "游戏帮助", "退出游戏"), Arrays.asList(GameScreen.messages).subList(0, 4));
      assertEquals(2100, GameScreen.levelStats[19][4]);
      assertEquals(1, GameScreen.monsterStats[1][4]);
      assertEquals(15, GameScreen.itemStats[3][0]);
      assertEquals("玉佩", BJGame.screen.itemNames[5][0]);
   }

   @Test
   public void j04HelpScrollsAndClosesFromTheTitleAndTheSystemMenu() {
      pause(1500);
      choose(2);
      waitFor("showHelpScreen");
      pause(200);
      int[] top = picture();
      press(DOWN);
      int[] scrolled = picture();
      assertFalse(Arrays.equals(top, scrolled));
      press(UP);
      // Scrolling back up must restore the first picture exactly.
      assertArrayEquals(top, picture());
      press(RIGHT_SOFT);
      waitUntil("the title", () -> !showing("showHelpScreen"));
      press(LEFT, 2);
      newGame();
      systemMenu(2);
      waitFor("showHelpScreen");
      press(RIGHT_SOFT);
      waitIdle();
   }
}
