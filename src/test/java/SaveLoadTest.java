/*
 * Drives one game through continue with no save, a save, a load and a continue from the title,
 * checking the state each one restores. The save is read back from record 1 of the gamedb record
 * store and checked byte by byte, so the assertions pin the record layout as well as the
 * behaviour.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J3 continue, J15 system menu and J16 save and load. */
public class SaveLoadTest extends GameHarness {
   @Test
   public void continueWithoutSaveStartsNewThenSaveLoadAndContinueRestore() throws Exception {
      start();
      choose(1);
      waitIdle();
      assertEquals("no save: a new game", 3000, GameScreen.gameVars[MONEY]);
      assertEquals(3, unit("unitX", 0));
      press(RIGHT, 2);
      press(UP, 2);
      press(FIRE);
      waitIdle();
      systemMenu(0);
      RecordStore store = RecordStore.openRecordStore("gamedb", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      assertEquals(1, record[1]);
      assertEquals("the view", 1, record[2]);
      // Units take 12 bytes each from offset 6, so the first unit's x and y sit at 7 and 8 and the
      // next unit's x at 20.
      assertEquals(5, record[6 + 1]);
      assertEquals(3, record[6 + 2]);
      assertEquals("the elder's record follows", 2, record[6 + 12 + 2]);
      assertEquals(3000, GameScreen.packBytes(record[126 + 804], record[127 + 804], record[128 + 804], record[129 + 804]));
      assertEquals(1151, record.length);
      assertEquals(5, record[1150]);
      press(RIGHT_SOFT);
      waitIdle();
      press(DOWN);
      press(LEFT);
      // Money is changed after saving so that only a load can bring back 3000.
      GameScreen.gameVars[MONEY] = 7;
      systemMenu(1);
      waitIdle();
      assertEquals(1, GameScreen.viewX);
      assertEquals(5, unit("unitX", 0));
      assertEquals(3, unit("unitY", 0));
      assertEquals(3000, GameScreen.gameVars[MONEY]);
      assertEquals(Arrays.asList(new Integer(5)), BJGame.screen.inventory);
      press(DOWN);
      systemMenu(3);
      choose(1);
      waitIdle();
      assertEquals(1, GameScreen.stage);
      assertEquals(5, unit("unitX", 0));
      assertEquals(3, unit("unitY", 0));
      assertEquals(1, GameScreen.gameVars[25]);
      assertEquals(Arrays.asList(new Integer(5)), BJGame.screen.inventory);
   }
}
