/*
 * Holds the player's state and everything the player owns: position and facing, a tick-driven
 * state for walking, swinging, being pushed back and lying down, the derived attack and defense, a
 * 30-slot inventory, the shop and stat screens, and one save record. Each tick update() runs
 * readInput(), lands a swing's hit on the stage, and plays out the push-back that takeDamage(int,
 * int) starts. Walking scrolls the stage instead of moving the player. The menu handlers read
 * GameCanvas.keyAction and change shared fields such as cursorSlot, cursorIndex, holding, heldItem
 * and inventory, and the draw methods show whatever the last handler call left. saveGame(String)
 * and loadGame(String) write and read one fixed field order in record 1, and loadGame sets up a
 * new character when no record can be read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every sprite and image field starts null and is filled only by loadSprite(int). The draw methods
 * use these fields without null checks, so each asset a screen draws must be loaded before that
 * screen is painted.
 */
public final class GameScreen {

   public GameCanvas view;
   public Sprite playerRun;
   public Sprite playerAttack;
   public Sprite playerDead;
   /**
    * These are digit sheets for drawNumber, drawNumberWithFont2 and drawNumberWithFont3, whose
    * digits are frames 0 to 9. numberFont1 also supplies frames 10 and 13 to 16, which the HUD,
    * the shop, the stat screen and the price tag draw as separate marks.
    */
   public Sprite numberFont1;
   public Sprite numberFont2;
   public Sprite numberFont3;
   public Sprite hpSpFont;
   public Sprite equipIcons;
   public Sprite abilityIcons;
   public Sprite otherIcons;
   public Sprite skillIcons;
   public Sprite ballIcon;
   public Sprite runSword;
   public Sprite attackSword;
   public Sprite swordGuard1;
   public Sprite swordGuard2;
   public Image dropImage;
   public Image deskImage;
   public Sprite handIcon;
   public Image moneyImage;
   public Sprite armorIcons;
   public Sprite swordIcons;
   public Sprite shieldIcons;
   public Sprite headIcons;
   public Sprite itemIcons;
   public final byte[][] runFrames;
   public final byte[][] attackFrames;
   public final byte[][] hitRects;
   public final byte[][] runSwordOffsets;
   public final byte[][] attackSwordOffsets;
   public final byte[][] playerOffsets;
   /**
    * Holds [x, y], the point where the player sprite is drawn. Within this class only
    * enterRoom(int) assigns it. Walking and push-back call stage.scrollBy, and they ask
    * stage.canMoveTo about this point shifted by moveStep.
    */
   public int[] position;
   /**
    * Pixels per walking step and per push-back step. A hit pushes for three ticks, which is 12
    * pixels at the value 4 when nothing blocks the way.
    */
   public int moveStep;
   /**
    * Passed with every move check to stage.canMoveTo. Its first two values also offset, from
    * position, the spot where a dropped inventory item is placed.
    */
   public int[] hitBox;
   /**
    * Direction codes 0 to 3. They serve as facing and as the first index into runFrames,
    * attackFrames and hitRects. They are static but nothing in this class assigns them after
    * start-up.
    */
   public static int dirDown = 0;
   public static int dirUp = 1;
   public static int dirLeft = 2;
   public static int dirRight = 3;
   public LevelMap stage;
   /**
    * Walk frames run 0 to 3 and swing frames 0 to 2. readInput() advances it, and
    * drawBattle(Graphics) combines it with facing to index the frame and offset tables, so a value
    * past a row's length would overrun those tables.
    */
   public int animFrame;
   /**
    * Holds one of the dir codes. While the player is hurt it is the opposite of the hit's
    * direction, because takeDamage(int, int) sets it that way for the push-back.
    */
   public int facing;
   /**
    * readInput() clears it on every tick that has no swing in progress and sets it only when a
    * step was actually taken. It therefore stays false on ticks where the player only turned or
    * walked into something blocked.
    */
   public boolean moved;
   /**
    * Set when a swing starts and cleared by readInput() after frame 2. While it is true, movement
    * input is ignored.
    */
   public boolean attacking;
   /**
    * True while an inventory or shop item is picked up. The preview, the navigation, the confirm
    * handling and the drawing all branch on it.
    */
   public boolean holding = false;
   /**
    * A fresh copy of the picked-up [kind, index] pair, not the slot's own array. The equip code
    * can therefore still read the moved item after the swap has rewritten both slots.
    */
   public byte[] heldItem;
   /**
    * The inventory slot, 0 to 29, that the held item came from, or -1 once a confirm ends the
    * hold.
    */
   public int heldSlot;
   /**
    * The shop node the held item came from. Below 25 it is a bag slot; 25 to 33 is a stock node,
    * whose entry is shopItems[shopHeldSlot - 25]. It is -1 after a confirm.
    */
   public int shopHeldSlot;
   public int cursorSlot;
   /**
    * The stat screen row. Rows 0 to 3 are strength, vitality, dexterity and spirit, and rows 4 to
    * 6 are the sword, armor and shield skills. handleStatInput() keeps it within 0 to 6, which
    * also indexes statDescriptions.
    */
   public int menuRow;
   public int cursorIndex;
   /**
    * A tick counter shared by the push-back, the down state and the blinking in drawBattle,
    * drawShop and drawInventory. tickTimer() cycles it through 0 to 30.
    */
   public int timer;
   /**
    * Room 0 forbids starting a swing in readInput(). Every other value allows it.
    */
   public int roomId;
   public int hp;
   public int maxHp;
   public int level;
   /**
    * Static, so every instance shares one purse. It is saved in the record. Buying subtracts the
    * full list price, and selling adds half of it, rounded down.
    */
   public static int gold;
   public int exp;
   /**
    * Holds the real attack value as computed by updateStats(). The shop and inventory previews
    * compare swordAttack against it to choose a digit font.
    */
   public int attack;
   /**
    * A preview only: strength plus the power of the sword under the cursor or in hand. It is never
    * fed back into attack; it only decides which font draws the attack line.
    */
   public int swordAttack;
   public int swordBonus;
   public int extraStat;
   public int defense;
   /**
    * A preview only: the defense the player would have with the helmet, armor or shield under the
    * cursor or in hand swapped in. It is compared with defense to choose a font.
    */
   public int armorDefense;
   /**
    * The power of the equipped helmet, armor and shield. Each is refreshed when an equip slot
    * gains or loses an item, and updateStats() adds all three into defense.
    */
   public int helmetBonus;
   public int armorBonus;
   public int shieldBonus;
   /**
    * Added into defense together with the gear bonuses. It is set to 0 whenever an item leaves
    * equip slot 27.
    */
   public int baseDefense;
   public int strength;
   /**
    * The pending fields hold points assigned on the stat screen but not yet applied. drawStats
    * shows stat plus pending. Confirm adds them into the stat, and cancel returns them to
    * statPoints or skillPoints.
    */
   public int strengthPending;
   public int attackBase;
   public int vitality;
   public int vitalityPending;
   public int agilityBase;
   public int dexterity;
   public int dexterityPending;
   public int spiritBonus;
   public int spirit;
   public int spiritPending;
   public int reserved1;
   /**
    * Unspent points for the four stats. gainExp(int) adds five per level.
    */
   public int statPoints;
   /**
    * Unspent points for the three skills. gainExp(int) adds one per level.
    */
   public int skillPoints;
   /**
    * Skill levels reach at most 5 through the stat screen. At 5 the skill's factor in
    * updateStats() rises from 1 to 2.
    */
   public int swordSkill;
   public int swordSkillPending;
   public int armorSkill;
   public int armorSkillPending;
   public int shieldSkill;
   public int shieldSkillPending;
   /**
    * Thirty [kind, index] slots. Slots 0 to 24 are the bag; 25 is the sword, 26 the helmet, 27
    * kind 1, 28 the armor and 29 the shield. Kind 0 marks an empty slot. Kinds 2 armor, 3 sword, 4
    * shield, 5 helmet and 6 usable item select the name, power, price and icon tables, and the
    * index selects the entry within them.
    */
   public byte[][] inventory;
   /**
    * The experience needed for the next level. It starts at 30 in a new game, and gainExp(int)
    * recomputes it after each level.
    */
   public int expToLevel;
   /**
    * Experience gathered toward the next level. The overflow past expToLevel carries over on a
    * level-up.
    */
   public int expProgress;
   public byte missBonus;
   /**
    * Static. It is written last in the save record and set to 1 for a new game.
    */
   public static int gameFlag;
   // Cursor navigation per slot: up, down, left, right targets, then x, y of the slot
   public final short[][] inventoryNodes;
   /**
    * Captions for inventory nodes 32 to 37, looked up as cursorSlot - 32.
    */
   public final String[] statNames;
   /**
    * Captions on the stat screen, one for each menuRow value from 0 to 6.
    */
   public final String[] statDescriptions;
   /**
    * Uses the same row layout as inventoryNodes: up, down, left and right targets, then x and y.
    * Nodes 0 to 24 are the bag, 25 to 33 a 3×3 stock grid, and 34 the sell spot below it.
    */
   public final short[][] shopNodes;
   /**
    * For each kind, the name, power and price tables share one index, which is the second byte of
    * an inventory slot or shop entry.
    */
   public final String[] swordNames;
   public final byte[] swordPower;
   public final int[] swordPrices;
   public final String[] armorNames;
   public final byte[] armorPower;
   public final int[] armorPrices;
   public final String[] helmetNames;
   public final byte[] helmetPower;
   public final int[] helmetPrices;
   public final String[] shieldNames;
   public final byte[] shieldPower;
   public final int[] shieldPrices;
   public final String[] itemNames;
   /**
    * These are buy prices. Selling pays half with integer division, so index 0, listed at 20,
    * sells for 10.
    */
   public final int[] itemPrices;
   /**
    * The stock of the open shop, built once per visit by handleShopInput(int). Stock node 25 + i
    * shows entry i. Nodes past the end of the list are empty cells.
    */
   public byte[][] shopItems;
   /**
    * False until the shop's stock and dialog have been set up. Leaving the shop with cancel sets
    * it back to false.
    */
   public boolean shopInit = false;
   /**
    * The player state that update() and drawBattle(Graphics) switch on. 0 is free to walk and
    * swing, 1 is hit and being pushed back, and 2 is down on the playerDead frames.
    */
   public int state;


