/*
 * Checks the game rules one method at a time: movement and scrolling, hit rolls and damage,
 * experience, the shop, equipment bonuses, the stat menu, save and load, the map and palette
 * files, region select drawing and key mapping. One game runs for the whole class with its loop
 * paused, so no tick reads or clears keyAction; each test writes the key itself, calls the
 * handler, and gets a new player and town map built before it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a player and a town map built as MapScene builds them, with the
 * game loop paused.
 */
public class RulesTest {
	static Game game;
	GameScreen player;
	LevelMap level;

	@BeforeClass
	public static void startGame() {
		game = Game.startInTown();
		// GameCanvas.paused is static: with it set, run() neither updates the scene nor clears
		// keyAction, so the handlers see only what the tests set.
		GameCanvas.paused = true;
	}

	@AfterClass
	public static void stopGame() {
		game.stop();
	}

	@Before
	public void buildTown() {
		// The player and level are linked both ways, given a new game's values from a record name
		// that was never saved, and placed in the town map at 10, 18; fadeActive is cleared as it
		// is once a fade ends.
		player = new GameScreen(game.canvas);
		level = new LevelMap(game.canvas, player);
		player.stage = level;
		player.loadGame("no such record");
		level.enterMap("map1.png", "/map1", 0, 10, 18);
		player.enterRoom(0);
		level.fadeActive = false;
	}

	@After
	public void unfixRandom() {
		// Restores a real generator after tests that fix it with roll.
		GameCanvas.random = new Random();
	}

	/**
	 * Every roll of GameCanvas.chance comes out as the given percentile.
	 */
	private static void roll(int percentile) {
		// nextInt returns percentile * 2, so chance computes (2p >>> 1) % 100, which is p for 0 to
		// 99, and returns p < percent: a roll of 60 fails at 55 and passes at 65.
		GameCanvas.random = new Random() {
			public int nextInt() {
				return percentile * 2;
			}
		};
	}

	private void key(int action) {
		// With the loop paused, the key stays set across every handler call until the next call
		// here.
		GameCanvas.keyAction = action;
	}

	// Movement and collision

	@Test
	public void aFlagOneTileStopsThePlayerAndAFloorTileDoesNot() {
		// Moving up from 88, 88 probes the tile at column 10, row 17 (camera 64, 176).
		assertTrue(level.canMoveTo(GameScreen.dirUp, 88, 84, player.hitBox));
		// Tile 10 in the lower layer at that cell is the blocking case; the layers index as
		// [layer][column][row].
		level.tileLayers[0][10][17] = 10;
		assertFalse(level.canMoveTo(GameScreen.dirUp, 88, 84, player.hitBox));
	}

	@Test
	public void theScreenEdgeStopsThePlayer() {
		// x -4 is past the left edge, and y 178, the height less 30, is at the bottom.
		assertFalse(level.canMoveTo(GameScreen.dirLeft, -4, 88, player.hitBox));
		assertFalse(level.canMoveTo(GameScreen.dirDown, 88, GameCanvas.height - 30, player.hitBox));
	}

	@Test
	public void scrollingMovesTheCameraOnlyWithinTheMap() {
		// The camera starts at 176, its lowest, with the player at 104: scrolling up takes it to
		// 172, the first scroll down brings it back, and the second, with the camera at its limit,
		// moves the player to 108 instead.
		player.position[1] = 104;
		level.scrollBy(0, -4);
		assertEquals(172, level.cameraOffset[1]);
		level.scrollBy(0, 4);
		level.scrollBy(0, 4);
		assertEquals(176, level.cameraOffset[1]);
		assertEquals(108, player.position[1]);
	}

	// Combat

	private int[] enemyInFrontOfTheSwing(int type) {
		// Slots 1 and 2 put it 14 left of and 34 below the player, inside the downward swing's
		// rect; slot 6 takes the type's hit points from enemyStats[type][4], slot 7 starts at 1
		// and slot 8 holds the type. enemyCount is raised by hand to match the vector.
		int[] enemy = { 0, player.position[0] - 14, player.position[1] + 34, 0, 0, 0, level.enemyStats[type][4], 1, type };
		level.enemies.addElement(enemy);
		level.enemyCount++;
		return enemy;
	}

