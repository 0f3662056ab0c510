import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the frames of an animation set loaded by AnimLoader. Frame f of an action is the action's
 * first frame plus f, cut from the sheet and placed by its offset from the anchor.
 */
public final class AnimSlot {
	public int x;
	public int y;
	private final AnimSet set;
	private final GameUtil util;

	public AnimSlot(final AnimSet set, final GameUtil util, final int x, final int y) {
		this.set = set;
		this.util = util;
		this.x = x;
		this.y = y;
	}

	/** Nothing to keep: draw is given the action each time. */
	public final void setAction(final int action) {
	}

	public final int frameCount(final int action) {
		return this.set.frameCounts[action];
	}

	public final void draw(final Graphics g, final int x, final int y, final int action, final int frame) {
		final int f = this.set.firstFrames[action] + frame;
		this.util.drawRegionPart(g, (Image) this.set.sheets.elementAt(0), this.set.cellX[f], this.set.cellY[f],
				this.set.widths[f], this.set.heights[f], this.set.transforms[f], x + this.set.offsetX[f], y + this.set.offsetY[f]);
	}
}