   /**
    * Only allocates arrays and fills the constant tables. Stats and inventory contents are set by
    * loadGame(String), sprites by loadSprite(int), and position by enterRoom(int).
    */
   public GameScreen(GameCanvas view) {
      this.view = view;
      this.position = new int[2];
      this.moveStep = 4;
      // Its values go only to stage.canMoveTo, plus the first two as the drop offset in
      // handleInventoryInput().
      this.hitBox = new int[]{3, 20, 16, 31};
      this.inventory = new byte[30][2];
      // Walk frames for each facing. Each row alternates its first frame with the other two, as in
      // 0, 1, 0, 2. Row f starts at frame 3f, which is the frame drawBattle(Graphics) shows while
      // the player is hurt.
      this.runFrames = new byte[][]{{0, 1, 0, 2}, {3, 4, 3, 5}, {6, 7, 6, 8}, {9, 10, 9, 11}};
      // Swing frames for each facing. Row f plays frames 2f, 2f + 1, 2f, so the middle swing frame
      // is the only distinct one.
      this.attackFrames = new byte[][]{{0, 1, 0}, {2, 3, 2}, {4, 5, 4}, {6, 7, 6}};
      // One entry per facing. update() picks the entry by facing and hands it, with position, to
      // stage.applyPlayerAttack on the swing's hit frame.
      this.hitRects = new byte[][]{{-10, 31, 24, 16}, {9, -8, 24, 16}, {-20, 12, 16, 24}, {29, 12, 16, 24}};
      // Sixteen entries, four for each facing. An entry is read at facing × 4 + animFrame and
      // added to position to place the walking sword.
      this.runSwordOffsets = new byte[][]{{15, 22}, {11, 21}, {15, 22}, {16, 21}, {-4, 12}, {1, 8}, {-4, 12}, {-5, 12}, {-2, 24}, {-7, 16}, {-2, 24}, {2, 23}, {8, 21}, {15, 15}, {8, 21}, {6, 22}};
      this.attackSwordOffsets = new byte[][]{{19, 17}, {-7, 20}, {19, 17}, {-6, 6}, {13, -5}, {-6, 6}, {-2, 20}, {-6, 18}, {-2, 20}, {8, 19}, {20, 21}, {8, 19}};
      // The body offset during a swing, read at facing × 3 + animFrame. attackSwordOffsets at the
      // same index is added on top of it to place the sword. For facing right on frame 1, index 10
      // gives (8, 8).
      this.playerOffsets = new byte[][]{{-3, 4}, {-3, 12}, {-3, 4}, {0, 3}, {3, 4}, {0, 3}, {-3, 7}, {-8, 8}, {-3, 7}, {3, 7}, {8, 8}, {3, 7}};
      // A target of -1 means no move in that direction. Bag nodes 0 to 24 lie on a 16 px grid
      // starting at (100, 40). Nodes 25 to 30 sit around the equipment figure, 31 is the drop
      // spot, and 32 to 37 are the stat labels.
      this.inventoryNodes = new short[][]{{-1, 5, 26, 1, 100, 40}, {-1, 6, 0, 2, 116, 40}, {-1, 7, 1, 3, 132, 40}, {-1, 8, 2, 4, 148, 40}, {-1, 9, 3, -1, 164, 40}, {0, 10, 26, 6, 100, 56}, {1, 11, 5, 7, 116, 56}, {2, 12, 6, 8, 132, 56}, {3, 13, 7, 9, 148, 56}, {4, 14, 8, -1, 164, 56}, {5, 15, 28, 11, 100, 72}, {6, 16, 10, 12, 116, 72}, {7, 17, 11, 13, 132, 72}, {8, 18, 12, 14, 148, 72}, {9, 19, 13, -1, 164, 72}, {10, 20, 28, 16, 100, 88}, {11, 21, 15, 17, 116, 88}, {12, 22, 16, 18, 132, 88}, {13, 23, 17, 19, 148, 88}, {14, 24, 18, -1, 164, 88}, {15, 31, 29, 21, 100, 104}, {16, 31, 20, 22, 116, 104}, {17, 31, 21, 23, 132, 104}, {18, 31, 22, 24, 148, 104}, {19, 31, 23, -1, 164, 104}, {-1, 27, -1, 30, 23, 57}, {-1, 28, 30, 0, 68, 48}, {25, 32, -1, 30, 23, 96}, {26, 29, 30, 10, 78, 77}, {28, 32, 30, 20, 68, 107}, {26, 29, 25, 28, 48, 78}, {23, 35, -1, -1, 150, 128}, {27, 33, -1, 35, 18, 152}, {32, 34, -1, 36, 18, 162}, {33, -1, -1, 37, 18, 172}, {31, 36, 32, -1, 96, 152}, {35, 37, 33, -1, 96, 162}, {36, -1, 34, -1, 96, 172}};
      this.statNames = new String[]{"攻击力", "防御力", "体力", "力量", "敏捷", "活力"};
      this.statDescriptions = new String[]{"攻击的伤害值", "攻击命中率、回避率", "防御敌人的攻击", "HP的上限", "提升剑的威力", "提升防具防御效果", "狂战士 攻击力上升"};
      // The bag grid starts at (14, 40) and the stock grid at (114, 45). Node 34 sits at (114,
      // 93), with up leading to stock node 31 and down to bag slot 14.
      this.shopNodes = new short[][]{{-1, 5, -1, 1, 14, 40}, {-1, 6, 0, 2, 30, 40}, {-1, 7, 1, 3, 46, 40}, {-1, 8, 2, 4, 62, 40}, {-1, 9, 3, 25, 78, 40}, {0, 10, -1, 6, 14, 56}, {1, 11, 5, 7, 30, 56}, {2, 12, 6, 8, 46, 56}, {3, 13, 7, 9, 62, 56}, {4, 14, 8, 28, 78, 56}, {5, 15, -1, 11, 14, 72}, {6, 16, 10, 12, 30, 72}, {7, 17, 11, 13, 46, 72}, {8, 18, 12, 14, 62, 72}, {9, 19, 13, 31, 78, 72}, {10, 20, -1, 16, 14, 88}, {11, 21, 15, 17, 30, 88}, {12, 22, 16, 18, 46, 88}, {13, 23, 17, 19, 62, 88}, {14, 24, 18, 31, 78, 88}, {15, -1, -1, 21, 14, 104}, {16, 31, 20, 22, 30, 104}, {17, 31, 21, 23, 46, 104}, {18, 31, 22, 24, 62, 104}, {19, 31, 23, -1, 78, 104}, {-1, 28, 4, 26, 114, 45}, {-1, 29, 25, 27, 129, 45}, {-1, 30, 26, -1, 144, 45}, {25, 31, 9, 29, 114, 61}, {26, 32, 28, 30, 129, 61}, {27, 33, 29, -1, 144, 61}, {28, -1, 14, 32, 114, 77}, {29, -1, 31, 33, 129, 77}, {30, -1, 32, -1, 144, 77}, {31, 14, -1, -1, 114, 93}};
      this.swordNames = new String[]{"短剑", "铁剑", "中型剑", "战斗之剑", "长剑", "弯刀", "钢剑", "阔剑", "军刀", "刺剑", "圆月弯刀", "战斗剑", "铬剑", "水纹剑", "十字巨剑", "圣者之剑"};
      this.swordPower = new byte[]{2, 4, 6, 8, 9, 11, 12, 14, 15, 16, 18, 19, 21, 22, 23, 28};
      this.swordPrices = new int[]{100, 200, 300, 500, 700, 900, 1200, 1500, 2000, 2500, 3500, 5000, 7000, 10000, 12000, 15000};
      this.armorNames = new String[]{"斗篷", "皮甲", "轻装盔甲", "钉装盔甲", "铜制铠甲", "环甲", "青铜铠甲", "黄铜铠甲", "铁制铠甲", "板金胸铠", "钢制铠甲", "锁子甲", "板甲", "复合铠甲", "野战盔甲", "重装盔甲"};
      this.armorPower = new byte[]{2, 3, 4, 6, 7, 10, 12, 14, 18, 20, 22, 24, 26, 28, 30, 31};
      this.armorPrices = new int[]{100, 200, 300, 500, 700, 900, 1200, 1500, 2000, 2500, 3500, 5000, 7000, 10000, 12000, 15000};
      this.helmetNames = new String[]{"方巾", "皮制头盔", "头巾", "皮头盔", "轻装头盔", "钉装头盔", "皮毛帽子", "青铜头盔", "黄铜头盔", "铁制头盔", "中世纪钢盔", "钢制头盔", "板盔", "十字头盔", "巨型头盔", "重型头盔"};
      this.helmetPower = new byte[]{1, 3, 4, 5, 6, 7, 9, 10, 13, 15, 17, 20, 22, 24, 25, 27};
      this.helmetPrices = new int[]{100, 200, 300, 500, 700, 900, 1200, 1500, 2000, 2500, 3500, 5000, 7000, 10000, 12000, 15000};
      this.shieldNames = new String[]{"木盾", "小盾", "皮盾", "圆盾", "大盾", "圆形盾", "兽面盾", "青铜盾", "轻盾", "软盾", "钢盾", "鹫盾", "热气盾", "塔盾", "巨盾"};
      this.shieldPower = new byte[]{2, 4, 6, 7, 9, 11, 13, 14, 16, 17, 18, 19, 21, 22, 24};
      this.shieldPrices = new int[]{100, 200, 300, 500, 700, 900, 1200, 1500, 2000, 2500, 3500, 5000, 7000, 10000, 12000, 15000};
      this.itemNames = new String[]{"药草", "治愈之泪", "治愈之水", "女神之泪", "希望之光", "天使之羽"};
      this.itemPrices = new int[]{20, 100, 600, 50, 500, 80};
   }

   /**
    * Room 0 disables swinging in readInput(). No other method of this class changes the position
    * set here. animFrame, state and timer are left as they were.
    */
   public final void enterRoom(int roomId) {
      this.roomId = roomId;
      this.position[0] = GameCanvas.width / 2;
      this.position[1] = GameCanvas.width / 2;
      this.facing = dirDown;
   }

   /**
    * Recomputes maxHp, attack and defense from stats, gear bonuses and skills. Each skill enters
    * as skill / 5 + 1, which is 1 for levels 0 to 4 and 2 at the cap of 5. Example: strength 10,
    * shieldSkill 5, attackBase 0, swordBonus 4 and swordSkill 2 give 10 × 2 + 0 + 4 × 1 = 24.
    */
   private void updateStats() {
      // maxHp is spirit times 3, which is 45 at the starting spirit of 15. hp itself is left
      // unchanged.
      this.maxHp = this.spirit * 3;
      this.attack = this.strength * (this.shieldSkill / 5 + 1) + this.attackBase + this.swordBonus * (this.swordSkill / 5 + 1);
      this.defense = this.dexterity + (this.baseDefense + this.helmetBonus + this.armorBonus + this.shieldBonus) * (this.armorSkill / 5 + 1);
   }

   /**
    * Loads the single asset numbered index, from 0 to 25, and returns index + 1. A caller can
    * therefore load one asset per call by feeding the result back in. Any other index loads
    * nothing and still returns index + 1.
    */
   public final int loadSprite(int index) {
      switch (index) {
         case 0:
            this.playerRun = this.view.createSprite("play_run.png", 20, 32);
            break;
         case 1:
            this.playerAttack = this.view.createSprite("play_attack.png", 24, 28);
            break;
         case 2:
            this.playerDead = this.view.createSprite("play_dead.png", 30, 28);
            break;
         case 3:
            this.numberFont1 = this.view.createSprite("num1.png", 7, 7);
            break;
         case 4:
            this.numberFont2 = this.view.createSprite("num2.png", 7, 7);
            break;
         case 5:
            this.numberFont3 = this.view.createSprite("num3.png", 7, 7);
            break;
         case 6:
            this.hpSpFont = this.view.createSprite("hpsp.png", 16, 7);
            break;
         case 7:
            this.equipIcons = this.view.createSprite("equire.png", 16, 22);
            break;
         case 8:
            this.abilityIcons = this.view.createSprite("ability.png", 23, 8);
            break;
         case 9:
            this.view.createSprite("hand.png", 13, 14);
            break;
         case 10:
            this.otherIcons = this.view.createSprite("other.png", 27, 7);
            break;
         case 11:
            this.skillIcons = this.view.createSprite("skill.png", 44, 7);
            break;
         case 12:
            this.ballIcon = this.view.createSprite("ball.png", 6, 7);
            break;
         case 13:
            this.handIcon = this.view.createSprite("hand.png", 13, 14);
            break;
         case 14:
            this.runSword = this.view.createSprite("run_sword.png", 12, 14);
            break;
         case 15:
            this.attackSword = this.view.createSprite("attack_sword.png", 15, 12);
            break;
         case 16:
            this.swordGuard1 = this.view.createSprite("sword_guan1.png", 24, 8);
            break;
         case 17:
            this.swordGuard2 = this.view.createSprite("sword_guan2.png", 7, 24);
            break;
         case 18:
            this.dropImage = this.view.createImage("drop.png");
            break;
         case 19:
            this.deskImage = this.view.createImage("desk.png");
            break;
         case 20:
            this.moneyImage = this.view.createImage("money.png");
            break;
         case 21:
            this.armorIcons = this.view.createSprite("armor.png", 14, 14);
            break;
         case 22:
            this.swordIcons = this.view.createSprite("sword.png", 15, 15);
            break;
         case 23:
            this.shieldIcons = this.view.createSprite("shield.png", 15, 15);
            break;
         case 24:
            this.headIcons = this.view.createSprite("head.png", 15, 15);
            break;
         case 25:
            this.itemIcons = this.view.createSprite("item.png", 14, 14);
      }

      // Returns the next index whether or not this index matched an asset.
      return index + 1;
   }

   /**
    * Drops five sprites and leaves the rest loaded. Before these are drawn again, loadSprite(int)
    * must be called with 0, 1, 3, 4 and 5 to restore them.
    */
   public final void clearSprites() {
      this.playerRun = null;
      this.playerAttack = null;
      this.numberFont1 = null;
      this.numberFont2 = null;
      this.numberFont3 = null;
   }

   /**
    * Counts 0 to 30 and then wraps, giving 31 values per cycle; for example, 30 becomes 0. The
    * push-back and down states check for the value 8, so they reset it themselves before any wrap.
    */
   public final void tickTimer() {
      if(this.timer < 30) {
         ++this.timer;
      } else {
         this.timer = 0;
      }

   }

   public final void restoreHp() {
      this.hp = this.maxHp;
   }

   /**
    * Runs one tick in the current state. Nothing at all happens while the stage's fade is active,
    * not even the timer tick.
    */
   public final void update() {
      if(!this.stage.fadeActive) {
         switch(this.state) {
         case 0:
            this.tickTimer();
            this.readInput();
            // readInput() runs first, so animFrame is already advanced here. A swing starts at frame
            // 0 and lands its hit on the next tick at frame 1, exactly once per swing.
            if(this.attacking && this.animFrame == 1) {
               // The hit area is chosen by facing. Each case returns right after the hit, so the
               // tick ends there.
               switch(this.facing) {
               case 0:
                  this.stage.applyPlayerAttack(this.position[0], this.position[1], this.hitRects[0]);
                  return;
               case 1:
                  this.stage.applyPlayerAttack(this.position[0], this.position[1], this.hitRects[1]);
                  return;
               case 2:
                  this.stage.applyPlayerAttack(this.position[0], this.position[1], this.hitRects[2]);
                  return;
               case 3:
                  this.stage.applyPlayerAttack(this.position[0], this.position[1], this.hitRects[3]);
                  return;
               default:
                  return;
               }
            }
            break;
         case 1:
            this.tickTimer();
            // takeDamage(damage, direction) sets timer to 0 and tickTimer() has just advanced it. Ticks 1 to 3
            // therefore each push by moveStep, 12 in total with moveStep 4 when nothing blocks.
            // Ticks 4 to 7 do nothing.
            if(this.timer < 4) {
               // The push goes against facing. With facing down (0) the player moves up, so
               // canMoveTo is asked about y - moveStep and the stage scrolls by -moveStep. A
               // blocked tick simply loses that step.
               switch(this.facing) {
               case 0:
                  if(this.stage.canMoveTo(dirUp, this.position[0], this.position[1] - this.moveStep, this.hitBox)) {
                     this.stage.scrollBy(0, -this.moveStep);
                     return;
                  }

                  return;
               case 1:
                  if(this.stage.canMoveTo(dirDown, this.position[0], this.position[1] + this.moveStep, this.hitBox)) {
                     this.stage.scrollBy(0, this.moveStep);
                     return;
                  }

                  return;
               case 2:
                  if(this.stage.canMoveTo(dirRight, this.position[0] + this.moveStep, this.position[1], this.hitBox)) {
                     this.stage.scrollBy(this.moveStep, 0);
                     return;
                  }

                  return;
               case 3:
                  if(this.stage.canMoveTo(dirLeft, this.position[0] - this.moveStep, this.position[1], this.hitBox)) {
                     this.stage.scrollBy(-this.moveStep, 0);
                     return;
                  }

                  return;
               default:
                  return;
               }
            } else if(this.timer == 8) {
               if(this.hp > 0) {
                  this.timer = 0;
                  this.state = 0;
                  return;
               }

               this.timer = 0;
               this.state = 2;
               return;
            }
            break;
         case 2:
            this.tickTimer();
            // Eight ticks after entering state 2, stage.triggered is set and the timer restarts.
            // If state stays 2, this repeats every 8 ticks.
            if(this.timer == 8) {
               this.timer = 0;
               this.stage.triggered = true;
               return;
            }
         }

      }
   }

