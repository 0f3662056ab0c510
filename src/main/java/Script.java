import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * A script read from a .s file, split into lines of words (the format is described in
 * ScriptRunner). The position is kept by each ScriptRunner, so many runners can share one Script.
 * A loaded Script is kept until release, and loading the same name again gives the same Script.
 */
public final class Script {
	private static Vector loaded = new Vector();
	private static int nextId = 1;

	public String fileName;
	public int scriptId;
	/** The words of each line; a string keeps its quotes. */
	public String[][] lines;

	/** Reads "/" + name once; null when there is no such file. */
	public static Script load(final String name) {
		Script script = null;
		for (int i = 0; i < loaded.size(); i++) {
			script = (Script) loaded.elementAt(i);
			if (script.fileName.equals(name)) {
				return script;
			}
		}
		final InputStream in = Script.class.getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		final StringBuffer text = new StringBuffer();
		try {
			final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			int c;
			while ((c = reader.read()) != -1) {
				text.append((char) c);
			}
			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		final String all = text.toString();
		final Vector list = new Vector();
		int start = 0;
		int end;
		String[] words;
		while (start < all.length()) {
			end = all.indexOf('\n', start);
			if (end == -1) {
				end = all.length();
			}
			words = splitWords(all.substring(start, end));
			if (words.length > 0) {
				list.addElement(words);
			}
			start = end + 1;
		}
		script = new Script();
		script.fileName = name;
		script.scriptId = nextId++;
		script.lines = new String[list.size()][];
		list.copyInto(script.lines);
		loaded.addElement(script);
		return script;
	}

	/** Forgets the Script; runners that hold it can still finish it. */
	public static void release(final int scriptId) {
		for (int i = 0; i < loaded.size(); i++) {
			if (((Script) loaded.elementAt(i)).scriptId == scriptId) {
				loaded.removeElementAt(i);
				return;
			}
		}
	}

	// Splits on spaces, tabs and '\r'; a word that starts with '"' runs to the next '"'.
	private static String[] splitWords(final String line) {
		final Vector list = new Vector();
		int i = 0;
		int end;
		while (i < line.length()) {
			final char c = line.charAt(i);
			if (c == ' ' || c == '\t' || c == '\r') {
				i++;
				continue;
			}
			if (c == '"') {
				end = line.indexOf('"', i + 1) + 1;
			} else {
				end = i;
				while (end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t' && line.charAt(end) != '\r') {
					end++;
				}
			}
			list.addElement(line.substring(i, end));
			i = end;
		}
		final String[] words = new String[list.size()];
		list.copyInto(words);
		return words;
	}
}
