/*
 * Calls GameScreen's rules directly instead of playing by keys. The cases are hand-assembled
 * scripts run by a ScriptRunner, a hand-written bank read by SpriteBank, unit collision, key
 * state, levels, items and stage loading. The MIDlet is started once so that BJGame.screen and
 * GameScreen's statics exist. The tests share those statics while the game waits at the title, so
 * each one sets what it reads.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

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
      /**
       * One runner for every Script, so its state carries from one run to the next; the
       * shorter-script case relies on this.
       */
      static ScriptRunner runner = new ScriptRunner(9, 512);
      ByteArrayOutputStream code = new ByteArrayOutputStream();
      /**
       * Four label offsets into code. An entry left unset stays 0, the start of the code, unless
       * given 0xFFFF.
       */
      int[] labels = new int[4];

      Script label(int index) {
         // The next instruction written starts this label.
         labels[index] = code.size();
         return this;
      }

      Script op(int opcode, int... args) {
         // Each argument becomes '#', its low byte and its high byte; 300 gives '#', 44, 1, and a
         // negative value keeps only its low 16 bits.
         int[] bytes = new int[args.length * 3];
         for (int i = 0; i < args.length; i++) {
            bytes[i * 3] = '#';
            bytes[i * 3 + 1] = args[i] & 255;
            bytes[i * 3 + 2] = args[i] >> 8 & 255;
         }
         return raw(opcode, bytes);
      }

      /** An instruction whose argument bytes are given as they are stored. */
      Script raw(int opcode, int... bytes) {
         code.write(opcode);
         code.write(bytes.length);
         for (int value : bytes) {
            code.write(value);
         }
         return this;
      }

      /** Opcode 3 or 6: jump to target unless gameVars[var] op value holds. */
      Script unless(int opcode, int target, int var, char operator, int value) {
         // Laid out as the jump target in four LE bytes (top two zero), the variable as a number,
         // the operator byte, then the value as a number.
         return raw(opcode, target & 255, target >> 8 & 255, 0, 0, '#', var, 0, operator, '#', value, 0);
      }

      int run(int entry) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         // Same layout as a script frame from BuildBanks: label count, an LE short per label, then
         // the code.
         bytes.write(labels.length);
         for (int label : labels) {
            bytes.write(label & 255);
            bytes.write(label >> 8 & 255);
         }
         byte[] body = code.toByteArray();
         bytes.write(body, 0, body.length);
         byte[] all = bytes.toByteArray();
         // Runs from offset 0 over the whole array, starting at entry's label, and returns
         // execute's result.
         return runner.execute(all, 0, all.length, entry);
      }
   }

   @Test
   public void scriptArithmeticJumpsCallsAndResults() {
      Script script = new Script();
      // Var 150 goes 10, then 15, then 0 instead of -5. Var 151 goes 7 * 6 = 42, then 42 / 4 = 10.
      // The call to label 1 sets var 153 and returns, and then end gives 9.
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
      // Only labels 0 to 3 exist, so 4 is past the table.
      assertEquals("past the label table", -2, script.run(4));

      Script jumps = new Script();
      GameScreen.gameVars[150] = 3;
      // four conditions that hold fall through; the fifth fails and jumps past "end 1", the
      // sixth (opcode 6) past "end 3"
      jumps.label(0).unless(3, 65, 150, '=', 3).unless(6, 65, 150, '<', 4).unless(3, 65, 150, '>', 2).unless(3, 65, 150, '!', 4);
      // Each unless is 2 + 11 = 13 bytes and each one-argument op 5, so end 1 sits at 65, the
      // sixth instruction at 70, end 3 at 83 and end 2 at 88.
      jumps.unless(3, 70, 150, '=', 4).op(23, 1).unless(6, 88, 150, '<', 3).op(23, 3).op(23, 2);
      assertEquals(2, jumps.run(0));
      String operators = "=<>!";
      int[] holding = {3, 4, 2, 4};
      int[] failing = {4, 3, 3, 3};
      for (int i = 0; i < 4; i++) {
         byte operator = (byte) operators.charAt(i);
         // Var 150 is 3, so 3 = 3, 3 < 4, 3 > 2 and 3 ! 4 hold, and 3 = 4, 3 < 3, 3 > 3 and 3 ! 3
         // fail; a pass gives 0 and a failure -2.
         assertEquals(0, BJGame.screen.compareVar(150, operator, (short) holding[i]));
         assertEquals(-2, BJGame.screen.compareVar(150, operator, (short) failing[i]));
      }
      assertEquals(-2, BJGame.screen.compareVar(150, (byte) '?', (short) 3));
   }

   @Test
   public void scriptReturnsHaltsArgumentsAndTables() {
      Script calls = new Script();
      // Label 1 starts at 10: two five-byte instructions come before it.
      calls.label(0).op(12, 1).op(23, 3);
      calls.label(1).op(16, 150, 1).op(2).op(16, 150, 2);
      GameScreen.gameVars[150] = 0;
      assertEquals("opcode 2 returns from the call", 3, calls.run(0));
      assertEquals(1, GameScreen.gameVars[150]);
      GameScreen.gameVars[150] = 0;
      assertEquals("a return with nothing to return to ends the run", 0, calls.run(1));
      // The set to 2 after opcode 2 never runs.
      assertEquals(1, GameScreen.gameVars[150]);

      Script halts = new Script();
      halts.label(0).op(22, 3).op(23, 9);
      halts.label(1).op(16, 150, 4).op(16, 151, 5);
      byte stage = GameScreen.stage;
      // The stage change stops the run with 5, so end 9 is never reached.
      assertEquals(5, halts.run(0));
      assertEquals(3, GameScreen.stage);
      GameScreen.stage = stage;
      // a shorter script on the same runner stops at its end, before the code left behind it
      Script shorter = new Script();
      shorter.label(0).op(22, 3).op(23, 9);
      shorter.label(1).op(16, 150, 4);
      // Runs label 1 of the longer script to its end, leaving its code after offset 20 on the
      // shared runner.
      halts.run(1);
      GameScreen.gameVars[151] = 0;
      assertEquals(0, shorter.run(1));
      assertEquals(4, GameScreen.gameVars[150]);
      assertEquals(0, GameScreen.gameVars[151]);

      // a '@' name and any other marker read as 0; the name is passed over up to its closing
      // marker, while the other marker consumes nothing, so every later argument reads it again
      // and the 9 after it is never reached
      String message = GameScreen.messages[9];
      // Cloned and restored in finally, because the script below overwrites row 5 in place.
      int[] level = GameScreen.levelStats[5].clone();
      Script arguments = new Script();
      arguments.label(0).raw(16, '#', 150, 0, '@', 'n', '@').raw(121, '#', 31, 0, '#', 7, 0, 'x', '#', 9, 0)
         .raw(121, '#', 30, 0, '@', 'n', '@', '#', 8, 0, '#', 9, 0, '#', 10, 0, '#', 11, 0)
         .op(120, 5, 1, 2, 3, 4, 5).raw(69, '#', 9, 0, 4, 'O', 0, 'K', 0)
         .raw(122, '#', 35, 0, '#', 6, 0, '#', 7, 0, '#', 1, 0, 251, 'A', 0);
      try {
         arguments.run(0);
         assertEquals(0, GameScreen.gameVars[150]);
         assertArrayEquals(new int[] {7, 0, 0, 0, 0}, GameScreen.monsterStats[31]);
         assertArrayEquals(new int[] {0, 8, 9, 10, 11}, GameScreen.monsterStats[30]);
         assertArrayEquals(new int[] {1, 2, 3, 4, 5}, GameScreen.levelStats[5]);
         assertEquals("OK", GameScreen.messages[9]);
         assertArrayEquals(new int[] {6, 7, 1}, GameScreen.itemStats[35]);
         assertNull("a string longer than 250 is refused", BJGame.screen.itemNames[35][0]);
      } finally {
         GameScreen.levelStats[5] = level;
         GameScreen.messages[9] = message;
      }
   }

   /** The host waits for ever on the size of an image it could not decode, hence the timeout. */
   @Test(timeout = 20000)
   public void aBankSplitsItsTablesFindsFramesAndRestoresImages() throws Exception {
      // A 3 x 2 image with one coloured pixel at (2,1). Its first 19 PNG bytes are dropped from
      // the stored frame, as BuildBanks drops them.
      BufferedImage drawn = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
      drawn.setRGB(2, 1, 0xFF3366CC);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(drawn, "png", png);
      byte[] image = png.toByteArray();
      // Every stored byte is XORed with this key. getImage(0) gives the image back only after var
      // 100 holds the same key and loadPanelAsset has run.
      int key = 0x5A;
      byte[] stored = Arrays.copyOfRange(image, 19, image.length);
      for (int i = 0; i < stored.length; i++) {
         stored[i] ^= key;
      }
      byte[] data = Arrays.copyOf(stored, stored.length + 5);
      System.arraycopy(new byte[] {1, 2, 3, 4, 5}, 0, data, stored.length, 5);
      // Offset and size of each frame: the image, then bytes 1 to 3, then 4 and 5.
      int[][] frames = {{0, stored.length}, {stored.length, 3}, {stored.length + 3, 2}};
      ByteArrayOutputStream bank = new ByteArrayOutputStream();
      // Frame count 3, then every offset (column 0), then every size (column 1), as BuildBanks
      // writes a bank.
      bank.write(new byte[] {3, 0}, 0, 2);
      for (int column = 0; column < 2; column++) {
         for (int[] frame : frames) {
            bank.write(frame[column] & 255);
            bank.write(frame[column] >> 8);
         }
      }
      bank.write(data, 0, data.length);
      // Named 9 and written into the test classes' folder, so SpriteBank(9) reads this bank.
      File file = new File(new File(RulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "9");
      try (FileOutputStream out = new FileOutputStream(file)) {
         bank.writeTo(out);
      }
      try {
         SpriteBank sprites = new SpriteBank(9);
         assertEquals(3, sprites.frameCount);
         sprites.loadFromArchive();
         assertEquals(3, sprites.frameCount);
         assertArrayEquals(data, sprites.extraData);
         assertArrayEquals(new byte[] {1, 2, 3}, sprites.readFrame(1, 0));
         // The expected frame is this PNG's own 19 leading bytes followed by frame 2's bytes 4 and
         // 5.
         byte[] headed = Arrays.copyOf(image, 21);
         headed[19] = 4;
         headed[20] = 5;
         assertArrayEquals("the head goes before the frame", headed, sprites.readFrame(2, 19));
         assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, sprites.readFrames(1, 2, 0));
         // Frame 3 is past the count of 3, so both reads give null.
         assertNull(sprites.readFrame(3, 0));
         assertNull(sprites.getImage(3));
         // the key comes from var 100; the panel image read with it fails, which the host logs
         GameScreen.gameVars[100] = key;
         BJGame.screen.loadPanelAsset(1);
         Image restored = sprites.getImage(0);
         assertEquals(3, restored.getWidth());
         assertEquals(2, restored.getHeight());
         int[] pixel = new int[1];
         restored.getRGB(pixel, 0, 1, 2, 1, 1, 1);
         assertEquals(0xFF3366CC, pixel[0]);
      } finally {
         // Clears the key and reloads the panel so that other tests get the game's normal state;
         // the bank file is removed.
         GameScreen.gameVars[100] = 0;
         BJGame.screen.loadPanelAsset(1);
         file.delete();
      }
   }

   @Test
   public void unitsStopAtTheMapEdgeWallsAndOtherUnits() {
      byte[] x = (byte[]) field("unitX");
      byte[] y = (byte[]) field("unitY");
      byte[] size = (byte[]) field("unitSize");
      byte[] alive = (byte[]) field("unitAlive");
      Arrays.fill(alive, (byte) 0);
      // A 4 x 3 map with no walls; tileFlags is indexed [y][x], and flag 128 blocks a tile.
      GameScreen.mapWidth = 4;
      GameScreen.mapHeight = 3;
      for (byte[] row : GameScreen.tileFlags) {
         Arrays.fill(row, (byte) 0);
      }
      // directions: 4 up, 1 down, 2 left, 3 right
      alive[0] = 1;
      size[0] = 16;
      assertFalse(BJGame.screen.canUnitMove(0, 4));
      assertFalse(BJGame.screen.canUnitMove(0, 2));
      assertTrue(BJGame.screen.canUnitMove(0, 1));
      assertTrue(BJGame.screen.canUnitMove(0, 3));
      x[0] = 3;
      y[0] = 2;
      // At (3,2), the last column and row, the map edge stops moves right and down.
      assertFalse(BJGame.screen.canUnitMove(0, 3));
      assertFalse(BJGame.screen.canUnitMove(0, 1));
      x[0] = 0;
      y[0] = 0;
      GameScreen.tileFlags[1][0] = (byte) 128;
      assertFalse(BJGame.screen.canUnitMove(0, 1));
      GameScreen.tileFlags[1][0] = 0;
      GameScreen.tileFlags[1][1] = (byte) 128;
      // A wall at (1,1) is beside a 16-wide unit at (0,0) but under the right column of a 32-wide
      // one.
      assertTrue(BJGame.screen.canUnitMove(0, 1));
      size[0] = 32;
      assertFalse("a wall under a wide unit's right column", BJGame.screen.canUnitMove(0, 1));
      GameScreen.tileFlags[1][1] = 0;
      x[1] = 1;
      y[1] = 1;
      size[1] = 16;
      assertTrue("a unit that is not alive", BJGame.screen.canUnitMove(0, 1));
      alive[1] = 1;
      assertFalse("under the mover's right column", BJGame.screen.canUnitMove(0, 1));
      size[0] = 16;
      x[0] = 1;
      assertFalse("an alive unit", BJGame.screen.canUnitMove(0, 1));
      x[0] = 2;
      x[1] = 1;
      // Unit 0 at x 2 is under the right column of a 32-wide unit at x 1.
      size[1] = 32;
      assertFalse("the other unit's right column", BJGame.screen.canUnitMove(0, 1));
   }

   /** Sends a key through the host and waits until the canvas script has handled it. */
   static void key(boolean pressed, String state, int value) {
      if (pressed) {
         // The right soft key, which the title's loop ignores, so only the input state reacts.
         display().keyPressed(RIGHT_SOFT);
      } else {
         display().keyReleased(RIGHT_SOFT);
      }
      // field returns a boxed Integer, so equals compares it with the boxed value.
      waitUntil(state + " " + value, () -> field(state).equals(value));
   }

   @Test
   public void aKeyReleasedBeforeItIsReadStillGivesOneStep() {
      // the right soft key, which the title's loop does not read
      BJGame.screen.resetInput();
      key(true, "actionState", 1);
      assertEquals(1, field("inputState"));
      BJGame.screen.advanceInput();
      BJGame.screen.advanceInput();
      assertEquals("a held key goes on", 1, field("actionState"));
      key(false, "actionState", 0);
      key(true, "actionState", 1);
      // A press and release that come before any advanceInput leave inputState 3 with the step
      // still counted.
      key(false, "inputState", 3);
      assertEquals("the step is still owed", 1, field("actionState"));
      BJGame.screen.advanceInput();
      assertEquals(0, field("actionState"));
      BJGame.screen.resetInput();
   }

   @Test
   public void trainingAtTheLastLevelDoesNothing() {
      GameScreen.gameVars[LEVEL] = 19;
      GameScreen.gameVars[HP] = 5;
      // At level 19, the last, training changes neither level nor HP. From 3 it goes to 4 and sets
      // HP to that level's value.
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
      // Var 22 counts item 2. The list holds only item 2, and the checks expect that.
      GameScreen.gameVars[22] = 2;
      BJGame.screen.addInventoryItem(4, 0);
      assertEquals("an item not held is not taken", 1, BJGame.screen.inventory.size());
      BJGame.screen.addInventoryItem(2, 0);
      assertEquals(1, GameScreen.gameVars[22]);
      assertEquals(1, BJGame.screen.inventory.size());
      // The count goes from 2 to 1 with the item kept; at 0 the item leaves the list.
      BJGame.screen.addInventoryItem(2, 0);
      assertEquals(0, GameScreen.gameVars[22]);
      assertTrue(BJGame.screen.inventory.isEmpty());
   }

   @Test
   public void aStageLoadsItsMapAndKeepsTheViewOnIt() {
      GameScreen.stage = 2;
      // viewX 10 is past the 12-column forest map and is pulled back to 4, while viewY 1 already
      // fits.
      GameScreen.viewX = 10;
      GameScreen.viewY = 1;
      BJGame.screen.loadStage();
      assertEquals(2, GameScreen.gameVars[9]);
      assertEquals(12, GameScreen.mapWidth);
      assertEquals(10, GameScreen.mapHeight);
      // The forest's corner tile is a wall.
      assertEquals((byte) 128, GameScreen.tileFlags[0][0]);
      assertEquals("the exit runs label 1", 17, GameScreen.tileFlags[8][1]);
      assertEquals(4, GameScreen.viewX);
      assertEquals(1, GameScreen.viewY);
   }
}
