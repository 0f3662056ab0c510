import javax.microedition.lcdui.Graphics;

/**
 * The scene transition, drawn with fills. Kind 1 closes two black bars over the screen and holds
 * them (state 1) while the scene changes behind them; setState(0), called once the new scene has
 * loaded, opens them again. Any other kind closes and opens at once.
 */
public final class EffectPlayer {
	public static boolean showRequested;
	public static boolean effectsEnabled;
	/** How many frames the bars take to close or open. */
	private static final int STEPS = 8;

	/** False while the bars move: scene changes and keys wait for it. */
	public boolean ready = true;
	/** 1 while the screen is covered and the scene may change behind it. */
	public int state;
	private int kind;
	private int step;
	private boolean opening;

	public final void start(final int kind) {
		this.kind = kind;
		this.step = 0;
		this.opening = false;
		this.ready = false;
		this.state = 0;
	}

	/** State 0 on a covered screen opens the bars. */
	public final void setState(final int state) {
		if (this.state == 1 && state == 0) {
			this.opening = true;
			this.ready = false;
		}
		this.state = state;
	}

	/** Draws the bars and moves them one step. */
	public final void render(final Graphics g) {
		final int h = 160 * this.step / STEPS;
		g.setColor(0);
		g.fillRect(0, 0, 240, h);
		g.fillRect(0, 320 - h, 240, h);
		if (this.ready) {
			return;
		}
		if (this.opening) {
			if (--this.step <= 0) {
				this.ready = true;
			}
		} else if (++this.step >= STEPS) {
			if (this.kind == 1) {
				this.ready = true;
				this.state = 1;
			} else {
				this.opening = true;
			}
		}
	}
}
