/*
 * Plays one new game through the village and the forest and checks the game's state after each
 * walk, talk, purchase and battle. The tests share the MIDlet that startGame launches, and they
 * run in name order, so each starts where the one before left the player; a failure midway leaves
 * later tests on the wrong tile. Keys go through press, and waits poll the threads' stacks through
 * showing and waiting. Some tests overwrite GameScreen's statics to force a case and put them back
 * afterwards.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new player's way through the game, in order: each test goes on from where the one before
 * left the player. Village: start (3,4), elder (5,2), sign (10,3), shop (12,2), guard (7,5) before
 * the gate (7,6), exit (14,10). Forest: start (2,8), slime (5,5), priest (9,7), ghost (5,2) two
 * tiles wide, exit (1,8).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest extends GameHarness {
   /**
    * Runs once for the whole class, not before each test, because each test needs the game the
    * previous one left.
    */
   @BeforeClass
   public static void startGame() {
      start();
   }

   /**
    * The player is unit slot 0; unit reads that slot's byte from GameScreen's unitX and unitY
    * arrays.
    */
   static void assertAt(int x, int y) {
      assertEquals("x", x, unit("unitX", 0));
      assertEquals("y", y, unit("unitY", 0));
   }

   @Test
   public void j02NewGamePlacesThePlayerAndTheUnits() {
      // Set to 5 first so the check below shows that a new game clears var 77.
      GameScreen.gameVars[77] = 5;
      newGame();
      assertEquals(0, GameScreen.gameVars[77]);
      assertEquals(3000, GameScreen.gameVars[MONEY]);
      // The starting HP and stamina are row 0 of levelStats.
      assertEquals(GameScreen.levelStats[0][0], GameScreen.gameVars[HP]);
      assertEquals(GameScreen.levelStats[0][1], GameScreen.gameVars[STAMINA]);
      assertEquals(1, GameScreen.stage);
      assertAt(3, 4);
      for (int slot = 1; slot <= 3; slot++) {
         assertEquals(1, unit("unitAlive", slot));
      }
      assertEquals(5, unit("unitX", 1));
   }

   @Test
   public void j06WalkTurnsStepsScrollsAndIsBlocked() {
      // At (3,4), with water above, UP only turns the player. Two RIGHT taps reach (5,4) and
      // scroll the view one tile. Of the two UP taps, the first reaches (5,3) and the second is
      // refused by the elder at (5,2).
      press(UP);
      assertAt(3, 4);
      assertEquals("turned up against the water", 4, unit("unitFrame", 0));
      press(RIGHT, 2);
      assertAt(5, 4);
      assertEquals("the view scrolls past the margin", 1, GameScreen.viewX);
      press(UP, 2);
      assertAt(5, 3);
      assertEquals("the elder blocks", 4, unit("unitFrame", 0));
   }

   @Test
   public void j07TalkShowsPagesWithAPopupAndJ10GivesAnItem() {
      // a long name makes the item's message 135 characters, seven pages of two lines
      String name = BJGame.screen.itemNames[5][0];
      // Swapped in before FIRE so the elder's item message is built from it. It is restored once
      // the pages are read, so later tests see the real name.
      BJGame.screen.itemNames[5][0] = new String(new char[130]).replace('\0', 'x');
      press(FIRE);
      // The popup is set only while the pages show. waitIdle then fires through every page until
      // runMainGameLoop waits, and by then the popup is null.
      waitUntil("the popup", () -> field("popupImage") != null);
      waitIdle();
      BJGame.screen.itemNames[5][0] = name;
      assertNull(field("popupImage"));
      assertTrue(BJGame.screen.inventory.contains(new Integer(5)));
      assertEquals(1, GameScreen.gameVars[25]);
      // A second talk only shows a message; var 25 staying at 1 shows that no second jade is
      // given.
      press(FIRE);
      waitFor("showMessageBox");
      waitIdle();
      assertEquals("the elder gives the jade once", 1, GameScreen.gameVars[25]);
   }

   @Test
   public void j08TriggerTileRunsItsLabel() {
      // Four steps take the player from (5,3) to (9,3). waitIdle clears any message before the
      // fifth step onto the sign's tile at (10,3), whose flag runs a label that shows a message
      // box.
      press(RIGHT, 4);
      waitIdle();
      press(RIGHT);
      waitFor("showMessageBox");
      assertAt(10, 3);
      waitIdle();
   }

   @Test
   public void j11ShopSellsRefusesAndCancels() {
      press(RIGHT, 2);
      press(UP);
      assertAt(12, 3);
      // The first FIRE opens the shop and the second buys its first entry. Money going from 3000
      // to 2950 shows the entry costs 50.
      press(FIRE);
      read("runSubMenu");
      press(FIRE);
      read("runSubMenu");
      assertEquals(2950, GameScreen.gameVars[MONEY]);
      assertEquals(1, GameScreen.gameVars[21]);
      // At 49, one under the price, the purchase is refused.
      GameScreen.gameVars[MONEY] = 49;
      press(FIRE);
      read("runSubMenu");
      assertEquals("refused when money is short", 49, GameScreen.gameVars[MONEY]);
      assertEquals(1, GameScreen.gameVars[21]);
      GameScreen.gameVars[MONEY] = 2950;
      press(FIRE);
      read("runSubMenu");
      press(DOWN, 2);
      press(FIRE);
      read("runSubMenu");
      // 2950 - 1400: the third entry costs 1550.
      assertEquals(1400, GameScreen.gameVars[MONEY]);
      assertEquals(2, GameScreen.gameVars[21]);
      assertEquals(1, GameScreen.gameVars[23]);
      press(RIGHT_SOFT);
      waitIdle();
      // Cancelling the shop leaves 255 in var 1.
      assertEquals("cancel", 255, GameScreen.gameVars[1]);
   }

   @Test
   public void j13UseItemsAndJ14StatusPage() {
      BJGame.screen.inventory.addElement(new Integer(2));
      GameScreen.gameVars[22] = 1;
      press(RIGHT_SOFT);
      waitFor("runStatusPage");
      // The status page's pixels before the sword is worn, to compare once it is.
      int[] before = picture();
      press(LEFT_SOFT);
      waitFor("runInventoryScreen");
      // jade, herb (2), sword, and the ration added above; the cursor starts on the first each time
      GameScreen.gameVars[HP] = 50;
      press(DOWN);
      press(FIRE);
      read("runInventoryScreen");
      // One DOWN from the jade reaches the herb, which heals 30: 50 to 80.
      assertEquals(80, GameScreen.gameVars[HP]);
      GameScreen.gameVars[HP] = 90;
      press(DOWN);
      press(FIRE);
      read("runInventoryScreen");
      // 90 + 30 would pass the first level's 100. The second herb used leaves none, so the herb
      // leaves the list.
      assertEquals("capped at the level's maximum", 100, GameScreen.gameVars[HP]);
      assertEquals(Arrays.asList(new Integer(5), new Integer(3), new Integer(2)), BJGame.screen.inventory);
      GameScreen.gameVars[STAMINA] = 45;
      press(DOWN, 2);
      press(FIRE);
      read("runInventoryScreen");
      assertEquals("the ration's stamina is capped too", 50, GameScreen.gameVars[STAMINA]);
      press(DOWN);
      press(FIRE);
      read("runInventoryScreen");
      // The sword is not used up; its item number goes into var 206 as the weapon.
      assertEquals("the sword becomes the weapon", 3, GameScreen.gameVars[206]);
      press(FIRE);
      read("runInventoryScreen");
      assertEquals("the jade has no effect and stays", 1, GameScreen.gameVars[25]);
      press(RIGHT_SOFT);
      waitFor("runStatusPage");
      // Gives the status page time to redraw before the pixels are compared.
      pause(300);
      assertFalse("attack with the sword is shown", Arrays.equals(before, picture()));
      press(RIGHT_SOFT);
      waitIdle();
   }

   @Test
   public void j18ShowingTheJadeOpensTheGateAndWalksThePlayerThrough() {
      // From the shop at (12,3): DOWN to (12,4), five LEFT to (7,4), then a DOWN refused by the
      // guard at (7,5).
      press(DOWN);
      press(LEFT, 5);
      press(DOWN);
      assertAt(7, 4);
      // tileFlags is indexed [y][x], so this is the gate at (7,6).
      assertEquals((byte) 192, GameScreen.tileFlags[6][7]);
      press(FIRE);
      read("runInventoryScreen");
      press(FIRE);
      waitIdle();
      assertEquals("the door opens", 0, GameScreen.tileFlags[6][7]);
      // The player is walked from (7,4) through the opened gate to (7,8) with no key pressed.
      assertAt(7, 8);
      assertEquals("the guard takes the jade", 0, GameScreen.gameVars[25]);
      assertFalse(BJGame.screen.inventory.contains(new Integer(5)));
   }

   @Test
   public void j19ChangeStage() {
      // Seven steps right to (14,8) and two down reach the village exit at (14,10).
      press(RIGHT, 7);
      press(DOWN, 2);
      waitUntil("the forest", () -> GameScreen.stage == 2);
      waitIdle();
      assertEquals(12, GameScreen.mapWidth);
      assertAt(2, 8);
      // The forest reuses the village's slots: slot 1 is now the slime and slot 3 the 32-pixel,
      // two-tile ghost.
      assertEquals("the slime takes the elder's slot", 4, unit("unitSprite", 1));
      assertEquals(32, unit("unitSize", 3));
   }

   /** Fires whenever the battle menu or a message page waits, until the condition holds. */
   static void fight(Condition until) {
      // The condition is checked after each FIRE, so the loop stops as soon as it holds, even
      // mid-battle. fire waits for fireFlag to clear, so no press is sent twice.
      waitUntil("the battle's end", () -> {
         if (waiting("runEncounterMenu") || waiting("showMessageBox")) {
            fire();
         }
         return until.holds();
      });
   }

   @Test
   public void j20BattleFleeAndWinWithExperience() {
      // From (2,8), three UP reach (2,5); three RIGHT stop at (4,5), beside the slime at (5,5).
      press(UP, 3);
      press(RIGHT, 3);
      assertAt(4, 5);
      press(FIRE);
      // Flight can fail, so it is retried. The loop ends once runStage is on no thread's stack,
      // and each failed try costs exactly 7 HP.
      while (true) {
         read("runEncounterMenu");
         int hp = GameScreen.gameVars[HP];
         press(RIGHT, 2);
         press(FIRE);
         waitUntil("the flight or the strike", () -> !showing("runStage") || GameScreen.gameVars[HP] < hp);
         if (!showing("runStage")) {
            break;
         }
         assertEquals("a failed flight lets the slime strike: 12 - 5", hp - 7, GameScreen.gameVars[HP]);
      }
      waitIdle();
      assertEquals(6, GameScreen.gameVars[2]);
      // Experience at 8, so the win's 30 / 5 = 6 points pass the threshold of 10.
      GameScreen.gameVars[EXP] = 8;
      int hp = GameScreen.gameVars[HP];
      press(FIRE);
      read("runEncounterMenu");
      press(FIRE);
      // The first blow shows as enemyHp dropping below the slime's 30.
      waitUntil("the first blow", () -> (Integer) field("enemyHp") < 30);
      assertEquals("10 + 15 with the sword - 2", 7, field("enemyHp"));
      read("runEncounterMenu");
      assertEquals(hp - 7, GameScreen.gameVars[HP]);
      fight(() -> waiting("runMainGameLoop"));
      assertEquals(8, GameScreen.gameVars[2]);
      assertEquals("30 / 5 experience, up to the threshold", 10, GameScreen.gameVars[EXP]);
      assertEquals(1, GameScreen.gameVars[LEVEL]);
      // Reaching level 1 sets HP and stamina to 120 and 55.
      assertEquals(120, GameScreen.gameVars[HP]);
      assertEquals(55, GameScreen.gameVars[STAMINA]);
      assertEquals("the script removes the slime", 0, unit("unitAlive", 1));
   }

   @Test
   public void j21PriestRestsTrainsAndShowsTheWay() {
      // With the slime gone, the player walks to (8,5), then to (8,7); RIGHT is refused by the
      // priest at (9,7).
      press(RIGHT, 4);
      press(DOWN, 2);
      press(RIGHT);
      assertAt(8, 7);
      GameScreen.gameVars[HP] = 5;
      press(FIRE);
      waitFor("runSubMenu");
      press(FIRE);
      waitIdle();
      assertEquals(120, GameScreen.gameVars[HP]);
      press(FIRE);
      waitFor("runSubMenu");
      // The priest's second entry trains: level 2, HP 140, money 400.
      press(DOWN);
      press(FIRE);
      waitIdle();
      assertEquals(2, GameScreen.gameVars[LEVEL]);
      assertEquals(140, GameScreen.gameVars[HP]);
      assertEquals(400, GameScreen.gameVars[MONEY]);
      press(FIRE);
      waitFor("runSubMenu");
      press(DOWN, 2);
      press(FIRE);
      // The third entry shows the ghost: the view sits at (2,0) while the message is read, then
      // goes to (4,2).
      read("the view at the ghost", () -> GameScreen.viewY == 0);
      assertEquals(2, GameScreen.viewX);
      waitIdle();
      assertEquals(4, GameScreen.viewX);
      assertEquals(2, GameScreen.viewY);
   }

   @Test
   public void j22GhostCannotBeFledAndItsDefeatEndsTheStory() {
      // Two LEFT reach (6,7), and five UP stop at (6,3), below the right half of the two-tile
      // ghost at (5,2).
      press(LEFT, 2);
      press(UP, 5);
      assertAt(6, 3);
      press(FIRE);
      read("runEncounterMenu");
      int hp = GameScreen.gameVars[HP];
      press(RIGHT, 2);
      press(FIRE);
      waitUntil("the ghost's strike", () -> GameScreen.gameVars[HP] < hp);
      assertEquals("25 - 9", hp - 16, GameScreen.gameVars[HP]);
      read("runEncounterMenu");
      // The inventory is opened and shut again; HP unchanged afterwards shows that the ghost did
      // not strike.
      press(RIGHT);
      press(FIRE);
      waitFor("runInventoryScreen");
      press(RIGHT_SOFT);
      read("runEncounterMenu");
      assertEquals("items cost no turn", hp - 16, GameScreen.gameVars[HP]);
      // battleRound called while the menu waits: mode 1 halves the ghost's blow, armour adds its
      // defense, and a blow is never under 1, the player's neither
      BJGame.screen.battleRound(1, 1);
      assertEquals("(25 - 9) / 2", hp - 24, GameScreen.gameVars[HP]);
      // Armour is item 4, worn through var 207, with its defense in itemStats[4][1].
      GameScreen.gameVars[207] = 4;
      BJGame.screen.battleRound(1, 0);
      assertEquals("25 - 9 - 10", hp - 30, GameScreen.gameVars[HP]);
      // Defense 30 would bring the blow below 1, so 1 lands.
      GameScreen.itemStats[4][1] = 30;
      BJGame.screen.battleRound(1, 0);
      assertEquals(hp - 31, GameScreen.gameVars[HP]);
      GameScreen.itemStats[4][1] = 10;
      GameScreen.gameVars[207] = 0;
      int enemyHp = (Integer) field("enemyHp");
      // Raising monsterStats[1][2] from 8 to 100 brings the player's blow to its minimum of 1. The
      // stat is put back right after the round.
      GameScreen.monsterStats[1][2] = 100;
      BJGame.screen.battleRound(0, 0);
      GameScreen.monsterStats[1][2] = 8;
      assertEquals(enemyHp - 1, field("enemyHp"));
      // no experience is given at the last level
      GameScreen.gameVars[LEVEL] = 19;
      GameScreen.gameVars[EXP] = 3;
      fight(() -> field("popupImage") != null);
      assertEquals(3, GameScreen.gameVars[EXP]);
      assertEquals(19, GameScreen.gameVars[LEVEL]);
      // Back to level 2 so the next test plays at the level the player reached.
      GameScreen.gameVars[LEVEL] = 2;
      // Waits until the back buffer's pixel at index 64 * 128 + 64 is 0xFFE04040 and its first
      // pixel is white.
      read("the closing picture", () -> picture()[64 * 128 + 64] == 0xFFE04040 && picture()[0] == 0xFFFFFFFF);
      waitIdle();
      assertEquals(1, GameScreen.gameVars[64]);
      assertEquals(0, unit("unitAlive", 3));
   }

   @Test
   public void j23LossShowsTheDefeatAndReturnsToTheTitle() {
      // Five DOWN to (6,8) and five LEFT to the forest exit at (1,8) bring back the village, with
      // the player at (13,10).
      press(DOWN, 5);
      press(LEFT, 5);
      waitUntil("the village", () -> GameScreen.stage == 1);
      waitIdle();
      assertAt(13, 10);
      press(RIGHT);
      waitUntil("the forest", () -> GameScreen.stage == 2);
      waitIdle();
      assertEquals("the slime is back", 1, unit("unitAlive", 1));
      press(UP, 3);
      press(RIGHT, 3);
      // At 1 HP, the slime's strike after the attack that FIRE chooses defeats the player.
      GameScreen.gameVars[HP] = 1;
      press(FIRE);
      read("runEncounterMenu");
      press(FIRE);
      waitFor("showDefeatMessage");
      assertEquals("HP is left at 1", 1, GameScreen.gameVars[HP]);
      read("runSelectionLoop");
   }
}