   /**
    * Input for the inventory and equipment screen. Returns true when the screen should close.
    * cursorSlot indexes inventoryNodes: 0 to 24 bag, 25 to 29 equipment, 30 use, 31 drop spot and
    * 32 to 37 stat labels.
    */
   public final boolean handleInventoryInput() {
      // Preview values for the item under the cursor, or for the held item. drawInventory(Graphics) compares
      // them with attack and defense to pick the digit font. Kinds 2, 4 and 5 put the candidate's
      // power in place of the current armor, shield or helmet bonus.
      if(this.cursorSlot < 25 && this.inventory[this.cursorSlot][0] != 0 && !this.holding) {
         // Example: dexterity 5, baseDefense 0, helmetBonus 1, no armor and no shield, and the
         // cursor on armor index 1 (power 3). That gives armorDefense = 5 + 0 + 1 + 3 + 0 = 9,
         // which is above a defense of 6, so drawInventory uses drawNumberWithFont3.
         switch(this.inventory[this.cursorSlot][0]) {
         case 2:
            this.armorDefense = this.dexterity + this.baseDefense + this.helmetBonus + this.armorPower[this.inventory[this.cursorSlot][1]] + this.shieldBonus;
            break;
         case 3:
            this.swordAttack = this.strength + this.swordPower[this.inventory[this.cursorSlot][1]];
            break;
         case 4:
            this.armorDefense = this.dexterity + this.baseDefense + this.helmetBonus + this.armorBonus + this.shieldPower[this.inventory[this.cursorSlot][1]];
            break;
         case 5:
            this.armorDefense = this.dexterity + this.baseDefense + this.helmetPower[this.inventory[this.cursorSlot][1]] + this.armorBonus + this.shieldBonus;
         }
      } else if(this.holding && this.heldItem[0] != 0) {
         switch(this.heldItem[0]) {
         case 2:
            this.armorDefense = this.dexterity + this.baseDefense + this.helmetBonus + this.armorPower[this.heldItem[1]] + this.shieldBonus;
            break;
         case 3:
            this.swordAttack = this.strength + this.swordPower[this.heldItem[1]];
            break;
         case 4:
            this.armorDefense = this.dexterity + this.baseDefense + this.helmetBonus + this.armorBonus + this.shieldPower[this.heldItem[1]];
            break;
         case 5:
            this.armorDefense = this.dexterity + this.baseDefense + this.helmetPower[this.heldItem[1]] + this.armorBonus + this.shieldBonus;
         }
      }

      // While holding, moves stop at nodes 32 and above. A move onto any node from 25 to 30 is
      // redirected to the single node that fits the held kind: 1 to 27, 2 to 28, 3 to 25, 4 to 29,
      // 5 to 26 and 6 to the use spot 30. Example: holding a sword on slot 0 and pressing left,
      // whose target is 26, lands on 25.
      if(this.holding) {
         switch(GameCanvas.keyAction) {
         case 1:
            if(this.inventoryNodes[this.cursorSlot][0] != -1 && this.inventoryNodes[this.cursorSlot][0] < 32) {
               if(this.inventoryNodes[this.cursorSlot][0] < 25) {
                  this.cursorSlot = this.inventoryNodes[this.cursorSlot][0];
                  break;
               } else if(this.inventoryNodes[this.cursorSlot][0] < 31) {
                  switch(this.heldItem[0]) {
                  case 1:
                     this.cursorSlot = 27;
                     break;
                  case 2:
                     this.cursorSlot = 28;
                     break;
                  case 3:
                     this.cursorSlot = 25;
                     break;
                  case 4:
                     this.cursorSlot = 29;
                     break;
                  case 5:
                     this.cursorSlot = 26;
                     break;
                  case 6:
                     this.cursorSlot = 30;
                  }

                  return false;
               } else {
                  this.cursorSlot = this.inventoryNodes[this.cursorSlot][0];
               }
            }
            break;
         case 2:
            if(this.inventoryNodes[this.cursorSlot][2] != -1 && this.inventoryNodes[this.cursorSlot][0] < 32) {
               if(this.inventoryNodes[this.cursorSlot][2] < 25) {
                  this.cursorSlot = this.inventoryNodes[this.cursorSlot][2];
                  break;
               } else if(this.inventoryNodes[this.cursorSlot][2] < 31) {
                  switch(this.heldItem[0]) {
                  case 1:
                     this.cursorSlot = 27;
                     break;
                  case 2:
                     this.cursorSlot = 28;
                     break;
                  case 3:
                     this.cursorSlot = 25;
                     break;
                  case 4:
                     this.cursorSlot = 29;
                     break;
                  case 5:
                     this.cursorSlot = 26;
                     break;
                  case 6:
                     this.cursorSlot = 30;
                  }

                  return false;
               } else {
                  this.cursorSlot = this.inventoryNodes[this.cursorSlot][2];
               }
            }
            break;
         case 5:
            if(this.cursorSlot < 25) {
               if(this.inventoryNodes[this.cursorSlot][3] != -1 && this.inventoryNodes[this.cursorSlot][0] < 32) {
                  if(this.inventoryNodes[this.cursorSlot][3] < 25) {
                     this.cursorSlot = this.inventoryNodes[this.cursorSlot][3];
                     break;
                  } else if(this.inventoryNodes[this.cursorSlot][3] < 31) {
                     switch(this.heldItem[0]) {
                     case 1:
                        this.cursorSlot = 27;
                        break;
                     case 2:
                        this.cursorSlot = 28;
                        break;
                     case 3:
                        this.cursorSlot = 25;
                        break;
                     case 4:
                        this.cursorSlot = 29;
                        break;
                     case 5:
                        this.cursorSlot = 26;
                        break;
                     case 6:
                        this.cursorSlot = 30;
                     }

                     return false;
                  } else {
                     this.cursorSlot = this.inventoryNodes[this.cursorSlot][3];
                  }
               }
            } else {
               // From any node 25 or above, right while holding jumps straight back to bag slot 0.
               // This is the only exit from the drop spot besides up.
               this.cursorSlot = 0;
            }
            break;
         case 6:
            if(this.inventoryNodes[this.cursorSlot][1] != -1 && this.inventoryNodes[this.cursorSlot][1] < 32) {
               if(this.inventoryNodes[this.cursorSlot][1] < 25) {
                  this.cursorSlot = this.inventoryNodes[this.cursorSlot][1];
                  break;
               } else if(this.inventoryNodes[this.cursorSlot][1] < 31) {
                  switch(this.heldItem[0]) {
                  case 1:
                     this.cursorSlot = 27;
                     break;
                  case 2:
                     this.cursorSlot = 28;
                     break;
                  case 3:
                     this.cursorSlot = 25;
                     break;
                  case 4:
                     this.cursorSlot = 29;
                     break;
                  case 5:
                     this.cursorSlot = 26;
                     break;
                  case 6:
                     this.cursorSlot = 30;
                  }

                  return false;
               } else {
                  this.cursorSlot = this.inventoryNodes[this.cursorSlot][1];
               }
            }
            break;
         // Over a bag or equip slot the two slots swap, so an item already in the target goes back
         // to the source slot. Both sides then refresh their gear bonus, and updateStats() runs.
         case 1024:
            if(this.cursorSlot < 30) {
               byte kind = this.inventory[this.heldSlot][0];
               byte index = this.inventory[this.heldSlot][1];
               this.inventory[this.heldSlot][0] = this.inventory[this.cursorSlot][0];
               this.inventory[this.heldSlot][1] = this.inventory[this.cursorSlot][1];
               this.inventory[this.cursorSlot][0] = kind;
               this.inventory[this.cursorSlot][1] = index;
               // heldItem is still the moved pair, so it supplies the target slot's new bonus. For
               // example, sword index 2 placed into slot 25 sets swordBonus to 6. Slot 27 changes
               // no bonus and only reruns updateStats().
               switch(this.cursorSlot) {
               case 25:
                  this.swordBonus = this.swordPower[this.heldItem[1]];
                  this.updateStats();
                  break;
               case 26:
                  this.helmetBonus = this.helmetPower[this.heldItem[1]];
                  this.updateStats();
                  break;
               case 27:
                  this.updateStats();
                  break;
               case 28:
                  this.armorBonus = this.armorPower[this.heldItem[1]];
                  this.updateStats();
                  break;
               case 29:
                  this.shieldBonus = this.shieldPower[this.heldItem[1]];
                  this.updateStats();
               }

               // Leaving an equipment slot gives that slot the bonus of what the swap left there:
               // none when it is empty or holds another kind, and the same bonus when the item was
               // put back. Slot 27 clears baseDefense.
               if(this.heldSlot > 24) {
                  switch(this.heldSlot) {
                  case 25:
                     this.swordBonus = this.inventory[25][0] == 3 ? this.swordPower[this.inventory[25][1]] : 0;
                     this.updateStats();
                     break;
                  case 26:
                     this.helmetBonus = this.inventory[26][0] == 5 ? this.helmetPower[this.inventory[26][1]] : 0;
                     this.updateStats();
                     break;
                  case 27:
                     this.baseDefense = 0;
                     this.updateStats();
                     break;
                  case 28:
                     this.armorBonus = this.inventory[28][0] == 2 ? this.armorPower[this.inventory[28][1]] : 0;
                     this.updateStats();
                     break;
                  case 29:
                     this.shieldBonus = this.inventory[29][0] == 4 ? this.shieldPower[this.inventory[29][1]] : 0;
                     this.updateStats();
                  }
               }
            } else if(this.cursorSlot == 30) {
               switch(this.heldItem[1]) {
               case 0:
                  if(this.hp + 20 > this.maxHp) {
                     this.hp = this.maxHp;
                  } else {
                     this.hp += 20;
                  }
                  break;
               case 1:
                  if(this.hp + 50 > this.maxHp) {
                     this.hp = this.maxHp;
                  } else {
                     this.hp += 50;
                  }
                  break;
               case 2:
                  if(this.hp + 100 > this.maxHp) {
                     this.hp = this.maxHp;
                  } else {
                     this.hp += 100;
                  }
               }

               this.inventory[this.heldSlot][0] = 0;
               this.inventory[this.heldSlot][1] = 0;
            } else if(this.cursorSlot == 31) {
               this.stage.addPickup(this.inventory[this.heldSlot][0], this.position[0] + this.hitBox[0], this.position[1] + this.hitBox[1], this.inventory[this.heldSlot][1]);
               this.inventory[this.heldSlot][0] = 0;
               this.inventory[this.heldSlot][1] = 0;
            }

            // Every confirm while holding ends the hold, including a use or drop that changed
            // nothing.
            this.holding = false;
            this.heldItem = null;
            this.heldSlot = -1;
            break;
         // Closing while holding returns true with holding, heldItem and heldSlot still set. No
         // slot has changed, because only confirm moves items.
         case 1025:
            return true;
         }
      } else {
         // Without a held item every link is followed, including the stat labels 32 to 37 and the
         // use spot 30.
         switch(GameCanvas.keyAction) {
         case 1:
            if(this.inventoryNodes[this.cursorSlot][0] != -1) {
               this.cursorSlot = this.inventoryNodes[this.cursorSlot][0];
            }
            break;
         case 2:
            if(this.inventoryNodes[this.cursorSlot][2] != -1) {
               this.cursorSlot = this.inventoryNodes[this.cursorSlot][2];
            }
            break;
         case 5:
            if(this.inventoryNodes[this.cursorSlot][3] != -1) {
               this.cursorSlot = this.inventoryNodes[this.cursorSlot][3];
            }
            break;
         case 6:
            if(this.inventoryNodes[this.cursorSlot][1] != -1) {
               this.cursorSlot = this.inventoryNodes[this.cursorSlot][1];
            }
            break;
         // Only a non-empty slot below 30 can be picked up. The item stays in its slot until a
         // confirm moves it, and drawInventory(Graphics) blinks that slot in the meantime.
         case 1024:
            if(this.cursorSlot < 30 && this.inventory[this.cursorSlot][0] != 0) {
               this.holding = true;
               this.heldSlot = this.cursorSlot;
               this.heldItem = new byte[]{this.inventory[this.cursorSlot][0], this.inventory[this.cursorSlot][1]};
            }
            break;
         case 1025:
            return true;
         }
      }

      return false;
   }

