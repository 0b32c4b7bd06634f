/*
 * Entry point: the constructor hands a new MenuScene to the canvas and starts it, startApp shows
 * the canvas, and pauseApp sets the shared pause flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class soulMIDlet extends MIDlet {
	public GameCanvas canvas = new GameCanvas(this, 15);

	public soulMIDlet() {
		canvas.setScene(new MenuScene(canvas));
		canvas.start();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
		GameCanvas.paused = true;
	}

	public void destroyApp(boolean unconditional) {
	}
}