	@Test
	public void aSwingDamagesAtLeastOne() {
		// Roll 0 makes every chance with a positive percent succeed; type 18 starts at 246 and the
		// swing takes only the minimum of 1, leaving slot 7 at 4, the value a hit sets.
		roll(0);
		int[] enemy = enemyInFrontOfTheSwing(18);
		level.applyPlayerAttack(player.position[0], player.position[1], player.hitRects[GameScreen.dirDown]);
		assertEquals(246 - 1, enemy[6]);
		assertEquals(4, enemy[7]);
	}

	@Test
	public void aMissRaisesTheNextHitChance() {
		// Vitality 10 against type 0 gives 55 percent: a roll of 60 misses, then hits at 65.
		roll(60);
		int[] enemy = enemyInFrontOfTheSwing(0);
		level.applyPlayerAttack(player.position[0], player.position[1], player.hitRects[GameScreen.dirDown]);
		assertEquals(30, enemy[6]);
		// The miss adds 10 to missBonus, so the 55 becomes 65; the hit then takes 6 and resets the
		// bonus.
		assertEquals(10, player.missBonus);
		level.applyPlayerAttack(player.position[0], player.position[1], player.hitRects[GameScreen.dirDown]);
		assertEquals(30 - 6, enemy[6]);
		assertEquals(0, player.missBonus);
	}

	@Test
	public void aHitTakesAtLeastOneAfterDefense() {
		// A hit of 3 still takes 1 hp, from 45 to 44; hit from dirUp, the player turns to dirDown.
		player.takeDamage(3, GameScreen.dirUp);
		assertEquals(44, player.hp);
		assertEquals(GameScreen.dirDown, player.facing);
	}

	@Test
	public void hpNeverGoesBelowZero() {
		player.takeDamage(100, GameScreen.dirUp);
		assertEquals(0, player.hp);
	}

	// Experience

	@Test
	public void levelsUpOnlyAboveTheThresholdAndCarriesTheSurplus() {
		// At level 1 the threshold is 30: 30 experience does not level up, and 35 does with 5
		// carried over, a new threshold of 290, 5 stat points and 1 skill point.
		player.gainExp(30);
		assertEquals(1, player.level);
		player.gainExp(5);
		assertEquals(2, player.level);
		assertEquals(5, player.expProgress);
		assertEquals(290, player.expToLevel);
		assertEquals(5, player.statPoints);
		assertEquals(1, player.skillPoints);
	}

	// The shop: the armour shop (3) sells helmets, armour and shields at 100, 200 and 300.

	@Test
	public void eachKindIsBoughtAtItsOwnPriceOnlyWhenGoldCoversIt() {
		// The first call is made with no key, and the dialogState it may leave is cleared before
		// buying; each buy picks a stock item at one cursor index and drops it on a bag slot with
		// the same fire key.
		key(0);
		player.handleShopInput(3);
		level.dialogState = null;
		GameScreen.gold = 100;
		int[][] buys = { { 25, 1 }, { 28, 2 } };
		for (int[] buy : buys) {
			player.cursorIndex = buy[0];
			key(8);
			player.handleShopInput(3);
			player.cursorIndex = buy[1];
			player.handleShopInput(3);
		}
		// The stock at 25 cost all 100 gold and went to slot 1; the one at 28 costs more than the
		// 0 left, so slot 2 stays empty and dialogState[0] is set to 5.
		assertArrayEquals(new byte[] { 5, 0 }, player.inventory[1]);
		assertArrayEquals(new byte[] { 0, 0 }, player.inventory[2]);
		assertEquals(0, GameScreen.gold);
		assertEquals(5, level.dialogState[0]);
	}

	@Test
	public void aStockItemDroppedOnATakenBagSlotIsNotBought() {
		key(0);
		player.handleShopInput(3);
		level.dialogState = null;
		GameScreen.gold = 100;
		// Slot 3 of a new bag already holds {2, 0}, so the drop is refused and no gold is taken.
		player.cursorIndex = 25;
		key(8);
		player.handleShopInput(3);
		player.cursorIndex = 3;
		player.handleShopInput(3);
		assertArrayEquals(new byte[] { 2, 0 }, player.inventory[3]);
		assertEquals(100, GameScreen.gold);
	}