   /**
    * Input for the shop screen for shop shopId. Returns true on leaving. cursorIndex indexes
    * shopNodes: 0 to 24 bag, 25 to 33 stock (shopItems[cursorIndex − 25]) and 34 the sell
    * spot. shopHeldSlot is the node the held item came from.
    */
   public final boolean handleShopInput(int shopId) {
      // Setup runs once per visit. dialogState gets shopId + 1 in its first entry, and shopItems
      // gets the stock for shops 0 to 3. Any other shopId keeps whatever shopItems held before.
      if(!this.shopInit) {
         this.stage.dialogState = new int[]{shopId + 1, 0, 0, 0, 0};
         switch(shopId) {
         case 0:
            this.shopItems = new byte[][]{{5, 3}, {5, 4}, {5, 5}, {2, 3}, {2, 4}, {2, 5}, {4, 3}, {4, 4}, {4, 5}};
            break;
         case 1:
            this.shopItems = new byte[][]{{6, 0}, {6, 1}, {6, 2}};
            break;
         case 2:
            this.shopItems = new byte[][]{{3, 0}, {3, 1}, {3, 2}, {3, 3}, {3, 4}, {3, 5}, {3, 6}, {3, 7}, {3, 8}};
            break;
         case 3:
            this.shopItems = new byte[][]{{5, 0}, {5, 1}, {5, 2}, {2, 0}, {2, 1}, {2, 2}, {4, 0}, {4, 1}, {4, 2}};
         }

         this.shopInit = true;
      }

      // This is the same preview as in handleInventoryInput(), keyed on cursorIndex. Stock nodes
      // get no preview unless their item is held, because the first test needs a bag node.
      if(this.cursorIndex < 25 && this.inventory[this.cursorIndex][0] != 0 && !this.holding) {
         switch(this.inventory[this.cursorIndex][0]) {
         case 2:
            this.armorDefense = this.dexterity + this.baseDefense + this.helmetBonus + this.armorPower[this.inventory[this.cursorIndex][1]] + this.shieldBonus;
            break;
         case 3:
            this.swordAttack = this.strength + this.swordPower[this.inventory[this.cursorIndex][1]];
            break;
         case 4:
            this.armorDefense = this.dexterity + this.baseDefense + this.helmetBonus + this.armorBonus + this.shieldPower[this.inventory[this.cursorIndex][1]];
            break;
         case 5:
            this.armorDefense = this.dexterity + this.baseDefense + this.helmetPower[this.inventory[this.cursorIndex][1]] + this.armorBonus + this.shieldBonus;
         }
      } else if(this.holding && this.heldItem[0] != 0) {
         switch(this.heldItem[0]) {
         case 2:
            this.armorDefense = this.dexterity + this.baseDefense + this.helmetBonus + this.armorPower[this.heldItem[1]] + this.shieldBonus;
            break;
         case 3:
            this.swordAttack = this.strength + this.swordPower[this.heldItem[1]];
            break;
         case 4:
            this.armorDefense = this.dexterity + this.baseDefense + this.helmetBonus + this.armorBonus + this.shieldPower[this.heldItem[1]];
            break;
         case 5:
            this.armorDefense = this.dexterity + this.baseDefense + this.helmetPower[this.heldItem[1]] + this.armorBonus + this.shieldBonus;
         }
      }

      // While holding, up and down move only within the bag. Left from the sell spot 34 returns to
      // the source node. Right off the bag's edge goes to 34, but only for an item taken from the
      // bag. Example: holding bag slot 9 and pressing right, whose target is 28, moves the cursor
      // to 34.
      if(this.holding) {
         switch(GameCanvas.keyAction) {
         case 1:
            if(this.shopNodes[this.cursorIndex][0] != -1 && this.shopNodes[this.cursorIndex][0] < 25) {
               this.cursorIndex = this.shopNodes[this.cursorIndex][0];
            }
            break;
         case 2:
            if(this.shopNodes[this.cursorIndex][2] != -1 && this.shopNodes[this.cursorIndex][2] < 25) {
               this.cursorIndex = this.shopNodes[this.cursorIndex][2];
            } else if(this.cursorIndex == 34) {
               this.cursorIndex = this.shopHeldSlot;
            } else if(this.shopNodes[this.cursorIndex][2] != -1 && this.shopNodes[this.cursorIndex][2] < 34 && this.heldItem != null) {
               this.cursorIndex = this.shopNodes[this.cursorIndex][2];
            }
            break;
         case 5:
            if(this.shopNodes[this.cursorIndex][3] != -1 && this.shopNodes[this.cursorIndex][3] < 25) {
               this.cursorIndex = this.shopNodes[this.cursorIndex][3];
            } else if(this.shopHeldSlot < 25 && this.shopNodes[this.cursorIndex][3] > 24) {
               this.cursorIndex = 34;
            }
            break;
         case 6:
            if(this.shopNodes[this.cursorIndex][1] != -1 && this.shopNodes[this.cursorIndex][1] < 25) {
               this.cursorIndex = this.shopNodes[this.cursorIndex][1];
            }
            break;
         // Confirm while holding has three outcomes, set by source and target. Bag to bag swaps
         // the slots, stock to bag buys, and bag to the sell spot sells. A stock item confirmed
         // over a stock node only drops the hold.
         case 8:
         case 1024:
            if(this.cursorIndex < 34) {
               if(this.shopHeldSlot < 25) {
                  this.holding = false;
                  byte kind = this.inventory[this.shopHeldSlot][0];
                  byte index = this.inventory[this.shopHeldSlot][1];
                  this.inventory[this.shopHeldSlot][0] = this.inventory[this.cursorIndex][0];
                  this.inventory[this.shopHeldSlot][1] = this.inventory[this.cursorIndex][1];
                  this.inventory[this.cursorIndex][0] = kind;
                  this.inventory[this.cursorIndex][1] = index;
                  this.heldItem = null;
                  this.shopHeldSlot = -1;
               } else if(this.cursorIndex < 25) {
                  // Gold is taken before the target slot is checked, and goldBefore lets an
                  // occupied slot undo the charge. Example: with 250 gold, stock sword index 1
                  // costs 200. Onto an empty slot gold ends at 50; onto an occupied one it is set
                  // back to 250.
                  int goldBefore = gold;
                  int bought = 0;
                  switch(this.shopItems[this.shopHeldSlot - 25][0]) {
                  case 2:
                     if(gold >= this.armorPrices[this.shopItems[this.shopHeldSlot - 25][1]]) {
                        gold -= this.armorPrices[this.shopItems[this.shopHeldSlot - 25][1]];
                        bought = 1;
                     }
                     break;
                  case 3:
                     if(gold >= this.swordPrices[this.shopItems[this.shopHeldSlot - 25][1]]) {
                        gold -= this.swordPrices[this.shopItems[this.shopHeldSlot - 25][1]];
                        bought = 1;
                     }
                     break;
                  case 4:
                     if(gold >= this.shieldPrices[this.shopItems[this.shopHeldSlot - 25][1]]) {
                        gold -= this.shieldPrices[this.shopItems[this.shopHeldSlot - 25][1]];
                        bought = 1;
                     }
                     break;
                  case 5:
                     if(gold >= this.helmetPrices[this.shopItems[this.shopHeldSlot - 25][1]]) {
                        gold -= this.helmetPrices[this.shopItems[this.shopHeldSlot - 25][1]];
                        bought = 1;
                     }
                     break;
                  case 6:
                     if(gold >= this.itemPrices[this.shopItems[this.shopHeldSlot - 25][1]]) {
                        gold -= this.itemPrices[this.shopItems[this.shopHeldSlot - 25][1]];
                        bought = 1;
                     }
                  }

                  this.holding = false;
                  if(bought != 0 && this.inventory[this.cursorIndex][0] != 0) {
                     // A slot that holds an item is not overwritten, so the gold is given back.
                     gold = goldBefore;
                  } else if(bought != 0) {
                     this.inventory[this.cursorIndex][0] = this.shopItems[this.shopHeldSlot - 25][0];
                     this.inventory[this.cursorIndex][1] = this.shopItems[this.shopHeldSlot - 25][1];
                  } else {
                     this.stage.dialogState = new int[]{5, 0, 0, 0, 0, this.shopHeldSlot};
                  }

                  this.heldItem = null;
                  this.shopHeldSlot = -1;
               } else {
                  this.holding = false;
                  this.heldItem = null;
                  this.shopHeldSlot = -1;
               }
            } else {
               // Selling returns half the price
               switch(this.inventory[this.shopHeldSlot][0]) {
               case 2:
                  gold += this.armorPrices[this.inventory[this.shopHeldSlot][1]] / 2;
                  break;
               case 3:
                  gold += this.swordPrices[this.inventory[this.shopHeldSlot][1]] / 2;
                  break;
               case 4:
                  gold += this.shieldPrices[this.inventory[this.shopHeldSlot][1]] / 2;
                  break;
               case 5:
                  gold += this.helmetPrices[this.inventory[this.shopHeldSlot][1]] / 2;
                  break;
               case 6:
                  gold += this.itemPrices[this.inventory[this.shopHeldSlot][1]] / 2;
               }

               // The sold slot is emptied whatever its kind. Kind 1 has no price table, so it adds
               // no gold. A bag sword index 0, listed at 100, adds 50.
               this.inventory[this.shopHeldSlot][0] = 0;
               this.inventory[this.shopHeldSlot][1] = 0;
               this.holding = false;
               this.heldItem = null;
               this.shopHeldSlot = -1;
            }
            break;
         // Cancel only drops the hold and the screen stays open. shopHeldSlot and heldItem keep
         // their values until the next pick-up overwrites them.
         case 1025:
            this.holding = false;
         }
      } else {
         switch(GameCanvas.keyAction) {
         case 1:
            if(this.shopNodes[this.cursorIndex][0] != -1) {
               this.cursorIndex = this.shopNodes[this.cursorIndex][0];
            }
            break;
         case 2:
            if(this.shopNodes[this.cursorIndex][2] != -1) {
               this.cursorIndex = this.shopNodes[this.cursorIndex][2];
            }
            break;
         case 5:
            if(this.shopNodes[this.cursorIndex][3] != -1) {
               this.cursorIndex = this.shopNodes[this.cursorIndex][3];
            }
            break;
         case 6:
            if(this.shopNodes[this.cursorIndex][1] != -1) {
               this.cursorIndex = this.shopNodes[this.cursorIndex][1];
            }
            break;
         case 8:
         case 1024:
            // A bag item is picked up only from a non-empty slot. A stock node is taken only if it
            // maps to an entry of shopItems with a non-zero kind, so the six empty cells of a
            // three-item shop ignore confirm.
            if(this.cursorIndex < 25) {
               if(this.inventory[this.cursorIndex][0] != 0) {
                  this.holding = true;
                  this.shopHeldSlot = this.cursorIndex;
                  this.heldItem = new byte[]{this.inventory[this.cursorIndex][0], this.inventory[this.cursorIndex][1]};
               }
            } else if(this.cursorIndex > 24 && this.shopItems != null && this.shopItems.length > this.cursorIndex - 25 && this.shopItems[this.cursorIndex - 25][0] != 0) {
               this.holding = true;
               this.shopHeldSlot = this.cursorIndex;
               this.heldItem = new byte[]{this.shopItems[this.cursorIndex - 25][0], this.shopItems[this.cursorIndex - 25][1]};
            }
            break;
         // Leaving clears shopInit, so the next visit rebuilds shopItems and dialogState.
         case 1025:
            this.shopInit = false;
            return true;
         }
      }

      return false;
   }

   /**
    * Edits pending points on the stat screen and returns true only on cancel; confirm applies the
    * points but keeps the screen open. Left and right move one point between the row's pending
    * count and a shared pool: statPoints for rows 0 to 3, skillPoints for rows 4 to 6. Left never
    * takes back more than is pending, and right never spends a point the pool lacks.
    */
   public final boolean handleStatInput() {
      switch(GameCanvas.keyAction) {
      case 1:
         if(this.menuRow != 0) {
            --this.menuRow;
         }
         break;
      case 2:
         switch(this.menuRow) {
         case 0:
            if(this.strengthPending > 0) {
               --this.strengthPending;
               ++this.statPoints;
            }
            break;
         case 1:
            if(this.vitalityPending > 0) {
               --this.vitalityPending;
               ++this.statPoints;
            }
            break;
         case 2:
            if(this.dexterityPending > 0) {
               --this.dexterityPending;
               ++this.statPoints;
            }
            break;
         case 3:
            if(this.spiritPending > 0) {
               --this.spiritPending;
               ++this.statPoints;
            }
            break;
         case 4:
            if(this.swordSkillPending > 0) {
               --this.swordSkillPending;
               ++this.skillPoints;
            }
            break;
         case 5:
            if(this.armorSkillPending > 0) {
               --this.armorSkillPending;
               ++this.skillPoints;
            }
            break;
         case 6:
            if(this.shieldSkillPending > 0) {
               --this.shieldSkillPending;
               ++this.skillPoints;
            }
         }
         break;
      case 5:
         switch(this.menuRow) {
         case 0:
            if(this.statPoints > 0) {
               ++this.strengthPending;
               --this.statPoints;
            }
            break;
         case 1:
            if(this.statPoints > 0) {
               ++this.vitalityPending;
               --this.statPoints;
            }
            break;
         case 2:
            if(this.statPoints > 0) {
               ++this.dexterityPending;
               --this.statPoints;
            }
            break;
         case 3:
            if(this.statPoints > 0) {
               ++this.spiritPending;
               --this.statPoints;
            }
            break;
         case 4:
            // A skill's level including pending points is capped at 5, the level where the skill
            // factor of updateStats() reaches 2.
            if(this.skillPoints > 0 && this.swordSkill + this.swordSkillPending < 5) {
               ++this.swordSkillPending;
               --this.skillPoints;
            }
            break;
         case 5:
            if(this.skillPoints > 0 && this.armorSkill + this.armorSkillPending < 5) {
               ++this.armorSkillPending;
               --this.skillPoints;
            }
            break;
         case 6:
            if(this.skillPoints > 0 && this.shieldSkill + this.shieldSkillPending < 5) {
               ++this.shieldSkillPending;
               --this.skillPoints;
            }
         }
         break;
      case 6:
         if(this.menuRow != 6) {
            ++this.menuRow;
         }
         break;
      // Pending points are added to stats and skills and zeroed before updateStats() runs, so a
      // second confirm adds nothing. maxHp follows the new spirit at once, while hp is left as it
      // was.
      case 1024:
         this.strength += this.strengthPending;
         this.vitality += this.vitalityPending;
         this.dexterity += this.dexterityPending;
         this.spirit += this.spiritPending;
         this.strengthPending = 0;
         this.vitalityPending = 0;
         this.dexterityPending = 0;
         this.spiritPending = 0;
         this.swordSkill += this.swordSkillPending;
         this.armorSkill += this.armorSkillPending;
         this.shieldSkill += this.shieldSkillPending;
         this.swordSkillPending = 0;
         this.armorSkillPending = 0;
         this.shieldSkillPending = 0;
         this.updateStats();
         break;
      // Every pending point goes back to its pool, which leaves stats and skills as they were at
      // the last confirm.
      case 1025:
         this.statPoints += this.strengthPending + this.vitalityPending + this.dexterityPending + this.spiritPending;
         this.strengthPending = 0;
         this.vitalityPending = 0;
         this.dexterityPending = 0;
         this.spiritPending = 0;
         this.skillPoints += this.swordSkillPending + this.armorSkillPending + this.shieldSkillPending;
         this.swordSkillPending = 0;
         this.armorSkillPending = 0;
         this.shieldSkillPending = 0;
         return true;
      }

      return false;
   }

   /**
    * Runs one tick of player control. While a swing is in progress, movement is ignored: each tick
    * steps animFrame from 0 to 1 to 2, and the tick after frame 2 resets it to 0 and clears
    * attacking.
    */
   private void readInput() {
      if(this.attacking) {
         if(this.animFrame < 2) {
            ++this.animFrame;
         } else {
            this.animFrame = 0;
            this.attacking = false;
         }
      } else {
         this.moved = false;
         int key;
         // Only the single stored heldKey value is tested, so at most one of the four directions
         // acts per tick. Pressing a new direction only turns and resets animFrame; steps start on
         // the next tick with the same key.
         if((key = GameCanvas.heldKey) == 1) {
            if(this.facing != dirUp) {
               this.facing = dirUp;
               this.animFrame = 0;
            } else {
               if(this.stage.canMoveTo(dirUp, this.position[0], this.position[1] - this.moveStep, this.hitBox)) {
                  this.stage.scrollBy(0, -this.moveStep);
                  this.moved = true;
               }

               // The walk frame cycles 0 to 3 even when canMoveTo refuses, so a blocked player
               // keeps animating in place.
               if(this.animFrame < 3) {
                  ++this.animFrame;
               } else {
                  this.animFrame = 0;
               }
            }
         }

         if(key == 6) {
            if(this.facing != dirDown) {
               this.facing = dirDown;
               this.animFrame = 0;
            } else {
               if(this.stage.canMoveTo(dirDown, this.position[0], this.position[1] + this.moveStep, this.hitBox)) {
                  this.stage.scrollBy(0, this.moveStep);
                  this.moved = true;
               }

               if(this.animFrame < 3) {
                  ++this.animFrame;
               } else {
                  this.animFrame = 0;
               }
            }
         }

         if(key == 2) {
            if(this.facing != dirLeft) {
               this.facing = dirLeft;
               this.animFrame = 0;
            } else {
               if(this.stage.canMoveTo(dirLeft, this.position[0] - this.moveStep, this.position[1], this.hitBox)) {
                  this.stage.scrollBy(-this.moveStep, 0);
                  this.moved = true;
               }

               if(this.animFrame < 3) {
                  ++this.animFrame;
               } else {
                  this.animFrame = 0;
               }
            }
         }

         if(key == 5) {
            if(this.facing != dirRight) {
               this.facing = dirRight;
               this.animFrame = 0;
            } else {
               if(this.stage.canMoveTo(dirRight, this.position[0] + this.moveStep, this.position[1], this.hitBox)) {
                  this.stage.scrollBy(this.moveStep, 0);
                  this.moved = true;
               }

               if(this.animFrame < 3) {
                  ++this.animFrame;
               } else {
                  this.animFrame = 0;
               }
            }
         }

         // A swing starts at frame 0, and update() applies its hit on the following tick, when
         // frame 1 is reached. A swing can never start in room 0.
         if(key == 8 && !this.attacking && this.roomId != 0) {
            this.attacking = true;
            this.animFrame = 0;
         }

         // Confirm during play sets GameCanvas.menuRequested, even on a tick that turned or
         // walked. It is not checked while a swing is in progress, because that branch returns
         // earlier.
         if(GameCanvas.keyAction == 1024) {
            GameCanvas.menuRequested = true;
         }

      }
   }

