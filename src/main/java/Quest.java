/**
 * A quest, filled from its row of /quest.tb. Only status and startTime change during a game, so
 * they are all a save holds; the rest comes from the table again on loading.
 */
public final class Quest {
	public static ResourceTable table;
	public int id;
	/** The table key, written to the save before the quest. */
	public int questId;
	/** 0 not started, 1 active, 2 timed out; scripts may set other values. */
	public int status;
	public String taskname;
	public int scene;
	/** Days the quest may take; only ids below 13 time out. */
	public int duration;
	/** Game day of activate(). */
	public int startTime;
	/** Indexes into MainCanvas.roles, null when the quest has no roles. */
	public int[] roles;
	/** Non-null when taking the quest opens the task view. */
	public String image;
	/** '|' breaks a line. */
	public String description;
	public String[] lines;

	public Quest(final int id) {
		this.id = id;
		this.questId = id;
	}

	public static void loadTable() {
		if (table == null) {
			table = new ResourceTable("/quest.tb");
		}
	}

	public static void releaseTable() {
		if (table != null) {
			table.clear();
			table = null;
		}
	}

	public static void beginLoad() {
		loadTable();
	}

	public static void endLoad() {
		releaseTable();
	}

	/**
	 * Columns: 0 id, 1 name, 2 scene, 3 duration, 4 role indexes separated by ',' (empty for
	 * none), 5 image (empty for none), 6 description.
	 */
	public final void init(final String[] row) {
		this.taskname = row[1];
		this.scene = Integer.parseInt(row[2]);
		this.duration = Integer.parseInt(row[3]);
		if (row[4].length() > 0) {
			final String[] parts = GameUtil.splitString(row[4], ',');
			this.roles = new int[parts.length];
			for (int i = 0; i < parts.length; ++i) {
				this.roles[i] = Integer.parseInt(parts[i]);
			}
		}
		if (row[5].length() > 0) {
			this.image = row[5];
		}
		this.description = row[6];
	}

	/** Fills the quest from the loaded table by its questId. */
	public final void init() {
		this.init(table.findRow("" + this.questId));
	}

	public final void activate() {
		this.status = 1;
		this.startTime = MainCanvas.gameDay;
	}

	/** Back to not started, so the quest can be taken again. */
	public final void remove() {
		this.status = 0;
	}

	public final String[] buildLines() {
		return GameUtil.wrapText(this.description, '|', 220);
	}

	public final String getStatus() {
		if (this.status == 2) {
			return "已超时";
		}
		return "进行中";
	}

	public final void writeTo(final DataStream stream) throws Exception {
		stream.writeInt(this.status);
		stream.writeInt(this.startTime);
	}

	public final void readFrom(final DataStream stream) throws Exception {
		this.status = stream.readInt();
		this.startTime = stream.readInt();
	}
}
