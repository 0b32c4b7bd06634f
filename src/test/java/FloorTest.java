/*
 * Plays the first floors in MicroEmulator with the loop running, driving them by key presses and
 * holds and by direct edits of enemy arrays, pickups and the paid answer. JUnit makes a new
 * instance for each test, so the field initialisers start a fresh game on stage 1 before every
 * test. Holds walk the player until a position, count or phase condition is met, and awaits poll
 * the state the game thread writes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class FloorTest {
	Game game = Game.startOnFloor(1);
	GameScreen player = game.player();
	LevelMap level = game.level();

	/**
	 * GameCanvas.random is static and shared by every game in the JVM, so a fixed generator set by
	 * a test is replaced here before the next test starts; quitting the game ends its loop thread.
	 */
	@After
	public void stop() {
		GameCanvas.random = new Random();
		game.stop();
	}

	/**
	 * The first floor's ambush area is the column at tile 10, rows 0 to 5, left of the start.
	 */
	@Test
	public void ambushSpawnsThreeEnemiesThatTakeSwingsAndGiveExperience() {
		// Walking up until y is 72 or less puts the player in the ambush's rows, and walking left
		// then reaches its column, where three enemies are added to the list.
		game.hold(Game.UP, "the ambush's rows", () -> player.position[1] <= 72);
		game.hold(Game.LEFT, "the ambush", () -> level.enemyCount == 3);
		int[] enemy = (int[]) level.enemies.elementAt(0);
		// The enemy's slots are written only once its slot 7 has left 0.
		Game.await("the enemy to appear", () -> enemy[7] != 0);
		// With nextInt fixed at 0, (0 >>> 1) % 100 is 0, so every GameCanvas.chance with a
		// positive percent comes out true and the swing cannot miss.
		GameCanvas.random = new Random() {
			public int nextInt() {
				return 0;
			}
		};
		// The other two wait far off screen, where enemies do not move; this one rests in front
		// of the player's swing.
		((int[]) level.enemies.elementAt(1))[1] = -200;
		((int[]) level.enemies.elementAt(2))[1] = -200;
		enemy[1] = player.position[0] - 14;
		enemy[2] = player.position[1] + 14;
		// Slot 7 becomes 4 once a hit lands, so it is set to 3 first, here and before the second
		// swing, letting the await see the change.
		enemy[7] = 3;
		enemy[3] = 0;
		game.press(Game.FIRE);
		Game.await("the hit", () -> enemy[7] == 4);
		assertEquals(30 - (10 - 4), enemy[6]);
		// Left at 1 hit point, the enemy falls to the next hit, which takes enemyCount from 3 to 2
		// and gives a fresh player 9 experience.
		enemy[6] = 1;
		enemy[7] = 3;
		enemy[3] = 0;
		// The second press waits for the first swing to be over.
		Game.await("the swing to end", () -> !player.attacking);
		game.press(Game.FIRE);
		Game.await("the enemy to fall", () -> level.enemyCount == 2);
		assertEquals(9, player.expProgress);
	}

	@Test
	public void touchedPickupIsTakenWithFire() {
		// Both pickups lie 10 left of and 10 below the player: type 0 worth 77 gold and type 4
		// with 3. A touch only sets pendingEvent; fire then takes the gold, and on the second
		// touch the item, which lands in bag slot 1 as {4, 3}.
		level.addPickup(0, player.position[0] - 10, player.position[1] + 10, 77);
		level.addPickup(4, player.position[0] - 10, player.position[1] + 10, 3);
		game.hold(Game.LEFT, "the touch", () -> level.pendingEvent != null);
		game.press(Game.FIRE);
		assertEquals(77, GameScreen.gold);
		game.hold(Game.LEFT, "the second touch", () -> level.pendingEvent != null);
		game.press(Game.FIRE);
		assertArrayEquals(new byte[] { 4, 3 }, player.inventory[1]);
		assertEquals(0, level.pickupCount);
	}

	/**
	 * The 5 x 5 door area lies at tile 14, 14 and its door at 16, 15: right of the start, then
	 * down.
	 */
	@Test
	public void doorOpensWhenNoEnemyIsLeftAndLeadsToTheNextFloor() {
		// A pickup touched and not taken stays on its own floor.
		level.addPickup(0, player.position[0] + 10, player.position[1], 5);
		// 244 is a map x: the camera offset plus the player's screen x.
		game.hold(Game.RIGHT, "the right of the ambush", () -> level.cameraOffset[0] + player.position[0] >= 244);
		// Leaving phase 11, the play phase, shows that the door was entered; the await then waits
		// for play again on stage 10.
		game.hold(Game.DOWN, "the door", () -> game.map().phase != 11);
		Game.await("the second floor", () -> game.map().phase == 11 && game.map().stage == 10);
		assertEquals(40, level.mapSize[0]);
		assertEquals(11, level.nextStage);
		game.press(Game.FIRE);
		game.hold(Game.DOWN, "play on the next floor", () -> player.position[1] > 88);
		// The 5 gold touched on the first floor was never taken, so it did not follow the player.
		assertEquals(0, GameScreen.gold);
	}

	/**
	 * The region's last floor has its door at 15, 12; the ambush at its start is slain first.
	 */
	@Test
	public void clearingTheRegionsLastFloorUnlocksTheNextRegion() {
		// The stage-1 game from the field is quit and replaced; @After stops whichever game the
		// field holds, so this stage-12 game is quit too. The locals shadow the fields.
		game.stop();
		game = Game.startOnFloor(12);
		LevelMap level = game.level();
		GameScreen player = game.player();
		game.hold(Game.UP, "the ambush", () -> level.enemyCount == 3);
		// Each ambusher gets 0 in slot 6 and 4 in slots 3 and 7, as a last hit leaves an enemy,
		// and the running loop removes all three.
		for (int i = 0; i < 3; i++) {
			int[] enemy = (int[]) level.enemies.elementAt(i);
			enemy[6] = 0;
			enemy[3] = 4;
			enemy[7] = 4;
		}
		Game.await("the ambush to be slain", () -> level.enemyCount == 0);
		game.hold(Game.RIGHT, "the door area's columns", () -> level.cameraOffset[0] + player.position[0] >= 232);
		// A type-10 pickup showing up in the pickup list is taken as the sign that the door has
		// opened.
		game.hold(Game.DOWN, "the door to open", () -> {
			for (int i = 0; i < level.pickupCount; i++)
				if (((int[]) level.pickups.elementAt(i))[0] == 10)
					return true;
			return false;
		});
		game.hold(Game.UP, "the door", () -> game.map().phase != 11);
		// The last floor ends in the region select, phase 2, with gameFlag at 2; two UP presses
		// there land on stage 2.
		Game.await("the region select", () -> game.map().phase == 2);
		assertEquals(2, GameScreen.gameFlag);
		game.press(Game.UP);
		game.press(Game.UP);
		assertEquals(2, game.map().stage);
	}

	@Test
	public void deathRevivesInTownUnpaidOnTheFloorWhenPaidAndReturnsToTownWithFullHp() {
		// One game goes through three deaths: the unpaid left soft key revives in town, the paid
		// one on stage 1, and the right soft key returns to town; hp is the full 45 each time.
		MapScene map = game.map();
		die();
		game.press(Game.LEFT_SOFT);
		Game.await("the town", () -> map.phase == 11 && map.stage == 0);
		assertEquals(45, player.hp);

		game.hold(Game.DOWN, "the region select", () -> map.phase == 2);
		game.press(Game.UP);
		game.press(Game.LEFT_SOFT);
		game.awaitPlay("the floor");
		die();
		// With a paid answer, the left soft key revives in place: play goes on on stage 1 with hp
		// 45 and state 0.
		Transition.answerPaid(true);
		game.press(Game.LEFT_SOFT);
		Game.await("play", () -> map.phase == 11);
		assertEquals(1, map.stage);
		assertEquals(45, player.hp);
		assertEquals(0, player.state);

		die();
		game.press(Game.RIGHT_SOFT);
		Game.await("the town", () -> map.phase == 11 && map.stage == 0);
		assertEquals(45, player.hp);
	}

	/**
	 * A last hit as an enemy gives it.
	 */
	private void die() {
		// 100 is more than the 45 hp and hp stops at 0, so this one call brings up the death
		// screen, phase 13.
		player.takeDamage(100, 0);
		Game.await("the death screen", () -> game.map().phase == 13);
	}
}
