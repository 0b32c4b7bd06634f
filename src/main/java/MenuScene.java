/*
 * Runs the title sequence: phase 0 loads the logo, phase 1 shows it for about ten frames, phase 10
 * loads the title image, and phase 11 runs a four-row menu. The choices lead to starting the game
 * (12, then 20 builds MapScene), to help and about dialogs that return to the menu, or to
 * quitting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScene extends Scene {
	public int menuIndex;
	public Image titleImage;
	public Image logoImage;

	public MenuScene(GameCanvas canvas) {
		super(canvas);
	}

	public final void render(Graphics g) {
		switch (phase) {
		case 1:
			g.setColor(0xFFFFFF);
			if (logoImage != null)
				g.drawImage(logoImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 10:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			break;
		case 11:
			g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xC7D7FF);
			g.fillRoundRect(48, 112, 80, 68, 6, 6);
			g.setColor(0xFFF8C9);
			g.fillRoundRect(50, 114 + 16 * menuIndex, 76, 12, 2, 2);
			g.setColor(0);
			g.drawString("开始", 88, 114, Graphics.HCENTER | Graphics.TOP);
			g.drawString("帮助", 88, 130, Graphics.HCENTER | Graphics.TOP);
			g.drawString("关于", 88, 146, Graphics.HCENTER | Graphics.TOP);
			g.drawString("退出", 88, 162, Graphics.HCENTER | Graphics.TOP);
			break;
		}
	}

	public final void update() {
		switch (phase) {
		case 0:
			try {
				logoImage = Image.createImage("/logo.png");
				// advance runs only when the logo loaded, so a failure retries the load on the
				// next frame.
				advance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			if (timer < 10)
				timer++;
			else {
				timer = 0;
				logoImage = null;
				setPhase(10);
			}
			break;
		case 10:
			try {
				// The white fill in render covers the frame this load takes; the phase advances
				// even on failure.
				titleImage = Image.createImage("/title.bin");
			} catch (Exception e) {
				e.printStackTrace();
			}
			phase++;
			break;
		case 11:
			switch (GameCanvas.keyAction) {
			case 1:
				// Same wrap as the map's pause menu, over rows 0 to 3.
				if (menuIndex == 0)
					menuIndex = 3;
				else
					menuIndex--;
				break;
			case 6:
				if (menuIndex == 3)
					menuIndex = 0;
				else
					menuIndex++;
				break;
			case 8:
			case 1024:
				switch (menuIndex) {
				case 0:
					setPhase(12);
					break;
				case 1:
					setPhase(13);
					break;
				case 2:
					setPhase(14);
					break;
				case 3:
					setPhase(15);
					break;
				}
				break;
			}
			break;
		case 12:
			// The title image is freed one frame before MapScene is built, and its constructor
			// loads the saved game and game data.
			titleImage = null;
			setPhase(20);
			break;
		case 13:
			canvas.showDialog("帮助信息", "操作方式\n" + "5：攻击\n" + "2：上移\n" + "8：下移\n" + "4：左移\n" + "6：右移\n");
			setPhase(11);
			break;
		case 14:
			canvas.showDialog("关于", "版权所有\n" + "示例工作室\n" + "Example Studio Ltd\n\n" + "更多详细信息请见：\n"
					+ "www.studio.example\n" + "wap. studio.example");
			setPhase(11);
			break;
		case 15:
			canvas.quitGame();
			break;
		case 20:
			MapScene scene = new MapScene(canvas);
			canvas.setScene(scene);
			break;
		}
	}
}