   /**
    * Hits land only in state 0, so the push-back and down states ignore further damage. The timer
    * restarts so that update() counts the push-back ticks from 1.
    */
   public final void takeDamage(int damage, int direction) {
      if(this.state == 0) {
         this.timer = 0;
         this.state = 1;
         // Facing becomes the opposite of direction (down and up swap, left and right swap). The
         // knockback in update() moves against facing, so the push goes toward direction itself.
         switch(direction) {
         case 0:
            this.facing = dirUp;
            break;
         case 1:
            this.facing = dirDown;
            break;
         case 2:
            this.facing = dirRight;
            break;
         case 3:
            this.facing = dirLeft;
         }

         // Defense is subtracted with a floor of 1. Damage 12 against defense 5 takes 7, while
         // damage 3 takes 1.
         int taken = damage - this.defense;
         if(taken <= 0) {
            taken = 1;
         }

         // hp stops at 0 rather than going negative. The effect shows taken in both branches, even
         // when taken exceeds the hp that was left.
         if(this.hp > taken) {
            this.hp -= taken;
            this.stage.addEffect(2, this.position[0] + 16, this.position[1] + 15, taken);
         } else {
            this.hp = 0;
            this.stage.addEffect(2, this.position[0] + 16, this.position[1] + 15, taken);
         }
      }
   }

   /**
    * Gains at most one level per call, and only when progress goes strictly past expToLevel. hp is
    * refilled to the maxHp in force before the new points are spent.
    */
   public final void gainExp(int amount) {
      this.exp += amount;
      this.expProgress += amount;
      if(this.expProgress > this.expToLevel) {
         this.hp = this.maxHp;
         ++this.level;
         this.statPoints += 5;
         ++this.skillPoints;
         this.expProgress -= this.expToLevel;
         // This is the threshold for the level just reached: level 2 needs 4 × 115 - 170 = 290,
         // and level 3 needs 1035 - 255 = 780. Example: progress 25 plus 10 is 35, which is past
         // 30, so level 2 starts with progress 5.
         this.expToLevel = this.level * this.level * 115 - 85 * this.level;
         this.stage.addEffect(5, this.position[0] + 2, this.position[1] + 15, 0);
      }

   }

   /**
    * Stores the item in the first empty bag slot from 0 to 24; equip slots are never filled here.
    * With a full bag the item is not stored, and the caller gets no sign of it.
    */
   public final void addItem(byte kind, byte index) {
      for(int i = 0; i < 25; ++i) {
         if(this.inventory[i][0] == 0) {
            this.inventory[i][0] = kind;
            this.inventory[i][1] = index;
            break;
         }
      }

   }

   /**
    * Draws the player by state: walking or swinging in state 0, the hurt pose in state 1, and the
    * down frames in state 2. Every position is offset from position, which enterRoom(int) fixed.
    */
   public final void drawBattle(Graphics graphics) {
      switch(this.state) {
      case 0:
         if(this.attacking) {
            switch(this.facing) {
            case 0:
               // Facing down draws the body before the sword, as facings 2 and 3 do; only facing
               // up reverses the order. Example: facing right on frame 1 uses frame 7, with the
               // body at position + (8, 8) and the sword at position + (28, 29).
               this.playerAttack.draw(graphics, this.attackFrames[this.facing][this.animFrame], this.position[0] + this.playerOffsets[this.facing * 3 + this.animFrame][0], this.position[1] + this.playerOffsets[this.facing * 3 + this.animFrame][1]);
               this.attackSword.draw(graphics, this.attackFrames[this.facing][this.animFrame], this.attackSwordOffsets[this.facing * 3 + this.animFrame][0] + this.position[0] + this.playerOffsets[this.facing * 3 + this.animFrame][0], this.attackSwordOffsets[this.facing * 3 + this.animFrame][1] + this.position[1] + this.playerOffsets[this.facing * 3 + this.animFrame][1]);
               // The guard sprite shows only on the middle swing frame, the same frame on which
               // update() applies the hit.
               if(this.animFrame == 1) {
                  this.swordGuard1.draw(graphics, 1, this.attackSwordOffsets[this.facing * 3 + this.animFrame][0] + this.position[0] + this.playerOffsets[this.facing * 3 + this.animFrame][0], this.attackSwordOffsets[this.facing * 3 + this.animFrame][1] + this.position[1] + this.playerOffsets[this.facing * 3 + this.animFrame][1] + 7);
               }
               break;
            case 1:
               this.attackSword.draw(graphics, this.attackFrames[this.facing][this.animFrame], this.attackSwordOffsets[this.facing * 3 + this.animFrame][0] + this.position[0] + this.playerOffsets[this.facing * 3 + this.animFrame][0], this.attackSwordOffsets[this.facing * 3 + this.animFrame][1] + this.position[1] + this.playerOffsets[this.facing * 3 + this.animFrame][1]);
               this.playerAttack.draw(graphics, this.attackFrames[this.facing][this.animFrame], this.position[0] + this.playerOffsets[this.facing * 3 + this.animFrame][0], this.position[1] + this.playerOffsets[this.facing * 3 + this.animFrame][1]);
               if(this.animFrame == 1) {
                  this.swordGuard1.draw(graphics, 0, this.attackSwordOffsets[this.facing * 3 + this.animFrame][0] + this.position[0] + this.playerOffsets[this.facing * 3 + this.animFrame][0] - 7, this.attackSwordOffsets[this.facing * 3 + this.animFrame][1] + this.position[1] + this.playerOffsets[this.facing * 3 + this.animFrame][1] - 7);
               }
               break;
            case 2:
               this.playerAttack.draw(graphics, this.attackFrames[this.facing][this.animFrame], this.position[0] + this.playerOffsets[this.facing * 3 + this.animFrame][0], this.position[1] + this.playerOffsets[this.facing * 3 + this.animFrame][1]);
               this.attackSword.draw(graphics, this.attackFrames[this.facing][this.animFrame], this.attackSwordOffsets[this.facing * 3 + this.animFrame][0] + this.position[0] + this.playerOffsets[this.facing * 3 + this.animFrame][0], this.attackSwordOffsets[this.facing * 3 + this.animFrame][1] + this.position[1] + this.playerOffsets[this.facing * 3 + this.animFrame][1]);
               if(this.animFrame == 1) {
                  this.swordGuard2.draw(graphics, 0, this.attackSwordOffsets[this.facing * 3 + this.animFrame][0] + this.position[0] + this.playerOffsets[this.facing * 3 + this.animFrame][0] - 6, this.attackSwordOffsets[this.facing * 3 + this.animFrame][1] + this.position[1] + this.playerOffsets[this.facing * 3 + this.animFrame][1] - 8);
               }
               break;
            case 3:
               this.playerAttack.draw(graphics, this.attackFrames[this.facing][this.animFrame], this.position[0] + this.playerOffsets[this.facing * 3 + this.animFrame][0], this.position[1] + this.playerOffsets[this.facing * 3 + this.animFrame][1]);
               this.attackSword.draw(graphics, this.attackFrames[this.facing][this.animFrame], this.attackSwordOffsets[this.facing * 3 + this.animFrame][0] + this.position[0] + this.playerOffsets[this.facing * 3 + this.animFrame][0], this.attackSwordOffsets[this.facing * 3 + this.animFrame][1] + this.position[1] + this.playerOffsets[this.facing * 3 + this.animFrame][1]);
               if(this.animFrame == 1) {
                  this.swordGuard2.draw(graphics, 1, this.attackSwordOffsets[this.facing * 3 + this.animFrame][0] + this.position[0] + this.playerOffsets[this.facing * 3 + this.animFrame][0] + 9, this.attackSwordOffsets[this.facing * 3 + this.animFrame][1] + this.position[1] + this.playerOffsets[this.facing * 3 + this.animFrame][1] - 8);
               }
            }
         } else if(this.facing == 1) {
            this.runSword.draw(graphics, this.runFrames[this.facing][this.animFrame], this.runSwordOffsets[this.facing * 4 + this.animFrame][0] + this.position[0], this.runSwordOffsets[this.facing * 4 + this.animFrame][1] + this.position[1]);
            this.playerRun.draw(graphics, this.runFrames[this.facing][this.animFrame], this.position[0], this.position[1]);
         } else {
            this.playerRun.draw(graphics, this.runFrames[this.facing][this.animFrame], this.position[0], this.position[1]);
            this.runSword.draw(graphics, this.runFrames[this.facing][this.animFrame], this.runSwordOffsets[this.facing * 4 + this.animFrame][0] + this.position[0], this.runSwordOffsets[this.facing * 4 + this.animFrame][1] + this.position[1]);
         }
         break;
      case 1:
         // Blink while hurt
         if(this.timer % 2 == 0 || this.timer < 4) {
            // Frame facing × 3 is the first frame of that facing's walk row. Below timer 4 it is
            // always drawn, and after that only on even ticks, so ticks 5 and 7 show nothing.
            this.playerRun.draw(graphics, this.facing * 3, this.position[0], this.position[1]);
         }
         break;
      // Shows frame facing × 2 for ticks 0 to 3, then facing × 2 + 1.
      case 2:
         if(this.timer < 4) {
            this.playerDead.draw(graphics, this.facing * 2, this.position[0], this.position[1]);
         } else {
            this.playerDead.draw(graphics, this.facing * 2 + 1, this.position[0], this.position[1]);
         }
      }

   }

