import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game as a phase machine. GameCanvas calls update() and then render() once every
 * tick; timer counts the ticks a phase has run where the scene keeps it.
 */
public abstract class Scene {
	public GameCanvas canvas;
	public int phase;
	public int timer;

	public Scene(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Enters the phase with the timer back at 0.
	 */
	public final void setPhase(int phase) {
		this.phase = phase;
		timer = 0;
	}

	public final void advance() {
		setPhase(phase + 1);
	}

	public abstract void update();

	public abstract void render(Graphics g);
}
