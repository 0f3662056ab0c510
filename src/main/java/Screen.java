/*
 * Base for screens driven by state. In state 0 it draws a loading window with a progress bar, runs
 * onTick and ignores keys. In state 1 it paints the screen's content and forwards keys to onInput.
 * It also calls onExit on every update while the canvas effect player reports ready. progress runs
 * from 0 to 10 and fills the bar proportionally.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen implements UiResources {
	public boolean visible;

	public int state;

	public int progress = 0;

	public final void render(final Graphics g) {
		switch (this.state) {
		case 0:
			drawDialog(g);
			break;
		case 1:
			paintContent(g);
			break;
		}
	}

	public final void drawDialog(final Graphics g) {
		if (!visible) {
			return;
		}
		Role.drawWindow(g, 0, 0, 240, 320, true);
		int bx = 0;
		int by = 0;
		int inner = 0;
		// Modes 1 and 12 show only a centred caption above the bar. Other modes show a box listing
		// the current clewTable entry.
		if (MainCanvas.instance.mode == 1 || MainCanvas.instance.mode == 12) {
			bx = (240 - (Assets.barImage.getWidth() / 2) * 6) >> 1;
			by = 320 - Assets.barImage.getHeight() - 10;
			g.setColor(0xFFFFFF);
			// Shift binds looser than minus, so this is (240 - width) / 2, centring the text.
			g.drawString("\u8f7d\u5165\u4e2d...", 240 - UiResources.fontMetrics.stringWidth("\u8f7d\u5165\u4e2d...") >> 1,
					by - UiResources.fontMetrics.height() - 5, 0);
		} else {
			// The box is two lines taller than the text and at least 100 px, e.g. 4 lines at
			// height 16 give 96, so 100. The box is then centred vertically as (320 - boxH) >> 1.
			final int boxH = Math.max(100, (MainCanvas.clewTable[MainCanvas.clewIndex].length + 2) * UiResources.fontMetrics.height());
			by = 320 - boxH >> 1;
			Role.drawPanelPlain(g, 30, by, 180, boxH);
			by += 10;
			g.setColor(0xFFFFFF);
			g.drawString("\u6c5f\u6e56\u4f20\u95fb", 30 + (180 - UiResources.fontMetrics.stringWidth("\u6c5f\u6e56\u4f20\u95fb") >> 1), by, 0);
			by += UiResources.fontMetrics.height();
			g.setColor(0xFFFFFF);
			for (int i = 0; i < MainCanvas.clewTable[MainCanvas.clewIndex].length; ++i) {
				g.drawString(MainCanvas.clewTable[MainCanvas.clewIndex][i], 40, by, 0);
				by += UiResources.fontMetrics.height();
			}
			bx = (240 - (Assets.barImage.getWidth() / 2) * 6) >> 1;
			by = 320 - Assets.barImage.getHeight() - 10;
		}
		// The bar spans six cells, each half the image width; with a 20-pixel image, inner is 60.
		inner = (Assets.barImage.getWidth() / 2) * 6;
		// Progress 5 of 10 gives 30 pixels, drawn as pieces of at most one cell: 10, 10, 10.
		int remaining = this.progress * inner / 10;
		int segW = Math.min(remaining, Assets.barImage.getWidth() / 2);
		for (int i = 0; i < 6; ++i) {
			GameUtil.drawImageFrame(g, Assets.barImage, 2, 1, 1, bx + i * Assets.barImage.getWidth() / 2, by);
		}
		while (remaining > 0) {
			GameUtil.drawImageFrame(g, Assets.barImage, 2, 1, 0, bx, by);
			bx += segW;
			remaining -= segW;
			segW = Math.min(Assets.barImage.getWidth() / 2, remaining);
		}
	}

	public final void update() {
		switch (this.state) {
		case 0:
			onTick();
			break;
		case 1:
			// Runs the frame's update once the transition effect is over.
			if (MainCanvas.instance.effectPlayer.ready) {
				onExit();
			}
			break;
		}
	}

	public final void handleKey(final int key) {
		switch (this.state) {
		case 0:
			break;
		case 1:
			onInput(key);
			break;
		}
	}

	public abstract void onEnter();
	public abstract void paintContent(final Graphics g);
	public abstract void onTick();
	public abstract void onExit();
	public abstract void onInput(final int key);
	public abstract void onLeave();

}
