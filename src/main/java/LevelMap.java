/*
 * Runs one scrolling tile-map level: it loads a two-layer map from a resource, keeps the lower
 * layer pre-drawn in an off-screen buffer, and moves a camera over it, shifting the buffer and
 * redrawing only the tiles that come into view. Effects, interactables, pickups and enemies are
 * each kept as int arrays in a Vector with a count field kept in step with it, and all of them are
 * stored in screen pixels, so scrollBy shifts every entry whenever the camera moves. update
 * advances the fade, the shop or the world logic, and paint draws the dialog box, the shop or the
 * world. The loadNextImage steps and loadEnemySprites must run before the world is updated or
 * drawn, and enterMap must run before paint, canMoveTo or scrollBy, because it sets up the
 * tileset, map size, camera and buffer they all read. After releaseMap the coordinate arrays are
 * null, so enterMap and paint cannot run on the same instance again.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {
   /**
    * Size in pixels of the off-screen map buffer: the screen size rounded down to whole tiles plus
    * one more tile, so a partly scrolled edge column and row are still covered. With a 176-pixel
    * wide screen and 16-pixel tiles this is (11 + 1) * 16 = 192.
    */
   public int[] viewSize = new int[2];
   /**
    * Map pixel position of the buffer's top-left corner. The buffer is drawn on screen at anchor
    * minus cameraOffset, and it is always a whole number of tiles, equal to tileOrigin times the
    * tile size.
    */
   public int[] anchor;
   /**
    * Map column and row of the tile held in the buffer's top-left cell. redrawTiles adds this to a
    * buffer cell to find which map tile to draw there.
    */
   public int[] tileOrigin;
   /**
    * Map pixel position of the screen's top-left corner. Screen positions convert to map positions
    * by adding this value, for example in canMoveTo and in the enemy tile tests.
    */
   public int[] cameraOffset;
   /**
    * Map size in pixels, mapSize times the tile size, used by scrollBy and by enemy movement to
    * keep the camera inside the map.
    */
   public int[] mapPixelSize;
   /**
    * Column and row counts read from the first two bytes of the map resource.
    */
   public int[] mapSize;
   /**
    * Tile numbers indexed as [layer][column][row]. Layer 0 goes into the buffer and decides
    * walkability, and layer 1 is drawn over the sprites every frame. A value of 0 or less draws
    * nothing, and a value n draws tileset frame n - 1.
    */
   public byte[][][] tileLayers;
   public GameCanvas canvas;
   public GameScreen player;
   /**
    * Tile images cut into 16 by 16 frames. Its width and height serve as the tile size in every
    * pixel-to-tile conversion here.
    */
   public Sprite tileset;
   public int nextStage;
   public Sprite npcSprite;
   public Sprite[] enemySprites;
   public Sprite appearSprite;
   public Sprite boomSprite;
   public Sprite levelUpSprite;
   public Sprite buttonSprite;
   public Image npcImage;
   public Image okImage;
   public Image missImage;
   public Image doorImage;
   /**
    * Pre-drawn copy of layer 0 covering viewSize pixels. scrollBy shifts it, and redrawTiles fills
    * the strips that are left uncovered.
    */
   public Image mapBuffer;
   public Graphics bufferGraphics;
   /**
    * One flag row per map id, indexed by tileset frame. enterMap hands the row for the current map
    * to the tileset. canMoveTo blocks the player on a frame flagged 1, and enemies only step onto
    * a frame whose flag is 0.
    */
   public final byte[][] tileFlags;
   /**
    * Dialog texts picked by dialogState[0]. Entry 0 is the greeting built with the player's
    * remaining experience, entries 1 to 4 are the shop greetings, and entry 5 is the
    * not-enough-money prompt.
    */
   public final String[] messages;
   /**
    * One row per enemy type 0 to 18. The columns used here are: 0 damage to the player, 1
    * subtracted from the player's attack, 2 step length in pixels, 3 compared with the player's
    * vitality, 4 starting hp, and 5 experience awarded.
    */
   public final short[][] enemyStats;
   /**
    * Sprite resource for each enemy type, indexed the same way as enemyStats.
    */
   public final String[] enemyPaths;
   /**
    * Row 0 serves enemy types below 11 and row 1 serves the rest. An entry is indexed by direction
    * and times 3 gives the first frame of a three-frame walk cycle. For direction 3 in row 0 that
    * is 2 * 3 = 6, so the walk uses frames 6, 7 and 8.
    */
   public final byte[][] frameOffsets;
   /**
    * Enemy type for each of the three sprite slots, copied in loadEnemySprites so that ambush
    * spawns match the sprites that were loaded.
    */
   public int[] ambushTypes;
   /**
    * Set while the dialog waits for a key: after a full page of two lines, or once the last
    * character has been shown.
    */
   public boolean dialogDone;
   /**
    * Set once the last character of the message has been shown, so the next confirming key closes
    * the dialog instead of turning the page.
    */
   public boolean dialogEnded;
   /**
    * While set, update passes input to player.handleShopInput and paint draws the shop instead of
    * the map.
    */
   public boolean inSubScene;
   /**
    * fadeStep counts from 0 to 16 while fadeActive is set, and paint shrinks the black bars as the
    * count rises.
    */
   public boolean fadeActive;
   public int fadeStep;
   /**
    * Shop index passed to player.handleShopInput. updateInteractables sets it to the NPC action
    * value minus one.
    */
   public int subSceneIndex;
   /**
    * Set when the player enters a kind 10 area. It is not cleared in this class.
    */
   public boolean triggered;
   /**
    * Null when no dialog is open. Any non-null value makes update skip all game logic and makes
    * paint draw the dialog box instead of the world.
    */
   public int[] dialogState;
   /**
    * Non-null while the player stands on a pickup that has not been collected yet. paintWorld
    * shows its label, and updatePickups collects it on key 8.
    */
   public int[] pendingEvent;
   // effect entry: kind, x, y, timer, frame or value, finished flag
   public Vector effects;
   // interactable entry: kind, tile column, tile row, two kind-specific values
   public Vector interactables;
   // pickup entry: kind, x, y, unused, value
   public Vector pickups;
   // enemy entry: sprite slot, x, y, timer, direction, walk frame, hp, state, type
   public Vector enemies;
   /**
    * The four counts must equal the sizes of their Vectors, because every loop runs to the count
    * and not to size(). Each add method and each removal changes both.
    */
   public int effectCount;
   public int interactableCount;
   public int pickupCount;
   public int enemyCount;
   /**
    * Starts at -1 so the first enterMap always loads a tileset, whatever map id it gets.
    */
   public int mapIndex;

   /**
    * The player must already be set up, because message 0 reads its experience fields here. That
    * figure is fixed when the object is built and does not follow later experience changes.
    */
   public LevelMap(GameCanvas canvas, GameScreen player) {
      this.anchor = new int[]{0, 0};
      this.tileOrigin = new int[]{0, 0};
      this.cameraOffset = new int[]{0, 0};
      this.mapPixelSize = new int[2];
      this.mapSize = new int[2];
      this.ambushTypes = new int[3];
      this.dialogDone = false;
      this.dialogEnded = false;
      this.inSubScene = false;
      this.fadeActive = false;
      this.subSceneIndex = 0;
      this.mapIndex = -1;
      // Four flag rows sized 88, 88, 30 and 88, one per map id accepted by enterMap. Any entry not
      // set below stays 0, which leaves that frame walkable.
      this.tileFlags = new byte[][]{new byte[88], new byte[88], new byte[30], new byte[88]};
      this.tileFlags[0][9] = 1;
      this.tileFlags[0][10] = 1;
      this.tileFlags[0][20] = 1;
      this.tileFlags[0][21] = 1;
      this.tileFlags[0][22] = 1;
      this.tileFlags[0][23] = 1;
      this.tileFlags[0][24] = 1;
      this.tileFlags[0][25] = 1;
      this.tileFlags[0][27] = 1;
      this.tileFlags[0][28] = 1;
      this.tileFlags[0][29] = 1;
      this.tileFlags[0][30] = 1;
      this.tileFlags[0][31] = 1;
      this.tileFlags[0][32] = 1;
      this.tileFlags[0][33] = 1;
      this.tileFlags[0][34] = 1;
      this.tileFlags[0][35] = 1;
      this.tileFlags[0][36] = 1;
      this.tileFlags[0][37] = 1;
      this.tileFlags[0][38] = 1;
      this.tileFlags[0][39] = 1;
      this.tileFlags[0][40] = 1;
      this.tileFlags[0][41] = 1;
      this.tileFlags[0][42] = 1;
      this.tileFlags[0][43] = 1;
      this.tileFlags[0][44] = 1;
      this.tileFlags[0][45] = 1;
      this.tileFlags[0][49] = 1;
      this.tileFlags[0][50] = 1;
      this.tileFlags[0][51] = 1;
      this.tileFlags[0][52] = 1;
      this.tileFlags[0][53] = 1;
      this.tileFlags[0][54] = 1;
      this.tileFlags[0][55] = 1;
      this.tileFlags[0][56] = 1;
      this.tileFlags[0][60] = 1;
      this.tileFlags[0][61] = 1;
      this.tileFlags[0][62] = 1;
      this.tileFlags[0][63] = 1;
      this.tileFlags[0][66] = 1;
      this.tileFlags[0][67] = 1;
      this.tileFlags[0][68] = 1;
      this.tileFlags[0][69] = 1;
      this.tileFlags[0][71] = 1;
      this.tileFlags[0][72] = 1;
      this.tileFlags[0][73] = 1;
      this.tileFlags[0][74] = 1;
      this.tileFlags[0][75] = 1;
      this.tileFlags[0][77] = 1;
      this.tileFlags[0][78] = 1;
      this.tileFlags[0][79] = 1;
      this.tileFlags[0][80] = 1;
      this.tileFlags[0][82] = 1;
      this.tileFlags[0][83] = 1;
      this.tileFlags[0][84] = 1;
      this.tileFlags[0][85] = 1;
      this.tileFlags[0][86] = 1;
      this.tileFlags[0][87] = 1;
      this.tileFlags[1][4] = 1;
      this.tileFlags[1][5] = 1;
      this.tileFlags[1][6] = 1;
      this.tileFlags[1][7] = 1;
      this.tileFlags[1][8] = 1;
      this.tileFlags[1][15] = 1;
      this.tileFlags[1][16] = 1;
      this.tileFlags[1][17] = 1;
      this.tileFlags[1][18] = 1;
      this.tileFlags[1][19] = 1;
      this.tileFlags[1][20] = 1;
      this.tileFlags[1][32] = 1;
      this.tileFlags[1][34] = 1;
      this.tileFlags[1][35] = 1;
      this.tileFlags[1][44] = 1;
      this.tileFlags[1][45] = 1;
      this.tileFlags[1][46] = 1;
      this.tileFlags[1][56] = 1;
      this.tileFlags[1][57] = 1;
      this.tileFlags[1][58] = 1;
      this.tileFlags[1][59] = 1;
      this.tileFlags[1][60] = 1;
      this.tileFlags[1][61] = 1;
      this.tileFlags[1][62] = 1;
      this.tileFlags[1][63] = 1;
      this.tileFlags[1][64] = 1;
      this.tileFlags[1][65] = 1;
      this.tileFlags[1][66] = 1;
      this.tileFlags[1][69] = 1;
      this.tileFlags[1][70] = 1;
      this.tileFlags[1][71] = 1;
      this.tileFlags[1][72] = 1;
      this.tileFlags[1][73] = 1;
      this.tileFlags[1][74] = 1;
      this.tileFlags[1][75] = 1;
      this.tileFlags[1][76] = 1;
      this.tileFlags[1][77] = 1;
      this.tileFlags[1][80] = 1;
      this.tileFlags[1][81] = 1;
      this.tileFlags[1][82] = 1;
      this.tileFlags[1][83] = 1;
      this.tileFlags[1][84] = 1;
      this.tileFlags[1][85] = 1;
      this.tileFlags[1][86] = 1;
      this.tileFlags[1][87] = 1;
      this.tileFlags[2][21] = 1;
      this.tileFlags[2][22] = 1;
      this.tileFlags[2][24] = 1;
      this.tileFlags[2][25] = 1;
      this.tileFlags[2][29] = 1;
      this.tileFlags[3][4] = 1;
      this.tileFlags[3][5] = 1;
      this.tileFlags[3][6] = 1;
      this.tileFlags[3][7] = 1;
      this.tileFlags[3][8] = 1;
      this.tileFlags[3][15] = 1;
      this.tileFlags[3][16] = 1;
      this.tileFlags[3][17] = 1;
      this.tileFlags[3][18] = 1;
      this.tileFlags[3][19] = 1;
      this.tileFlags[3][20] = 1;
      this.tileFlags[3][32] = 1;
      this.tileFlags[3][34] = 1;
      this.tileFlags[3][35] = 1;
      this.tileFlags[3][44] = 1;
      this.tileFlags[3][45] = 1;
      this.tileFlags[3][46] = 1;
      this.tileFlags[3][56] = 1;
      this.tileFlags[3][57] = 1;
      this.tileFlags[3][58] = 1;
      this.tileFlags[3][59] = 1;
      this.tileFlags[3][60] = 1;
      this.tileFlags[3][61] = 1;
      this.tileFlags[3][62] = 1;
      this.tileFlags[3][63] = 1;
      this.tileFlags[3][64] = 1;
      this.tileFlags[3][65] = 1;
      this.tileFlags[3][66] = 1;
      this.tileFlags[3][69] = 1;
      this.tileFlags[3][70] = 1;
      this.tileFlags[3][71] = 1;
      this.tileFlags[3][72] = 1;
      this.tileFlags[3][73] = 1;
      this.tileFlags[3][74] = 1;
      this.tileFlags[3][75] = 1;
      this.tileFlags[3][76] = 1;
      this.tileFlags[3][77] = 1;
      this.tileFlags[3][80] = 1;
      this.tileFlags[3][81] = 1;
      this.tileFlags[3][82] = 1;
      this.tileFlags[3][83] = 1;
      this.tileFlags[3][84] = 1;
      this.tileFlags[3][85] = 1;
      this.tileFlags[3][86] = 1;
      this.tileFlags[3][87] = 1;
      this.canvas = canvas;
      this.player = player;
      this.effects = new Vector();
      this.interactables = new Vector();
      this.pickups = new Vector();
      this.enemies = new Vector();
      // Entry 0 joins the experience still needed, expToLevel minus expProgress, into the greeting
      // text.
      this.messages = new String[]{"好啊,你活着会来啦,升级到下一级需要" + (this.player.expToLevel - this.player.expProgress) + "的经验值，休息一下，再向打倒黑龙的道路前进吧!", "这里是高级防具店，欢迎光临！", "这里是道具店，请问您需要些什么？", "这里是武器店，真是欢迎！", "这里是防具店，您是来看防具的吗？", "你的钱不够,不能购买,需要用短信购买1000金币吗?"};
      // The 19 rows line up with the 19 entries of enemyPaths, which gives the valid type range 0
      // to 18.
      this.enemyStats = new short[][]{{4, 4, 2, 5, 30, 9}, {5, 4, 2, 7, 45, 15}, {5, 6, 2, 12, 75, 30}, {8, 6, 2, 15, 90, 27}, {11, 10, 4, 19, 300, 66}, {23, 15, 2, 30, 135, 183}, {13, 6, 3, 16, 84, 63}, {14, 13, 3, 16, 93, 72}, {14, 13, 3, 16, 93, 72}, {22, 15, 3, 40, 150, 228}, {27, 16, 3, 48, 210, 83}, {11, 12, 3, 17, 93, 75}, {16, 13, 3, 19, 99, 81}, {14, 17, 3, 20, 144, 87}, {17, 20, 3, 40, 216, 174}, {21, 25, 4, 31, 171, 150}, {22, 25, 4, 32, 180, 165}, {20, 26, 4, 34, 300, 180}, {29, 35, 5, 46, 246, 255}};
      this.enemyPaths = new String[]{"/enemy10.bin", "/enemy11.bin", "/enemy12.bin", "/enemy13.bin", "/enemy14.bin", "/enemy15.bin", "/enemy20.bin", "/enemy21.bin", "/enemy22.bin", "/enemy23.bin", "/enemy24.bin", "/enemy30.bin", "/enemy31.bin", "/enemy32.bin", "/enemy33.bin", "/enemy40.bin", "/enemy41.bin", "/enemy42.bin", "/enemy43.bin"};
      // Each row has four entries, one per direction 0 to 3, so enemy directions must stay in that
      // range.
      this.frameOffsets = new byte[][]{{0, 0, 1, 2}, {0, 1, 2, 3}};
   }

   /**
    * Loads one sprite per enemy slot. Each types entry must be 0 to 18. The three types are also
    * kept in ambushTypes, which addEnemy takes as the enemy type for ambush slots 0, 1 and 2.
    */
   public final void loadEnemySprites(int[] types) {
      this.ambushTypes[0] = types[0];
      this.ambushTypes[1] = types[1];
      this.ambushTypes[2] = types[2];
      // Any sprites from an earlier call are dropped before the new array is filled.
      this.enemySprites = null;
      this.enemySprites = new Sprite[3];

      for(int slot = 0; slot < 3; ++slot) {
         // the first type of each family is a plain image, the others are recoloured from it
         if (types[slot] != 0 && types[slot] != 6 && types[slot] != 11 && types[slot] != 15) {
            if (types[slot] < 6) {
               // Types 1 to 5 read the bytes of the family's first file and pass them to
               // canvas.loadImageFrom together with the type's own path. The frames are 20 by 21
               // for this family.
               byte[] bytes = this.canvas.readBytes("/enemy10.bin");
               Image image = this.canvas.loadImageFrom(bytes, 0, this.enemyPaths[types[slot]]);
               this.enemySprites[slot] = new Sprite(image, 20, 21);
            } else if (types[slot] < 11) {
               // Types 7 to 10 build on the enemy20 file with 25 by 32 frames. Both 6 and 11 are
               // filtered out above.
               byte[] bytes = this.canvas.readBytes("/enemy20.bin");
               Image image = this.canvas.loadImageFrom(bytes, 0, this.enemyPaths[types[slot]]);
               this.enemySprites[slot] = new Sprite(image, 25, 32);
            } else if (types[slot] < 15) {
               // Types 12 to 14 build on the enemy30 file with 28 by 32 frames.
               byte[] bytes = this.canvas.readBytes("/enemy30.bin");
               Image image = this.canvas.loadImageFrom(bytes, 0, this.enemyPaths[types[slot]]);
               this.enemySprites[slot] = new Sprite(image, 28, 32);
            } else {
               // Types 16 to 18 build on the enemy40 file with 32 by 32 frames.
               byte[] bytes = this.canvas.readBytes("/enemy40.bin");
               Image image = this.canvas.loadImageFrom(bytes, 0, this.enemyPaths[types[slot]]);
               this.enemySprites[slot] = new Sprite(image, 32, 32);
            }
         } else if (types[slot] == 0) {
            // The base types 0, 6, 11 and 15 load straight from their own path with the same frame
            // size as their family.
            this.enemySprites[slot] = new Sprite(this.enemyPaths[types[slot]], 20, 21);
         } else if (types[slot] == 6) {
            this.enemySprites[slot] = new Sprite(this.enemyPaths[types[slot]], 25, 32);
         } else if (types[slot] == 11) {
            this.enemySprites[slot] = new Sprite(this.enemyPaths[types[slot]], 28, 32);
         } else {
            this.enemySprites[slot] = new Sprite(this.enemyPaths[types[slot]], 32, 32);
         }
      }

   }

   /**
    * Moves to a map and places the camera so that tile (tileX, tileY) sits 6 columns right and 7
    * rows down from the screen's top-left tile. mapId must be 0 to 3, because it selects a
    * tileFlags row. With tileX 10, tileY 12 and 16-pixel tiles, the camera starts at (64, 80) and
    * tileOrigin is (4, 5).
    */
   public final void enterMap(String tilesetPath, String mapPath, int mapId, int tileX, int tileY) {
      // The tileset is reloaded only when the map id changes, so entering the same map again keeps
      // the current images and flags.
      if (this.mapIndex != mapId) {
         this.mapIndex = mapId;
         if (this.tileset != null) {
            this.tileset = null;
         }

         this.tileset = this.canvas.createSprite(tilesetPath, 16, 16);
         this.tileset.tileFlags = this.tileFlags[mapId];
      }

      // A touched pickup's index points into the pickups that are emptied below.
      if (this.pendingEvent != null) {
         this.pendingEvent = null;
      }

      // The fade-in starts. fadeStep is not reset here, so an entry during a running fade carries
      // on from the current step.
      this.fadeActive = true;
      this.nextStage = 0;
      // This must come before the pixel size below, because loadMapData is what sets mapSize.
      this.loadMapData(mapPath);
      this.mapPixelSize[0] = this.mapSize[0] * this.tileset.width;
      this.mapPixelSize[1] = this.mapSize[1] * this.tileset.height;
      this.cameraOffset[0] = (tileX - 6) * this.tileset.width;
      this.cameraOffset[1] = (tileY - 7) * this.tileset.height;
      // The anchor starts equal to the camera, so the buffer lines up exactly with the screen
      // until the first scroll.
      this.anchor[0] = (tileX - 6) * this.tileset.width;
      this.anchor[1] = (tileY - 7) * this.tileset.height;
      this.tileOrigin[0] = tileX - 6;
      this.tileOrigin[1] = tileY - 7;
      // Every entity list is emptied together with its count, because all the stored positions
      // belong to the old map's screen coordinates.
      this.effects.removeAllElements();
      this.interactables.removeAllElements();
      this.pickups.removeAllElements();
      this.enemies.removeAllElements();
      this.effectCount = 0;
      this.interactableCount = 0;
      this.pickupCount = 0;
      this.enemyCount = 0;
      this.viewSize[0] = (GameCanvas.width / this.tileset.width + 1) * this.tileset.width;
      this.viewSize[1] = (GameCanvas.height / this.tileset.height + 1) * this.tileset.height;
      // A new buffer is created on every entry, which also follows a change of tile size between
      // tilesets.
      this.mapBuffer = Image.createImage(this.viewSize[0], this.viewSize[1]);
      this.bufferGraphics = this.mapBuffer.getGraphics();
      // Draws every buffer cell from layer 0, starting at tileOrigin, which was set just above.
      this.redrawTiles(0, 0, this.viewSize[0] / this.tileset.width, this.viewSize[1] / this.tileset.height);
   }

   /**
    * Loads the asset for one loading step, 26 to 33, and returns the next step so a caller can
    * advance one asset per call. Any other step loads nothing and is still advanced.
    */
   public final int loadNextImage(int step) {
      switch(step) {
      case 26:
         this.npcSprite = this.canvas.createSprite("npc1.png", 26, 26);
         this.npcImage = this.canvas.createImage("npc2.png");
         break;
      case 27:
         this.okImage = this.canvas.createImage("ok.png");
         break;
      case 28:
         this.missImage = this.canvas.createImage("miss.png");
         break;
      case 29:
         this.doorImage = this.canvas.createImage("door.png");
         break;
      case 30:
         this.appearSprite = this.canvas.createSprite("appear.png", 16, 16);
         // Three frames of two ticks each. updateEffects ends an appear effect after its last
         // frame has run.
         this.appearSprite.frameDelays = new byte[]{2, 2, 2};
         break;
      case 31:
         this.boomSprite = this.canvas.createSprite("boom.png", 26, 27);
         // Five one-tick frames for the enemy death burst.
         this.boomSprite.frameDelays = new byte[]{1, 1, 1, 1, 1};
         break;
      case 32:
         this.levelUpSprite = this.canvas.createSprite("levelup.png", 32, 7);
         break;
      case 33:
         this.buttonSprite = new Sprite("/button.png", 17, 14);
      }

      return step + 1;
   }

   /**
    * The resource holds a column byte and a row byte, then layer 0 row by row, then layer 1, one
    * byte per tile. A 20 by 15 map therefore takes 2 + 2 * 300 = 602 bytes. Any exception is
    * printed and left unhandled, so a short file can leave mapSize set while the layers are only
    * partly filled.
    */
   private void loadMapData(String path) {
      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(in);
         int columns = stream.readUnsignedByte();
         int rows = stream.readUnsignedByte();
         this.mapSize[0] = columns;
         this.mapSize[1] = rows;
         if (this.tileLayers != null) {
            this.tileLayers = null;
         }

         // The storage is column-major ([column][row]), while the file is read row by row, so the
         // loops below swap the order.
         this.tileLayers = new byte[2][columns][rows];

         for(int layer = 0; layer < 2; ++layer) {
            for(int row = 0; row < rows; ++row) {
               for(int col = 0; col < columns; ++col) {
                  // The cast makes values 128 to 255 negative, so the > 0 tests in the draw loops
                  // treat them as empty.
                  this.tileLayers[layer][col][row] = (byte)stream.readUnsignedByte();
               }
            }
         }

         // The stream is closed only when the read succeeds, because the close is inside the try
         // block.
         in.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Drops the buffer, the map data, the coordinate arrays and all entity lists. The counts are
    * not reset, and any later call that indexes these arrays needs enterMap first, which itself
    * writes into anchor and the other arrays set to null here.
    */
   public final void releaseMap() {
      this.mapBuffer = null;
      this.bufferGraphics = null;
      this.tileLayers = null;
      this.mapSize = null;
      this.anchor = null;
      this.tileOrigin = null;
      this.tileset = null;
      this.viewSize = null;
      this.cameraOffset = null;
      this.mapPixelSize = null;
      if (this.effects != null) {
         this.effects.removeAllElements();
      }

      this.effects = null;
      if (this.interactables != null) {
         this.interactables.removeAllElements();
      }

      this.interactables = null;
      if (this.pickups != null) {
         this.pickups.removeAllElements();
      }

      this.pickups = null;
      if (this.enemies != null) {
         this.enemies.removeAllElements();
      }

      this.enemies = null;
   }

   public final void paint(Graphics graphics) {
      // dialogState[1] drives the box animation. Steps 0 to 7 widen a thin bar from the centre,
      // steps 8 and 9 raise its height, and from step 10 on one character is drawn per paint.
      // Because the state advances inside paint, the text speed depends on how often paint runs.
      if (this.dialogState != null) {
         // dialogState: message index, open animation step, shown characters, text x, text y
         if (!this.dialogDone) {
            // The width is 30 + 20 * step and the left edge is 73 - 10 * step. At step 7 this
            // reaches x 3 and width 170, the horizontal size that the next phase keeps.
            if (this.dialogState[1] < 8) {
               graphics.setColor(8, 16, 24);
               graphics.drawRect(73 - this.dialogState[1] * 10, 170, 30 + this.dialogState[1] * 20, 18);
               graphics.setColor(248, 192, 96);
               graphics.drawRect(74 - this.dialogState[1] * 10, 171, 28 + this.dialogState[1] * 20, 16);
               graphics.drawRect(75 - this.dialogState[1] * 10, 172, 26 + this.dialogState[1] * 20, 14);
               graphics.setColor(8, 16, 24);
               graphics.drawRect(76 - this.dialogState[1] * 10, 173, 24 + this.dialogState[1] * 20, 12);
               graphics.setColor(0, 152, 160);
               graphics.fillRect(77 - this.dialogState[1] * 10, 174, 23 + this.dialogState[1] * 20, 11);
            } else if (this.dialogState[1] < 10) {
               graphics.setColor(8, 16, 24);
               // The box grows 12 pixels taller per step and moves up by half of that. At step 9
               // the outer rectangle has top 158 and height 42.
               graphics.drawRect(3, 170 - (this.dialogState[1] - 7) * 6, 170, 18 + 12 * (this.dialogState[1] - 7));
               graphics.setColor(248, 192, 96);
               graphics.drawRect(4, 171 - (this.dialogState[1] - 7) * 6, 168, 16 + 12 * (this.dialogState[1] - 7));
               graphics.drawRect(5, 172 - (this.dialogState[1] - 7) * 6, 166, 14 + 12 * (this.dialogState[1] - 7));
               graphics.setColor(8, 16, 24);
               graphics.drawRect(6, 173 - (this.dialogState[1] - 7) * 6, 164, 12 + 12 * (this.dialogState[1] - 7));
               graphics.setColor(0, 152, 160);
               graphics.fillRect(7, 174 - (this.dialogState[1] - 7) * 6, 163, 11 + 12 * (this.dialogState[1] - 7));
            } else {
               // Draws one character, offset dialogState[2] and length 1. Anchor 20 is TOP|LEFT.
               // The text starts at x 8 and y 162, and each character moves 20 pixels right.
               graphics.drawSubstring(this.messages[this.dialogState[0]], this.dialogState[2], 1, 8 + this.dialogState[3], 162 + this.dialogState[4], 20);
               this.dialogState[3] += 20;
               if (this.dialogState[3] >= 140) {
                  this.dialogState[3] = 0;
                  if (this.dialogState[4] != 20) {
                     this.dialogState[4] = 20;
                  } else {
                     this.dialogDone = true;
                  }
               }

               // After the last character both flags are set, so the next confirming key closes
               // the dialog.
               if (this.dialogState[2] < this.messages[this.dialogState[0]].length() - 1) {
                  ++this.dialogState[2];
               } else {
                  this.dialogDone = true;
                  this.dialogEnded = true;
               }
            }

            ++this.dialogState[1];
         } else {
            // The OK marker is shown in the box's lower right while the dialog waits for a key.
            graphics.drawImage(this.okImage, 159, 186, 20);
            // A six-entry dialogState shows button frames 0 and 1 at the bottom-left and
            // bottom-right corners once its message is complete.
            if (this.dialogState.length == 6 && this.dialogEnded) {
               this.buttonSprite.draw(graphics, 0, 0, GameCanvas.height - this.buttonSprite.height);
               this.buttonSprite.draw(graphics, 1, GameCanvas.width - this.buttonSprite.width, GameCanvas.height - this.buttonSprite.height);
            }

            // keyAction is read directly, so the dialog reacts on every paint during which that
            // value is set.
            int key = GameCanvas.keyAction;
            if (this.dialogState.length == 6 && this.dialogEnded) {
               // Key 8 or 1024 closes the dialog and calls canvas.openCoinShop. Key 1025 only closes
               // it.
               if (key != 8 && key != 1024) {
                  if (key == 1025) {
                     this.dialogDone = false;
                     this.dialogState = null;
                     this.dialogEnded = false;
                  }
               } else {
                  this.dialogDone = false;
                  this.dialogState = null;
                  this.dialogEnded = false;
                  this.canvas.openCoinShop();
               }
            } else if (key == 8 || key == 1024) {
               this.dialogDone = false;
               if (this.dialogEnded) {
                  this.dialogState = null;
                  this.dialogEnded = false;
               } else {
                  // next page of the message
                  this.dialogState[3] = 0;
                  this.dialogState[4] = 0;
                  graphics.setColor(0, 152, 160);
                  graphics.fillRect(7, 162, 163, 35);
               }
            }
         }
      } else if (this.inSubScene) {
         this.player.drawShop(graphics);
      } else {
         graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
         // The anchor is the camera position rounded down to whole tiles, so this draws the buffer
         // up to one tile left of and above the screen. With cameraOffset 70 and 16-pixel tiles
         // the anchor is 64 and the buffer is drawn at x -6.
         graphics.drawImage(this.mapBuffer, this.anchor[0] - this.cameraOffset[0], this.anchor[1] - this.cameraOffset[1], 20);
         this.paintWorld(graphics);
         if (this.fadeActive) {
            graphics.setColor(0);
            // The bars close in from each edge as fadeStep rises. At step 0 the top bar is 104
            // pixels tall and the left bar 88 wide, and at step 16 their sizes fall to -8, so
            // nothing more is covered.
            graphics.fillRect(0, 0, GameCanvas.width, (16 - this.fadeStep) * 7 - 8);
            graphics.fillRect(0, 0, (16 - this.fadeStep) * 6 - 8, GameCanvas.height);
            graphics.fillRect(0, GameCanvas.height / 2 + this.fadeStep * 7, GameCanvas.width, (16 - this.fadeStep) * 7);
            graphics.fillRect(GameCanvas.width / 2 + this.fadeStep * 6, 0, (16 - this.fadeStep) * 6, GameCanvas.height);
         }
      }

   }

   /**
    * Draws in this order: pickups, enemies, the NPCs on map 0, the player, effects, then the upper
    * tile layer over all of them, and last the label of a touched pickup. Upper-layer tiles
    * therefore hide sprites that pass beneath them.
    */
   private void paintWorld(Graphics graphics) {
      graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
      this.drawPickups(graphics);
      this.drawEnemies(graphics);
      if (this.mapIndex == 0) {
         this.drawNpcs(graphics);
      }

      this.player.drawBattle(graphics);
      this.drawEffects(graphics);
      // The first visible tile is rounded down the same way as in scrollBy, so these tiles line up
      // with the buffer drawn at the anchor.
      int firstCol = this.cameraOffset[0] / this.tileset.width;
      if (this.cameraOffset[0] < 0 && this.cameraOffset[0] % this.tileset.width != 0) {
         --firstCol;
      }

      int firstRow = this.cameraOffset[1] / this.tileset.height;
      if (this.cameraOffset[1] < 0 && this.cameraOffset[1] % this.tileset.height != 0) {
         --firstRow;
      }

      int cols = this.viewSize[0] / this.tileset.width;
      int rows = this.viewSize[1] / this.tileset.height;

      // the upper layer is drawn over the sprites
      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            int tile;
            if ((tile = this.tileAt(1, firstCol + col, firstRow + row)) > 0) {
               // The screen position is found from the anchor, like the buffer's, so the upper
               // layer stays aligned with layer 0 while scrolling.
               this.tileset.draw(graphics, tile - 1, this.anchor[0] - this.cameraOffset[0] + col * this.tileset.width, this.anchor[1] - this.cameraOffset[1] + row * this.tileset.height);
            }
         }
      }

      if (this.pendingEvent != null) {
         this.drawPickupLabel(graphics);
      }

   }

   /**
    * Returns -1 for any cell outside the map. Callers that subtract 1 pass -2 to tileset.tileFlag,
    * and the draw loops skip the cell because -1 is not above 0.
    */
   private int tileAt(int layer, int col, int row) {
      return col >= 0 && row >= 0 && col < this.mapSize[0] && row < this.mapSize[1] ? this.tileLayers[layer][col][row] : -1;
   }

   /**
    * x and y are the player's candidate screen position and box holds the hitbox as left, top,
    * right and bottom offsets. A 20 by 32 body must stay fully on screen. Only one point is
    * tested, the middle of the edge facing the move: bottom for direction 0, top for 1, left for 2
    * and right for 3. Movement is refused only when that tile's flag is 1. Any other direction
    * value is allowed.
    */
   public final boolean canMoveTo(int direction, int x, int y, int[] box) {
      if (x >= 0 && x + 20 <= GameCanvas.width && y >= 0 && y + 32 <= GameCanvas.height) {
         switch(direction) {
         case 0:
            // Example: with camera x 64, x 78 and box left 2 and right 18, the tested column is
            // (64 + 78 + 2 + 8) / 16 = 9.
            if (this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + x + box[0] + (box[2] - box[0]) / 2) / this.tileset.width, (this.cameraOffset[1] + y + box[3]) / this.tileset.height) - 1) != 1) {
               return true;
            }
            break;
         case 1:
            if (this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + x + box[0] + (box[2] - box[0]) / 2) / this.tileset.width, (this.cameraOffset[1] + y + box[1]) / this.tileset.height) - 1) != 1) {
               return true;
            }
            break;
         case 2:
            if (this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + x + box[0]) / this.tileset.width, (this.cameraOffset[1] + y + box[1] + (box[3] - box[1]) / 2) / this.tileset.height) - 1) != 1) {
               return true;
            }
            break;
         case 3:
            if (this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + x + box[2]) / this.tileset.width, (this.cameraOffset[1] + y + box[1] + (box[3] - box[1]) / 2) / this.tileset.height) - 1) != 1) {
               return true;
            }
            break;
         default:
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   public final void scrollBy(int dx, int dy) {
      // Each early return below moves only one axis, so for a diagonal step a horizontal result
      // leaves dy unapplied for that call.
      if (dx != 0 || dy != 0) {
         // the player walks freely until it reaches the screen centre or the map edge stops the camera
         if (dx < 0 && dx != 0) {
            if (this.player.position[0] > GameCanvas.width / 2) {
               this.player.position[0] += dx;
               return;
            }
         } else if (dx != 0 && this.player.position[0] < GameCanvas.width / 2) {
            this.player.position[0] += dx;
            return;
         }

         if (dy < 0 && dy != 0) {
            if (this.player.position[1] > GameCanvas.height / 2) {
               this.player.position[1] += dy;
               return;
            }
         } else if (dy != 0 && this.player.position[1] < GameCanvas.height / 2) {
            this.player.position[1] += dy;
            return;
         }

         // Once the camera would pass the map edge the player walks instead, so near the borders
         // the player can leave the screen centre.
         if (dx < 0 && dx != 0) {
            if (this.cameraOffset[0] + dx < 0) {
               this.player.position[0] += dx;
               return;
            }
         } else if (dx != 0 && this.cameraOffset[0] + GameCanvas.width + dx > this.mapPixelSize[0]) {
            this.player.position[0] += dx;
            return;
         }

         if (dy < 0 && dy != 0) {
            if (this.cameraOffset[1] + dy < 0) {
               this.player.position[1] += dy;
               return;
            }
         } else if (dy != 0 && this.cameraOffset[1] + GameCanvas.height + dy > this.mapPixelSize[1]) {
            this.player.position[1] += dy;
            return;
         }

         // The camera moves by both deltas together, and every stored entity is shifted the
         // opposite way so it keeps its place on the map.
         this.cameraOffset[0] += dx;
         this.cameraOffset[1] += dy;

         int[] entry;
         int index;
         for(index = 0; index < this.pickupCount; ++index) {
            entry = (int[])this.pickups.elementAt(index);
            entry[1] -= dx;
            entry[2] -= dy;
         }

         for(index = 0; index < this.effectCount; ++index) {
            entry = (int[])this.effects.elementAt(index);
            entry[1] -= dx;
            entry[2] -= dy;
         }

         for(index = 0; index < this.enemyCount; ++index) {
            entry = (int[])this.enemies.elementAt(index);
            entry[1] -= dx;
            entry[2] -= dy;
         }

         // Java division truncates towards zero. Stepping back one puts a slightly negative offset
         // such as -5 on column -1 instead of 0; an exact multiple such as -16 is already on its
         // column.
         int col = this.cameraOffset[0] / this.tileset.width;
         if (this.cameraOffset[0] < 0 && this.cameraOffset[0] % this.tileset.width != 0) {
            --col;
         }

         int row = this.cameraOffset[1] / this.tileset.height;
         if (this.cameraOffset[1] < 0 && this.cameraOffset[1] % this.tileset.height != 0) {
            --row;
         }

         // These are the tile columns and rows by which the buffer's top-left tile must move. The
         // anchor is recalculated only when one of them is not zero.
         int colShift = col - this.tileOrigin[0];
         int rowShift = row - this.tileOrigin[1];
         // shift the buffered tiles and redraw only the uncovered strip
         if (colShift != 0) {
            this.anchor[0] = col * this.tileset.width;
            // tileOrigin has to be updated before redrawTiles, because redrawTiles reads it to
            // choose which map tiles go into the new strip.
            this.tileOrigin[0] = col;
            if (colShift < 0) {
               // Copies the columns one tile to the right, working from the right-hand column
               // toward the left so that no column is overwritten before it is copied. The left
               // -colShift columns are then redrawn.
               for(index = this.viewSize[0] / this.tileset.width + colShift; index > 0; --index) {
                  this.bufferGraphics.setClip(index * this.tileset.width, 0, this.tileset.width, this.viewSize[1]);
                  this.bufferGraphics.drawImage(this.mapBuffer, this.tileset.width, 0, 20);
               }

               this.redrawTiles(0, 0, -colShift, this.viewSize[1] / this.tileset.height);
            } else {
               // A single copy moves everything one tile left, clipped to leave out the last
               // column, and the last colShift columns are then redrawn. With 12 buffer columns
               // and colShift 1, columns 1 to 11 move to 0 to 10 and column 11 is redrawn.
               this.bufferGraphics.setClip(0, 0, this.viewSize[0] - this.tileset.width, this.viewSize[1]);
               this.bufferGraphics.drawImage(this.mapBuffer, -this.tileset.width, 0, 20);
               this.redrawTiles(this.viewSize[0] / this.tileset.width - colShift, 0, colShift, this.viewSize[1] / this.tileset.height);
            }
         }

         if (rowShift != 0) {
            this.anchor[1] = row * this.tileset.height;
            this.tileOrigin[1] = row;
            if (rowShift < 0) {
               for(index = this.viewSize[1] / this.tileset.width + rowShift; index > 0; --index) {
                  this.bufferGraphics.setClip(0, index * this.tileset.height, this.viewSize[0], this.tileset.height);
                  this.bufferGraphics.drawImage(this.mapBuffer, 0, this.tileset.height, 20);
               }

               this.redrawTiles(0, 0, this.viewSize[0] / this.tileset.width, -rowShift);
            } else {
               // The same as the column case, but vertical: the buffer moves up one tile and the
               // bottom rowShift rows are redrawn.
               this.bufferGraphics.setClip(0, 0, this.viewSize[0], this.viewSize[1] - this.tileset.height);
               this.bufferGraphics.drawImage(this.mapBuffer, 0, -this.tileset.height, 20);
               this.redrawTiles(0, this.viewSize[1] / this.tileset.height - rowShift, this.viewSize[0] / this.tileset.width, rowShift);
            }
         }

      }
   }

   /**
    * col, row, cols and rows are in buffer tile cells. The area is clipped and filled black, so
    * empty cells show black, and then each layer-0 tile is drawn at its cell. The map tile for a
    * cell is tileOrigin plus the cell.
    */
   private void redrawTiles(int col, int row, int cols, int rows) {
      this.bufferGraphics.setClip(col * this.tileset.width, row * this.tileset.height, this.tileset.width * cols, this.tileset.height * rows);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.fillRect(col * this.tileset.width, row * this.tileset.height, this.tileset.width * cols, this.tileset.height * rows);

      for(int i = 0; i < cols; ++i) {
         for(int j = 0; j < rows; ++j) {
            int tile;
            if ((tile = this.tileAt(0, this.tileOrigin[0] + col + i, this.tileOrigin[1] + row + j)) > 0) {
               this.tileset.draw(this.bufferGraphics, tile - 1, (col + i) * this.tileset.width, (row + j) * this.tileset.height);
            }
         }
      }

   }

   /**
    * x and y are the player's screen position. box holds an offset and a size: box[0] and box[1]
    * shift the rectangle, and box[2] and box[3] are its width and height. Each enemy is tested as
    * a 24 by 16 area at its own position. Enemies already in state 4 are skipped, so one swing
    * cannot hit the same enemy again while it is being knocked back.
    */
   public final void applyPlayerAttack(int x, int y, byte[] box) {
      for(int index = 0; index < this.enemyCount; ++index) {
         int[] enemy;
         if ((enemy = (int[])this.enemies.elementAt(index))[7] != 4 && GameCanvas.hitTest(x + box[0], y + box[1], box[2], box[3], enemy[1], enemy[2], 24, 16)) {
            int hitChance;
            // Hit chance is 50, plus any vitality above the enemy's column 3, plus missBonus.
            // Example: vitality 20 against 16 with missBonus 10 gives 64 percent.
            if (this.player.vitality >= this.enemyStats[enemy[8]][3]) {
               hitChance = 50 + this.player.vitality - this.enemyStats[enemy[8]][3] + this.player.missBonus;
            } else {
               hitChance = 50 + this.player.missBonus;
            }

            if (GameCanvas.chance(hitChance)) {
               int damage;
               // Damage is the attack minus the enemy's column 1, with a minimum of 1. An attack
               // of 20 against 13 deals 7.
               if ((damage = this.player.attack - this.enemyStats[enemy[8]][1]) <= 0) {
                  damage = 1;
               }

               enemy[6] -= damage;
               // A kind 1 effect shows the damage number, and state 4 with timer 0 starts the
               // knockback in updateEnemies.
               this.addEffect(1, enemy[1] + 16, enemy[2] + 15, damage);
               enemy[7] = 4;
               enemy[3] = 0;
               // missBonus grows by 10 per miss and drops to 0 on a hit, so repeated misses
               // raise the next hit chance.
               this.player.missBonus = 0;
            } else {
               // A kind 7 effect shows the miss image rising above the enemy.
               this.addEffect(7, enemy[1] + 2, enemy[2] + 15, 0);
               this.player.missBonus += 10;
            }
         }
      }

   }

   /**
    * The fade advances even while a dialog is open, but an open dialog stops every other update.
    * In the shop, handleShopInput returning true closes it. Otherwise the player moves first, then
    * the interactables, effects, pickups and enemies, so the later steps see this frame's player
    * position.
    */
   public final void update() {
      if (this.fadeActive) {
         ++this.fadeStep;
         if (this.fadeStep > 16) {
            this.fadeStep = 0;
            this.fadeActive = false;
         }
      }

      if (this.dialogState != null) {
         return;
      }

      if (this.inSubScene) {
         if (this.player.handleShopInput(this.subSceneIndex)) {
            this.inSubScene = false;
         }

         this.player.tickTimer();
      } else {
         this.player.update();
         this.updateInteractables();
         this.updateEffects();
         this.updatePickups();
         this.updateEnemies();
      }

   }

   /**
    * Interactables store tile positions and are converted to screen pixels each frame as the
    * anchor minus cameraOffset plus (tile - tileOrigin) times the tile size, which is the same as
    * tile * size - cameraOffset. Tile 9 with the camera at 70 gives 144 - 70 = 74. Kinds 6, 9 and
    * 10 are tested only when player.moved is set.
    */
   private void updateInteractables() {
      for(int index = 0; index < this.interactableCount; ++index) {
         int[] obj;
         switch((obj = (int[])this.interactables.elementAt(index))[0]) {
         // The test area is the tile below the NPC's tile, and it only counts when keyAction is 8
         // and the player faces dirUp.
         case 3:
            // talking to an NPC while facing it
            if (GameCanvas.keyAction == 8 && this.player.facing == GameScreen.dirUp && GameCanvas.hitTest(this.anchor[0] - this.cameraOffset[0] + (obj[1] - this.tileOrigin[0]) * this.tileset.width, this.anchor[1] - this.cameraOffset[1] + (obj[2] + 1 - this.tileOrigin[1]) * this.tileset.height, this.tileset.width, this.tileset.height, this.player.position[0] + this.player.hitBox[0], this.player.position[1] + this.player.hitBox[1], this.player.hitBox[2] - this.player.hitBox[0], this.player.hitBox[3] - this.player.hitBox[1])) {
               // Action 0 opens message 0 as a five-entry dialog and restores hp, and actions 1 to
               // 4 open shop index action - 1. Any other value does nothing.
               switch(obj[3]) {
               case 0:
                  this.dialogState = new int[5];
                  this.player.restoreHp();
                  break;
               case 1:
                  this.inSubScene = true;
                  this.subSceneIndex = 0;
                  break;
               case 2:
                  this.inSubScene = true;
                  this.subSceneIndex = 1;
                  break;
               case 3:
                  this.inSubScene = true;
                  this.subSceneIndex = 2;
                  break;
               case 4:
                  this.inSubScene = true;
                  this.subSceneIndex = 3;
                  break;
               default:
                  break;
               }
            }
            break;
         case 6:
            // enemy ambush area: spawns three enemies once, removed after they are all gone
            if (obj[3] != 0 && this.player.moved) {
               int x = this.anchor[0] - this.cameraOffset[0] + (obj[1] - this.tileOrigin[0]) * this.tileset.width;
               int y = this.anchor[1] - this.cameraOffset[1] + (obj[2] - this.tileOrigin[1]) * this.tileset.height;
               // obj[3] packs the area size in tiles and obj[4] packs the spawn tile, and both are
               // decoded with GameCanvas.unpackX and unpackY.
               int areaCols = GameCanvas.unpackX(obj[3]);
               int areaRows = GameCanvas.unpackY(obj[3]);
               if (GameCanvas.hitTest(x, y, this.tileset.height * areaCols, this.tileset.width * areaRows, this.player.position[0] + this.player.hitBox[0], this.player.position[1] + this.player.hitBox[1], this.player.hitBox[2] - this.player.hitBox[0], this.player.hitBox[3] - this.player.hitBox[1])) {
                  int spawnCol = GameCanvas.unpackX(obj[4]);
                  int spawnRow = GameCanvas.unpackY(obj[4]);
                  // The three enemies spawn around the spawn tile at offsets (-1, -1), (-1, +1)
                  // and (+1, 0) tiles, one per sprite slot, each facing a random direction 0 to 3.
                  // The shift by one makes the random value non-negative before the remainder.
                  this.addEnemy(0, x + (spawnCol - obj[1] - 1) * this.tileset.width, y + (spawnRow - obj[2] - 1) * this.tileset.height, (GameCanvas.random.nextInt() >>> 1) % 4, this.ambushTypes[0]);
                  this.addEnemy(1, x + (spawnCol - obj[1] - 1) * this.tileset.width, y + (spawnRow - obj[2] + 1) * this.tileset.height, (GameCanvas.random.nextInt() >>> 1) % 4, this.ambushTypes[1]);
                  this.addEnemy(2, x + (spawnCol - obj[1] + 1) * this.tileset.width, y + (spawnRow - obj[2]) * this.tileset.height, (GameCanvas.random.nextInt() >>> 1) % 4, this.ambushTypes[2]);
                  // A zero size marks the ambush as used, so the else branch now waits for all
                  // enemies to be gone before removing it.
                  obj[3] = 0;
               }
            } else if (this.player.moved && this.enemies.size() == 0 && this.interactables.contains(obj)) {
               this.interactables.removeElement(obj);
               --this.interactableCount;
            }
            break;
         case 9:
            // once entered and all enemies are beaten, a door opens
            if (this.player.moved && obj[3] == 1) {
               if (this.enemyCount == 0) {
                  int doorCol = GameCanvas.unpackX(obj[4]);
                  int doorRow = GameCanvas.unpackY(obj[4]);
                  this.addInteractable(10, doorCol, doorRow, 2, 2);
                  this.addPickup(10, doorCol, doorRow, 0);
                  if (this.interactables.contains(obj)) {
                     this.interactables.removeElement(obj);
                     --this.interactableCount;
                  }
               }
            } else if (this.player.moved && GameCanvas.hitTest(this.anchor[0] - this.cameraOffset[0] + (obj[1] - this.tileOrigin[0]) * this.tileset.width, this.anchor[1] - this.cameraOffset[1] + (obj[2] - this.tileOrigin[1]) * this.tileset.height, this.tileset.height * 5, this.tileset.width * 5, this.player.position[0] + this.player.hitBox[0], this.player.position[1] + this.player.hitBox[1], this.player.hitBox[2] - this.player.hitBox[0], this.player.hitBox[3] - this.player.hitBox[1])) {
               obj[3] = 1;
            }
            break;
         case 10:
            // obj[3] and obj[4] give the area's width and height in tiles. Entering it sets
            // triggered and removes it, so it fires once.
            if (this.player.moved && GameCanvas.hitTest(this.anchor[0] - this.cameraOffset[0] + (obj[1] - this.tileOrigin[0]) * this.tileset.width, this.anchor[1] - this.cameraOffset[1] + (obj[2] - this.tileOrigin[1]) * this.tileset.height, this.tileset.width * obj[3], this.tileset.height * obj[4], this.player.position[0] + this.player.hitBox[0], this.player.position[1] + this.player.hitBox[1], this.player.hitBox[2] - this.player.hitBox[0], this.player.hitBox[3] - this.player.hitBox[1])) {
               this.triggered = true;
               if (this.interactables.contains(obj)) {
                  this.interactables.removeElement(obj);
                  --this.interactableCount;
               }
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Only effects within 32 pixels of the screen advance, so an effect that scrolls out of view
    * pauses until it comes back. Slot 3 is a timer, slot 4 is a frame or a value, and slot 5
    * becomes 1 when the effect ends.
    */
   private void updateEffects() {
      for(int index = 0; index < this.effectCount; ++index) {
         int[] effect;
         if ((effect = (int[])this.effects.elementAt(index))[1] >= -32 && effect[1] <= GameCanvas.width && effect[2] >= -32 && effect[2] <= GameCanvas.height) {
            switch(effect[0]) {
            case 0:
               // Frame animation: a frame stays while the timer is at or below its delay. With
               // delays of 2 the timer counts 1, 2, 3 before the frame changes, so the appear
               // effect lasts 9 ticks.
               ++effect[3];
               if (effect[3] > this.appearSprite.frameDelays[effect[4]]) {
                  ++effect[4];
                  effect[3] = 0;
               }

               if (effect[4] >= this.appearSprite.frameDelays.length) {
                  effect[5] = 1;
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
               // Number and miss effects rise one pixel per tick for 8 ticks.
               if (effect[3] < 8) {
                  ++effect[3];
                  --effect[2];
               } else {
                  effect[5] = 1;
               }
               break;
            case 5:
               // The level-up effect rises for 16 ticks and switches between frames 0 and 1 on
               // every tick to blink.
               if (effect[3] < 16) {
                  ++effect[3];
                  --effect[2];
                  if (effect[4] == 0) {
                     effect[4] = 1;
                  } else {
                     effect[4] = 0;
                  }
               } else {
                  effect[5] = 1;
               }
               break;
            case 6:
               ++effect[3];
               if (effect[3] > this.boomSprite.frameDelays[effect[4]]) {
                  ++effect[4];
                  effect[3] = 0;
               }

               if (effect[4] >= this.boomSprite.frameDelays.length) {
                  effect[5] = 1;
               }
               break;
            case 7:
               if (effect[3] < 8) {
                  ++effect[3];
                  --effect[2];
               } else {
                  effect[5] = 1;
               }
            }

            if (effect[5] == 1 && this.effects.contains(effect)) {
               this.effects.removeElement(effect);
               --this.effectCount;
               if (index > 0) {
                  --index;
               }
            }
         }
      }

   }

   private void updatePickups() {
      // pendingEvent: pickup kind, value, index in pickups
      if (GameCanvas.keyAction == 8 && this.pendingEvent != null) {
         // Collection happens one step after contact, once keyAction is 8. The stored index stays
         // valid because other code only appends to pickups.
         this.pickups.removeElementAt(this.pendingEvent[2]);
         --this.pickupCount;
         switch(this.pendingEvent[0]) {
         case 0:
            // Kind 0 adds the stored amount to gold, and kinds 1 to 6 go to player.addItem as the
            // kind and the value. Other kinds are removed without effect.
            GameScreen.gold += this.pendingEvent[1];
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            this.player.addItem((byte)this.pendingEvent[0], (byte)this.pendingEvent[1]);
            break;
         default:
            break;
         }

         this.pendingEvent = null;
      } else {
         if (this.player.moved) {
            for(int index = 0; index < this.pickupCount; ++index) {
               int[] pickup;
               // Door entries, kind 10, are skipped. The test is the player's 20 by 32 body
               // against the pickup's 15 by 15 area, and only the first match is recorded.
               if ((pickup = (int[])this.pickups.elementAt(index))[0] != 10 && pickup[1] >= -32 && pickup[1] <= GameCanvas.width && pickup[2] >= -32 && pickup[2] <= GameCanvas.height && GameCanvas.hitTest(this.player.position[0], this.player.position[1], 20, 32, pickup[1], pickup[2], 15, 15)) {
                  this.pendingEvent = new int[]{pickup[0], pickup[4], index};
                  return;
               }
            }
         }

      }
   }

   /**
    * Only enemies within 32 pixels of the screen act. States that finish fall through to the end
    * of the loop, where the enemy goes back to chasing.
    */
   private void updateEnemies() {
      for(int index = 0; index < this.enemyCount; ++index) {
         int[] enemy = (int[])this.enemies.elementAt(index);
         if (enemy[1] < -32 || enemy[1] > GameCanvas.width || enemy[2] < -32 || enemy[2] > GameCanvas.height) {
            continue;
         }

         // states: 0 appearing, 1 chasing, 2 attacking, 3 resting, 4 hit
         switch(enemy[7]) {
         case 0:
            // Appearing lasts 16 ticks, and drawEnemies blinks the enemy during that time.
            if (enemy[3] < 16) {
               ++enemy[3];
               continue;
            }

            enemy[3] = 0;
            enemy[7] = 1;
            continue;
         case 1:
            // The timer cycles 0 to 16 while chasing. Every tick that is a multiple of 4 chooses a
            // direction and tests for an attack.
            if (enemy[3] < 16) {
               ++enemy[3];
            } else {
               enemy[3] = 0;
            }

            // dx and dy run from the enemy's centre to the player's centre, using the player's 20
            // by 32 body. A positive dx means the enemy is to the right of the player.
            int dx = enemy[1] + this.enemySprites[enemy[0]].width / 2 - this.player.position[0] - 10;
            int dy = enemy[2] + this.enemySprites[enemy[0]].height / 2 - this.player.position[1] - 16;
            if (enemy[3] % 4 == 0) {
               // The enemy chases along the larger distance. Being to the right or below the
               // player makes it head left or up.
               if (Math.abs(dx) > Math.abs(dy)) {
                  if (dx > 0) {
                     enemy[4] = GameScreen.dirLeft;
                  } else {
                     enemy[4] = GameScreen.dirRight;
                  }
               } else if (dy > 0) {
                  enemy[4] = GameScreen.dirUp;
               } else {
                  enemy[4] = GameScreen.dirDown;
               }
            }

            try {
               switch(enemy[4]) {
               case 0:
                  // The preferred step is tried first, then a sideways step toward the player.
                  // Each step needs the tile at the moved centre to have flag 0, no current
                  // overlap with the player, and the camera bounds check written in the condition.
                  // The step length is the enemy's column 2.
                  if (this.cameraOffset[1] + GameCanvas.height + this.enemyStats[enemy[8]][2] < this.mapPixelSize[1] && this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + enemy[1] + this.enemySprites[enemy[0]].width / 2) / this.tileset.width, (this.cameraOffset[1] + enemy[2] + this.enemySprites[enemy[0]].height / 2 + this.enemyStats[enemy[8]][2]) / this.tileset.height) - 1) == 0 && !GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[2] += this.enemyStats[enemy[8]][2];
                  } else if (dx > 0 && this.cameraOffset[0] - this.enemyStats[enemy[8]][2] > 0 && this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + enemy[1] + this.enemySprites[enemy[0]].width / 2 - this.enemyStats[enemy[8]][2]) / this.tileset.width, (this.cameraOffset[1] + enemy[2] + this.enemySprites[enemy[0]].height / 2) / this.tileset.height) - 1) == 0 && !GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[1] -= this.enemyStats[enemy[8]][2];
                  } else if (dx < 0 && this.cameraOffset[0] + GameCanvas.width + this.enemyStats[enemy[8]][2] < this.mapPixelSize[0] && this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + enemy[1] + this.enemySprites[enemy[0]].width / 2 + this.enemyStats[enemy[8]][2]) / this.tileset.width, (this.cameraOffset[1] + enemy[2] + this.enemySprites[enemy[0]].height / 2) / this.tileset.height) - 1) == 0 && !GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[1] += this.enemyStats[enemy[8]][2];
                  }
                  break;
               case 1:
                  if (this.cameraOffset[1] - this.enemyStats[enemy[8]][2] > 0 && this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + enemy[1] + this.enemySprites[enemy[0]].width / 2) / this.tileset.width, (this.cameraOffset[1] + enemy[2] + this.enemySprites[enemy[0]].height / 2 - this.enemyStats[enemy[8]][2]) / this.tileset.height) - 1) == 0 && !GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[2] -= this.enemyStats[enemy[8]][2];
                  } else if (dx > 0 && this.cameraOffset[0] - this.enemyStats[enemy[8]][2] > 0 && this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + enemy[1] + this.enemySprites[enemy[0]].width / 2 - this.enemyStats[enemy[8]][2]) / this.tileset.width, (this.cameraOffset[1] + enemy[2] + this.enemySprites[enemy[0]].height / 2) / this.tileset.height) - 1) == 0 && !GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[1] -= this.enemyStats[enemy[8]][2];
                  } else if (dx < 0 && this.cameraOffset[0] + GameCanvas.width + this.enemyStats[enemy[8]][2] < this.mapPixelSize[0] && this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + enemy[1] + this.enemySprites[enemy[0]].width / 2 + this.enemyStats[enemy[8]][2]) / this.tileset.width, (this.cameraOffset[1] + enemy[2] + this.enemySprites[enemy[0]].height / 2) / this.tileset.height) - 1) == 0 && !GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[1] += this.enemyStats[enemy[8]][2];
                  }
                  break;
               case 2:
                  if (this.cameraOffset[0] - this.enemyStats[enemy[8]][2] > 0 && this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + enemy[1] + this.enemySprites[enemy[0]].width / 2 - this.enemyStats[enemy[8]][2]) / this.tileset.width, (this.cameraOffset[1] + enemy[2] + this.enemySprites[enemy[0]].height / 2) / this.tileset.height) - 1) == 0 && !GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[1] -= this.enemyStats[enemy[8]][2];
                  } else if (dy < 0 && this.cameraOffset[1] + GameCanvas.height + this.enemyStats[enemy[8]][2] < this.mapPixelSize[1] && this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + enemy[1] + this.enemySprites[enemy[0]].width / 2) / this.tileset.width, (this.cameraOffset[1] + enemy[2] + this.enemySprites[enemy[0]].height / 2 + this.enemyStats[enemy[8]][2]) / this.tileset.height) - 1) == 0 && !GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[2] += this.enemyStats[enemy[8]][2];
                  } else if (dy > 0 && this.cameraOffset[1] - this.enemyStats[enemy[8]][2] > 0 && this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + enemy[1] + this.enemySprites[enemy[0]].width / 2) / this.tileset.width, (this.cameraOffset[1] + enemy[2] + this.enemySprites[enemy[0]].height / 2 - this.enemyStats[enemy[8]][2]) / this.tileset.height) - 1) == 0 && !GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[2] -= this.enemyStats[enemy[8]][2];
                  }
                  break;
               case 3:
                  if (this.cameraOffset[0] + GameCanvas.width + this.enemyStats[enemy[8]][2] < this.mapPixelSize[0] && this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + enemy[1] + this.enemySprites[enemy[0]].width / 2 + this.enemyStats[enemy[8]][2]) / this.tileset.width, (this.cameraOffset[1] + enemy[2] + this.enemySprites[enemy[0]].height / 2) / this.tileset.height) - 1) == 0 && !GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[1] += this.enemyStats[enemy[8]][2];
                  } else if (dy < 0 && this.cameraOffset[1] + GameCanvas.height + this.enemyStats[enemy[8]][2] < this.mapPixelSize[1] && this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + enemy[1] + this.enemySprites[enemy[0]].width / 2) / this.tileset.width, (this.cameraOffset[1] + enemy[2] + this.enemySprites[enemy[0]].height / 2 + this.enemyStats[enemy[8]][2]) / this.tileset.height) - 1) == 0 && !GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[2] += this.enemyStats[enemy[8]][2];
                  } else if (dy > 0 && this.cameraOffset[1] - this.enemyStats[enemy[8]][2] > 0 && this.tileset.tileFlag(this.tileAt(0, (this.cameraOffset[0] + enemy[1] + this.enemySprites[enemy[0]].width / 2) / this.tileset.width, (this.cameraOffset[1] + enemy[2] + this.enemySprites[enemy[0]].height / 2 - this.enemyStats[enemy[8]][2]) / this.tileset.height) - 1) == 0 && !GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[2] -= this.enemyStats[enemy[8]][2];
                  }
               }
            } catch (ArrayIndexOutOfBoundsException ex) {
               // An index error during the tile tests is printed and the enemy stays where it is
               // for this tick.
               System.out.println("here1:");
               ex.printStackTrace();
            }

            // The walk frame moves through 0, 1, 2 on odd ticks while chasing.
            if (enemy[3] % 2 == 1 && enemy[7] == 1) {
               if (enemy[5] < 2) {
                  ++enemy[5];
               } else {
                  enemy[5] = 0;
               }
            }

            // start an attack when the player is just ahead
            if (enemy[3] % 4 == 0) {
               switch(enemy[4]) {
               case 0:
                  // The enemy's rectangle is pushed 6 pixels in its facing direction, and
                  // overlapping the player starts an attack with the timer reset.
                  if (GameCanvas.hitTest(enemy[1], enemy[2] + 6, this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[7] = 2;
                     enemy[3] = 0;
                  }
                  break;
               case 1:
                  if (GameCanvas.hitTest(enemy[1], enemy[2] - 6, this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[7] = 2;
                     enemy[3] = 0;
                  }
                  break;
               case 2:
                  if (GameCanvas.hitTest(enemy[1] - 6, enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[7] = 2;
                     enemy[3] = 0;
                  }
                  break;
               case 3:
                  if (GameCanvas.hitTest(enemy[1] + 6, enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
                     enemy[7] = 2;
                     enemy[3] = 0;
                  }
               }
            }
            continue;
         case 2:
            // wind up, lunge, step back
            ++enemy[3];
            // After the timer increments it pulls back 3 pixels on tick 1, lunges 4 pixels on
            // ticks 2 to 4 and returns 2 pixels on ticks 5 to 7. That leaves it 3 pixels further
            // forward, and on tick 8 it rests.
            if (enemy[3] < 2) {
               switch(enemy[4]) {
               case 0:
                  enemy[2] -= 3;
                  break;
               case 1:
                  enemy[2] += 3;
                  break;
               case 2:
                  enemy[1] += 3;
                  break;
               case 3:
                  enemy[1] -= 3;
               }
            } else if (enemy[3] < 5) {
               switch(enemy[4]) {
               case 0:
                  enemy[2] += 4;
                  break;
               case 1:
                  enemy[2] -= 4;
                  break;
               case 2:
                  enemy[1] -= 4;
                  break;
               case 3:
                  enemy[1] += 4;
               }
            } else if (enemy[3] < 8) {
               switch(enemy[4]) {
               case 0:
                  enemy[2] -= 2;
                  break;
               case 1:
                  enemy[2] += 2;
                  break;
               case 2:
                  enemy[1] += 2;
                  break;
               case 3:
                  enemy[1] -= 2;
               }
            } else {
               enemy[3] = 0;
               enemy[7] = 3;
            }

            // Damage can land only on tick 6 and only when player.state is 0. The enemy then rests
            // at once with its timer still at 6, so that rest lasts 10 ticks instead of 16.
            if (enemy[3] == 6 && this.player.state == 0 && GameCanvas.hitTest(enemy[1], enemy[2], this.enemySprites[enemy[0]].width, this.enemySprites[enemy[0]].height, this.player.position[0], this.player.position[1], 20, 32)) {
               this.player.takeDamage(this.enemyStats[enemy[8]][0], enemy[4]);
               enemy[7] = 3;
            }
            continue;
         case 3:
            // Resting counts to 16, then breaks out to chasing with the timer reset.
            if (enemy[3] < 16) {
               ++enemy[3];
               continue;
            }

            enemy[3] = 0;
            break;
         case 4:
            // knocked back away from the player
            if (enemy[3] < 4) {
               ++enemy[3];
               dx = enemy[1] + this.enemySprites[enemy[0]].width / 2 - this.player.position[0] - 10;
               dy = enemy[2] + this.enemySprites[enemy[0]].height / 2 - this.player.position[1] - 16;
               if (Math.abs(dx) > Math.abs(dy)) {
                  if (dx > 0) {
                     enemy[1] += 3;
                  } else {
                     enemy[1] -= 3;
                  }
               } else if (dy > 0) {
                  enemy[2] += 3;
               } else {
                  enemy[2] -= 3;
               }
               continue;
            }

            ++enemy[3];
            if (enemy[3] == 12) {
               enemy[3] = 0;
               // At zero hp or below it explodes, gives its column 5 as experience shown as a
               // number, and with a chance of 30 drops loot. Loot type 0 is gold from 0 to 199
               // times the player's level, type 1 drops nothing, and types 2 to 6 drop an item
               // index from 0 to level - 1. A surviving enemy goes back to chasing.
               if (enemy[6] <= 0) {
                  this.addEffect(6, enemy[1], enemy[2], 0);
                  this.player.gainExp(this.enemyStats[enemy[8]][5]);
                  this.addEffect(4, enemy[1] + 16, enemy[2] + 15, this.enemyStats[enemy[8]][5]);
                  if (GameCanvas.chance(30)) {
                     int lootType;
                     if ((lootType = (GameCanvas.random.nextInt() >>> 1) % 7) == 0) {
                        int amount = (GameCanvas.random.nextInt() >>> 1) % 200 * this.player.level;
                        this.addPickup(0, enemy[1] + 2, enemy[2] + 15, amount);
                     } else if (lootType != 1) {
                        int amount = (GameCanvas.random.nextInt() >>> 1) % this.player.level;
                        this.addPickup(lootType, enemy[1] + 2, enemy[2] + 15, amount);
                     }

                     this.addEffect(0, enemy[1] + 2, enemy[2] + 15, 0);
                  }

                  if (this.enemies.contains(enemy)) {
                     this.enemies.removeElement(enemy);
                     --this.enemyCount;
                  }
                  continue;
               }
               break;
            }
            continue;
         default:
            continue;
         }

         enemy[7] = 1;
      }

   }

   /**
    * Adds an effect with its timer and finished flag at 0. value goes in slot 4, where it is the
    * starting frame for sprite effects and the shown number for number effects.
    */
   public final void addEffect(int kind, int x, int y, int value) {
      int[] entry = new int[6];
      entry[0] = kind;
      entry[1] = x;
      entry[2] = y;
      entry[4] = value;
      this.effects.addElement(entry);
      ++this.effectCount;
   }

   /**
    * Stores the kind, tile position and two kind-specific values. updateInteractables reads the
    * values as size, action or packed positions depending on the kind.
    */
   public final void addInteractable(int kind, int col, int row, int param1, int param2) {
      this.interactables.addElement(new int[]{kind, col, row, param1, param2});
      ++this.interactableCount;
   }

   public final void addPickup(int kind, int x, int y, int value) {
      // doors are placed by tile, everything else by screen position
      if (kind == 10) {
         // The tile is converted to a screen position with the same formula as the interactables,
         // so the door sits on its tile.
         int screenX = this.anchor[0] - this.cameraOffset[0] + (x - this.tileOrigin[0]) * this.tileset.width;
         int screenY = this.anchor[1] - this.cameraOffset[1] + (y - this.tileOrigin[1]) * this.tileset.height;
         int[] entry = new int[5];
         entry[0] = kind;
         entry[1] = screenX;
         entry[2] = screenY;
         entry[4] = value;
         this.pickups.addElement(entry);
      } else {
         // Other kinds are taken as screen pixels, like the enemy positions they are dropped from.
         int[] entry = new int[5];
         entry[0] = kind;
         entry[1] = x;
         entry[2] = y;
         entry[4] = value;
         this.pickups.addElement(entry);
      }

      ++this.pickupCount;
   }

   /**
    * A new enemy starts in state 0 (appearing) with timer 0, walk frame 0 and hp from its type's
    * column 4. slot picks the sprite and type picks the stats, so the two should match
    * ambushTypes.
    */
   private void addEnemy(int slot, int x, int y, int direction, int type) {
      int[] entry = new int[9];
      entry[0] = slot;
      entry[1] = x;
      entry[2] = y;
      entry[4] = direction;
      entry[6] = this.enemyStats[type][4];
      entry[8] = type;
      this.enemies.addElement(entry);
      ++this.enemyCount;
   }

   /**
    * Draws five NPCs at fixed map tiles, (9, 2) and (2, 11), (6, 11), (13, 11), (17, 11), each
    * only when within 32 pixels of the screen. The small pixel offsets align frames 0 to 3 of
    * npcSprite with their tiles.
    */
   private void drawNpcs(Graphics graphics) {
      int x;
      int y;
      if ((x = this.anchor[0] - this.cameraOffset[0] + (9 - this.tileOrigin[0]) * this.tileset.width) > -32 && x < GameCanvas.width && (y = this.anchor[1] - this.cameraOffset[1] + (2 - this.tileOrigin[1]) * this.tileset.height) > -32 && y < GameCanvas.height) {
         graphics.drawImage(this.npcImage, x, y, 20);
      }

      if ((x = this.anchor[0] - this.cameraOffset[0] + (2 - this.tileOrigin[0]) * this.tileset.width) > -32 && x < GameCanvas.width && (y = this.anchor[1] - this.cameraOffset[1] + (11 - this.tileOrigin[1]) * this.tileset.height) > -32 && y < GameCanvas.height) {
         this.npcSprite.draw(graphics, 0, x - 3, y - 5);
      }

      if ((x = this.anchor[0] - this.cameraOffset[0] + (6 - this.tileOrigin[0]) * this.tileset.width) > -32 && x < GameCanvas.width && (y = this.anchor[1] - this.cameraOffset[1] + (11 - this.tileOrigin[1]) * this.tileset.height) > -32 && y < GameCanvas.height) {
         this.npcSprite.draw(graphics, 1, x - 4, y - 8);
      }

      if ((x = this.anchor[0] - this.cameraOffset[0] + (13 - this.tileOrigin[0]) * this.tileset.width) > -32 && x < GameCanvas.width && (y = this.anchor[1] - this.cameraOffset[1] + (11 - this.tileOrigin[1]) * this.tileset.height) > -32 && y < GameCanvas.height) {
         this.npcSprite.draw(graphics, 2, x - 4, y - 5);
      }

      if ((x = this.anchor[0] - this.cameraOffset[0] + (17 - this.tileOrigin[0]) * this.tileset.width) > -32 && x < GameCanvas.width && (y = this.anchor[1] - this.cameraOffset[1] + (11 - this.tileOrigin[1]) * this.tileset.height) > -32 && y < GameCanvas.height) {
         this.npcSprite.draw(graphics, 3, x - 4, y - 8);
      }

   }

   /**
    * Kind 0 uses the appear sprite, kinds 1 to 4 use one of the player's number drawers with slot
    * 4 as the value, kind 5 is the level-up sprite, kind 6 the burst and kind 7 the miss image.
    */
   private void drawEffects(Graphics graphics) {
      for(int index = 0; index < this.effectCount; ++index) {
         int[] effect;
         if ((effect = (int[])this.effects.elementAt(index))[1] >= -32 && effect[1] <= GameCanvas.width && effect[2] >= -32 && effect[2] <= GameCanvas.height) {
            switch(effect[0]) {
            case 0:
               this.appearSprite.draw(graphics, effect[4], effect[1], effect[2]);
               break;
            case 1:
               this.player.drawNumber(graphics, effect[4], effect[1], effect[2]);
               break;
            case 2:
               this.player.drawNumberWithFont2(graphics, effect[4], effect[1], effect[2]);
               break;
            case 3:
               this.player.drawNumberWithFont3(graphics, effect[4], effect[1], effect[2]);
               break;
            case 4:
               this.player.drawNumberWithIcon(graphics, effect[4], effect[1], effect[2]);
               break;
            case 5:
               this.levelUpSprite.draw(graphics, effect[4], effect[1], effect[2]);
               break;
            case 6:
               this.boomSprite.draw(graphics, effect[4], effect[1], effect[2]);
               break;
            case 7:
               graphics.drawImage(this.missImage, effect[1], effect[2], 20);
            }
         }
      }

   }

   /**
    * The frame is the direction's base frame times 3, plus the walk frame while chasing or
    * attacking. Appearing, resting and hit enemies use the base frame only.
    */
   private void drawEnemies(Graphics graphics) {
      for(int index = 0; index < this.enemyCount; ++index) {
         int[] enemy;
         if ((enemy = (int[])this.enemies.elementAt(index))[1] >= -32 && enemy[1] <= GameCanvas.width && enemy[2] >= -32 && enemy[2] <= GameCanvas.height) {
            switch(enemy[7]) {
            case 0:
               // Appearing enemies are drawn on even ticks only, which makes them blink.
               if (enemy[3] % 2 == 0) {
                  if (enemy[8] < 11) {
                     this.enemySprites[enemy[0]].draw(graphics, this.frameOffsets[0][enemy[4]] * 3, enemy[1], enemy[2]);
                  } else {
                     this.enemySprites[enemy[0]].draw(graphics, this.frameOffsets[1][enemy[4]] * 3, enemy[1], enemy[2]);
                  }
               }
               break;
            case 1:
               if (enemy[8] < 11) {
                  this.enemySprites[enemy[0]].draw(graphics, this.frameOffsets[0][enemy[4]] * 3 + enemy[5], enemy[1], enemy[2]);
               } else {
                  this.enemySprites[enemy[0]].draw(graphics, this.frameOffsets[1][enemy[4]] * 3 + enemy[5], enemy[1], enemy[2]);
               }
               break;
            case 2:
               if (enemy[8] < 11) {
                  this.enemySprites[enemy[0]].draw(graphics, this.frameOffsets[0][enemy[4]] * 3 + enemy[5], enemy[1], enemy[2]);
               } else {
                  this.enemySprites[enemy[0]].draw(graphics, this.frameOffsets[1][enemy[4]] * 3 + enemy[5], enemy[1], enemy[2]);
               }
               break;
            case 3:
               if (enemy[8] < 11) {
                  this.enemySprites[enemy[0]].draw(graphics, this.frameOffsets[0][enemy[4]] * 3, enemy[1], enemy[2]);
               } else {
                  this.enemySprites[enemy[0]].draw(graphics, this.frameOffsets[1][enemy[4]] * 3, enemy[1], enemy[2]);
               }
               break;
            case 4:
               // blinks while recovering from a hit
               if (enemy[3] % 2 == 0 || enemy[3] < 4) {
                  if (enemy[8] < 11) {
                     this.enemySprites[enemy[0]].draw(graphics, this.frameOffsets[0][enemy[4]] * 3, enemy[1], enemy[2]);
                  } else {
                     this.enemySprites[enemy[0]].draw(graphics, this.frameOffsets[1][enemy[4]] * 3, enemy[1], enemy[2]);
                  }
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Kind 0 draws the money image, kinds 2 to 6 draw icon frame slot 4 from the player's matching
    * icon set, and kind 10 draws the door. Kind 1 and other kinds are not drawn.
    */
   private void drawPickups(Graphics graphics) {
      for(int index = 0; index < this.pickupCount; ++index) {
         int[] pickup;
         if ((pickup = (int[])this.pickups.elementAt(index))[1] >= -32 && pickup[1] <= GameCanvas.width && pickup[2] >= -32 && pickup[2] <= GameCanvas.height) {
            switch(pickup[0]) {
            case 0:
               graphics.drawImage(this.player.moneyImage, pickup[1], pickup[2], 20);
               break;
            case 2:
               this.player.armorIcons.draw(graphics, pickup[4], pickup[1], pickup[2]);
               break;
            case 3:
               this.player.swordIcons.draw(graphics, pickup[4], pickup[1], pickup[2]);
               break;
            case 4:
               this.player.shieldIcons.draw(graphics, pickup[4], pickup[1], pickup[2]);
               break;
            case 5:
               this.player.headIcons.draw(graphics, pickup[4], pickup[1], pickup[2]);
               break;
            case 6:
               this.player.itemIcons.draw(graphics, pickup[4], pickup[1], pickup[2]);
               break;
            case 10:
               graphics.drawImage(this.doorImage, pickup[1], pickup[2], 20);
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Anchor 33 is HCENTER|BOTTOM, so the label sits centred on the bottom edge of the screen. Gold
    * shows the money word with the amount, kinds 2 to 6 show the name at the stored index, and
    * kind 1 shows nothing.
    */
   private void drawPickupLabel(Graphics graphics) {
      switch(this.pendingEvent[0]) {
      case 0:
         graphics.drawString("金钱" + this.pendingEvent[1], GameCanvas.width / 2, GameCanvas.height, 33);
         return;
      case 1:
         return;
      case 2:
         graphics.drawString(this.player.armorNames[this.pendingEvent[1]], GameCanvas.width / 2, GameCanvas.height, 33);
         return;
      case 3:
         graphics.drawString(this.player.swordNames[this.pendingEvent[1]], GameCanvas.width / 2, GameCanvas.height, 33);
         return;
      case 4:
         graphics.drawString(this.player.shieldNames[this.pendingEvent[1]], GameCanvas.width / 2, GameCanvas.height, 33);
         return;
      case 5:
         graphics.drawString(this.player.helmetNames[this.pendingEvent[1]], GameCanvas.width / 2, GameCanvas.height, 33);
         return;
      case 6:
         graphics.drawString(this.player.itemNames[this.pendingEvent[1]], GameCanvas.width / 2, GameCanvas.height, 33);
         break;
      default:
         break;
      }
   }
}
