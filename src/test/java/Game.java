import static org.junit.Assert.fail;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts soulMIDlet in MicroEmulator with no window, on a new record store, and gives it keys
 * through GameCanvas as the device delivers them.
 */
public class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition {
		boolean met();
	}

	public soulMIDlet midlet;
	public GameCanvas canvas;

	public static Game start() {
		// A game started before in this JVM leaves its statics behind; a new JVM has them clear.
		GameCanvas.keyAction = GameCanvas.heldKey = 0;
		GameCanvas.menuOpen = GameCanvas.menuRequested = GameCanvas.paused = false;
		Transition.answerPaid(false);
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--appclassloader", "system", "soulMIDlet" });
		Game game = new Game();
		await("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof soulMIDlet
				&& MIDletBridge.getCurrentMIDlet() != before);
		game.midlet = (soulMIDlet) MIDletBridge.getCurrentMIDlet();
		game.canvas = game.midlet.canvas;
		return game;
	}

	/**
	 * Starts the game and plays through the title menu into the town.
	 */
	public static Game startInTown() {
		Game game = start();
		game.awaitMenu();
		game.press(FIRE);
		game.awaitPlay("the town");
		return game;
	}

	/**
	 * Walks out of the town's exit into the region select.
	 */
	public void regionSelect() {
		hold(DOWN, "the region select", () -> map().phase == 2);
	}

	/**
	 * Plays from the title into the chosen stage, entered from the region select.
	 */
	public static Game startOnFloor(int stage) {
		Game game = startInTown();
		game.regionSelect();
		game.map().stage = stage;
		game.press(LEFT_SOFT);
		game.awaitPlay("the floor");
		return game;
	}

	public void stop() {
		canvas.quitGame();
	}

	public static void await(String what, Condition condition) {
		if (!within(10000, condition))
			fail("timed out waiting for " + what);
	}

	/**
	 * Whether the condition is met within the given milliseconds.
	 */
	public static boolean within(long millis, Condition condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				fail("interrupted");
			}
		}
		return true;
	}

	/**
	 * Waits for play on a built map, once its fade has ended.
	 */
	public void awaitPlay(String what) {
		await(what, () -> map() != null && map().phase == 11 && !level().fadeActive);
	}

	public void awaitMenu() {
		await("the title menu", () -> canvas.scene instanceof MenuScene && canvas.scene.phase == 11);
	}

	/**
	 * Presses and releases a key once the game has read it in a tick.
	 */
	public void press(int keyCode) {
		canvas.keyPressed(keyCode);
		await("the key to be read", () -> GameCanvas.keyAction == 0);
		canvas.keyReleased(keyCode);
	}

	/**
	 * Holds a key down until the condition is met.
	 */
	public void hold(int keyCode, String what, Condition until) {
		canvas.keyPressed(keyCode);
		await(what, until);
		canvas.keyReleased(keyCode);
		await("the release to be read", () -> GameCanvas.keyAction == 0);
	}

	public MapScene map() {
		return canvas.scene instanceof MapScene ? (MapScene) canvas.scene : null;
	}

	public GameScreen player() {
		return map().battle;
	}

	public LevelMap level() {
		return map().director;
	}
}
