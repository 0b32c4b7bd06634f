/*
 * Checks the title scene: the logo phase, a four-entry menu whose highlight wraps, the help and
 * about dialogs, and exit. Each test starts a new game that stays at the title, where the other
 * tests go on into town.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuTest {
	Game game = Game.start();

	@After
	public void stop() {
		game.stop();
	}

	@Test
	public void logoThenMenuWhoseHighlightWraps() {
		// The logo phase is 1, and it counts only once its image has loaded.
		Game.await("the logo", () -> game.canvas.scene.phase == 1 && ((MenuScene) game.canvas.scene).logoImage != null);
		game.awaitMenu();
		MenuScene menu = (MenuScene) game.canvas.scene;
		assertEquals(0, menu.menuIndex);
		// UP from entry 0 wraps to 3, two DOWNs from 3 pass 0 and stop at 1, and UP, UP, DOWN from
		// 1 end back at 0.
		game.press(Game.UP);
		assertEquals(3, menu.menuIndex);
		game.press(Game.DOWN);
		game.press(Game.DOWN);
		assertEquals(1, menu.menuIndex);
		game.press(Game.UP);
		game.press(Game.UP);
		game.press(Game.DOWN);
		assertEquals(0, menu.menuIndex);
	}

	@Test
	public void helpAndAboutShowTheirTextAndReturn() {
		game.awaitMenu();
		Display display = Display.getDisplay(game.midlet);
		String[][] dialogs = { { "帮助信息", "5：攻击" }, { "关于", "版权所有" } };
		for (String[] dialog : dialogs) {
			game.press(Game.DOWN);
			game.press(Game.FIRE);
			Game.await("the dialog", () -> display.getCurrent() instanceof Alert);
			Alert alert = (Alert) display.getCurrent();
			assertEquals(dialog[0], alert.getTitle());
			assertTrue(alert.getString().contains(dialog[1]));
			// The dismiss command goes through the emulator's display access as a device would
			// send it; showDialog named the canvas as the next screen, so the menu returns in
			// phase 11.
			MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
			Game.await("the menu again", () -> display.getCurrent() == game.canvas);
			assertEquals(11, game.canvas.scene.phase);
		}
	}

	@Test
	public void exitEndsTheMidlet() {
		game.awaitMenu();
		// UP wraps the highlight from 0 to the last entry, exit.
		game.press(Game.UP);
		game.press(Game.FIRE);
		Game.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
		assertSame(false, game.canvas.running);
	}
}
