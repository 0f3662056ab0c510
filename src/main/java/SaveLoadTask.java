/*
 * Saves and loads game state in record stores, starting a background thread from the constructor.
 * The constructor puts slot and size in shared statics before the thread starts. run then
 * dispatches on mode: mode 0 writes the slot and then hands its header record to the canvas, and
 * mode 1 raises flags and switches the canvas scene. Each slot store holds a header record
 * followed by the serialized state in chunks. loadStore rebuilds that state by reading the fields
 * in the order serializeState wrote them. A separate store keeps a 27-byte bit-flag array.
 * throttle paces each step and advances progressValue, which Screen draws as a progress bar.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveLoadTask implements Runnable {
	private int mode;

	public static int slot;

	public static int size;

	/**
	 * Shared by every static method here; each opener sets it and closeStore or saveFlag resets it
	 * to null.
	 */
	public static RecordStore store;

	public static boolean busy;

	public static int savedVersion;

	public SaveLoadTask(int type, int slot, int size) {
		this.mode = type;
		SaveLoadTask.slot = slot;
		SaveLoadTask.size = size;
		new Thread(this).start();
	}

	public static void saveFlag(int type, int value) {
		try {
			// The flag array always lives in record 1; an empty store gets a new zeroed 27-byte
			// array.
			store = RecordStore.openRecordStore("jh4card", true);
			byte[] flags;
			if (store.getNumRecords() > 0) {
				flags = store.getRecord(1);
				setFlagBit(flags, type, value);
				store.setRecord(1, flags, 0, flags.length);
			} else {
				flags = new byte[27];
				setFlagBit(flags, type, value);
				store.addRecord(flags, 0, flags.length);
			}
			store.closeRecordStore();
		} catch (Exception error) {
			error.printStackTrace();
		}
		store = null;
	}

	private static byte[] setFlagBit(byte[] array, int type, int bitValue) {
		int index = 0;
		final int bitIndex = bitValue - 1;
		// Each type has its own byte offset, so bits of different types never share a byte within
		// their ranges. For example, type 1 with value 10 gives bitIndex 9, byte 9/8+8 = 9 and
		// mask 1<<1 = 0x02. Types 4 and 5 use fixed bytes 23 and 24, and an unlisted type falls to
		// byte 0.
		switch (type) {
		case 0:
			index = bitIndex / 8;
			break;
		case 1:
			index = bitIndex / 8 + 8;
			break;
		case 2:
			index = bitIndex / 8 + 16;
			break;
		case 3:
			index = bitIndex / 8 + 20;
			break;
		case 4:
			index = 23;
			break;
		case 5:
			index = 24;
			break;
		case 6:
			index = bitIndex / 8 + 25;
			break;
		}
		array[index] |= (byte) (1 << bitIndex % 8);
		return array;
	}

	private static void openStore(int slot) throws Exception {
		store = RecordStore.openRecordStore(new StringBuffer().append("jh4").append(slot).toString(), true);
	}

	private static void closeStore() throws Exception {
		if (store != null) {
			store.closeRecordStore();
			store = null;
		}
	}

	/**
	 * Returns record 1, the header with length and date text, or null when the store is empty or
	 * an error occurs.
	 */
	public static byte[] readRecord(int slot) {
		byte[] record = null;
		try {
			openStore(slot);
			if (store.getNumRecords() > 0) {
				record = store.getRecord(1);
			}
			closeStore();
		} catch (Exception error) {
			error.printStackTrace();
			return null;
		}
		return record;
	}

	private static void deleteStore(int slot) throws Exception {
		RecordStore.deleteRecordStore(new StringBuffer().append("jh4").append(slot).toString());
	}

	private static void writeStore(int slot) {
		try {
			// Deleting first gives the new store fresh ids from 1, so the header is record 1 and
			// data starts at record 2, as loadStore expects.
			deleteStore(slot);
			throttle();
			openStore(slot);
			throttle();
			final byte[] dateBytes = MainCanvas.dateString().getBytes("UTF-8");
			throttle();
			final byte[] dateStr = dateBytes;
			throttle();
			// first record: 4-byte little-endian data length followed by the date text
			final byte[] header = new byte[dateStr.length + 4];
			final byte[] data = serializeState();
			throttle();
			final int totalLen = data.length;
			throttle();
			// Stores the length little-endian: 300 (0x12C) becomes 0x2C, 0x01, 0x00, 0x00.
			for (int i = 0; i < 4; i++) {
				header[i] = (byte) (totalLen >>> i * 8 & 0xFF);
			}
			throttle();
			System.arraycopy(dateStr, 0, header, 4, dateStr.length);
			store.addRecord(header, 0, header.length);
			int offset = 0;
			throttle();
			// Splits the data into records of at most 10240 bytes: 25000 bytes become 10240, 10240
			// and 4520.
			for (; offset < totalLen; offset += 10240) {
				if (offset + 10240 > totalLen) {
					store.addRecord(data, offset, totalLen - offset);
				} else {
					store.addRecord(data, offset, 10240);
				}
			}
			throttle();
			closeStore();
			throttle();
		} catch (Exception error) {
			error.printStackTrace();
			return;
		}
	}

	/**
	 * The field order here is the format; restoreState must read in exactly this order. A null
	 * array or list is written as a count of 0.
	 */
	private static byte[] serializeState() throws Exception {
		final DataStream cs = new DataStream();
		cs.writeInt(MainCanvas.gameDay);
		cs.writeInt(MainCanvas.currentSceneId);
		cs.writeInt(GameMenu.logIndex);
		cs.writeInt(GameMenu.teamFlags);
		cs.writeInt(Hero.gold);
		MainCanvas.instance.hero.writeTo(cs);
		if (MainCanvas.instance.roles != null) {
			cs.writeInt(MainCanvas.instance.roles.length);
			for (int i = 0; i < MainCanvas.instance.roles.length; ++i) {
				MainCanvas.instance.roles[i].writeTo(cs);
			}
		} else {
			cs.writeInt(0);
		}
		if (MainCanvas.instance.teamMembers != null) {
			cs.writeInt(MainCanvas.instance.teamMembers.length);
			for (int i = 0; i < MainCanvas.instance.teamMembers.length; ++i) {
				cs.writeInt(MainCanvas.instance.teamMembers[i].kind);
			}
		} else {
			cs.writeInt(0);
		}
		if (MainCanvas.quests != null) {
			Quest quest = null;
			cs.writeInt(MainCanvas.quests.size());
			for (int i = 0; i < MainCanvas.quests.size(); ++i) {
				quest = (Quest) MainCanvas.quests.elementAt(i);
				// The id goes before the body so the loader can construct Quest(id) before reading
				// it.
				cs.writeInt(quest.questId);
				quest.writeTo(cs);
			}
		} else {
			cs.writeInt(0);
		}
		final byte[] data = cs.toBytes();
		cs.close();
		return data;
	}

	public static void loadStore() {
		final int slot = SaveLoadTask.slot;
		final int size = SaveLoadTask.size;
		try {
			openStore(slot);
			throttle();
			// Records from 2 onward are concatenated until size bytes are filled, so size has to
			// equal the total writeStore stored; 25000 takes records 2, 3 and 4.
			final byte[] data = new byte[size];
			throttle();
			int offset = 0;
			throttle();
			int recIndex = 2;
			byte[] rec = null;
			throttle();
			for (; offset < size; offset += rec.length, ++recIndex) {
				rec = store.getRecord(recIndex);
				System.arraycopy(rec, 0, data, offset, rec.length);
			}
			throttle();
			closeStore();
			throttle();
			restoreState(data);
		} catch (Exception error) {
			error.printStackTrace();
			return;
		}
	}

	private static void restoreState(byte[] data) throws Exception {
		// Resets the game first, so that only state from the save remains.
		MainCanvas.instance.resetGame();
		final DataStream cs = new DataStream(data);
		MainCanvas.gameDay = cs.readInt();
		MainCanvas.currentSceneId = cs.readInt();
		savedVersion = MainCanvas.currentSceneId;
		GameMenu.logIndex = cs.readInt();
		GameMenu.teamFlags = cs.readInt();
		Hero.gold = cs.readInt();
		if (MainCanvas.instance.hero == null) {
			MainCanvas.instance.hero = new Hero();
		}
		MainCanvas.instance.hero.readFrom(cs);
		// The hero is always added to the team before any saved member.
		MainCanvas.instance.addTeamMember(MainCanvas.instance.hero);
		throttle();
		final int roleCount = cs.readInt();
		throttle();
		MainCanvas.instance.roles = new Npc[roleCount];
		for (int i = 0; i < MainCanvas.instance.roles.length; ++i) {
			MainCanvas.instance.roles[i] = new Npc();
			MainCanvas.instance.roles[i].readFrom(cs);
		}
		throttle();
		final int memberCount = cs.readInt();
		Npc role = null;
		for (int j = 0; j < memberCount; ++j) {
			final int kind = cs.readInt();
			// Saved members are only kinds; zero or a kind findOrCreateRole cannot resolve is
			// skipped.
			if (kind > 0 && (role = MainCanvas.instance.findOrCreateRole(kind)) != null) {
				MainCanvas.instance.addTeamMember(role);
			}
		}
		if (MainCanvas.quests != null) {
			MainCanvas.quests.removeAllElements();
		} else {
			MainCanvas.quests = new Vector();
		}
		final int questCount = cs.readInt();
		// Every quest is built between beginLoad and endLoad.
		Quest.beginLoad();
		Quest quest = null;
		for (int k = 0; k < questCount; ++k) {
			final int questId = cs.readInt();
			quest = new Quest(questId);
			quest.init();
			quest.readFrom(cs);
			MainCanvas.quests.addElement(quest);
		}
		Quest.endLoad();
		throttle();
		cs.close();
	}

	private static void throttle() throws Exception {
		// Counts up to 10 and sleeps 50 ms per call; after ten calls it returns at once. A value
		// of 10 fills the whole bar in Screen.
		if (MainCanvas.instance.progressValue < 10) {
			MainCanvas.instance.progressValue += 1;
			Thread.sleep(50L);
		}
	}

	public final void run() {
		switch (this.mode) {
		case 0:
			writeStore(slot);
			final byte[] text = readRecord(slot);
			MainCanvas.instance.loadTextEntry(text, slot);
			break;
		case 1:
			SaveLoadTask.busy = true;
			GameMenu.cityLoaded = true;
			MainCanvas.instance.setScene(3, MainCanvas.currentSceneId, false);
			break;
		}
		// Cleared after either mode finishes, including after a failed save.
		MainCanvas.instance.saveDone = false;
	}
}
