import java.util.Vector;

/**
 * 地图数据容器。
 */
public final class MapData {

    public short[] cellX;
    public short[] cellY;
    public short[] frameIds;
    public short[] flags;
    public int[] offsetX;
    public int[] offsetY;
    public int[] indexes;
    public int[] counts;
    public short[] lengths;
    public short[] sizes;

    public boolean looping;

    public Vector entries = new Vector();

    /**
     * looping is fixed at construction, and entries starts empty.
     */
    public MapData(boolean looping) {
        this.looping = looping;
    }
}