   /**
    * Paints the shop from the fields handleShopInput(int) left behind: HUD and gold, the bag grid,
    * the stock, the stat lines with the preview, a price tag, the hand cursor and the caption. It
    * needs the sprites and images it uses to be loaded.
    */
   public final void drawShop(Graphics graphics) {
      graphics.setColor(0, 152, 160);
      graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
      this.drawHud(graphics);
      this.numberFont1.draw(graphics, 14, 122, 1);
      this.drawNumber(graphics, gold, 168, 1);
      this.numberFont1.draw(graphics, 15, 168, 1);
      graphics.setColor(208, 216, 192);
      graphics.drawRect(3, 29, 84, 84);
      graphics.setColor(48, 56, 56);
      graphics.drawRect(4, 30, 82, 82);
      graphics.setColor(160, 136, 72);

      // Six lines each way bound a 5×5 grid of 16 px cells starting at (6, 32). Cells alternate
      // two colours by (column + row) parity, and bag slot s sits at column s % 5, row s / 5.
      int i;
      for(i = 0; i < 6; ++i) {
         graphics.drawLine(5, 31 + i * 16, 84, 31 + i * 16);
         graphics.drawLine(5 + i * 16, 31, 5 + i * 16, 110);
      }

      for(i = 0; i < 5; ++i) {
         for(int j = 0; j < 5; ++j) {
            if((i + j) % 2 == 0) {
               graphics.setColor(240, 200, 88);
               graphics.fillRect(6 + i * 16, 32 + j * 16, 15, 15);
            } else {
               graphics.setColor(216, 152, 56);
               graphics.fillRect(6 + i * 16, 32 + j * 16, 15, 15);
            }
         }
      }

      graphics.drawImage(this.deskImage, 100, 30, 20);
      this.abilityIcons.draw(graphics, 0, 12, 145);
      this.abilityIcons.draw(graphics, 1, 12, 155);
      this.abilityIcons.draw(graphics, 2, 12, 165);
      this.abilityIcons.draw(graphics, 3, 90, 145);
      this.abilityIcons.draw(graphics, 4, 90, 155);
      this.abilityIcons.draw(graphics, 5, 90, 165);
      this.numberFont1.draw(graphics, 13, 37, 145);
      this.numberFont1.draw(graphics, 13, 37, 155);
      this.numberFont1.draw(graphics, 13, 37, 165);
      this.numberFont1.draw(graphics, 13, 115, 145);
      this.numberFont1.draw(graphics, 13, 115, 155);
      this.numberFont1.draw(graphics, 13, 115, 165);
      graphics.setColor(8, 16, 24);
      graphics.drawRect(3, 180, 170, 24);
      graphics.setColor(248, 192, 96);
      graphics.drawRect(4, 181, 168, 22);
      graphics.drawRect(5, 182, 166, 20);
      graphics.setColor(8, 16, 24);
      graphics.drawRect(6, 183, 164, 18);
      // Preview fonts: drawNumberWithFont3 when the candidate value is above the current one,
      // drawNumber when equal, and drawNumberWithFont2 when below. The other line shows the
      // unchanged stat. Kind 1 draws neither line.
      if(this.holding) {
         switch(this.heldItem[0]) {
         case 2:
            if(this.armorDefense > this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont3(graphics, this.armorDefense, 69, 155);
            } else if(this.armorDefense == this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumber(graphics, this.armorDefense, 69, 155);
            } else {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont2(graphics, this.armorDefense, 69, 155);
            }
            break;
         case 3:
            if(this.swordAttack > this.attack) {
               this.drawNumberWithFont3(graphics, this.swordAttack, 69, 145);
               this.drawNumber(graphics, this.defense, 69, 155);
            } else if(this.swordAttack == this.attack) {
               this.drawNumber(graphics, this.swordAttack, 69, 145);
               this.drawNumber(graphics, this.defense, 69, 155);
            } else {
               this.drawNumberWithFont2(graphics, this.swordAttack, 69, 145);
               this.drawNumber(graphics, this.defense, 69, 155);
            }
            break;
         case 4:
            if(this.armorDefense > this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont3(graphics, this.armorDefense, 69, 155);
            } else if(this.armorDefense == this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumber(graphics, this.armorDefense, 69, 155);
            } else {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont2(graphics, this.armorDefense, 69, 155);
            }
            break;
         case 5:
            if(this.armorDefense > this.defense) {
               this.drawNumberWithFont3(graphics, this.armorDefense, 69, 155);
               this.drawNumber(graphics, this.attack, 69, 145);
            } else if(this.armorDefense == this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumber(graphics, this.armorDefense, 69, 155);
            } else {
               this.drawNumberWithFont2(graphics, this.armorDefense, 69, 155);
               this.drawNumber(graphics, this.attack, 69, 145);
            }
            break;
         case 6:
            this.drawNumber(graphics, this.attack, 69, 145);
            this.drawNumber(graphics, this.defense, 69, 155);
            break;
         case 1:
         }
      } else if(this.cursorIndex < 25 && this.inventory[this.cursorIndex][0] != 0) {
         switch(this.inventory[this.cursorIndex][0]) {
         case 2:
            if(this.armorDefense > this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont3(graphics, this.armorDefense, 69, 155);
            } else if(this.armorDefense == this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumber(graphics, this.armorDefense, 69, 155);
            } else {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont2(graphics, this.armorDefense, 69, 155);
            }
            break;
         case 3:
            if(this.swordAttack > this.attack) {
               this.drawNumberWithFont3(graphics, this.swordAttack, 69, 145);
               this.drawNumber(graphics, this.defense, 69, 155);
            } else if(this.swordAttack == this.attack) {
               this.drawNumber(graphics, this.swordAttack, 69, 145);
               this.drawNumber(graphics, this.defense, 69, 155);
            } else {
               this.drawNumberWithFont2(graphics, this.swordAttack, 69, 145);
               this.drawNumber(graphics, this.defense, 69, 155);
            }
            break;
         case 4:
            if(this.armorDefense > this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont3(graphics, this.armorDefense, 69, 155);
            } else if(this.armorDefense == this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumber(graphics, this.armorDefense, 69, 155);
            } else {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont2(graphics, this.armorDefense, 69, 155);
            }
            break;
         case 5:
            if(this.armorDefense > this.defense) {
               this.drawNumberWithFont3(graphics, this.armorDefense, 69, 155);
               this.drawNumber(graphics, this.attack, 69, 145);
            } else if(this.armorDefense == this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumber(graphics, this.armorDefense, 69, 155);
            } else {
               this.drawNumberWithFont2(graphics, this.armorDefense, 69, 155);
               this.drawNumber(graphics, this.attack, 69, 145);
            }
            break;
         case 6:
            this.drawNumber(graphics, this.attack, 69, 145);
            this.drawNumber(graphics, this.defense, 69, 155);
         case 1:
         }
      } else {
         // A stock node or an empty bag slot under the cursor shows the current attack and
         // defense.
         this.drawNumber(graphics, this.attack, 69, 145);
         this.drawNumber(graphics, this.defense, 69, 155);
      }

      this.drawNumber(graphics, this.strength, 69, 165);
      this.drawNumber(graphics, this.vitality, 147, 145);
      this.drawNumber(graphics, this.dexterity, 147, 155);
      this.drawNumber(graphics, this.spirit, 147, 165);

      for(i = 0; i < 25; ++i) {
         if(this.inventory[i][0] != 0) {
            switch(this.inventory[i][0]) {
            case 2:
               this.armorIcons.draw(graphics, this.inventory[i][1], 6 + i % 5 * 16, 32 + i / 5 * 16);
               break;
            case 3:
               this.swordIcons.draw(graphics, this.inventory[i][1], 6 + i % 5 * 16, 32 + i / 5 * 16);
               break;
            case 4:
               this.shieldIcons.draw(graphics, this.inventory[i][1], 6 + i % 5 * 16, 32 + i / 5 * 16);
               break;
            case 5:
               this.headIcons.draw(graphics, this.inventory[i][1], 6 + i % 5 * 16, 32 + i / 5 * 16);
               break;
            case 6:
               this.itemIcons.draw(graphics, this.inventory[i][1], 6 + i % 5 * 16, 32 + i / 5 * 16);
            case 1:
            }
         }
      }

      // Stock entry i is drawn at column i % 3, row i / 3 of a 16 px grid that starts at (106,
      // 37).
      if(this.shopItems != null) {
         for(i = 0; i < this.shopItems.length; ++i) {
            switch(this.shopItems[i][0]) {
            case 2:
               this.armorIcons.draw(graphics, this.shopItems[i][1], 106 + i % 3 * 16, 37 + i / 3 * 16);
               break;
            case 3:
               this.swordIcons.draw(graphics, this.shopItems[i][1], 106 + i % 3 * 16, 37 + i / 3 * 16);
               break;
            case 4:
               this.shieldIcons.draw(graphics, this.shopItems[i][1], 106 + i % 3 * 16, 37 + i / 3 * 16);
               break;
            case 5:
               this.headIcons.draw(graphics, this.shopItems[i][1], 106 + i % 3 * 16, 37 + i / 3 * 16);
               break;
            case 6:
               this.itemIcons.draw(graphics, this.shopItems[i][1], 106 + i % 3 * 16, 37 + i / 3 * 16);
            case 1:
            }
         }
      }

      // On every third timer value the source slot is repainted with its background, which hides
      // the held item's icon there. slot % 2 matches the grid's (column + row) parity because each
      // row holds 5 slots; for example, slot 7 is column 2, row 1, and odd either way.
      if(this.holding && this.shopHeldSlot != -1 && this.shopHeldSlot < 25 && this.timer % 3 == 0) {
         if(this.shopHeldSlot % 2 == 0) {
            graphics.setColor(240, 200, 88);
            graphics.fillRect(6 + this.shopHeldSlot % 5 * 16, 32 + this.shopHeldSlot / 5 * 16, 15, 15);
         } else {
            graphics.setColor(216, 152, 56);
            graphics.fillRect(6 + this.shopHeldSlot % 5 * 16, 32 + this.shopHeldSlot / 5 * 16, 15, 15);
         }
      }

      // Bag items, and items held from the bag, show the sell price, which is half the list price.
      // Stock items show the full price. The tag sits 28 px left of the cursor node and 20 px
      // above it, or 30 px above while holding.
      if(!this.holding && this.cursorIndex < 25 && this.inventory[this.cursorIndex][0] != 0) {
         switch(this.inventory[this.cursorIndex][0]) {
         case 2:
            this.drawPriceTag(graphics, this.armorPrices[this.inventory[this.cursorIndex][1]] / 2, this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 20);
            break;
         case 3:
            this.drawPriceTag(graphics, this.swordPrices[this.inventory[this.cursorIndex][1]] / 2, this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 20);
            break;
         case 4:
            this.drawPriceTag(graphics, this.shieldPrices[this.inventory[this.cursorIndex][1]] / 2, this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 20);
            break;
         case 5:
            this.drawPriceTag(graphics, this.helmetPrices[this.inventory[this.cursorIndex][1]] / 2, this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 20);
            break;
         case 6:
            this.drawPriceTag(graphics, this.itemPrices[this.inventory[this.cursorIndex][1]] / 2, this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 20);
         case 1:
         }
      } else if(!this.holding && this.cursorIndex > 24 && this.shopItems != null && this.shopItems.length > this.cursorIndex - 25 && this.shopItems[this.cursorIndex - 25][0] != 0) {
         switch(this.shopItems[this.cursorIndex - 25][0]) {
         case 2:
            this.drawPriceTag(graphics, this.armorPrices[this.shopItems[this.cursorIndex - 25][1]], this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 20);
            break;
         case 3:
            this.drawPriceTag(graphics, this.swordPrices[this.shopItems[this.cursorIndex - 25][1]], this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 20);
            break;
         case 4:
            this.drawPriceTag(graphics, this.shieldPrices[this.shopItems[this.cursorIndex - 25][1]], this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 20);
            break;
         case 5:
            this.drawPriceTag(graphics, this.helmetPrices[this.shopItems[this.cursorIndex - 25][1]], this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 20);
            break;
         case 6:
            this.drawPriceTag(graphics, this.itemPrices[this.shopItems[this.cursorIndex - 25][1]], this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 20);
         case 1:
         }
      } else if(this.holding) {
         if(this.shopHeldSlot < 25) {
            switch(this.heldItem[0]) {
            case 2:
               this.drawPriceTag(graphics, this.armorPrices[this.heldItem[1]] / 2, this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 30);
               break;
            case 3:
               this.drawPriceTag(graphics, this.swordPrices[this.heldItem[1]] / 2, this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 30);
               break;
            case 4:
               this.drawPriceTag(graphics, this.shieldPrices[this.heldItem[1]] / 2, this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 30);
               break;
            case 5:
               this.drawPriceTag(graphics, this.helmetPrices[this.heldItem[1]] / 2, this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 30);
               break;
            case 6:
               this.drawPriceTag(graphics, this.itemPrices[this.heldItem[1]] / 2, this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 30);
            case 1:
            }
         } else {
            switch(this.heldItem[0]) {
            case 2:
               this.drawPriceTag(graphics, this.armorPrices[this.heldItem[1]], this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 30);
               break;
            case 3:
               this.drawPriceTag(graphics, this.swordPrices[this.heldItem[1]], this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 30);
               break;
            case 4:
               this.drawPriceTag(graphics, this.shieldPrices[this.heldItem[1]], this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 30);
               break;
            case 5:
               this.drawPriceTag(graphics, this.helmetPrices[this.heldItem[1]], this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 30);
               break;
            case 6:
               this.drawPriceTag(graphics, this.itemPrices[this.heldItem[1]], this.shopNodes[this.cursorIndex][4] - 28, this.shopNodes[this.cursorIndex][5] - 30);
            case 1:
            }
         }
      }

      // The held icon and the hand are drawn at the cursor node, with the hand raised by 8 px
      // while holding.
      if(this.holding) {
         if(this.heldItem != null) {
            this.drawShopHeldIcon(graphics);
         }

         this.handIcon.draw(graphics, 1, this.shopNodes[this.cursorIndex][4] - 3, this.shopNodes[this.cursorIndex][5] - 8);
      } else {
         this.handIcon.draw(graphics, 0, this.shopNodes[this.cursorIndex][4] - 3, this.shopNodes[this.cursorIndex][5]);
      }

      this.drawShopCaption(graphics);
   }

   /**
    * Uses the same layout as drawShop(Graphics), with the bag grid moved to x 93. It adds the
    * equipment figure and the drop image, and it draws icons for all 30 slots through
    * drawSlotIcon.
    */
   public final void drawInventory(Graphics graphics) {
      graphics.setColor(0, 152, 160);
      graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
      this.drawHud(graphics);
      this.numberFont1.draw(graphics, 14, 122, 1);
      this.drawNumber(graphics, gold, 168, 1);
      this.numberFont1.draw(graphics, 15, 168, 1);
      graphics.setColor(208, 216, 192);
      graphics.drawRect(90, 29, 84, 84);
      graphics.setColor(48, 56, 56);
      graphics.drawRect(91, 30, 82, 82);
      graphics.setColor(160, 136, 72);

      int i;
      for(i = 0; i < 6; ++i) {
         graphics.drawLine(92, 31 + i * 16, 171, 31 + i * 16);
         graphics.drawLine(92 + i * 16, 31, 92 + i * 16, 110);
      }

      for(i = 0; i < 5; ++i) {
         for(int j = 0; j < 5; ++j) {
            if((i + j) % 2 == 0) {
               graphics.setColor(240, 200, 88);
               graphics.fillRect(93 + i * 16, 32 + j * 16, 15, 15);
            } else {
               graphics.setColor(216, 152, 56);
               graphics.fillRect(93 + i * 16, 32 + j * 16, 15, 15);
            }
         }
      }

      // The equipment figure: frame 0 of playerRun with the five equip frames around it, near the
      // nodes of slots 25 to 29.
      this.playerRun.draw(graphics, 0, 38, 60);
      this.equipIcons.draw(graphics, 0, 15, 50);
      this.equipIcons.draw(graphics, 1, 60, 40);
      this.equipIcons.draw(graphics, 2, 70, 70);
      this.equipIcons.draw(graphics, 3, 15, 89);
      this.equipIcons.draw(graphics, 4, 60, 100);
      graphics.setColor(8, 16, 24);
      graphics.drawRect(3, 180, 170, 24);
      graphics.setColor(248, 192, 96);
      graphics.drawRect(4, 181, 168, 22);
      graphics.drawRect(5, 182, 166, 20);
      graphics.setColor(8, 16, 24);
      graphics.drawRect(6, 183, 164, 18);
      this.abilityIcons.draw(graphics, 0, 12, 145);
      this.abilityIcons.draw(graphics, 1, 12, 155);
      this.abilityIcons.draw(graphics, 2, 12, 165);
      this.abilityIcons.draw(graphics, 3, 90, 145);
      this.abilityIcons.draw(graphics, 4, 90, 155);
      this.abilityIcons.draw(graphics, 5, 90, 165);
      this.numberFont1.draw(graphics, 13, 37, 145);
      this.numberFont1.draw(graphics, 13, 37, 155);
      this.numberFont1.draw(graphics, 13, 37, 165);
      this.numberFont1.draw(graphics, 13, 115, 145);
      this.numberFont1.draw(graphics, 13, 115, 155);
      this.numberFont1.draw(graphics, 13, 115, 165);
      if(this.holding) {
         switch(this.heldItem[0]) {
         case 2:
            if(this.armorDefense > this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont3(graphics, this.armorDefense, 69, 155);
            } else if(this.armorDefense == this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumber(graphics, this.armorDefense, 69, 155);
            } else {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont2(graphics, this.armorDefense, 69, 155);
            }
            break;
         case 3:
            if(this.swordAttack > this.attack) {
               this.drawNumberWithFont3(graphics, this.swordAttack, 69, 145);
               this.drawNumber(graphics, this.defense, 69, 155);
            } else if(this.swordAttack == this.attack) {
               this.drawNumber(graphics, this.swordAttack, 69, 145);
               this.drawNumber(graphics, this.defense, 69, 155);
            } else {
               this.drawNumberWithFont2(graphics, this.swordAttack, 69, 145);
               this.drawNumber(graphics, this.defense, 69, 155);
            }
            break;
         case 4:
            if(this.armorDefense > this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont3(graphics, this.armorDefense, 69, 155);
            } else if(this.armorDefense == this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumber(graphics, this.armorDefense, 69, 155);
            } else {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont2(graphics, this.armorDefense, 69, 155);
            }
            break;
         case 5:
            if(this.armorDefense > this.defense) {
               this.drawNumberWithFont3(graphics, this.armorDefense, 69, 155);
               this.drawNumber(graphics, this.attack, 69, 145);
            } else if(this.armorDefense == this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumber(graphics, this.armorDefense, 69, 155);
            } else {
               this.drawNumberWithFont2(graphics, this.armorDefense, 69, 155);
               this.drawNumber(graphics, this.attack, 69, 145);
            }
            break;
         case 6:
            this.drawNumber(graphics, this.attack, 69, 145);
            this.drawNumber(graphics, this.defense, 69, 155);
         case 1:
         }
      } else if(this.cursorSlot < 25 && this.inventory[this.cursorSlot][0] != 0) {
         switch(this.inventory[this.cursorSlot][0]) {
         case 2:
            if(this.armorDefense > this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont3(graphics, this.armorDefense, 69, 155);
            } else if(this.armorDefense == this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumber(graphics, this.armorDefense, 69, 155);
            } else {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont2(graphics, this.armorDefense, 69, 155);
            }
            break;
         case 3:
            if(this.swordAttack > this.attack) {
               this.drawNumberWithFont3(graphics, this.swordAttack, 69, 145);
               this.drawNumber(graphics, this.defense, 69, 155);
            } else if(this.swordAttack == this.attack) {
               this.drawNumber(graphics, this.swordAttack, 69, 145);
               this.drawNumber(graphics, this.defense, 69, 155);
            } else {
               this.drawNumberWithFont2(graphics, this.swordAttack, 69, 145);
               this.drawNumber(graphics, this.defense, 69, 155);
            }
            break;
         case 4:
            if(this.armorDefense > this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont3(graphics, this.armorDefense, 69, 155);
            } else if(this.armorDefense == this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumber(graphics, this.armorDefense, 69, 155);
            } else {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumberWithFont2(graphics, this.armorDefense, 69, 155);
            }
            break;
         case 5:
            if(this.armorDefense > this.defense) {
               this.drawNumberWithFont3(graphics, this.armorDefense, 69, 155);
               this.drawNumber(graphics, this.attack, 69, 145);
            } else if(this.armorDefense == this.defense) {
               this.drawNumber(graphics, this.attack, 69, 145);
               this.drawNumber(graphics, this.armorDefense, 69, 155);
            } else {
               this.drawNumberWithFont2(graphics, this.armorDefense, 69, 155);
               this.drawNumber(graphics, this.attack, 69, 145);
            }
            break;
         case 6:
            this.drawNumber(graphics, this.attack, 69, 145);
            this.drawNumber(graphics, this.defense, 69, 155);
         case 1:
         }
      } else {
         this.drawNumber(graphics, this.attack, 69, 145);
         this.drawNumber(graphics, this.defense, 69, 155);
      }

      this.drawNumber(graphics, this.strength, 69, 165);
      this.drawNumber(graphics, this.vitality, 147, 145);
      this.drawNumber(graphics, this.dexterity, 147, 155);
      this.drawNumber(graphics, this.spirit, 147, 165);
      graphics.drawImage(this.dropImage, 140, 120, 20);

      // Slots 25 to 29 also go through drawSlotIcon, which places them on the equipment figure
      // rather than on the grid.
      for(i = 0; i < 30; ++i) {
         if(this.inventory[i][0] != 0) {
            this.drawSlotIcon(graphics, i);
         }
      }

      // This blink is the same as in the shop; the 5-slot rows keep slot % 2 equal to the cell's
      // colour parity.
      if(this.holding && this.heldSlot != -1 && this.heldSlot < 25 && this.timer % 3 == 0) {
         if(this.heldSlot % 2 == 0) {
            graphics.setColor(240, 200, 88);
            graphics.fillRect(93 + this.heldSlot % 5 * 16, 32 + this.heldSlot / 5 * 16, 15, 15);
         } else {
            graphics.setColor(216, 152, 56);
            graphics.fillRect(93 + this.heldSlot % 5 * 16, 32 + this.heldSlot / 5 * 16, 15, 15);
         }
      }

      if(this.holding) {
         if(this.heldItem != null) {
            this.drawHeldIcon(graphics);
         }

         this.handIcon.draw(graphics, 1, this.inventoryNodes[this.cursorSlot][4] - 3, this.inventoryNodes[this.cursorSlot][5] - 8);
      } else {
         this.handIcon.draw(graphics, 0, this.inventoryNodes[this.cursorSlot][4] - 3, this.inventoryNodes[this.cursorSlot][5]);
      }

      this.drawInventoryCaption(graphics);
   }

