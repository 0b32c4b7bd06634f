/*
 * Exercises the pause menu that the left soft key opens in town: the coin shop, continue, items,
 * status and leave, and the loop's pause when the MIDlet is paused. Each test gets a fresh game in
 * town from its field initialisers, and choose opens the menu, steps down to an entry and fires
 * it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseMenuTest {
	Game game = Game.startInTown();
	MapScene map = game.map();
	GameScreen player = game.player();

	@After
	public void stop() {
		game.stop();
	}

	/**
	 * Presses DOWN until menuIndex is the entry; each press waits for a tick to read it, so the
	 * index is current when checked.
	 */
	private void choose(int entry) {
		game.press(Game.LEFT_SOFT);
		assertTrue(GameCanvas.menuOpen);
		while (map.menuIndex != entry)
			game.press(Game.DOWN);
		game.press(Game.FIRE);
	}

	@Test
	public void coinsAddGoldOnlyWhenPaidAndContinueCloses() {
		GameScreen.gold = 5;
		// Entry 0 is the coin shop: with the unpaid answer Game.start sets, the 5 gold stays, and
		// once a paid answer is set the next fire adds 1000.
		choose(0);
		assertEquals(5, GameScreen.gold);
		Transition.answerPaid(true);
		game.press(Game.FIRE);
		assertEquals(1005, GameScreen.gold);
		// Entry 1 closes the menu.
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		assertFalse(GameCanvas.menuOpen);
	}

	@Test
	public void itemsEquipHealAndDrop() {
		// hp 10 leaves room for the heal: the starting item in slot 0 raises it to 30 and leaves
		// the slot empty.
		player.hp = 10;
		choose(2);
		// Phase 21 is the items screen; the left soft key picks up and drops at the cursor, so
		// each key list is a path of moves with a pick and a drop.
		assertEquals(21, map.phase);
		int[] keys = { Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT_SOFT, Game.LEFT, Game.LEFT, Game.LEFT,
				Game.LEFT, Game.LEFT, Game.LEFT_SOFT };
		for (int key : keys)
			game.press(key);
		assertArrayEquals(new byte[] { 3, 0 }, player.inventory[25]);
		assertEquals(12, player.attack);

		int[] toHerb = { Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.UP, Game.UP, Game.LEFT_SOFT, Game.LEFT, Game.LEFT_SOFT };
		for (int key : toHerb)
			game.press(key);
		assertEquals(30, player.hp);
		assertEquals(0, player.inventory[0][0]);

		int[] toDrop = { Game.RIGHT, Game.RIGHT, Game.UP, Game.UP, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT_SOFT,
				Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.LEFT_SOFT };
		for (int key : toDrop)
			game.press(key);
		// The dropped item leaves slot 3 and lies on the map as a type-2 pickup.
		assertEquals(0, player.inventory[3][0]);
		LevelMap level = game.level();
		assertEquals(1, level.pickupCount);
		assertEquals(2, ((int[]) level.pickups.elementAt(0))[0]);
		game.press(Game.RIGHT_SOFT);
		assertEquals(11, map.phase);
	}

	@Test
	public void statusCommitsSpentPointsAndRefundsPendingOnes() {
		// Each RIGHT puts one point on strength as pending; the left soft key commits it, giving
		// strength and attack 11, and the right soft key refunds what is still pending and returns
		// to play.
		player.statPoints = 2;
		choose(3);
		assertEquals(22, map.phase);
		game.press(Game.RIGHT);
		game.press(Game.LEFT_SOFT);
		assertEquals(11, player.strength);
		assertEquals(11, player.attack);
		game.press(Game.RIGHT);
		assertEquals(0, player.statPoints);
		game.press(Game.RIGHT_SOFT);
		assertEquals(1, player.statPoints);
		assertEquals(11, player.strength);
		assertEquals(11, map.phase);
	}

	@Test
	public void leaveSavesAndStartLoadsTheSave() {
		GameScreen.gold = 321;
		player.inventory[7] = new byte[] { 5, 2 };
		// Entry 4 saves and goes back to the title, where the first entry loads the save, so the
		// changed gold and slot 7 come back beside the untouched starting slot 0.
		choose(4);
		game.awaitMenu();
		game.press(Game.FIRE);
		Game.await("the town", () -> game.map() != null && game.map().phase == 11);
		assertEquals(321, GameScreen.gold);
		assertArrayEquals(new byte[] { 5, 2 }, game.player().inventory[7]);
		assertArrayEquals(new byte[] { 6, 0 }, game.player().inventory[0]);
	}

	@Test
	public void pausingTheMidletStopsTheLoopAndShowingItGoesOn() throws Exception {
		// While paused the player does not turn within 700 ms; keyAction is cleared only in ticks
		// that run, so the same LEFT press turns the player once startApp lets the loop go on.
		MIDletBridge.getMIDletAccess().pauseApp();
		game.canvas.keyPressed(Game.LEFT);
		assertFalse(Game.within(700, () -> player.facing == GameScreen.dirLeft));
		MIDletBridge.getMIDletAccess().startApp();
		Game.await("the loop to go on", () -> player.facing == GameScreen.dirLeft);
	}
}
