import java.util.Hashtable;

/**
 * Runs a script for MainCanvas, which carries out its commands. A .s file is UTF-8 text, one
 * command a line, words split by spaces; blank lines are skipped:
 *   name arg ...      a command of MainCanvas.handleScriptCommand with the args it reads, in order:
 *                     an int (-1), a string in quotes ("a|b#1c#0"), or $k, the value kept as k
 *   k = name arg ...  the same, and the reply of the command is kept as k
 *   if k = 3 label    jumps to the line ":label" when k equals 3 ("<" in place of "=" jumps when
 *                     k is less); the 3 may be $j
 *   :label            a place to jump to
 *   end               ends the script, as the end of the file does
 */
public final class ScriptRunner {
	/** 0 runs, 2 waits until what it shows sets 0 again, 3 has ended. */
	public int state;
	public ScriptRunner parent;
	public Script script;
	/** True when the runner loaded the script itself, so it releases it at the end. */
	private boolean ownPacket;
	private int line;
	private String[] words;
	private int word;
	private String keep;
	private Hashtable kept = new Hashtable();

	public ScriptRunner(final String fileName) {
		this(Script.load(fileName));
		this.ownPacket = true;
	}

	public ScriptRunner(final Script script) {
		this.script = script;
	}

	/** Runs lines until one makes the script wait or it ends. A failing command is skipped. */
	public final void step() {
		String name;
		while (this.state == 0) {
			if (this.line >= this.script.lines.length) {
				this.state = 3;
				return;
			}
			this.words = this.script.lines[this.line++];
			name = this.words[0];
			this.word = 1;
			this.keep = null;
			try {
				if (name.equals("end")) {
					this.state = 3;
				} else if (name.equals("if")) {
					final int value = ((Integer) this.kept.get(this.words[1])).intValue();
					this.word = 3;
					final int other = readInt();
					if (this.words[2].equals("=") ? value == other : value < other) {
						for (int i = 0; i < this.script.lines.length; i++) {
							if (this.script.lines[i][0].equals(":" + this.words[4])) {
								this.line = i + 1;
							}
						}
					}
				} else if (!name.startsWith(":")) {
					if (this.words.length > 1 && this.words[1].equals("=")) {
						this.keep = name;
						name = this.words[2];
						this.word = 3;
					}
					MainCanvas.instance.handleScriptCommand(name, this);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/** The next argument of the current command, as an int. */
	public final int readInt() {
		final String arg = this.words[this.word++];
		if (arg.charAt(0) == '$') {
			return ((Integer) this.kept.get(arg.substring(1))).intValue();
		}
		return Integer.parseInt(arg);
	}

	/** The next argument of the current command, a string without its quotes. */
	public final String readString() {
		final String arg = this.words[this.word++];
		return arg.substring(1, arg.length() - 1);
	}

	/** Keeps the command's reply when its line names a place for it (kind 1 and 3 are both ints). */
	public final void reply(final int kind, final Object value) {
		if (this.keep != null) {
			this.kept.put(this.keep, value);
		}
	}

	public final void release() {
		if (this.ownPacket) {
			Script.release(this.script.scriptId);
		}
	}
}
