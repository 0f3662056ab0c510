import javax.microedition.lcdui.Graphics;

/**
 * A skill. load() fills it from the row of its id in /gesture.tb, so the table must be loaded
 * around the call. active, turnsUsed and duration are the battle's state of a running effect skill.
 */
public final class Gesture {
	public static ResourceTable table;
	/** Skill id; also the bit of the role's skillMask, so it stays below 64. */
	public int gestureId;
	public String name;
	/** Category: 0 palm, 1 sword, 2 staff, 3 hidden weapon, 4 passive. */
	public int width;
	/** Battle experience needed to learn it. */
	public int height;
	/** The two number cards of the pattern; offset[0] == 0 means no pattern. */
	public int[] offset;
	/** Learning a skill without a pattern sets the cap of its category to 100 * (delay + 1). */
	public int delay;
	/** 0 for the effect skills (ids 28 to 36), 1 to 9 for the attack skills. */
	public int level;
	/** Description, '|' breaks a line. */
	public String rawText;
	private String[] lines;
	public boolean active;
	public int turnsUsed;
	public int duration;

	public Gesture(final int id) {
		this.gestureId = id;
	}

	public static void loadTable() {
		if (table == null) {
			table = new ResourceTable("/gesture.tb");
		}
	}

	public static void releaseTable() {
		if (table != null) {
			table.clear();
			table = null;
		}
	}

	/**
	 * Columns: 0 id, 1 name, 2 category, 3 experience cost, 4 and 5 the pattern cards, 6 delay,
	 * 7 level, 8 text.
	 */
	public final void load() {
		final String[] row = table.findRow("" + this.gestureId);
		this.name = row[1];
		this.width = Integer.parseInt(row[2]);
		this.height = Integer.parseInt(row[3]);
		this.offset = new int[] { Integer.parseInt(row[4]), Integer.parseInt(row[5]) };
		this.delay = Integer.parseInt(row[6]);
		this.level = Integer.parseInt(row[7]);
		this.rawText = row[8];
	}

	/**
	 * The text is wrapped to 210 pixels on first use and drawn one font height per line.
	 */
	public final void drawText(final Graphics g, final int x, int y) {
		if (this.lines == null) {
			this.lines = GameUtil.wrapText(this.rawText, '|', 210);
		}
		for (int i = 0; i < this.lines.length; ++i) {
			g.drawString(this.lines[i], x, y, 0);
			y += UiResources.fontMetrics.height();
		}
	}

	public final void clearText() {
		this.name = null;
		this.rawText = null;
		this.lines = null;
	}
}
