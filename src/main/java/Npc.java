import javax.microedition.lcdui.Graphics;

/**
 * A person other than the hero. Row i of /role.tb fills MainCanvas.roles[i]; column 0 is the
 * kind.
 */
public final class Npc extends Role {
	public static ResourceTable table;
	/** Set and read by the scripts (setRelative, getRelative). */
	public int relative;

	public Npc() {
	}

	public Npc(final int kind) {
		this.kind = kind;
	}

	public static void loadTables() {
		if (table == null) {
			table = new ResourceTable("/role.tb");
		}
	}

	public static void releaseTables() {
		if (table != null) {
			table.clear();
			table = null;
		}
	}

	/**
	 * Columns: 0 kind, 1 name, 2 sex, 3 sect, 4 sect rank, 5 stance, 6 to 11 内功 轻功 掌法 剑法
	 * 棍法 暗器, 12 to 17 their caps in the same order, 18 skill ids separated by ',' ("0" for
	 * none). The skills are read from the gesture table, so it must be loaded.
	 */
	public final void init(final String[] row) {
		this.name = row[1];
		this.sex = Integer.parseInt(row[2]);
		this.sect = Integer.parseInt(row[3]);
		this.sectRank = Integer.parseInt(row[4]);
		this.stance = Integer.parseInt(row[5]);
		this.bonusAtk = Integer.parseInt(row[6]);
		this.bonusDef = Integer.parseInt(row[7]);
		this.bonusSpeed = Integer.parseInt(row[8]);
		this.bonusHit = Integer.parseInt(row[9]);
		this.bonusDodge = Integer.parseInt(row[10]);
		this.bonusCrit = Integer.parseInt(row[11]);
		this.capSlot5 = Integer.parseInt(row[12]);
		this.capSlot6 = Integer.parseInt(row[13]);
		this.capSlot0 = Integer.parseInt(row[14]);
		this.capSlot1 = Integer.parseInt(row[15]);
		this.capSlot2 = Integer.parseInt(row[16]);
		this.capSlot3 = Integer.parseInt(row[17]);
		final String[] ids = GameUtil.splitString(row[18], ',');
		if (!ids[0].equals("0")) {
			for (int i = 0; i < ids.length; ++i) {
				final Gesture skill = new Gesture(Integer.parseInt(ids[i]));
				skill.load();
				this.addSkill(skill);
			}
		}
		this.update();
	}

	public final void setRelative(final int relative) {
		this.relative = relative;
	}

	/**
	 * Takes over the source's martial arts: stats, caps, stance and skills (as new Gesture
	 * objects, so the two never share battle state). A flag other than 0 also takes its name and
	 * sex.
	 */
	public final void copy(final Npc source, final int flag) {
		this.bonusAtk = source.bonusAtk;
		this.bonusDef = source.bonusDef;
		this.bonusSpeed = source.bonusSpeed;
		this.bonusHit = source.bonusHit;
		this.bonusDodge = source.bonusDodge;
		this.bonusCrit = source.bonusCrit;
		this.capSlot0 = source.capSlot0;
		this.capSlot1 = source.capSlot1;
		this.capSlot2 = source.capSlot2;
		this.capSlot3 = source.capSlot3;
		this.capSlot5 = source.capSlot5;
		this.capSlot6 = source.capSlot6;
		this.stance = source.stance;
		this.skills = null;
		this.skillMask = 0L;
		if (source.skills != null) {
			Gesture.loadTable();
			for (int i = 0; i < source.skills.length; ++i) {
				final Gesture skill = new Gesture(source.skills[i].gestureId);
				skill.load();
				this.addSkill(skill);
			}
			Gesture.releaseTable();
		}
		if (flag != 0) {
			this.name = source.name;
			this.sex = source.sex;
		}
		this.update();
	}

	/**
	 * The 查看 page: the header, then tab 0 the stats and tab 1 the life skills.
	 */
	public final void paintContent(final Graphics g) {
		drawWindow(g, 0, 0, 240, 320, true);
		this.drawInfoPanel(g);
		Hero.paintTabs(g, 131);
		if (tabCursor == 0) {
			this.paintStatList(g, 166);
		} else {
			this.drawSkillList(g, 166);
		}
	}

	private void paintStatList(final Graphics g, int y) {
		drawPanel(g, 10, y, 220, 137);
		y += 14;
		final int valueX = 20 + spriteRects[SPRITE_BAR][2] + attrImage.getWidth() + 15;
		final String[] labels = { "内功", "轻功", "掌法", "剑法", "棍法", "暗器" };
		final int[] values = { this.effHp, this.effMp, this.effAtk, this.effDef, this.effSpeed, this.effLuck };
		final int[] caps = { this.capSlot5, this.capSlot6, this.capSlot0, this.capSlot1, this.capSlot2, this.capSlot3 };
		final int rowHeight = skillNameImage.getHeight() / labels.length + 8;
		for (int i = 0; i < labels.length; ++i) {
			drawAttrLabel(g, labels[i], 20, y - 1);
			drawBar(g, 20 + attrImage.getWidth() + 7, y + 2, values[i], caps[i]);
			GameUtil.drawNumberString(g, summaryImage, 11, values[i] + "/" + caps[i], valueX, y + 2);
			y += rowHeight;
		}
	}

	/** Tab keys as on the hero's status page; -7 leaves through Role.releaseScene. */
	public final void handleKey(final int key) {
		MainCanvas.instance.hero.handleTabKey(key);
	}

	/**
	 * Gives the person placed in a room its own script, named by its kind ("12.s"); null when
	 * there is none.
	 */
	public final void acquire() {
		this.script = Script.load(this.kind + ".s");
	}

	public final void markTaken() {
		this.acquire();
	}

	/** Role's fields, then relative and the caps in the order the hero writes his. */
	public final void writeTo(final DataStream stream) throws Exception {
		super.writeTo(stream);
		stream.writeInt(this.relative);
		stream.writeInt(this.capSlot0);
		stream.writeInt(this.capSlot2);
		stream.writeInt(this.capSlot1);
		stream.writeInt(this.capSlot3);
		stream.writeInt(this.capSlot5);
		stream.writeInt(this.capSlot6);
	}

	public final void readFrom(final DataStream stream) throws Exception {
		super.readFrom(stream);
		this.relative = stream.readInt();
		this.capSlot0 = stream.readInt();
		this.capSlot2 = stream.readInt();
		this.capSlot1 = stream.readInt();
		this.capSlot3 = stream.readInt();
		this.capSlot5 = stream.readInt();
		this.capSlot6 = stream.readInt();
	}
}
