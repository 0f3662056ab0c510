/*
 * Defines the abstract base for game characters: it holds their attribute fields, learned skills
 * and a short-lived condition, and it carries static helpers that draw UI panels, bars and labels
 * cut from shared sprite sheets. Stats flow one way: update copies the bonus fields into the base
 * fields, recomputePower sums base stats for power, and refreshStats turns base values into the
 * effective ones, halving them while condition is 1. setState, setStance and readFrom all go back
 * through this chain, so the effective fields are only as current as the last call into it.
 * loadImages must run before any drawing helper, since they read the static images it fills.
 * writeTo and readFrom store the same fields in the same order, so changing one means changing the
 * other.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Role {
   /**
    * Each entry is an integer key, a comma, then the text; getIntro splits at the first comma and
    * parses the prefix with Integer.parseInt, so every entry needs a comma and a numeric key or
    * the lookup throws.
    */
   public static String[] introTable = new String[]{
            "-1,吴茗，本作男主角，未来的江湖之星。",
            "1,郑薇语，华山小师妹，总是因美貌而惹来麻烦。",
            "2,万大平，华山弟子，一心追求郑薇语的癞蛤蟆。",
            "4,封戴天，华山掌门，嗜酒如命，自封酒中仙翁。",
            "5,大理段氏当权者，又号风流万千之妇女杀手",
            "6,少林方丈，总是和蔼可亲念着阿弥陀佛。",
            "7,度法大师，是一个严肃认真，一丝不苟的得道高僧。",
            "8,玄济和尚，吴茗的师弟，一个来自贫困区的孩子。",
            "9,清虚掌门，武当第十八代掌门人，行事严谨，为人洒脱。",
            "11,长生道人，吴茗的师父，得武当太极神功真传，下代掌门候选。",
            "12,清风，吴茗的师兄，儿时得卦曰：“悲剧的男人”，于是上山修道。",
            "15,唐门堂主，善使各种暗器，诡计多端。",
            "16,明教教主，迷一样的男人。"};
   public static int SPRITE_BAR = 0;
   public static int SPRITE_PIP_EMPTY = 1;
   public static int SPRITE_PIP_FULL = 2;
   public static int SPRITE_HEALTH_LABEL = 3;
   public static int SPRITE_CORNER = 4;
   public static int SPRITE_KNOB = 5;
   public static int SPRITE_VOLUME_EMPTY_END = 6;
   public static int SPRITE_VOLUME_EMPTY_BODY = 7;
   public static int SPRITE_VOLUME_FULL_END = 8;
   public static int SPRITE_VOLUME_FULL_BODY = 9;
   public static int SPRITE_EQUIPPED = 10;
   /**
    * Each row is {srcX, srcY, width, height} inside uiImage, indexed by the SPRITE_ constants
    * above; for example the bar is 102 by 4 at the origin, and drawBar scales its knob position by
    * that 102.
    */
   public static int[][] spriteRects = new int[][]{{0, 0, 102, 4}, {0, 4, 17, 15}, {17, 4, 17, 15}, {102, 0, 26, 11}, {47, 4, 14, 14}, {63, 4, 11, 11}, {75, 4, 11, 6}, {75, 11, 11, 1}, {86, 4, 11, 6}, {86, 11, 11, 1}, {75, 12, 5, 7}};
   /**
    * Stays null until loadImages or loadUiImage runs; drawFrame draws from it, so every sprite
    * helper needs it loaded first.
    */
   public static Image uiImage = null;
   /**
    * drawInfoPanel reads items[0].hp and shows it as a "+" bonus after the power figure.
    */
   public Item[] items;
   public int maxHealth;
   /**
    * update sets health and maxHealth together, and only when effHp changes.
    */
   public int health;
   /**
    * Picks the portrait file in loadPortrait; kind 0 also gets the illness message in setState,
    * and addSkill only updates skillMask when kind is above 0.
    */
   public int kind;
   public String name;
   public int sex;
   public int grade;
   public int origin;
   /**
    * Shared key for getRankTitle and getFactionName; 0 and anything above 17 give the faction
    * "自由", which drawInfoPanel then blanks.
    */
   public int sect;
   /**
    * Read as two levels in getRankTitle: 0 gives the junior title and any other value the senior
    * one.
    */
   public int sectRank;
   /**
    * For an Npc, drawInfoPanel fills energy / 33 of three pips; 70 gives 2 full and 1 empty, and
    * 99 or more fills all three.
    */
   public int energy;
   public int fame;
   public int honor;
   public int talent;
   public int luck;
   public int baseHp;
   public int baseMp;
   public int baseAtk;
   public int baseDef;
   public int baseSpeed;
   public int baseLuck;
   /**
    * (baseHp + baseMp + the stance's base stat) / 15, set by recomputePower.
    */
   public int power;
   public int bonusAtk;
   public int bonusDef;
   public int bonusSpeed;
   public int bonusHit;
   public int bonusDodge;
   public int bonusCrit;
   public int bonusArmor;
   /**
    * Derived by refreshStats from the base fields and power; they are also saved, but readFrom
    * recomputes them through update.
    */
   public int effHp;
   public int effMp;
   public int effAtk;
   public int effDef;
   public int effSpeed;
   public int effLuck;
   public int effPower;
   // Battle hand size grows by one card per 100, so it follows effMp (轻功); refreshStats sets it.
   public int agility;
   // Battle: the fighter left standing after a bout heals (constitution / 4 + 15) percent.
   public int constitution;
   /**
    * 0 to 3 choose which attack, defence, speed or luck value joins power; any other value adds 0.
    */
   public int stance;
   public int skillHunt;
   public int skillSneak;
   public int skillMine;
   public int skillDrink;
   public int skillForge;
   public int skillHeal;
   public Image portrait;
   public int extra;
   /**
    * 1 halves every effective stat in refreshStats; tick returns it to 0 once tickCounter reaches
    * 10.
    */
   public byte condition;
   public int mode;
   /**
    * Null means no skills; addSkill grows the array by one slot per call.
    */
   public Gesture[] skills;
   /**
    * One bit per gestureId; since a long shift uses only the low six bits of its count, ids must
    * stay below 64 to get distinct bits.
    */
   public long skillMask;
   // Battle: index into skills of the skill card in play.
   public int activeSkill;
   public boolean locked;
   public int wifeKind;
   /**
    * Summed by tick and reset to 0 by setState whenever condition actually changes.
    */
   public int tickCounter;
   /**
    * Static, so one tab selection is shared by every role and screen; selectTab splits a position
    * into tabCursor and tabOffset.
    */
   public static int[] tabIds;
   public static int tabCursor;
   public static int tabOffset;
   public int unusedA;
   public int sectId;
   public int fixedRoom;
   public String sectName;
   /**
    * releaseScene sends this menu back to its previousScreen and clears the reference.
    */
   public static GameMenu currentScene;
   public static Image summaryImage;
   public static Image summaryBarImage;
   public static Image attrImage;
   public static Image skillNameImage;
   public int mood;
   public int fatigue;
   public Script script;
   public int wounds;
   public int poison;
   public int injury;
   public int sleep;
   public int training;
   public int expPending;
   public int expBonus;
   /**
    * Caps exist only for slots 0, 1, 2, 3, 5 and 6; slot 4 and any other slot read as 0 in getCap
    * and capValue and are ignored by setCap.
    */
   public int capSlot3;
   public int capSlot1;
   public int capSlot0;
   public int capSlot2;
   public int capSlot5;
   public int capSlot6;

   /**
    * Copies the bonus fields into the base fields, then recomputes the effective stats. The hero
    * and the people share it.
    * Max health is only rebuilt when effHp changed, so equipping an item that leaves effHp alone
    * keeps current health.
    */
   public final void update() {
      // Kept before the recompute so the check below can tell whether effHp moved.
      final int effHp = this.effHp;
      // Each base field takes the bonus field in the same position, so baseHp receives bonusAtk,
      // baseMp bonusDef, and on to baseLuck from bonusCrit; bonusArmor has no counterpart.
      this.baseHp = this.bonusAtk;
      this.baseMp = this.bonusDef;
      this.baseAtk = this.bonusSpeed;
      this.baseDef = this.bonusHit;
      this.baseSpeed = this.bonusDodge;
      this.baseLuck = this.bonusCrit;
      // Order matters: recomputePower reads the base fields just set, and refreshStats copies
      // power into effPower, so swapping these leaves effPower one step stale.
      this.recomputePower();
      this.refreshStats();
      if (effHp != this.effHp) {
         // Health refills to the new maximum; for effHp 100 this is 40 * 100 * (50 + 20) / 250 +
         // 70 = 1190, and large effHp is capped at 9999.
         this.health = (this.maxHealth = Math.min(9999, (40 * this.effHp * (50 + this.effHp / 5) / 250 + 70)));
      }
   }

   /**
    * Fills every static image the drawing helpers need; attrImage, skillNameImage and the summary
    * images must be set before drawInfoPanel or drawSkillList runs.
    */
   public static void loadImages() throws Exception {
      String dir = "/role/";
      uiImage = GameUtil.loadImageCached(uiImage, "/ui.png");
      summaryBarImage = GameUtil.loadImageCached(summaryBarImage, dir + "sumb.png");
      summaryImage = GameUtil.loadImageCached(summaryImage, dir + "sum.png");
      attrImage = GameUtil.loadImageCached(attrImage, dir + "att.png");
      skillNameImage = GameUtil.loadImageCached(skillNameImage, dir + "skillname.png");
      loadUiImage();
   }

   /**
    * Loads the sprite sheet only when it is still null, for callers that need drawFrame without
    * the other images.
    */
   public static void loadUiImage() throws Exception {
      if(uiImage == null) {
         uiImage = GameUtil.loadImageCached(uiImage, "/ui.png");
      }

   }

   /**
    * Scans the whole table without stopping, so if a key repeats the last entry wins; id 4 returns
    * the text after "4,", and an id with no entry, such as 3, gets the default line.
    */
   public static String getIntro(int id) {
      String intro = null;

      for(int i = 0; i < introTable.length; ++i) {
         // 44 is the character code of the comma that ends the key.
         int comma = introTable[i].indexOf(44);
         String key = introTable[i].substring(0, comma);
         if(Integer.parseInt(key) == id) {
            intro = introTable[i].substring(comma + 1);
         }
      }

      if(intro == null) {
         intro = "暂无人物介绍！";
      }

      return intro;
   }

   public static void drawPanel(Graphics g, int x, int y, int width, int height) {
      drawWindow(g, x, y, width, height, false);
   }

   /**
    * Keeps the caller's array itself and resets the selection to the first tab.
    */
   public static void setTabs(int[] values) {
      tabIds = values;
      tabCursor = 0;
      tabOffset = 0;
   }

   /**
    * tabCursor is capped at 2, and anything above it goes into tabOffset, so getSelectedTab()
    * still returns the value passed in. Example: 5 gives tabCursor 2 and tabOffset 3.
    */
   public static void selectTab(int value) {
      if(value < 3) {
         tabCursor = value;
         tabOffset = 0;
      } else {
         tabCursor = 2;
         tabOffset = value - tabCursor;
      }

   }

   /**
    * Rebuilds the position that selectTab split; cursor 2 with offset 3 gives 5.
    */
   public static int getSelectedTab() {
      return tabCursor + tabOffset;
   }

   /**
    * Clears tabCursor but leaves tabOffset, so getSelectedTab can still be non-zero until setTabs
    * or selectTab runs.
    */
   public static void releaseScene() {
      if(currentScene != null) {
         currentScene.screenState = currentScene.previousScreen;
         currentScene = null;
      }

      tabCursor = 0;
   }

   /**
    * attrImage is a vertical strip of nine equally tall labels in the order of the array below;
    * the label is found by index, clipped to one row, and the strip is drawn shifted up by index
    * rows. "经验" at index 2 draws at y minus two row heights; an unknown label draws nothing.
    */
   public static void drawAttrLabel(Graphics g, String label, int x, int y) {
      String[] labels = new String[]{"声望", "武功", "经验", "轻功", "内功", "剑法", "棍法", "暗器", "掌法"};
      int index = -1;

      for(int i = 0; i < labels.length; ++i) {
         if(label.equals(labels[i])) {
            index = i;
            break;
         }
      }

      if(index != -1) {
         int width = attrImage.getWidth();
         int height = attrImage.getHeight() / labels.length;
         g.setClip(x, y, width, height);
         g.drawImage(attrImage, x, y - index * height, 0);
         // Puts the clip back to the full 240 by 320 area for later drawing.
         g.setClip(0, 0, 240, 320);
      }

   }

   public static void drawPanelPlain(Graphics g, int x, int y, int width, int height) {
      drawPanel(g, x, y, width, height);
   }

   /**
    * Draws the 102-wide bar and centres the knob at value / max along it; value 50 of 100 gives 51
    * minus the knob's half width of 5, so 46 pixels in. max 0 throws an ArithmeticException.
    */
   public static void drawBar(Graphics g, int x, int y, int value, int max) {
      drawFrame(g, SPRITE_BAR, x, y, -1);
      int knobHalfWidth = spriteRects[SPRITE_KNOB][2] / 2;
      // The subtraction binds before the shift, so this is |(7 - 11) >> 1| = 2, raising the knob 2
      // pixels against the bar.
      int knobOffset = Math.abs(7 - spriteRects[SPRITE_KNOB][3] >> 1);
      int barWidth = spriteRects[SPRITE_BAR][2];
      drawFrame(g, SPRITE_KNOB, x + value * barWidth / max - knobHalfWidth, y - knobOffset, -1);
   }

   /**
    * Same strip lookup as drawAttrLabel, over skillNameImage and six labels in the order
    * drawSkillList uses.
    */
   public static void drawSkillLabel(Graphics g, String label, int x, int y) {
      String[] labels = new String[]{"偷窃", "挖矿", "铸剑", "打猎", "医疗", "饮酒"};
      int index = -1;

      for(int i = 0; i < labels.length; ++i) {
         if(label.equals(labels[i])) {
            index = i;
            break;
         }
      }

      if(index != -1) {
         int width = skillNameImage.getWidth();
         int height = skillNameImage.getHeight() / labels.length;
         g.setClip(x, y, width, height);
         g.drawImage(skillNameImage, x, y - index * height, 0);
         g.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Transform -1 copies the sprite region as is; any other value goes to drawRegionPart as a
    * transform, which drawWindow uses with 1, 2 and 3 to flip the corner sprite.
    */
   public static void drawFrame(Graphics g, int frame, int x, int y, int transform) {
      int srcX = spriteRects[frame][0];
      int srcY = spriteRects[frame][1];
      int srcWidth = spriteRects[frame][2];
      int srcHeight = spriteRects[frame][3];
      if(transform == -1) {
         GameUtil.drawImageAt(g, uiImage, srcX, srcY, srcWidth, srcHeight, x, y);
      } else {
         GameUtil.getInstance().drawRegionPart(g, uiImage, srcX, srcY, srcWidth, srcHeight, transform, x, y);
      }

   }

   /**
    * Draws the summary card: a header two text lines plus 10 pixels tall and a body that fills the
    * rest of the 131-pixel area, then name, title, fame, power, health and, for an Npc, energy
    * pips.
    */
   public void drawInfoPanel(Graphics g) {
      GameUtil.drawCornerMarks(g);
      int headerHeight = UiResources.fontMetrics.height() * 2 + 10;
      int bodyHeight = 131 - headerHeight - 15 - 4;
      g.setColor(3093316);
      g.fillRect(10, 15, 220, headerHeight);
      g.setColor(4935292);
      g.fillRect(10, 15 + headerHeight - 1, 220, bodyHeight);
      g.setClip(10, 15 + headerHeight - 1, 220, bodyHeight);
      g.setClip(0, 0, 240, 320);
      g.setColor(13619694);
      g.drawRect(10, 15, 219, headerHeight + bodyHeight - 2);
      g.setColor(458790);
      g.drawRect(11, 16, 217, headerHeight + bodyHeight - 4);
      g.setColor(13619694);
      g.drawLine(10, 15 + headerHeight + bodyHeight - 2, 229, 15 + headerHeight + bodyHeight - 2);
      g.drawLine(10, 15 + headerHeight - 1, 229, 15 + headerHeight - 1);
      g.setColor(16777215);
      g.drawString("姓名：" + this.name, 17, 18, 0);
      String faction = this.getFactionName();
      // Roles with no sect get the faction "自由"; blanking it leaves only the rank title on the
      // line.
      if(faction.indexOf("自由") != -1) {
         faction = "";
      }

      g.drawString("职位：" + faction + this.getRankTitle(), 17, 20 + UiResources.fontMetrics.height(), 0);
      int labelWidth = attrImage.getWidth();
      drawAttrLabel(g, "声望", 14, 73);
      GameUtil.drawNumberString(g, summaryImage, 11, "" + this.fame, 16 + labelWidth, 76);
      summaryImage.getWidth();
      drawAttrLabel(g, "武功", 14, 97);
      int currentPower = this.effPower;
      GameUtil.drawNumberString(g, summaryImage, 11, "" + currentPower, 16 + labelWidth, 100);
      if(this.items != null && this.items[0] != null) {
         int itemBonus = this.items[0].hp;
         // Digits are taken as 7 pixels wide, so for power 125 the "+bonus" starts 21 pixels after
         // the number.
         int powerTextWidth = Integer.toString(currentPower).length() * 7;
         GameUtil.drawNumberString(g, summaryBarImage, 11, "+" + itemBonus, 16 + labelWidth + powerTextWidth, 100);
      }

      drawFrame(g, SPRITE_HEALTH_LABEL, 133, 76, -1);
      String healthText = this.health + "/" + this.maxHealth;
      GameUtil.drawNumberString(g, summaryImage, 11, healthText, 160, 77);
      if(this instanceof Npc) {
         int filled = this.energy / 33;

         for(int i = 0; i < 3; ++i) {
            if(i < filled) {
               drawFrame(g, SPRITE_PIP_FULL, 133 + 22 * i, 100, -1);
            } else {
               drawFrame(g, SPRITE_PIP_EMPTY, 133 + 22 * i, 100, -1);
            }
         }
      }

   }

   /**
    * Fills the body, draws an inset outline, then puts the one corner sprite on all four corners,
    * flipped through drawFrame's transform for three of them.
    */
   public static void drawWindow(Graphics g, int x, int y, int width, int height, boolean highlighted) {
      if(highlighted) {
         g.setColor(330291);
      } else {
         g.setColor(4803963);
      }

      g.fillRect(x, y, width, height);
      g.setColor(13619694);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      int cornerWidth = spriteRects[SPRITE_CORNER][2];
      int cornerHeight = spriteRects[SPRITE_CORNER][3];
      drawFrame(g, SPRITE_CORNER, x, y, -1);
      drawFrame(g, SPRITE_CORNER, x + width - cornerWidth, y, 2);
      drawFrame(g, SPRITE_CORNER, x, y + height - cornerHeight, 1);
      drawFrame(g, SPRITE_CORNER, x + width - cornerWidth, y + height - cornerHeight, 3);
   }

   /**
    * Built from the skills array alone, so unlike the skillMask field it includes roles of kind 0
    * or below.
    */
   public final long getSkillMask() {
      if(this.skills == null) {
         return 0L;
      } else {
         long mask = 0L;

         for(int i = 0; i < this.skills.length; ++i) {
            mask |= 1L << this.skills[i].gestureId;
         }

         return mask;
      }
   }

   /**
    * Limits value to 0..max: clamp(-5, 10) is 0 and clamp(15, 10) is 10; a negative max always
    * gives 0.
    */
   public static int clamp(int value, int max) {
      return Math.max(0, Math.min(value, max));
   }

   /**
    * Adds amount but keeps the result at or below the slot's cap, with no lower bound; base 80,
    * amount 30 and cap 100 give 100.
    */
   public final int capValue(int base, int amount, int slot) {
      int cap = 0;
      switch(slot) {
      case 0:
         cap = this.capSlot0;
         break;
      case 1:
         cap = this.capSlot1;
         break;
      case 2:
         cap = this.capSlot2;
         break;
      case 3:
         cap = this.capSlot3;
         break;
      case 5:
         cap = this.capSlot5;
         break;
      case 6:
         cap = this.capSlot6;
      }

      return Math.min(cap, base + amount);
   }

   public final int getCap(int slot) {
      switch(slot) {
      case 0:
         return this.capSlot0;
      case 1:
         return this.capSlot1;
      case 2:
         return this.capSlot2;
      case 3:
         return this.capSlot3;
      case 5:
         return this.capSlot5;
      case 6:
         return this.capSlot6;
      default:
         return 0;
      }
   }

   /**
    * Several kinds share a portrait file, and kinds not listed fall back to one of two files by
    * sex.
    */
   public final void loadPortrait() throws Exception {
      String dir = "/role/";
      String path;
      switch(this.kind) {
      case 0:
      case 62:
         path = dir + "0.png";
         break;
      case 1:
      case 67:
         path = dir + "1.png";
         break;
      case 2:
      case 3:
      case 35:
      case 38:
      case 41:
         path = dir + "2.png";
         break;
      case 4:
         path = dir + "4.png";
         break;
      case 5:
      case 63:
         path = dir + "5.png";
         break;
      case 15:
         path = dir + "7.png";
         break;
      case 16:
      case 30:
         path = dir + "8.png";
         break;
      case 18:
      case 19:
      case 20:
      case 22:
      case 23:
      case 69:
      case 72:
      case 79:
         path = dir + "6.png";
         break;
      default:
         if(this.sex == 1) {
            path = dir + "3.png";
         } else {
            path = dir + "9.png";
         }
      }

      this.portrait = GameUtil.loadImageCached(this.portrait, path);
   }

   /**
    * Returns an empty title for sects 13 and above other than 16, so drawInfoPanel shows the
    * faction name alone.
    */
   public final String getRankTitle() {
      // Sect 12 gives the same title at every rank, and sect 16 reuses the titles of sect 3.
      String title = "";
      switch(this.sect) {
      case 0:
         title = "无";
         break;
      case 1:
         if(this.sectRank == 0) {
            title = "武僧";
         } else {
            title = "方丈";
         }
         break;
      case 2:
         if(this.sectRank == 0) {
            title = "教徒";
         } else {
            title = "教主";
         }
         break;
      case 3:
      case 16:
         if(this.sectRank == 0) {
            title = "弟子";
         } else {
            title = "掌门";
         }
         break;
      case 4:
         if(this.sectRank == 0) {
            title = "道士";
         } else {
            title = "道长";
         }
         break;
      case 5:
         if(this.sectRank == 0) {
            title = "弟子";
         } else {
            title = "堂主";
         }
         break;
      case 6:
         if(this.sectRank == 0) {
            title = "尼姑";
         } else {
            title = "师太";
         }
         break;
      case 7:
         if(this.sectRank == 0) {
            title = "弟子";
         } else {
            title = "帮主";
         }
         break;
      case 8:
         if(this.sectRank == 0) {
            title = "师范代";
         } else {
            title = "师范";
         }
         break;
      case 9:
         if(this.sectRank == 0) {
            title = "护镖";
         } else {
            title = "镖头";
         }
         break;
      case 10:
         if(this.sectRank == 0) {
            title = "太监";
         } else {
            title = "皇帝";
         }
         break;
      case 11:
         if(this.sectRank == 0) {
            title = "巡抚";
         } else {
            title = "丞相";
         }
         break;
      case 12:
         title = "花魁";
      }

      return title;
   }

   /**
    * Never returns null: every sect without a case, including 0 and negatives, gets "自由".
    */
   public final String getFactionName() {
      String faction = null;
      switch(this.sect) {
      case 1:
         faction = "少林";
         break;
      case 2:
         faction = "明教";
         break;
      case 3:
         faction = "华山";
         break;
      case 4:
         faction = "武当";
         break;
      case 5:
         faction = "唐门";
         break;
      case 6:
         faction = "峨嵋";
         break;
      case 7:
         faction = "丐帮";
         break;
      case 8:
         faction = "神剑";
         break;
      case 9:
         faction = "镖局";
         break;
      case 10:
         faction = "皇宫";
         break;
      case 11:
         faction = "洛阳府";
         break;
      case 12:
         faction = "满月楼";
         break;
      case 13:
         faction = "蒙古";
         break;
      case 14:
         faction = "台湾";
         break;
      case 15:
         faction = "洞庭";
         break;
      case 16:
         faction = "蜀山";
         break;
      case 17:
         faction = "侠客岛";
         break;
      default:
         faction = "自由";
      }

      return faction;
   }

   /**
    * Mode 2 copies this role's kind into the hero's wifeKind.
    */
   public final void setMode(int mode) {
      this.mode = mode;
      if(this.mode == 2) {
         MainCanvas.instance.hero.wifeKind = this.kind;
      }

   }

   /**
    * Does nothing when the state is unchanged, so tickCounter only resets on a real change;
    * refreshStats then applies or removes the halving at once.
    */
   public final void setState(int state) {
      if(this.condition != state) {
         this.condition = (byte)state;
         // Only the role of kind 0 gets this message when entering condition 1; a failure to load
         // it is printed and ignored.
         if(this.condition == 1 && this.kind == 0) {
            try {
               MainCanvas.instance.loadScriptLines(-1, "最近身体似乎不舒服");
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         this.tickCounter = 0;
         this.refreshStats();
      }
   }

   public final void setCap(int slot, int value) {
      switch(slot) {
      case 0:
         this.capSlot0 = value;
         break;
      case 1:
         this.capSlot1 = value;
         break;
      case 2:
         this.capSlot2 = value;
         break;
      case 3:
         this.capSlot3 = value;
         break;
      case 5:
         this.capSlot5 = value;
         break;
      case 6:
         this.capSlot6 = value;
      }

   }

   /**
    * Chooses among the base stats for the current stance; recomputePower and combatLevel both add
    * it to baseHp and baseMp.
    */
   public final int getStanceBase() {
      int value = 0;
      switch(this.stance) {
      case 0:
         value = this.baseAtk;
         break;
      case 1:
         value = this.baseDef;
         break;
      case 2:
         value = this.baseSpeed;
         break;
      case 3:
         value = this.baseLuck;
      }

      return value;
   }

   public final void recomputePower() {
      int stanceBase = this.getStanceBase();
      // Integer division drops the remainder: a total of 149 gives power 9.
      this.power = (this.baseHp + this.baseMp + stanceBase) / 15;
   }

   // Battle level that tilts the card odds by level / 15, so it is the sum recomputePower divides.
   public final int combatLevel() {
      return this.baseHp + this.baseMp + this.getStanceBase();
   }

   /**
    * Power and the effective stats depend on the stance, so both are recomputed straight away.
    */
   public final void setStance(int stance) {
      this.stance = stance;
      this.recomputePower();
      this.refreshStats();
   }

   /**
    * Counterpart of getStanceBase over the effective stats, so it reflects the condition 1
    * halving.
    */
   public final int getStanceEffective() {
      int value = 0;
      switch(this.stance) {
      case 0:
         value = this.effAtk;
         break;
      case 1:
         value = this.effDef;
         break;
      case 2:
         value = this.effSpeed;
         break;
      case 3:
         value = this.effLuck;
      }

      return value;
   }

   /**
    * Linear search over the learned skills; null skills means none.
    */
   public final boolean hasSkill(int gestureId) {
      if(this.skills == null) {
         return false;
      } else {
         for(int i = 0; i < this.skills.length; ++i) {
            if(gestureId == this.skills[i].gestureId) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Adds without checking for duplicates, so the same gesture can be learned twice; each call
    * copies the whole array.
    */
   public final void addSkill(Gesture gesture) {
      if(this.kind > 0) {
         this.skillMask |= 1L << gesture.gestureId;
      }

      if(this.skills == null) {
         this.skills = new Gesture[1];
         this.skills[0] = gesture;
      } else {
         Gesture[] oldSkills = this.skills;
         this.skills = new Gesture[oldSkills.length + 1];
         System.arraycopy(oldSkills, 0, this.skills, 0, oldSkills.length);
         this.skills[oldSkills.length] = gesture;
      }

   }

   /**
    * Amounts add up across calls, so ticks of 4, 4 and 3 reach 11 and reset condition on the
    * third; while condition is already 0, setState does nothing and the counter keeps growing.
    */
   public final void tick(int amount) {
      this.tickCounter += amount;
      if(this.tickCounter >= 10) {
         this.setState(0);
      }

   }

   public final void refreshStats() {
      if(this.condition == 1) {
         // The right shift halves and rounds down, so 75 becomes 37.
         this.effHp = this.baseHp >> 1;
         this.effMp = this.baseMp >> 1;
         this.effAtk = this.baseAtk >> 1;
         this.effDef = this.baseDef >> 1;
         this.effSpeed = this.baseSpeed >> 1;
         this.effLuck = this.baseLuck >> 1;
         this.effPower = this.power >> 1;
      } else {
         this.effHp = this.baseHp;
         this.effMp = this.baseMp;
         this.effAtk = this.baseAtk;
         this.effDef = this.baseDef;
         this.effSpeed = this.baseSpeed;
         this.effLuck = this.baseLuck;
         this.effPower = this.power;
      }

      this.agility = this.effMp;
   }

   /**
    * Skills are saved as gesture ids only, preceded by their count, with 0 written for a null
    * array; readFrom rebuilds the Gesture objects from these ids.
    */
   public void writeTo(DataStream stream) throws Exception {
      stream.writeInt(this.maxHealth);
      stream.writeInt(this.health);
      stream.writeInt(this.mode);
      stream.writeByte(this.condition);
      stream.writeInt(this.kind);
      stream.writeInt(this.origin);
      stream.writeString(this.name);
      stream.writeInt(this.sex);
      stream.writeInt(this.grade);
      stream.writeInt(this.sect);
      stream.writeInt(this.sectRank);
      stream.writeInt(this.energy);
      stream.writeInt(this.fame);
      stream.writeInt(this.honor);
      stream.writeInt(this.talent);
      stream.writeInt(this.luck);
      stream.writeInt(this.bonusAtk);
      stream.writeInt(this.bonusDef);
      stream.writeInt(this.bonusSpeed);
      stream.writeInt(this.bonusHit);
      stream.writeInt(this.bonusDodge);
      stream.writeInt(this.bonusCrit);
      stream.writeInt(this.bonusArmor);
      stream.writeInt(this.effHp);
      stream.writeInt(this.effMp);
      stream.writeInt(this.effAtk);
      stream.writeInt(this.effDef);
      stream.writeInt(this.effSpeed);
      stream.writeInt(this.effLuck);
      stream.writeInt(this.effPower);
      stream.writeInt(this.stance);
      stream.writeInt(this.skillHunt);
      stream.writeInt(this.skillSneak);
      stream.writeInt(this.skillMine);
      stream.writeInt(this.skillDrink);
      stream.writeInt(this.skillForge);
      stream.writeInt(this.skillHeal);
      stream.writeBoolean(this.locked);
      stream.writeInt(this.wifeKind);
      stream.writeInt(this.tickCounter);
      stream.writeInt(this.sectId);
      stream.writeInt(this.mood);
      stream.writeInt(this.fatigue);
      stream.writeInt(this.wounds);
      stream.writeInt(this.poison);
      stream.writeInt(this.injury);
      stream.writeInt(this.sleep);
      stream.writeInt(this.fixedRoom);
      stream.writeLong(this.skillMask);
      stream.writeInt(this.expBonus);
      stream.writeInt(this.expPending);
      if(this.skills != null) {
         stream.writeInt(this.skills.length);

         for(int i = 0; i < this.skills.length; ++i) {
            stream.writeInt(this.skills[i].gestureId);
         }
      } else {
         stream.writeInt(0);
      }

      stream.writeInt(this.extra);
   }

   /**
    * Reads the fields in exactly the order writeTo wrote them; any change to one must be made to
    * the other.
    */
   public void readFrom(DataStream stream) throws Exception {
      this.maxHealth = stream.readInt();
      this.health = stream.readInt();
      this.mode = stream.readInt();
      this.condition = stream.readByte();
      this.kind = stream.readInt();
      this.origin = stream.readInt();
      this.name = stream.readString();
      this.sex = stream.readInt();
      this.grade = stream.readInt();
      this.sect = stream.readInt();
      this.sectRank = stream.readInt();
      this.energy = stream.readInt();
      this.fame = stream.readInt();
      this.honor = stream.readInt();
      this.talent = stream.readInt();
      this.luck = stream.readInt();
      this.bonusAtk = stream.readInt();
      this.bonusDef = stream.readInt();
      this.bonusSpeed = stream.readInt();
      this.bonusHit = stream.readInt();
      this.bonusDodge = stream.readInt();
      this.bonusCrit = stream.readInt();
      this.bonusArmor = stream.readInt();
      this.effHp = stream.readInt();
      this.effMp = stream.readInt();
      this.effAtk = stream.readInt();
      this.effDef = stream.readInt();
      this.effSpeed = stream.readInt();
      this.effLuck = stream.readInt();
      this.effPower = stream.readInt();
      this.stance = stream.readInt();
      this.skillHunt = stream.readInt();
      this.skillSneak = stream.readInt();
      this.skillMine = stream.readInt();
      this.skillDrink = stream.readInt();
      this.skillForge = stream.readInt();
      this.skillHeal = stream.readInt();
      this.locked = stream.readBoolean();
      this.wifeKind = stream.readInt();
      this.tickCounter = stream.readInt();
      this.sectId = stream.readInt();
      this.mood = stream.readInt();
      this.fatigue = stream.readInt();
      this.wounds = stream.readInt();
      this.poison = stream.readInt();
      this.injury = stream.readInt();
      this.sleep = stream.readInt();
      this.fixedRoom = stream.readInt();
      this.skillMask = stream.readLong();
      this.expBonus = stream.readInt();
      this.expPending = stream.readInt();
      int skillCount = stream.readInt();
      if(skillCount > 0) {
         // The gesture table is opened around the loop so each new Gesture can load its data, then
         // released.
         Gesture.loadTable();
         this.skills = new Gesture[skillCount];

         for(int i = 0; i < this.skills.length; ++i) {
            int gestureId = stream.readInt();
            this.skills[i] = new Gesture(gestureId);
            this.skills[i].load();
         }

         Gesture.releaseTable();
      }

      // Rebuilds base, power and effective stats from the loaded bonus fields; if the saved effHp
      // differs from the recomputed one, the loaded health is replaced by the new maximum.
      this.update();
      // sectId is 1-based into cityNames; 0, negative or out-of-range ids leave sectName
      // unchanged.
      if(this.sectId > 0 && this.sectId <= GameMenu.cityNames.length) {
         this.sectName = GameMenu.cityNames[this.sectId - 1];
      }

      // Read last because writeTo writes it after the skill list.
      this.extra = stream.readInt();
   }

   /**
    * Draws six rows, each with a label, a bar scaled to 100 and a "value/100" figure; the values
    * array must stay in the same order as the labels.
    */
   public final void drawSkillList(Graphics g, int y) {
      drawPanel(g, 10, y, 220, 137);
      y += 14;
      int valueX = 20 + spriteRects[SPRITE_BAR][2] + skillNameImage.getWidth() + 15;
      int rowY = y;
      String[] labels = new String[]{"偷窃", "挖矿", "铸剑", "打猎", "医疗", "饮酒"};
      int[] values = new int[]{this.skillSneak, this.skillMine, this.skillForge, this.skillHunt, this.skillHeal, this.skillDrink};
      int rowHeight = skillNameImage.getHeight() / labels.length + 8;

      for(int i = 0; i < labels.length; ++i) {
         drawSkillLabel(g, labels[i], 20, rowY);
         drawBar(g, 20 + attrImage.getWidth() + 7, rowY + 2, values[i], 100);
         GameUtil.drawNumberString(g, summaryImage, 11, "" + values[i] + "/" + "100", valueX, rowY + 2);
         rowY += rowHeight;
      }

   }

   /**
    * Drops the portrait, name and skill references; the role needs loadPortrait and new skills
    * before it is drawn or used in play again.
    */
   public void dispose() {
      GameUtil.releaseImage(this.portrait);
      this.portrait = null;
      this.name = null;
      if(this.skills != null) {
         for(int i = 0; i < this.skills.length; ++i) {
            if(this.skills[i] != null) {
               this.skills[i].clearText();
               this.skills[i] = null;
            }
         }

         this.skills = null;
      }

   }
}
