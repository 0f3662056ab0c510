import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads an animation set (.anu) into an AnimSet. The file is read through DataStream: the sheet's
 * path (String); the frame count (int), then for each frame its rectangle on the sheet (ints x, y,
 * w, h), its offset from the anchor (ints dx, dy) and its Sprite transform (int); the action count
 * (int), then for each action its first frame and its number of frames (ints).
 */
public final class AnimLoader {
	public static AnimSet load(final String path, final boolean looping, final GameUtil util) throws Exception {
		final InputStream in = util.getClass().getResourceAsStream(path);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			bytes.write(b);
		}
		in.close();
		final DataStream ds = new DataStream(bytes.toByteArray());
		final AnimSet set = new AnimSet(looping);
		final Image sheet = GameUtil.loadImageCached(null, ds.readString());
		set.sheets.addElement(sheet);
		final int frames = ds.readInt();
		set.cellX = new short[frames];
		set.cellY = new short[frames];
		set.widths = new short[frames];
		set.heights = new short[frames];
		set.offsetX = new int[frames];
		set.offsetY = new int[frames];
		set.transforms = new short[frames];
		for (int i = 0; i < frames; i++) {
			set.cellX[i] = (short) ds.readInt();
			set.cellY[i] = (short) ds.readInt();
			set.widths[i] = (short) ds.readInt();
			set.heights[i] = (short) ds.readInt();
			set.offsetX[i] = ds.readInt();
			set.offsetY[i] = ds.readInt();
			set.transforms[i] = (short) ds.readInt();
		}
		final int actions = ds.readInt();
		set.firstFrames = new int[actions];
		set.frameCounts = new int[actions];
		for (int i = 0; i < actions; i++) {
			set.firstFrames[i] = ds.readInt();
			set.frameCounts[i] = ds.readInt();
		}
		ds.close();
		return set;
	}
}
