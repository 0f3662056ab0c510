/*
 * Holds an animation set as parallel arrays, per frame or per action, that AnimLoader fills and
 * AnimSlot reads to draw each frame.
 */
import java.util.Vector;

/**
 * 动画数据容器：帧在图集上的矩形、偏移和变换，以及每个动作的首帧和帧数。
 */
public final class AnimSet {

    public short[] cellX;
    public short[] cellY;
    public short[] frameIds;
    public short[] transforms;
    public int[] offsetX;
    public int[] offsetY;
    public int[] firstFrames;
    public int[] frameCounts;
    public short[] widths;
    public short[] heights;

    public boolean looping;

    /**
     * AnimLoader adds one sheet, and AnimSlot draws from element 0 only.
     */
    public Vector sheets = new Vector();

    /**
     * looping is fixed at construction, and sheets starts empty.
     */
    public AnimSet(boolean looping) {
        this.looping = looping;
    }
}
