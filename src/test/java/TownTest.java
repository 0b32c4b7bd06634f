/*
 * Plays a started game in town and checks its first stats and bag, walking with camera scrolling,
 * the healer, the weapon shop's buy, refuse and sell steps, and the exit to region select. Input
 * goes through press and hold, and await or hold polls a described condition until it holds. Tests
 * set shared static state such as GameScreen.gold directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TownTest {
	/**
	 * JUnit makes a new TownTest for each test, so each test gets its own game in town, and stop
	 * ends it afterwards.
	 */
	Game game = Game.startInTown();
	GameScreen player = game.player();
	LevelMap level = game.level();

	@After
	public void stop() {
		game.stop();
	}

	@Test
	public void newGameStartsInTownWithItsStatsAndBag() {
		assertEquals(0, game.map().stage);
		assertEquals(45, player.hp);
		assertEquals(45, player.maxHp);
		assertEquals(1, player.level);
		assertEquals(1, GameScreen.gameFlag);
		assertArrayEquals(new byte[] { 6, 0 }, player.inventory[0]);
		assertArrayEquals(new byte[] { 2, 0 }, player.inventory[3]);
		assertArrayEquals(new byte[] { 3, 0 }, player.inventory[4]);
	}

	@Test
	public void walkingTurnsThenMovesAndTheCameraScrolls() {
		int cameraY = level.cameraOffset[1];
		game.press(Game.LEFT);
		assertEquals(GameScreen.dirLeft, player.facing);
		// One press only turns the player, so x stays at 88.
		assertEquals(88, player.position[0]);
		game.hold(Game.UP, "the camera to scroll up", () -> level.cameraOffset[1] < cameraY);
		assertEquals(GameScreen.dirUp, player.facing);
	}

	/**
	 * Walks up until the player stands on the healer's test tile, then talks to it.
	 */
	@Test
	public void healerOpensMessageZeroAndRestoresHp() {
		player.hp = 10;
		// Holding stops once the camera has reached the top and the player's y is below 56.
		game.hold(Game.UP, "the healer's tile", () -> level.cameraOffset[1] == 0 && player.position[1] < 56);
		game.press(Game.FIRE);
		assertNotNull(level.dialogState);
		assertEquals(0, level.dialogState[0]);
		assertEquals(45, player.hp);
		closeDialog();
	}

	private void closeDialog() {
		// FIRE is pressed only after await sees the current page done, so no page is skipped.
		while (level.dialogState != null) {
			Game.await("a page of the message", () -> level.dialogDone);
			game.press(Game.FIRE);
		}
	}

	/**
	 * The weapon shop stands at tile 13, 12: its keeper is talked to from the tile below.
	 */
	@Test
	public void shopBuysWhatGoldCoversRefusesOtherwiseAndSellsForHalf() {
		game.hold(Game.UP, "the shops' row", () -> level.cameraOffset[1] <= 112);
		game.hold(Game.RIGHT, "the weapon shop", () -> level.cameraOffset[0] >= 108);
		game.press(Game.UP);
		game.press(Game.FIRE);
		assertTrue(level.inSubScene);
		Game.await("the welcome", () -> level.dialogState != null);
		assertEquals(3, level.dialogState[0]);
		closeDialog();

		// Gold goes from 150 to 50, so the bought item costs 100.
		GameScreen.gold = 150;
		for (int i = 0; i < 5; i++)
			game.press(Game.RIGHT);
		game.press(Game.FIRE);
		game.press(Game.LEFT);
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		assertEquals(50, GameScreen.gold);
		assertArrayEquals(new byte[] { 3, 0 }, player.inventory[9]);

		// The second buy needs 100 with only 50 left, so it is refused with message 5.
		game.press(Game.RIGHT);
		game.press(Game.FIRE);
		game.press(Game.LEFT);
		game.press(Game.FIRE);
		assertEquals(5, level.dialogState[0]);
		while (!level.dialogEnded) {
			Game.await("a page of the question", () -> level.dialogDone);
			// Stops pressing once the question ends; the FIRE at 98 then answers it and clears the
			// dialog.
			if (!level.dialogEnded)
				game.press(Game.FIRE);
		}
		assertEquals(6, level.dialogState.length);
		game.press(Game.FIRE);
		assertEquals(null, level.dialogState);
		assertEquals(50, GameScreen.gold);
		assertTrue(Transition.isSkipped());

		game.press(Game.FIRE);
		game.press(Game.RIGHT);
		game.press(Game.FIRE);
		// Selling gives 50, half the price of 100, so gold goes from 50 to 100.
		assertEquals(100, GameScreen.gold);
		assertEquals(0, player.inventory[9][0]);
		game.press(Game.RIGHT_SOFT);
		assertTrue(!level.inSubScene);
	}

	@Test
	public void exitLeadsToRegionSelectWhichReachesOnlyUnlockedRegions() {
		game.regionSelect();
		MapScene map = game.map();
		game.press(Game.UP);
		// The second UP leaves stage at 1, because no further region is unlocked.
		game.press(Game.UP);
		assertEquals(1, map.stage);
		game.press(Game.DOWN);
		assertEquals(0, map.stage);
		game.press(Game.UP);
		game.press(Game.LEFT_SOFT);
		game.await("the first floor", () -> map.phase == 11);
		assertEquals(1, map.stage);
		assertEquals(20, level.mapSize[0]);
		assertEquals(10, level.nextStage);
		assertEquals(3, level.enemySprites.length);
	}
}
