import java.lang.reflect.Field;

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
}