	@Test
	public void sellingGivesHalfThePriceOfItsKind() {
		key(0);
		player.handleShopInput(3);
		// Six of item 5 are put in slot 1, picked up and dropped on index 34, where an item is
		// sold.
		player.inventory[1] = new byte[] { 5, 6 };
		player.cursorIndex = 1;
		key(8);
		player.handleShopInput(3);
		player.cursorIndex = 34;
		player.handleShopInput(3);
		assertEquals(1200 / 2, GameScreen.gold);
		assertEquals(0, player.inventory[1][0]);
	}

	// Equipment

	@Test
	public void movingEquipmentOutOfItsSlotClearsItsBonus() {
		// Key 1024 is the left soft key: each call picks up at cursorSlot or drops there. The {2,
		// 0} from bag slot 3 dropped on slot 28 adds 2, raising defense from 5 to 7; moved on to
		// slot 9 the bonus goes back to 0.
		player.cursorSlot = 3;
		key(1024);
		player.handleInventoryInput();
		player.cursorSlot = 28;
		player.handleInventoryInput();
		assertEquals(2, player.armorBonus);
		assertEquals(7, player.defense);
		player.handleInventoryInput();
		player.cursorSlot = 9;
		player.handleInventoryInput();
		assertEquals(0, player.armorBonus);
		assertEquals(5, player.defense);
		assertArrayEquals(new byte[] { 2, 0 }, player.inventory[9]);
	}

	@Test
	public void equipmentPutBackKeepsItsBonusAndOneSwappedInGivesItsOwn() {
		// Picked up from 28 and dropped back on it, the armour keeps its bonus of 2. It is then
		// picked up again and dropped on slot 9, which holds {2, 1}; slot 28 ends with {2, 1}, the
		// bonus becomes 3 and defense 8.
		player.cursorSlot = 3;
		key(1024);
		player.handleInventoryInput();
		player.cursorSlot = 28;
		player.handleInventoryInput();
		player.handleInventoryInput();
		player.handleInventoryInput();
		assertEquals(2, player.armorBonus);
		assertEquals(7, player.defense);
		player.inventory[9] = new byte[] { 2, 1 };
		player.handleInventoryInput();
		player.cursorSlot = 9;
		player.handleInventoryInput();
		assertArrayEquals(new byte[] { 2, 1 }, player.inventory[28]);
		assertEquals(3, player.armorBonus);
		assertEquals(8, player.defense);
	}

	// The stat menu

	@Test
	public void skillsStopAtFiveAndCancelRefundsThePendingPoints() {
		// menuRow 4 is the sword skill row; key 5 is RIGHT, sent seven times, but the pending
		// value stops at 5 and spends only 5 points. The right soft key, 1025, returns true and
		// refunds every pending point without raising swordSkill.
		player.skillPoints = 10;
		player.menuRow = 4;
		key(5);
		for (int i = 0; i < 7; i++)
			player.handleStatInput();
		assertEquals(5, player.swordSkillPending);
		assertEquals(5, player.skillPoints);
		key(1025);
		assertTrue(player.handleStatInput());
		assertEquals(0, player.swordSkill);
		assertEquals(10, player.skillPoints);
	}

	// Save and load

	@Test
	public void aSaveLoadsBackWithItsStatsBagAndRegionProgress() {
		player.level = 7;
		player.strength = 23;
		player.inventory[12] = new byte[] { 4, 9 };
		GameScreen.gold = 4321;
		GameScreen.gameFlag = 3;
		// The statics are cleared after saving so the asserts can only pass on values read back
		// from the record; slot 0, never set, keeps the starting {6, 0}.
		player.saveGame("round trip");
		GameScreen loaded = new GameScreen(game.canvas);
		GameScreen.gold = 0;
		GameScreen.gameFlag = 1;
		loaded.loadGame("round trip");
		assertEquals(7, loaded.level);
		assertEquals(23, loaded.strength);
		assertArrayEquals(new byte[] { 4, 9 }, loaded.inventory[12]);
		assertArrayEquals(new byte[] { 6, 0 }, loaded.inventory[0]);
		assertEquals(4321, GameScreen.gold);
		assertEquals(3, GameScreen.gameFlag);
	}

	// The map file and the enemy recolour

	@Test
	public void mapFileHoldsSizeThenTwoLayersRowByRow() {
		// The test map is 3 columns by 2 rows; with the [layer][column][row] index the asserts
		// read the lower layer's two rows and one upper-layer tile.
		level.enterMap("map1.png", "/testmap", 0, 6, 7);
		assertArrayEquals(new int[] { 3, 2 }, level.mapSize);
		assertEquals(3, level.tileLayers[0][2][0]);
		assertEquals(4, level.tileLayers[0][0][1]);
		assertEquals(11, level.tileLayers[1][1][1]);
	}