   /**
    * Paints the stat screen: experience and level, the four stats and their pending values, attack
    * and defense, the skill point balls, three skill rows, and the description of the selected
    * row.
    */
   public final void drawStats(Graphics graphics) {
      graphics.setColor(0, 152, 160);
      graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
      this.drawHud(graphics);
      graphics.setColor(64, 184, 208);
      graphics.fillRoundRect(90, 16, 80, 8, 4, 4);
      this.otherIcons.draw(graphics, 0, 100, 16);
      this.drawNumber(graphics, this.exp, 160, 16);
      this.otherIcons.draw(graphics, 4, 100, 32);
      this.drawNumber(graphics, this.level, 130, 32);
      this.playerRun.draw(graphics, 0, 100, 40);
      this.otherIcons.draw(graphics, 1, 9, 25);
      this.otherIcons.draw(graphics, 2, 64, 25);
      this.drawNumber(graphics, this.statPoints, 62, 25);
      graphics.setColor(72, 152, 208);
      // Rows 0 to 3 highlight at y 40 + 8 × row, and skill rows 4 to 6 at 117 + 16 × (row - 4).
      // These match the y values where each row's numbers and balls are drawn.
      if(this.menuRow < 4) {
         graphics.fillRoundRect(1, 40 + this.menuRow * 8, 70, 8, 2, 2);
         // The marks at x 64 and x 1 appear only when a point could be added to, or taken back
         // from, the current stat row.
         if(this.statPoints > 0) {
            this.numberFont1.draw(graphics, 13, 64, 40 + this.menuRow * 8);
         }

         switch(this.menuRow) {
         case 0:
            if(this.strengthPending > 0) {
               this.numberFont1.draw(graphics, 16, 1, 40 + this.menuRow * 8);
            }
            break;
         case 1:
            if(this.vitalityPending > 0) {
               this.numberFont1.draw(graphics, 16, 1, 40 + this.menuRow * 8);
            }
            break;
         case 2:
            if(this.dexterityPending > 0) {
               this.numberFont1.draw(graphics, 16, 1, 40 + this.menuRow * 8);
            }
            break;
         case 3:
            if(this.spiritPending > 0) {
               this.numberFont1.draw(graphics, 16, 1, 40 + this.menuRow * 8);
            }
         }
      } else {
         graphics.fillRoundRect(24, 117 + (this.menuRow - 4) * 16, 120, 8, 2, 2);
      }

      this.abilityIcons.draw(graphics, 2, 8, 40);
      this.abilityIcons.draw(graphics, 3, 8, 48);
      this.abilityIcons.draw(graphics, 4, 8, 56);
      this.abilityIcons.draw(graphics, 5, 8, 64);
      this.abilityIcons.draw(graphics, 0, 8, 80);
      this.abilityIcons.draw(graphics, 1, 8, 88);
      // A stat with pending points shows stat + pending in numberFont3, so the result is visible
      // before confirm.
      if(this.strengthPending > 0) {
         this.drawNumberWithFont3(graphics, this.strength + this.strengthPending, 62, 40);
      } else {
         this.drawNumber(graphics, this.strength, 62, 40);
      }

      if(this.vitalityPending > 0) {
         this.drawNumberWithFont3(graphics, this.vitality + this.vitalityPending, 62, 48);
      } else {
         this.drawNumber(graphics, this.vitality, 62, 48);
      }

      if(this.dexterityPending > 0) {
         this.drawNumberWithFont3(graphics, this.dexterity + this.dexterityPending, 62, 56);
      } else {
         this.drawNumber(graphics, this.dexterity, 62, 56);
      }

      if(this.spiritPending > 0) {
         this.drawNumberWithFont3(graphics, this.spirit + this.spiritPending, 62, 64);
      } else {
         this.drawNumber(graphics, this.spirit, 62, 64);
      }

      this.drawNumber(graphics, this.attack, 62, 80);
      this.drawNumber(graphics, this.defense, 62, 88);
      this.otherIcons.draw(graphics, 3, 26, 102);

      int i;
      // One ball per unspent skill point, spaced 10 px apart from x 60.
      for(i = 0; i < this.skillPoints; ++i) {
         this.ballIcon.draw(graphics, 0, 60 + i * 10, 102);
      }

      this.skillIcons.draw(graphics, 0, 30, 118);
      this.skillIcons.draw(graphics, 1, 30, 134);
      this.skillIcons.draw(graphics, 2, 30, 150);
      this.otherIcons.draw(graphics, 5, 74, 117);
      this.otherIcons.draw(graphics, 5, 74, 133);
      this.otherIcons.draw(graphics, 5, 74, 149);
      this.numberFont1.draw(graphics, this.swordSkill, 82, 117);
      this.numberFont1.draw(graphics, this.armorSkill, 82, 133);
      this.numberFont1.draw(graphics, this.shieldSkill, 82, 149);

      // Each skill row gets five empty balls (frame 2), then filled balls (frame 0) over them for
      // skill + pending. The cap of 5 in handleStatInput() keeps the filled balls inside the row.
      for(i = 0; i < 5; ++i) {
         for(int j = 0; j < 3; ++j) {
            this.ballIcon.draw(graphics, 2, 93 + i * 10, 119 + j * 16);
         }
      }

      for(i = 0; i < this.swordSkillPending + this.swordSkill; ++i) {
         this.ballIcon.draw(graphics, 0, 93 + i * 10, 119);
      }

      for(i = 0; i < this.armorSkillPending + this.armorSkill; ++i) {
         this.ballIcon.draw(graphics, 0, 93 + i * 10, 135);
      }

      for(i = 0; i < this.shieldSkillPending + this.shieldSkill; ++i) {
         this.ballIcon.draw(graphics, 0, 93 + i * 10, 151);
      }

      graphics.setColor(8, 16, 24);
      graphics.drawRect(3, 180, 170, 24);
      graphics.setColor(248, 192, 96);
      graphics.drawRect(4, 181, 168, 22);
      graphics.drawRect(5, 182, 166, 20);
      graphics.setColor(8, 16, 24);
      graphics.drawRect(6, 183, 164, 18);
      graphics.setColor(16777215);
      // statDescriptions has seven entries, one for each menuRow value.
      graphics.drawString(this.statDescriptions[this.menuRow], 8, 185, 20);
   }

   /**
    * Requires maxHp above 0, since the bar width divides by it. The bar is 40 px wide: hp 30 of 45
    * fills 40 × 30 / 45 = 26 px, and the remaining 14 px are painted black.
    */
   public final void drawHud(Graphics graphics) {
      this.hpSpFont.draw(graphics, 0, 0, 0);
      graphics.setColor(0);
      graphics.drawLine(16, 1, 56, 1);
      graphics.drawLine(16, 6, 56, 6);
      graphics.drawLine(57, 2, 57, 5);
      graphics.setColor(248, 248, 244);
      graphics.drawLine(56, 2, 56, 5);
      graphics.setColor(16, 248, 216);
      int barWidth = 40 * this.hp / this.maxHp;
      graphics.fillRect(16, 2, barWidth, 4);
      graphics.setColor(0);
      graphics.fillRect(16 + barWidth, 2, 40 - barWidth, 4);
      // The last digit of hp lands at x 16 and the last digit of maxHp at x 48, with frame 10 of
      // numberFont1 at x 24 between them.
      this.drawNumber(graphics, this.hp, 24, 8);
      this.numberFont1.draw(graphics, 10, 24, 8);
      this.drawNumber(graphics, this.maxHp, 56, 8);
   }

   /**
    * Right-aligns value in 8 px digit cells with the last digit at x - 8, for up to five digits.
    * Example: 1234 at x 100 puts 1, 2, 3 and 4 at x 68, 76, 84 and 92.
    */
   public final void drawNumber(Graphics graphics, int value, int x, int y) {
      if(value >= 10000) {
         this.numberFont1.draw(graphics, value / 10000, x - 40, y);
         this.numberFont1.draw(graphics, value / 1000 % 10, x - 32, y);
         this.numberFont1.draw(graphics, value / 100 % 10, x - 24, y);
         this.numberFont1.draw(graphics, value / 10 % 10, x - 16, y);
      } else if(value >= 1000) {
         this.numberFont1.draw(graphics, value / 1000, x - 32, y);
         this.numberFont1.draw(graphics, value / 100 % 10, x - 24, y);
         this.numberFont1.draw(graphics, value / 10 % 10, x - 16, y);
      } else if(value >= 100) {
         this.numberFont1.draw(graphics, value / 100, x - 24, y);
         this.numberFont1.draw(graphics, value / 10 % 10, x - 16, y);
      } else if(value >= 10) {
         this.numberFont1.draw(graphics, value / 10, x - 16, y);
      }

      this.numberFont1.draw(graphics, value % 10, x - 8, y);
   }

   /**
    * Same digit placement as drawNumber, drawn from numberFont2.
    */
   public final void drawNumberWithFont2(Graphics graphics, int value, int x, int y) {
      if(value >= 10000) {
         this.numberFont2.draw(graphics, value / 10000, x - 40, y);
         this.numberFont2.draw(graphics, value / 1000 % 10, x - 32, y);
         this.numberFont2.draw(graphics, value / 100 % 10, x - 24, y);
         this.numberFont2.draw(graphics, value / 10 % 10, x - 16, y);
      } else if(value >= 1000) {
         this.numberFont2.draw(graphics, value / 1000, x - 32, y);
         this.numberFont2.draw(graphics, value / 100 % 10, x - 24, y);
         this.numberFont2.draw(graphics, value / 10 % 10, x - 16, y);
      } else if(value >= 100) {
         this.numberFont2.draw(graphics, value / 100, x - 24, y);
         this.numberFont2.draw(graphics, value / 10 % 10, x - 16, y);
      } else if(value >= 10) {
         this.numberFont2.draw(graphics, value / 10, x - 16, y);
      }

      this.numberFont2.draw(graphics, value % 10, x - 8, y);
   }

   /**
    * Same digit placement as drawNumber, drawn from numberFont3.
    */
   public final void drawNumberWithFont3(Graphics graphics, int value, int x, int y) {
      if(value >= 10000) {
         this.numberFont3.draw(graphics, value / 10000, x - 40, y);
         this.numberFont3.draw(graphics, value / 1000 % 10, x - 32, y);
         this.numberFont3.draw(graphics, value / 100 % 10, x - 24, y);
         this.numberFont3.draw(graphics, value / 10 % 10, x - 16, y);
      } else if(value >= 1000) {
         this.numberFont3.draw(graphics, value / 1000, x - 32, y);
         this.numberFont3.draw(graphics, value / 100 % 10, x - 24, y);
         this.numberFont3.draw(graphics, value / 10 % 10, x - 16, y);
      } else if(value >= 100) {
         this.numberFont3.draw(graphics, value / 100, x - 24, y);
         this.numberFont3.draw(graphics, value / 10 % 10, x - 16, y);
      } else if(value >= 10) {
         this.numberFont3.draw(graphics, value / 10, x - 16, y);
      }

      this.numberFont3.draw(graphics, value % 10, x - 8, y);
   }

   /**
    * The icon sits 14 px left of x and 8 px above the digits drawn by drawNumberWithFont3.
    */
   public final void drawNumberWithIcon(Graphics graphics, int value, int x, int y) {
      this.drawNumberWithFont3(graphics, value, x, y);
      this.otherIcons.draw(graphics, 0, x - 14, y - 8);
   }

