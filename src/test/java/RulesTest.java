import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, called on the running game while it waits at the title. */
public class RulesTest extends GameHarness {
   @BeforeClass
   public static void startGame() {
      start();
   }

   /** Script bytes: the label table, then the code, each instruction its opcode, length, arguments. */
   static class Script {
      ByteArrayOutputStream code = new ByteArrayOutputStream();
      int[] labels = new int[4];

      Script label(int index) {
         labels[index] = code.size();
         return this;
      }

      Script op(int opcode, int... args) {
         code.write(opcode);
         code.write(args.length * 3);
         for (int arg : args) {
            code.write('#');
            code.write(arg & 255);
            code.write(arg >> 8 & 255);
         }
         return this;
      }

      /** Opcode 3 or 6: jump to target unless gameVars[var] op value holds. */
      Script unless(int opcode, int target, int var, char operator, int value) {
         code.write(opcode);
         code.write(11);
         for (int shift = 0; shift < 32; shift += 8) {
            code.write(target >> shift & 255);
         }
         code.write('#');
         code.write(var);
         code.write(0);
         code.write(operator);
         code.write('#');
         code.write(value);
         code.write(0);
         return this;
      }

      int run(int entry) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         bytes.write(labels.length);
         for (int label : labels) {
            bytes.write(label & 255);
            bytes.write(label >> 8 & 255);
         }
         byte[] body = code.toByteArray();
         bytes.write(body, 0, body.length);
         byte[] all = bytes.toByteArray();
         return new ScriptRunner(9, 512).execute(all, 0, all.length, entry);
      }
   }

   @Test
   public void scriptArithmeticJumpsCallsAndResults() {
      Script script = new Script();
      script.label(0).op(16, 150, 10).op(17, 150, 5).op(18, 150, 20).op(16, 151, 7).op(19, 151, 6).op(20, 151, 4)
         .op(21, 152, 3).op(12, 1).op(23, 9);
      script.label(1).op(16, 153, 1).op(13).op(23, 4);
      script.labels[2] = 0xFFFF;
      assertEquals(9, script.run(0));
      assertEquals("subtraction stops at 0", 0, GameScreen.gameVars[150]);
      assertEquals(10, GameScreen.gameVars[151]);
      assertTrue(GameScreen.gameVars[152] >= 0 && GameScreen.gameVars[152] < 3);
      assertEquals("the call returned", 1, GameScreen.gameVars[153]);
      assertEquals("an unset label", -2, script.run(2));
      assertEquals("past the label table", -2, script.run(4));

      Script jumps = new Script();
      GameScreen.gameVars[150] = 3;
      // four conditions that hold fall through; the fifth fails and jumps past "end 1"
      jumps.label(0).unless(3, 65, 150, '=', 3).unless(6, 65, 150, '<', 4).unless(3, 65, 150, '>', 2).unless(3, 65, 150, '!', 4);
      jumps.unless(3, 70, 150, '=', 4).op(23, 1).op(23, 2);
      assertEquals(2, jumps.run(0));
      assertEquals(-2, BJGame.screen.compareVar(150, (byte) '?', (short) 3));
   }

   @Test
   public void trainingAtTheLastLevelDoesNothing() {
      GameScreen.gameVars[LEVEL] = 19;
      GameScreen.gameVars[HP] = 5;
      BJGame.screen.setLevel(1, 0);
      assertEquals(19, GameScreen.gameVars[LEVEL]);
      assertEquals(5, GameScreen.gameVars[HP]);
      GameScreen.gameVars[LEVEL] = 3;
      BJGame.screen.setLevel(1, 0);
      assertEquals(4, GameScreen.gameVars[LEVEL]);
      assertEquals(GameScreen.levelStats[4][0], GameScreen.gameVars[HP]);
   }

   @Test
   public void takingItemsCountsDownAndDropsTheLast() {
      BJGame.screen.inventory.addElement(new Integer(2));
      GameScreen.gameVars[22] = 2;
      BJGame.screen.addInventoryItem(4, 0);
      assertEquals("an item not held is not taken", 1, BJGame.screen.inventory.size());
      BJGame.screen.addInventoryItem(2, 0);
      assertEquals(1, GameScreen.gameVars[22]);
      assertEquals(1, BJGame.screen.inventory.size());
      BJGame.screen.addInventoryItem(2, 0);
      assertEquals(0, GameScreen.gameVars[22]);
      assertTrue(BJGame.screen.inventory.isEmpty());
   }

   @Test
   public void aStageLoadsItsMapAndKeepsTheViewOnIt() {
      GameScreen.stage = 2;
      GameScreen.viewX = 10;
      GameScreen.viewY = 1;
      BJGame.screen.loadStage();
      assertEquals(2, GameScreen.gameVars[9]);
      assertEquals(12, GameScreen.mapWidth);
      assertEquals(10, GameScreen.mapHeight);
      assertEquals((byte) 128, GameScreen.tileFlags[0][0]);
      assertEquals("the exit runs label 1", 17, GameScreen.tileFlags[8][1]);
      assertEquals(4, GameScreen.viewX);
      assertEquals(1, GameScreen.viewY);
   }
}