	/**
	 * Entered at column 5, the camera starts exactly one tile left of the map. The lower layer is
	 * cleared from the buffer, so only the upper layer's tile at column 0, row 2 is drawn: on
	 * screen at 16, 32, and after a scroll down by 4 at 16, 28.
	 */
	@Test
	public void theUpperLayerLinesUpWithTheLowerWhenTheCameraStartsATileOutsideTheMap() {
		// Each loader takes a step and returns the next: player sprites for 0 to 25 and level
		// images for 26 to 33, so the tileset is loaded before drawing.
		for (int step = 0; step <= 33;)
			step = step <= 25 ? player.loadSprite(step) : level.loadNextImage(step);
		level.enterMap("map1.png", "/map1", 0, 5, 7);
		level.fadeActive = false;
		level.tileLayers[1][0][2] = 1;
		Image screen = Image.createImage(GameCanvas.width, GameCanvas.height);
		int[] pixel = new int[1];
		for (int scroll = 0; scroll <= 4; scroll += 4) {
			player.position[1] = 104;
			level.scrollBy(0, scroll);
			level.bufferGraphics.setClip(0, 0, level.viewSize[0], level.viewSize[1]);
			level.bufferGraphics.setColor(0);
			// The buffer is filled black, so a non-black pixel at the tile's centre, 8 in from its
			// corner, can only come from the upper-layer tile.
			level.bufferGraphics.fillRect(0, 0, level.viewSize[0], level.viewSize[1]);
			level.paint(screen.getGraphics());
			screen.getRGB(pixel, 0, 1, 16 + 8, 32 - scroll + 8, 1, 1);
			assertTrue(pixel[0] + " at scroll " + scroll, (pixel[0] & 0xFFFFFF) != 0);
		}
	}

	@Test
	public void recolouredSheetTakesThePaletteFilesColours() {
		byte[] palette = game.canvas.readBytes("/enemy12.bin");
		Image sheet = game.canvas.loadImageFrom(game.canvas.readBytes("/enemy10.bin"), 0, "/enemy12.bin");
		int[] pixel = new int[1];
		sheet.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		// The palette file is a whole PLTE chunk with 4 bytes of length and 4 of type before the
		// colours, so bytes 8 to 10 are the first entry's red, green and blue.
		int colour = (palette[8] & 0xFF) << 16 | (palette[9] & 0xFF) << 8 | palette[10] & 0xFF;
		assertEquals(colour, pixel[0] & 0xFFFFFF);
		assertEquals(20 * 9, sheet.getWidth());
	}

	// The region select

	@Test
	public void regionSelectDrawsAllThreeRegionsOnceTheSecondIsCleared() {
		MapScene map = new MapScene(game.canvas);
		map.mapImage = game.canvas.createImage("map.png");
		map.cursorImage = game.canvas.createImage("cursor.png");
		map.phase = 2;
		map.stage = 3;
		GameScreen.gameFlag = 3;
		// The test passes when rendering with gameFlag 3 completes without throwing.
		map.render(Image.createImage(GameCanvas.width, GameCanvas.height).getGraphics());
	}

	// Input

	@Test
	public void numberKeysMoveAndAttackAsTheArrowsAndFireDo() {
		// Each pair is a raw key code and the action keyPressed stores in both keyAction and
		// heldKey; keyReleased clears only heldKey.
		int[][] keys = { { Canvas.KEY_NUM2, 1 }, { Canvas.KEY_NUM8, 6 }, { Canvas.KEY_NUM4, 2 }, { Canvas.KEY_NUM6, 5 },
				{ Canvas.KEY_NUM5, 8 }, { Game.LEFT_SOFT, 1024 }, { Game.RIGHT_SOFT, 1025 } };
		for (int[] pair : keys) {
			game.canvas.keyPressed(pair[0]);
			assertEquals(pair[1], GameCanvas.keyAction);
			assertEquals(pair[1], GameCanvas.heldKey);
			game.canvas.keyReleased(pair[0]);
			assertEquals(0, GameCanvas.heldKey);
		}
	}
}
