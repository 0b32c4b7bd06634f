/*
 * Runs the in-game part: a loading screen, a world map for picking an unlocked region, each
 * region's floors, and the death, floor-change, pause-menu, inventory and status screens around
 * them. update and render both branch on the same phase value, and GameCanvas.menuOpen takes
 * precedence in both, so each phase's logic and drawing stay paired. Phase 10 loads a floor into
 * director (LevelMap) and battle (GameScreen), and phase 11 runs play until director.triggered is
 * set. Phase 12 then follows director.nextStage to the next floor or back to the world map. timer
 * is shared by every phase as a frame counter or load cursor.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene extends Scene {
	/**
	 * Pause-menu row from 0 to 4, wrapping at both ends; render uses it to place the highlight
	 * bar.
	 */
	public int menuIndex = 0;
	public GameScreen battle;
	public LevelMap director;
	public Image mapImage;
	public Image cursorImage;
	/**
	 * Current stage code (see phase 10). On the world map it is the selected point, kept between 0
	 * and GameScreen.gameFlag.
	 */
	public int stage;

	/**
	 * Map-screen pixel points: index 0 is the start point and 1 to 3 are the regions, matching
	 * regionNames; phase 2 draws rings and the cursor at these points.
	 */
	public final int cursorPositions[][] = { { 139, 178 }, { 120, 153 }, { 114, 137 }, { 60, 90 } };
	public final String regionNames[] = { "出发点", "区域一：野兽山", "区域二：奥德赛沙漠", "区域三：太古原森林" };

	/**
	 * battle is built first because LevelMap takes it, then battle.stage is pointed back at
	 * director so each can reach the other. The game is loaded under the key "soul", the same key
	 * the leave option saves to.
	 */
	public MapScene(GameCanvas canvas) {
		super(canvas);
		phase = 0;
		timer = 0;
		battle = new GameScreen(canvas);
		director = new LevelMap(canvas, battle);
		battle.stage = director;
		stage = 0;
		battle.loadGame("soul");
		canvas.loadGameData("/game.bin");
	}

	/**
	 * Releases sprites, map and cached resources and nulls both helpers, so the scene cannot
	 * update again afterwards; it is called only just before switching to MenuScene.
	 */
	private void dispose() {
		battle.clearSprites();
		battle = null;
		director.releaseMap();
		director = null;
		canvas.clearCache();
	}

	public final void update() {
		// While the pause menu is open, only its input is handled and the method returns, so the
		// current phase and its timer are frozen.
		if (GameCanvas.menuOpen) {
			switch (GameCanvas.keyAction) {
			case 1:
				// Moves up with wrap: at row 0, key action 1 goes to row 4.
				if (menuIndex == 0)
					menuIndex = 4;
				else
					menuIndex--;
				break;
			case 6:
				if (menuIndex == 4)
					menuIndex = 0;
				else
					menuIndex++;
				break;
			case 8:
			case 1024:
				// Key actions 8 and 1024 both confirm. The coin shop leaves the menu open; rows 2
				// and 3 close it and switch to the inventory or status phase.
				switch (menuIndex) {
				case 0:
					canvas.openCoinShop();
					break;
				case 1:
					GameCanvas.menuOpen = false;
					break;
				case 2:
					GameCanvas.menuOpen = false;
					setPhase(21);
					break;
				case 3:
					GameCanvas.menuOpen = false;
					setPhase(22);
					break;
				case 4:
					GameCanvas.menuOpen = false;
					// Saving must come before dispose, which nulls battle. The new MenuScene
					// starts at phase 10, skipping the logo and going straight to loading the
					// title.
					battle.saveGame("soul");
					dispose();
					MenuScene scene = new MenuScene(canvas);
					scene.phase = 10;
					canvas.setScene(scene);
					break;
				}
				break;
			}
			return;
		}
		switch (phase) {
		case 0:
			// loadSprite and loadNextImage each take the current step and return the value stored
			// back, so timer works as a resume point: steps up to 25 load battle sprites, up to 33
			// map images. Phase 10 then builds the start area without passing through the world
			// map.
			if (timer <= 25)
				timer = battle.loadSprite(timer);
			else if (timer <= 33)
				timer = director.loadNextImage(timer);
			else
				setPhase(10);
			break;
		case 1:
			try {
				// The phase advances even if either load throws.
				mapImage = canvas.createImage("map.png");
				cursorImage = canvas.createImage("cursor.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
			phase++;
			break;
		case 2:
			// timer cycles from 0 to 8, and render uses it as the radius of the pulsing rings.
			if (timer < 8)
				timer++;
			else
				timer = 0;
			switch (GameCanvas.keyAction) {
			case 1:
				// Selection stays within 0..gameFlag, so only unlocked regions can be picked.
				if (stage < GameScreen.gameFlag)
					stage++;
				break;
			case 6:
				if (stage > 0)
					stage--;
				break;
			case 1024:
				// The map images are dropped before phase 10 loads the chosen stage.
				mapImage = null;
				cursorImage = null;
				setPhase(10);
				break;
			}
			break;
		case 10:
			// Stage codes: 0 is the start area and 1–3 are a region's first floor. 10–12, 20–22
			// and 30–32 are its later floors, with the tens digit giving the region.
			// director.nextStage names the stage that follows this floor's exit, and phase 12 reads
			// zero as the region being cleared. Cases 12, 22 and 32 assign no nextStage.
			switch (stage) {
			// Start area: no enemy sprites are loaded and no nextStage is assigned here.
			case 0:
				director.enterMap("map1.png", "/map1", 0, 10, 18);
				director.addInteractable(3, 2, 12, 1, 1);
				director.addInteractable(3, 6, 12, 2, 2);
				director.addInteractable(3, 13, 12, 3, 3);
				director.addInteractable(3, 17, 12, 4, 4);
				director.addInteractable(3, 9, 3, 0, 0);
				director.addInteractable(10, 9, 19, 2, 1);
				battle.enterRoom(0);
				break;
			// The first floors of the three regions (cases 1 to 3) share one set of interactable
			// positions and differ only in map, enemies, region and nextStage.
			case 1:
				director.enterMap("map2.png", "/map21", 1, 13, 7);
				director.loadEnemySprites(new int[] { 0, 1, 2 });
				director.addInteractable(6, 10, 0, GameCanvas.toPixel(1, 6), GameCanvas.toPixel(5, 3));
				director.addInteractable(6, 0, 10, GameCanvas.toPixel(5, 1), GameCanvas.toPixel(3, 13));
				director.addInteractable(6, 7, 13, GameCanvas.toPixel(1, 6), GameCanvas.toPixel(10, 15));
				director.addInteractable(6, 13, 14, GameCanvas.toPixel(1, 4), GameCanvas.toPixel(16, 16));
				director.addInteractable(9, 14, 14, 0, GameCanvas.toPixel(16, 15));
				director.nextStage = 10;
				battle.enterRoom(1);
				break;
			case 2:
				director.enterMap("map3.png", "/map31", 2, 13, 7);
				director.loadEnemySprites(new int[] { 2, 7, 11 });
				director.addInteractable(6, 10, 0, GameCanvas.toPixel(1, 6), GameCanvas.toPixel(5, 3));
				director.addInteractable(6, 0, 10, GameCanvas.toPixel(5, 1), GameCanvas.toPixel(3, 13));
				director.addInteractable(6, 7, 13, GameCanvas.toPixel(1, 6), GameCanvas.toPixel(10, 15));
				director.addInteractable(6, 13, 14, GameCanvas.toPixel(1, 4), GameCanvas.toPixel(16, 16));
				director.addInteractable(9, 14, 14, 0, GameCanvas.toPixel(16, 15));
				director.nextStage = 20;
				battle.enterRoom(2);
				break;
			case 3:
				director.enterMap("map4.png", "/map41", 3, 13, 7);
				director.loadEnemySprites(new int[] { 3, 4, 5 });
				director.addInteractable(6, 10, 0, GameCanvas.toPixel(1, 6), GameCanvas.toPixel(5, 3));
				director.addInteractable(6, 0, 10, GameCanvas.toPixel(5, 1), GameCanvas.toPixel(3, 13));
				director.addInteractable(6, 7, 13, GameCanvas.toPixel(1, 6), GameCanvas.toPixel(10, 15));
				director.addInteractable(6, 13, 14, GameCanvas.toPixel(1, 4), GameCanvas.toPixel(16, 16));
				director.addInteractable(9, 14, 14, 0, GameCanvas.toPixel(16, 15));
				director.nextStage = 30;
				battle.enterRoom(3);
				break;
			// Cases 10, 20 and 30 share one layout, as do 11, 21, 31 and 12, 22, 32, so editing a
			// layout means editing all three copies.
			case 10:
				director.enterMap("map2.png", "/map22", 1, 6, 7);
				director.loadEnemySprites(new int[] { 0, 1, 6 });
				director.addInteractable(6, 0, 10, GameCanvas.toPixel(6, 1), GameCanvas.toPixel(4, 13));
				director.addInteractable(6, 12, 12, GameCanvas.toPixel(1, 5), GameCanvas.toPixel(15, 13));
				director.addInteractable(6, 18, 10, GameCanvas.toPixel(6, 1), GameCanvas.toPixel(20, 6));
				director.addInteractable(6, 27, 2, GameCanvas.toPixel(1, 5), GameCanvas.toPixel(31, 6));
				director.addInteractable(6, 32, 9, GameCanvas.toPixel(7, 1), GameCanvas.toPixel(35, 12));
				director.addInteractable(6, 31, 16, GameCanvas.toPixel(6, 1), GameCanvas.toPixel(32, 17));
				director.addInteractable(9, 28, 17, 0, GameCanvas.toPixel(24, 17));
				director.nextStage = 11;
				battle.enterRoom(1);
				break;
			case 11:
				director.enterMap("map2.png", "/map23", 1, 13, 7);
				director.loadEnemySprites(new int[] { 1, 2, 6 });
				director.addInteractable(6, 9, 5, GameCanvas.toPixel(9, 1), GameCanvas.toPixel(14, 2));
				director.addInteractable(6, 8, 2, GameCanvas.toPixel(1, 2), GameCanvas.toPixel(4, 3));
				director.addInteractable(6, 1, 7, GameCanvas.toPixel(5, 1), GameCanvas.toPixel(4, 5));
				director.addInteractable(6, 0, 12, GameCanvas.toPixel(7, 1), GameCanvas.toPixel(3, 16));
				director.addInteractable(6, 12, 14, GameCanvas.toPixel(3, 1), GameCanvas.toPixel(16, 16));
				director.addInteractable(6, 15, 21, GameCanvas.toPixel(3, 1), GameCanvas.toPixel(16, 19));
				director.addInteractable(6, 0, 19, GameCanvas.toPixel(7, 1), GameCanvas.toPixel(1, 23));
				director.addInteractable(6, 8, 22, GameCanvas.toPixel(1, 8), GameCanvas.toPixel(6, 25));
				director.addInteractable(6, 9, 30, GameCanvas.toPixel(9, 1), GameCanvas.toPixel(11, 34));
				director.addInteractable(6, 0, 29, GameCanvas.toPixel(2, 1), GameCanvas.toPixel(2, 34));
				director.addInteractable(9, 5, 36, 0, GameCanvas.toPixel(6, 37));
				director.nextStage = 12;
				battle.enterRoom(1);
				break;
			case 12:
				director.enterMap("map2.png", "/map24", 1, 8, 13);
				director.loadEnemySprites(new int[] { 7, 2, 3 });
				director.addInteractable(6, 10, 0, GameCanvas.toPixel(1, 6), GameCanvas.toPixel(5, 3));
				director.addInteractable(6, 0, 10, GameCanvas.toPixel(5, 1), GameCanvas.toPixel(3, 13));
				director.addInteractable(6, 7, 13, GameCanvas.toPixel(1, 6), GameCanvas.toPixel(10, 15));
				director.addInteractable(6, 13, 14, GameCanvas.toPixel(1, 4), GameCanvas.toPixel(16, 16));
				// Same positions as the first floors, except the last argument of the entry whose
				// first argument is 9.
				director.addInteractable(9, 14, 14, 0, GameCanvas.toPixel(15, 12));
				battle.enterRoom(1);
				break;
			case 20:
				director.enterMap("map3.png", "/map32", 2, 5, 7);
				director.loadEnemySprites(new int[] { 7, 11, 15 });
				director.addInteractable(6, 0, 10, GameCanvas.toPixel(6, 1), GameCanvas.toPixel(4, 13));
				director.addInteractable(6, 12, 12, GameCanvas.toPixel(1, 5), GameCanvas.toPixel(15, 13));
				director.addInteractable(6, 18, 10, GameCanvas.toPixel(6, 1), GameCanvas.toPixel(20, 6));
				director.addInteractable(6, 27, 2, GameCanvas.toPixel(1, 5), GameCanvas.toPixel(31, 6));
				director.addInteractable(6, 32, 9, GameCanvas.toPixel(7, 1), GameCanvas.toPixel(35, 12));
				director.addInteractable(6, 31, 16, GameCanvas.toPixel(6, 1), GameCanvas.toPixel(32, 17));
				director.addInteractable(9, 28, 17, 0, GameCanvas.toPixel(24, 17));
				director.nextStage = 21;
				battle.enterRoom(2);
				break;
			case 21:
				director.enterMap("map3.png", "/map33", 2, 13, 7);
				director.loadEnemySprites(new int[] { 8, 12, 16 });
				director.addInteractable(6, 9, 5, GameCanvas.toPixel(9, 1), GameCanvas.toPixel(14, 2));
				director.addInteractable(6, 8, 2, GameCanvas.toPixel(1, 2), GameCanvas.toPixel(4, 3));
				director.addInteractable(6, 1, 7, GameCanvas.toPixel(5, 1), GameCanvas.toPixel(4, 5));
				director.addInteractable(6, 0, 12, GameCanvas.toPixel(7, 1), GameCanvas.toPixel(3, 16));
				director.addInteractable(6, 12, 14, GameCanvas.toPixel(3, 1), GameCanvas.toPixel(16, 16));
				director.addInteractable(6, 15, 21, GameCanvas.toPixel(3, 1), GameCanvas.toPixel(16, 19));
				director.addInteractable(6, 0, 19, GameCanvas.toPixel(7, 1), GameCanvas.toPixel(1, 23));
				director.addInteractable(6, 8, 22, GameCanvas.toPixel(1, 8), GameCanvas.toPixel(6, 25));
				director.addInteractable(6, 9, 30, GameCanvas.toPixel(9, 1), GameCanvas.toPixel(11, 34));
				director.addInteractable(6, 0, 29, GameCanvas.toPixel(2, 1), GameCanvas.toPixel(2, 34));
				director.addInteractable(9, 5, 36, 0, GameCanvas.toPixel(6, 37));
				director.nextStage = 22;
				battle.enterRoom(2);
				break;
			case 22:
				director.enterMap("map3.png", "/map34", 2, 8, 13);
				director.loadEnemySprites(new int[] { 4, 9, 17 });
				director.addInteractable(6, 10, 0, GameCanvas.toPixel(1, 6), GameCanvas.toPixel(5, 3));
				director.addInteractable(6, 0, 10, GameCanvas.toPixel(5, 1), GameCanvas.toPixel(3, 13));
				director.addInteractable(6, 7, 13, GameCanvas.toPixel(1, 6), GameCanvas.toPixel(10, 15));
				director.addInteractable(6, 13, 14, GameCanvas.toPixel(1, 4), GameCanvas.toPixel(16, 16));
				director.addInteractable(9, 14, 14, 0, GameCanvas.toPixel(15, 12));
				battle.enterRoom(2);
				break;
			case 30:
				director.enterMap("map4.png", "/map42", 3, 5, 7);
				director.loadEnemySprites(new int[] { 8, 9, 10 });
				director.addInteractable(6, 0, 10, GameCanvas.toPixel(6, 1), GameCanvas.toPixel(4, 13));
				director.addInteractable(6, 12, 12, GameCanvas.toPixel(1, 5), GameCanvas.toPixel(15, 13));
				director.addInteractable(6, 18, 10, GameCanvas.toPixel(6, 1), GameCanvas.toPixel(20, 6));
				director.addInteractable(6, 27, 2, GameCanvas.toPixel(1, 5), GameCanvas.toPixel(31, 6));
				director.addInteractable(6, 32, 9, GameCanvas.toPixel(7, 1), GameCanvas.toPixel(35, 12));
				director.addInteractable(6, 31, 16, GameCanvas.toPixel(6, 1), GameCanvas.toPixel(32, 17));
				director.addInteractable(9, 28, 17, 0, GameCanvas.toPixel(24, 17));
				director.nextStage = 31;
				battle.enterRoom(3);
				break;
			case 31:
				director.enterMap("map4.png", "/map43", 3, 13, 7);
				director.loadEnemySprites(new int[] { 12, 13, 14 });
				director.addInteractable(6, 9, 5, GameCanvas.toPixel(9, 1), GameCanvas.toPixel(14, 2));
				director.addInteractable(6, 8, 2, GameCanvas.toPixel(1, 2), GameCanvas.toPixel(4, 3));
				director.addInteractable(6, 1, 7, GameCanvas.toPixel(5, 1), GameCanvas.toPixel(4, 5));
				director.addInteractable(6, 0, 12, GameCanvas.toPixel(7, 1), GameCanvas.toPixel(3, 16));
				director.addInteractable(6, 12, 14, GameCanvas.toPixel(3, 1), GameCanvas.toPixel(16, 16));
				director.addInteractable(6, 15, 21, GameCanvas.toPixel(3, 1), GameCanvas.toPixel(16, 19));
				director.addInteractable(6, 0, 19, GameCanvas.toPixel(7, 1), GameCanvas.toPixel(1, 23));
				director.addInteractable(6, 8, 22, GameCanvas.toPixel(1, 8), GameCanvas.toPixel(6, 25));
				director.addInteractable(6, 9, 30, GameCanvas.toPixel(9, 1), GameCanvas.toPixel(11, 34));
				director.addInteractable(6, 0, 29, GameCanvas.toPixel(2, 1), GameCanvas.toPixel(2, 34));
				director.addInteractable(9, 5, 36, 0, GameCanvas.toPixel(6, 37));
				director.nextStage = 32;
				battle.enterRoom(3);
				break;
			case 32:
				director.enterMap("map4.png", "/map44", 3, 8, 13);
				director.loadEnemySprites(new int[] { 16, 17, 18 });
				director.addInteractable(6, 10, 0, GameCanvas.toPixel(1, 6), GameCanvas.toPixel(5, 3));
				director.addInteractable(6, 0, 10, GameCanvas.toPixel(5, 1), GameCanvas.toPixel(3, 13));
				director.addInteractable(6, 7, 13, GameCanvas.toPixel(1, 6), GameCanvas.toPixel(10, 15));
				director.addInteractable(6, 13, 14, GameCanvas.toPixel(1, 4), GameCanvas.toPixel(16, 16));
				director.addInteractable(9, 14, 14, 0, GameCanvas.toPixel(15, 12));
				battle.enterRoom(3);
				break;
			}
			// A stage code without a case configures nothing but still moves on to phase 11.
			phase++;
			break;
		case 11:
			director.update();
			// A trigger with hp above zero advances the phase; otherwise the death prompt in phase
			// 13 is shown.
			if (director.triggered) {
				if (battle.hp > 0)
					advance();
				else
					setPhase(13);
			}
			break;
		case 12:
			// Cleared first so the next floor does not start already triggered.
			director.triggered = false;
			if (director.nextStage != 0) {
				// Example: leaving stage 10 stores 11, then the wipe (15) and the floor title (16)
				// play before phase 10 builds it.
				stage = director.nextStage;
				setPhase(15);
				// Zeroed after setPhase so the wipe always starts from its first frame.
				timer = 0;
			} else {
				// clearing the last floor of a region unlocks the next one
				if (stage == 12 && GameScreen.gameFlag == 1)
					GameScreen.gameFlag++;
				else if (stage == 22 && GameScreen.gameFlag == 2)
					GameScreen.gameFlag++;
				// Example: finishing stage 12 with gameFlag 1 raises it to 2, so after phase 1
				// reloads the world-map images the selection reaches 0..2.
				stage = 0;
				setPhase(1);
			}
			break;
		case 13:
			// Key action 1024 revives where the player fell and waits on the transition in phase
			// 17; 1025 returns to the start area via phase 14; any other input keeps the prompt
			// up.
			switch (GameCanvas.keyAction) {
			case 1024:
				canvas.reviveInPlace();
				setPhase(17);
				break;
			case 1025:
				setPhase(14);
				break;
			}
			break;
		case 14:
			// Return to town: the start area is rebuilt in phase 10 with battle state and trigger
			// reset and hp restored.
			stage = 0;
			setPhase(10);
			battle.state = 0;
			director.triggered = false;
			battle.restoreHp();
			break;
		case 15:
			// Runs 17 frames, with timer 0 to 16 drawn, before the floor title.
			timer++;
			if (timer > 16) {
				timer = 0;
				setPhase(16);
			}
			break;
		case 16:
			// The floor title shows for the same 17 frames, then phase 10 loads the stage.
			timer++;
			if (timer > 16) {
				timer = 0;
				setPhase(10);
			}
			break;
		case 17:
			// A finished transition resumes play on the same floor with full hp; a skipped one
			// returns to town.
			if (Transition.isFinished()) {
				battle.restoreHp();
				director.triggered = false;
				battle.state = 0;
				setPhase(11);
			} else if (Transition.isSkipped()) {
				setPhase(14);
			}
			// This check runs after the branch above on every frame, so once timer passes 8 the
			// scene goes to phase 14 even if the same frame chose phase 11.
			timer++;
			if (timer > 8) {
				timer = 0;
				setPhase(14);
			}
			break;
		case 21:
			// Stays in the inventory until the handler returns true, then resumes play; tickTimer
			// runs every frame either way.
			if (battle.handleInventoryInput())
				setPhase(11);
			battle.tickTimer();
			break;
		case 22:
			// Same pattern as the inventory phase, for the status screen.
			if (battle.handleStatInput())
				setPhase(11);
			battle.tickTimer();
			break;
		}
	}

	public final void render(Graphics g) {
		if (GameCanvas.menuOpen) {
			// The menu is drawn over black, and the highlight at y 58+16*menuIndex sits 2px below
			// each label spaced 16px apart. For example, row 2 gives 90 against the label at 88.
			// The early return also skips the strip at the end of render.
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			g.setColor(0xC7D7FF);
			g.fillRoundRect(48, 56, 80, 80, 6, 6);
			g.setColor(0xFFF8C9);
			g.fillRoundRect(50, 58 + 16 * menuIndex, 76, 12, 2, 2);
			g.setColor(0);
			g.drawString("金币", 88, 56, Graphics.HCENTER | Graphics.TOP);
			g.drawString("继续", 88, 72, Graphics.HCENTER | Graphics.TOP);
			g.drawString("物品", 88, 88, Graphics.HCENTER | Graphics.TOP);
			g.drawString("状态", 88, 104, Graphics.HCENTER | Graphics.TOP);
			g.drawString("离开", 88, 120, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		switch (phase) {
		case 0:
			// The whole screen is cleared each frame, so only one 3px marker at x 36+3*timer
			// shows, moving right as loading proceeds: timer 33 puts it at 135, inside the frame
			// drawn from 35 to 143.
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			g.drawRect(34, 96, 110, 34);
			g.drawRect(33, 95, 112, 36);
			g.setColor(0xFFFFFF);
			g.drawRect(35, 97, 108, 32);
			g.setColor(255, 204, 0);
			g.fillRect(36 + timer * 3, 98, 3, 30);
			g.setColor(255, 255, 255);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString("在游戏中按左软键可以", 0, 128, 0);
			g.drawString("发送短信购买金币,用金", 0, 148, 0);
			g.drawString("币购买道具，让游戏更", 0, 168, 0);
			g.drawString("轻松，快去试试吧!", 0, 188, 0);
			break;
		case 1:
			g.drawString("读取中", 88, 100, Graphics.HCENTER | Graphics.TOP);
			break;
		case 2:
			g.drawImage(mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.setColor(0, 0x90, 0xF8);
			// The rings are circles of radius timer centred on each point: drawArc gets the corner
			// (x-timer, y-timer) and size 2*timer. Blue marks the start point, and red draws one
			// ring per unlocked region.
			g
					.drawArc(cursorPositions[0][0] - timer, cursorPositions[0][1] - timer, timer * 2, timer * 2, 0, 360);
			g.setColor(0xD80000);
			for (int i = 0; i < GameScreen.gameFlag; i++) {
				g.drawArc(cursorPositions[i + 1][0] - timer, cursorPositions[i + 1][1] - timer, timer * 2, timer * 2, 0,
						360);
			}
			if (stage < 5) {
				// RIGHT|BOTTOM anchoring puts the cursor's bottom-right corner on the point.
				g.drawImage(cursorImage, cursorPositions[stage][0], cursorPositions[stage][1], Graphics.RIGHT
						| Graphics.BOTTOM);
				g.drawString(regionNames[stage], 0, GameCanvas.height, Graphics.BOTTOM | Graphics.LEFT);
			}
			break;
		case 10:
			g.drawString("读取中", 88, 100, Graphics.HCENTER | Graphics.TOP);
			break;
		case 11:
			director.paint(g);
			battle.drawHud(g);
			break;
		case 13:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			g.setColor(0xFFFFFF);
			g.drawString("角色死亡，你可以选择", 0, 0, 0);
			g.drawString("原地复活或者回城", 0, 20, 0);
			g.drawString("原地复活", 0, GameCanvas.height - 20, 0);
			g.drawString("回城", GameCanvas.width, GameCanvas.height - 20, Graphics.TOP | Graphics.RIGHT);
			break;
		case 15:
			g.setColor(0);
			// Four black bars close in from the edges: at timer 16 the top bar is at y 112 and the
			// left bar at x 96.
			g.fillRect(0, timer * 7, GameCanvas.width, 7);
			g.fillRect(timer * 6, 0, 6, GameCanvas.height);
			g.fillRect(0, GameCanvas.height - 7 * timer, GameCanvas.width, 7);
			g.fillRect(GameCanvas.width - 6 * timer, 0, 6, GameCanvas.height);
			break;
		case 16:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			g.setColor(0xFFFFFF);
			// The floor title comes from the units digit: 0 reads second floor, 1 third, 2 fourth;
			// first-floor codes 0 to 3 show nothing.
			if (stage >= 10 && stage % 10 == 0)
				g.drawString("第二层", GameCanvas.width / 2, GameCanvas.height / 2, Graphics.TOP
						| Graphics.HCENTER);
			else if (stage >= 10 && stage % 10 == 1)
				g.drawString("第三层", GameCanvas.width / 2, GameCanvas.height / 2, Graphics.TOP
						| Graphics.HCENTER);
			else if (stage >= 10 && stage % 10 == 2)
				g.drawString("第四层", GameCanvas.width / 2, GameCanvas.height / 2, Graphics.TOP
						| Graphics.HCENTER);
			break;
		case 21:
			battle.drawInventory(g);
			break;
		case 22:
			battle.drawStats(g);
			break;
		}
		// Runs after every phase except the pause menu, blanking a 12px strip that starts at
		// GameCanvas.height.
		g.setColor(0);
		g.fillRect(0, GameCanvas.height, GameCanvas.width, 12);
	}
}
