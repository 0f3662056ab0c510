import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;

/**
 * Starts the game on MicroEmulator's headless device, as the host starts it, and drives it with
 * keys as a player does. Each test class runs in a JVM of its own (see pom.xml), so each starts a
 * fresh game.
 */
public class GameHarness {
	public static MainCanvas game;

	/** Starts the MIDlet and waits for the title's music question. */
	public static MainCanvas start() {
		Headless.main(new String[] { "--appclassloader", "system", "BeginMidlet" });
		for (int i = 0; i < 200 && MainCanvas.instance == null; i++) {
			frames(1);
		}
		game = MainCanvas.instance;
		for (int i = 0; i < 200 && ((Integer) get(game, "titleState")).intValue() != 2; i++) {
			frames(1);
		}
		return game;
	}

	/** Starts the game, answers the music question with yes and waits for the main menu. */
	public static MainCanvas toMenu() {
		start();
		key(-5);
		waitScene(1);
		return game;
	}

	/** From the main menu with no save: 新游戏, then waits for the city map. */
	public static MainCanvas newGame() {
		toMenu();
		key(-5);
		waitScene(3);
		return game;
	}

	/**
	 * After newGame(): presses fire through the opening script (its talk and the teaching battle)
	 * until it has ended and the map takes keys.
	 */
	public static boolean playOpening() {
		for (int i = 0; i < 600; i++) {
			if (game.mode == 3 && game.dialog == null && !game.messageActive && scene().state == 1) {
				return true;
			}
			game.keyPressed(-5);
			frames(1);
		}
		return false;
	}

	/**
	 * Runs script lines (words split on spaces, as in a .s file) through the game's own runner, as
	 * a room's script is started; presses fire on its messages and speech until it has ended.
	 */
	public static boolean script(String[] lines) {
		startScript(lines);
		frames(2);
		for (int i = 0; i < 100; i++) {
			if (game.dialog == null && !game.messageActive) {
				return true;
			}
			if (game.messageActive || game.textScrolling) {
				game.keyPressed(-5);
			}
			frames(1);
		}
		return false;
	}

	/** On the map: selects the room of that type, as the arrows do, and enters it with -5. */
	public static RoomMenu enterRoom(int type) {
		GameMenu map = (GameMenu) scene();
		for (int i = 0; i < map.rooms.length; i++) {
			if (map.rooms[i].roomType == type) {
				map.selectedIndex = i;
			}
		}
		key(-5);
		return map.currentRoom;
	}

	/** In a room: -3 steps to the person of that kind, -5 opens the actions; returns them. */
	public static Vector pickPerson(int kind) {
		RoomMenu room = ((GameMenu) scene()).currentRoom;
		for (int i = 0; i < room.items.size() && ((Role) room.items.elementAt(room.selectedIndex)).kind != kind; i++) {
			game.keyPressed(-3);
		}
		key(-5);
		return (Vector) get(room, "menuOptions");
	}

	/** In a person's actions: -2 moves to the action, -5 runs it. */
	public static void choose(int action) {
		RoomMenu room = ((GameMenu) scene()).currentRoom;
		Vector options = (Vector) get(room, "menuOptions");
		for (int i = 0; i < options.size() && ((Integer) options.elementAt(room.selectedOption)).intValue() != action; i++) {
			game.keyPressed(-2);
		}
		key(-5);
	}

	/** On the map: -7 opens the travel list, -1 steps to the city, -5 goes; waits for its map. */
	public static GameMenu travel(int cityId) {
		GameMenu map = (GameMenu) scene();
		game.keyPressed(-7);
		for (int i = 0; i < 7 && GameMenu.cityIds[map.partyCursor] != cityId; i++) {
			game.keyPressed(-1);
		}
		key(-5);
		for (int i = 0; i < 100 && (scene() == map || scene().state != 1 || !game.effectPlayer.ready || game.dialog != null); i++) {
			frames(1);
		}
		return (GameMenu) scene();
	}

	/** Presses a key, then lets a few frames pass. */
	public static void key(int code) {
		game.keyPressed(code);
		frames(3);
	}

	public static void frames(int count) {
		try {
			Thread.sleep(count * 100L);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the game is in the mode and its scene has loaded. */
	public static boolean waitScene(int mode) {
		for (int i = 0; i < 300; i++) {
			if (game.mode == mode && (scene() == null || scene().state == 1) && game.effectPlayer.ready) {
				frames(2);
				return true;
			}
			frames(1);
		}
		return false;
	}

	public static Screen scene() {
		return (Screen) get(game, "currentScene");
	}

	/** Reads a field, private ones too, of an object (or of a class for a static field). */
	public static Object get(Object owner, String name) {
		try {
			Class type = owner instanceof Class ? (Class) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts script lines (as in a .s file) through the game's runner, without waiting for them. */
	public static void startScript(String[] lines) {
		Script script = new Script();
		script.fileName = "test.s";
		script.lines = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			script.lines[i] = GameUtil.splitString(lines[i], ' ');
		}
		game.runScript(script);
	}

	public static Quest quest(int id) {
		for (int i = 0; i < MainCanvas.quests.size(); i++) {
			Quest quest = (Quest) MainCanvas.quests.elementAt(i);
			if (quest.id == id) {
				return quest;
			}
		}
		return null;
	}
}
