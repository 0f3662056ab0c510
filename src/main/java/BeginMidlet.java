import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it makes the game canvas and shows it.
 */
public final class BeginMidlet extends MIDlet {
	private MainCanvas canvas;

	protected final void startApp() {
		if (this.canvas == null) {
			this.canvas = new MainCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
		} else {
			this.canvas.showNotify();
		}
	}

	protected final void pauseApp() {
		MainCanvas.pauseSound();
	}

	/** MainCanvas calls this when the player leaves the game. */
	public final void destroyApp(final boolean unconditional) {
		notifyDestroyed();
	}
}