   /**
    * Draws a 51 × 16 framed box with a filled inner area. The price ends just left of frame 15 of
    * numberFont1 at x + 40, because drawNumber puts its last digit at x + 32.
    */
   private void drawPriceTag(Graphics graphics, int price, int x, int y) {
      graphics.setColor(8, 16, 24);
      graphics.drawRect(x, y, 50, 15);
      graphics.setColor(248, 192, 96);
      graphics.drawRect(x + 1, y + 1, 48, 13);
      graphics.drawRect(x + 2, y + 2, 46, 11);
      graphics.setColor(8, 16, 24);
      graphics.drawRect(x + 3, y + 3, 44, 9);
      graphics.setColor(40, 104, 128);
      graphics.fillRect(x + 4, y + 4, 43, 8);
      this.numberFont1.draw(graphics, 15, x + 40, y + 4);
      this.drawNumber(graphics, price, x + 40, y + 4);
   }

   /**
    * Equipment icons are drawn 8 px left of and above their inventoryNodes point.
    */
   private void drawSlotIcon(Graphics graphics, int slot) {
      if(slot < 25) {
         switch(this.inventory[slot][0]) {
         case 0:
         case 1:
            break;
         case 2:
            this.armorIcons.draw(graphics, this.inventory[slot][1], 93 + slot % 5 * 16, 32 + slot / 5 * 16);
            break;
         case 3:
            this.swordIcons.draw(graphics, this.inventory[slot][1], 93 + slot % 5 * 16, 32 + slot / 5 * 16);
            break;
         case 4:
            this.shieldIcons.draw(graphics, this.inventory[slot][1], 93 + slot % 5 * 16, 32 + slot / 5 * 16);
            break;
         case 5:
            this.headIcons.draw(graphics, this.inventory[slot][1], 93 + slot % 5 * 16, 32 + slot / 5 * 16);
            break;
         case 6:
            this.itemIcons.draw(graphics, this.inventory[slot][1], 93 + slot % 5 * 16, 32 + slot / 5 * 16);
         }
      } else if(slot == 25) {
         this.swordIcons.draw(graphics, this.inventory[slot][1], 15, 49);
      } else if(slot == 26) {
         this.headIcons.draw(graphics, this.inventory[slot][1], 60, 40);
      } else if(slot != 27) {
         if(slot == 28) {
            this.armorIcons.draw(graphics, this.inventory[slot][1], 70, 69);
         } else if(slot == 29) {
            this.shieldIcons.draw(graphics, this.inventory[slot][1], 60, 99);
         }
      }

   }

   /**
    * The held icon floats 5 px left of and 16 px above the cursor node, over the raised hand.
    */
   private void drawHeldIcon(Graphics graphics) {
      switch(this.heldItem[0]) {
      case 0:
      case 1:
         break;
      case 2:
         this.armorIcons.draw(graphics, this.heldItem[1], this.inventoryNodes[this.cursorSlot][4] - 5, this.inventoryNodes[this.cursorSlot][5] - 16);
         break;
      case 3:
         this.swordIcons.draw(graphics, this.heldItem[1], this.inventoryNodes[this.cursorSlot][4] - 5, this.inventoryNodes[this.cursorSlot][5] - 16);
         break;
      case 4:
         this.shieldIcons.draw(graphics, this.heldItem[1], this.inventoryNodes[this.cursorSlot][4] - 5, this.inventoryNodes[this.cursorSlot][5] - 16);
         break;
      case 5:
         this.headIcons.draw(graphics, this.heldItem[1], this.inventoryNodes[this.cursorSlot][4] - 5, this.inventoryNodes[this.cursorSlot][5] - 16);
         break;
      case 6:
         this.itemIcons.draw(graphics, this.heldItem[1], this.inventoryNodes[this.cursorSlot][4] - 5, this.inventoryNodes[this.cursorSlot][5] - 16);
      }

   }

   /**
    * Same placement as drawHeldIcon, measured from shopNodes and cursorIndex.
    */
   private void drawShopHeldIcon(Graphics graphics) {
      switch(this.heldItem[0]) {
      case 0:
      case 1:
         break;
      case 2:
         this.armorIcons.draw(graphics, this.heldItem[1], this.shopNodes[this.cursorIndex][4] - 5, this.shopNodes[this.cursorIndex][5] - 16);
         break;
      case 3:
         this.swordIcons.draw(graphics, this.heldItem[1], this.shopNodes[this.cursorIndex][4] - 5, this.shopNodes[this.cursorIndex][5] - 16);
         break;
      case 4:
         this.shieldIcons.draw(graphics, this.heldItem[1], this.shopNodes[this.cursorIndex][4] - 5, this.shopNodes[this.cursorIndex][5] - 16);
         break;
      case 5:
         this.headIcons.draw(graphics, this.heldItem[1], this.shopNodes[this.cursorIndex][4] - 5, this.shopNodes[this.cursorIndex][5] - 16);
         break;
      case 6:
         this.itemIcons.draw(graphics, this.heldItem[1], this.shopNodes[this.cursorIndex][4] - 5, this.shopNodes[this.cursorIndex][5] - 16);
      }

   }

   /**
    * Holding shows the held item's name. Otherwise a slot below 30 shows its own item's name,
    * nodes 32 to 37 show statNames[cursorSlot - 32], and the use and drop spots show nothing.
    */
   private void drawInventoryCaption(Graphics graphics) {
      graphics.setColor(16777215);
      if(this.holding) {
         switch(this.heldItem[0]) {
         case 0:
         case 1:
            break;
         case 2:
            graphics.drawString(this.armorNames[this.heldItem[1]], 8, 185, 20);
            break;
         case 3:
            graphics.drawString(this.swordNames[this.heldItem[1]], 8, 185, 20);
            break;
         case 4:
            graphics.drawString(this.shieldNames[this.heldItem[1]], 8, 185, 20);
            break;
         case 5:
            graphics.drawString(this.helmetNames[this.heldItem[1]], 8, 185, 20);
            break;
         case 6:
            graphics.drawString(this.itemNames[this.heldItem[1]], 8, 185, 20);
         }
      } else if(this.cursorSlot < 30) {
         switch(this.inventory[this.cursorSlot][0]) {
         case 0:
         case 1:
            break;
         case 2:
            graphics.drawString(this.armorNames[this.inventory[this.cursorSlot][1]], 8, 185, 20);
            break;
         case 3:
            graphics.drawString(this.swordNames[this.inventory[this.cursorSlot][1]], 8, 185, 20);
            break;
         case 4:
            graphics.drawString(this.shieldNames[this.inventory[this.cursorSlot][1]], 8, 185, 20);
            break;
         case 5:
            graphics.drawString(this.helmetNames[this.inventory[this.cursorSlot][1]], 8, 185, 20);
            break;
         case 6:
            graphics.drawString(this.itemNames[this.inventory[this.cursorSlot][1]], 8, 185, 20);
         }
      } else if(this.cursorSlot > 31) {
         graphics.drawString(this.statNames[this.cursorSlot - 32], 8, 185, 20);
      }

   }

   /**
    * Holding names the held item; otherwise a bag node names its item and a stock node its entry.
    */
   private void drawShopCaption(Graphics graphics) {
      graphics.setColor(16777215);
      if(this.holding) {
         switch(this.heldItem[0]) {
         case 0:
         case 1:
            break;
         case 2:
            graphics.drawString(this.armorNames[this.heldItem[1]], 8, 185, 20);
            break;
         case 3:
            graphics.drawString(this.swordNames[this.heldItem[1]], 8, 185, 20);
            break;
         case 4:
            graphics.drawString(this.shieldNames[this.heldItem[1]], 8, 185, 20);
            break;
         case 5:
            graphics.drawString(this.helmetNames[this.heldItem[1]], 8, 185, 20);
            break;
         case 6:
            graphics.drawString(this.itemNames[this.heldItem[1]], 8, 185, 20);
         }
      } else if(this.cursorIndex < 25) {
         switch(this.inventory[this.cursorIndex][0]) {
         case 0:
         case 1:
            break;
         case 2:
            graphics.drawString(this.armorNames[this.inventory[this.cursorIndex][1]], 8, 185, 20);
            break;
         case 3:
            graphics.drawString(this.swordNames[this.inventory[this.cursorIndex][1]], 8, 185, 20);
            break;
         case 4:
            graphics.drawString(this.shieldNames[this.inventory[this.cursorIndex][1]], 8, 185, 20);
            break;
         case 5:
            graphics.drawString(this.helmetNames[this.inventory[this.cursorIndex][1]], 8, 185, 20);
            break;
         case 6:
            graphics.drawString(this.itemNames[this.inventory[this.cursorIndex][1]], 8, 185, 20);
         }
      } else if(this.shopItems != null && this.shopItems.length > this.cursorIndex - 25 && this.shopItems[this.cursorIndex - 25][0] != 0) {
         switch(this.shopItems[this.cursorIndex - 25][0]) {
         case 0:
         case 1:
            break;
         case 2:
            graphics.drawString(this.armorNames[this.shopItems[this.cursorIndex - 25][1]], 8, 185, 20);
            break;
         case 3:
            graphics.drawString(this.swordNames[this.shopItems[this.cursorIndex - 25][1]], 8, 185, 20);
            break;
         case 4:
            graphics.drawString(this.shieldNames[this.shopItems[this.cursorIndex - 25][1]], 8, 185, 20);
            break;
         case 5:
            graphics.drawString(this.helmetNames[this.shopItems[this.cursorIndex - 25][1]], 8, 185, 20);
            break;
         case 6:
            graphics.drawString(this.itemNames[this.shopItems[this.cursorIndex - 25][1]], 8, 185, 20);
         }
      }

   }

   /**
    * Record layout: 28 big-endian ints from hp to expProgress, then the 30 slot pairs as 60 bytes,
    * then gameFlag, 176 bytes in all. loadGame(String) reads the same order, so a field added to
    * one must go into the other at the same place. Pending points, position, facing, state and
    * roomId are not stored.
    */
   public final void saveGame(String recordName) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeInt(this.hp);
         out.writeInt(this.maxHp);
         out.writeInt(this.level);
         out.writeInt(gold);
         out.writeInt(this.exp);
         out.writeInt(this.attack);
         out.writeInt(this.swordBonus);
         out.writeInt(this.extraStat);
         out.writeInt(this.defense);
         out.writeInt(this.helmetBonus);
         out.writeInt(this.armorBonus);
         out.writeInt(this.shieldBonus);
         out.writeInt(this.baseDefense);
         out.writeInt(this.strength);
         out.writeInt(this.attackBase);
         out.writeInt(this.vitality);
         out.writeInt(this.agilityBase);
         out.writeInt(this.dexterity);
         out.writeInt(this.spiritBonus);
         out.writeInt(this.spirit);
         out.writeInt(this.reserved1);
         out.writeInt(this.statPoints);
         out.writeInt(this.skillPoints);
         out.writeInt(this.swordSkill);
         out.writeInt(this.armorSkill);
         out.writeInt(this.shieldSkill);
         out.writeInt(this.expToLevel);
         out.writeInt(this.expProgress);

         for(int i = 0; i < 30; ++i) {
            out.writeByte(this.inventory[i][0]);
            out.writeByte(this.inventory[i][1]);
         }

         out.writeInt(gameFlag);
         out.flush();
         // The byte array is taken after flush, so the DataOutputStream has handed every written
         // byte to the buffer.
         byte[] data = bytes.toByteArray();
         out.close();
         RecordStore store;
         // MIDP gives the first record added to a store the id 1. That is the id setRecord
         // overwrites here and the id loadGame(String) reads back.
         if((store = RecordStore.openRecordStore(recordName, true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         // Any failure is printed and otherwise ignored, and the caller gets no sign that nothing
         // was saved.
         e.printStackTrace();
      }

   }

   /**
    * Reads record 1 in the order saveGame(String) writes it. Any exception switches to a new
    * character's defaults instead.
    */
   public final void loadGame(String recordName) {
      try {
         RecordStore store = RecordStore.openRecordStore(recordName, true);
         // The store is opened with create set to true, so on a first run it is empty.
         // getRecord(1) then throws, the store is closed, and the catch below sets up a new game.
         byte[] data;
         try {
            data = store.getRecord(1);
         } finally {
            store.closeRecordStore();
         }
         // A record shorter than 176 bytes makes a read throw partway through. By then the fields
         // before that point have already been overwritten, and the defaults below then replace
         // only some of them.
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         this.hp = in.readInt();
         this.maxHp = in.readInt();
         this.level = in.readInt();
         gold = in.readInt();
         this.exp = in.readInt();
         this.attack = in.readInt();
         this.swordBonus = in.readInt();
         this.extraStat = in.readInt();
         this.defense = in.readInt();
         this.helmetBonus = in.readInt();
         this.armorBonus = in.readInt();
         this.shieldBonus = in.readInt();
         this.baseDefense = in.readInt();
         this.strength = in.readInt();
         this.attackBase = in.readInt();
         this.vitality = in.readInt();
         this.agilityBase = in.readInt();
         this.dexterity = in.readInt();
         this.spiritBonus = in.readInt();
         this.spirit = in.readInt();
         this.reserved1 = in.readInt();
         this.statPoints = in.readInt();
         this.skillPoints = in.readInt();
         this.swordSkill = in.readInt();
         this.armorSkill = in.readInt();
         this.shieldSkill = in.readInt();
         this.expToLevel = in.readInt();
         this.expProgress = in.readInt();

         for(int i = 0; i < 30; ++i) {
            this.inventory[i][0] = in.readByte();
            this.inventory[i][1] = in.readByte();
         }

         gameFlag = in.readInt();
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
         // No saved game: start with default stats and items
         this.statPoints = 0;
         this.skillPoints = 0;
         // 30 is only the first threshold; gainExp(int) computes every later one from the level.
         this.expToLevel = 30;
         // 45 is spirit 15 × 3, the same maxHp that updateStats() gives.
         this.hp = 45;
         this.maxHp = 45;
         this.level = 1;
         gold = 0;
         this.exp = 0;
         // Attack 10 and defense 5 are what updateStats() gives with no gear and no skills:
         // strength 10 × 1, and dexterity 5 + 0.
         this.attack = 10;
         this.defense = 5;
         // Only the fields listed here and bag slots 0, 3 and 4 are written. The other slots and
         // the gear bonuses keep their current values, which are zero on a newly built object.
         this.strength = 10;
         this.vitality = 10;
         this.dexterity = 5;
         this.spirit = 15;
         // The starting kit is item index 0 in slot 0, armor index 0 in slot 3 and sword index 0
         // in slot 4. All three are in the bag, so no gear bonus applies until they are equipped.
         this.inventory[0][0] = 6;
         this.inventory[0][1] = 0;
         this.inventory[4][0] = 3;
         this.inventory[4][1] = 0;
         this.inventory[3][0] = 2;
         this.inventory[3][1] = 0;
         // A new game sets the flag to 1; a loaded game takes it from the record.
         gameFlag = 1;
      }

   }
}
