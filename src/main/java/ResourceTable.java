import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 二进制资源表加载器。
 * <p>
 * 从 .tb 文件中读取二进制数据，解析为行×列的字符串二维数组。
 * 整型列转为字符串存储，字符串列直接存储。
 * <p>
 * .tb 文件格式：
 * <pre>
 * [4字节: 数据长度 LE][数据: [行数][列数][列类型数组][行数据...]]
 * </pre>
 */
public final class ResourceTable {

    /** 总行数 */
    public int rowCount;
    /** 总列数 */
    public int columnCount;
    /** 解析后的字符串数据 [row][column] */
    private String[][] cells;

    /**
     * 从指定资源路径加载并解析二进制表文件。
     *
     * @param path 资源文件路径（如 "/item.tb"）
     */
    public ResourceTable(String path) {
        InputStream stream = getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        byte[] buffer = null;
        try {
            int len = 0;
            // The length is 4 bytes, low byte first. Bytes 0x10 0x02 0x00 0x00 give 0x0210 = 528.
            for (int i = 0; i < 4; i++) {
                int b = dis.read() & 0xFF;
                len |= b << (i * 8);
            }
            buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                buffer[i] = (byte) (dis.read() & 0xFF);
            }
            dis.close();
            // Parsing starts only after the whole payload has been read.
            parse(buffer);
        } catch (Exception ex) {
            // On failure rowCount is 0, so findRow and getRow return null.
            ex.printStackTrace();
            rowCount = 0;
        }
    }

    /**
     * 解析二进制缓冲区为字符串表。
     *
     * @param data 二进制数据
     * @throws Exception 解析异常
     */
    private void parse(byte[] data) throws Exception {
        DataStream ds = new DataStream(data);
        rowCount = ds.readInt();
        columnCount = ds.readInt();
        byte[] types = new byte[columnCount];
        for (int i = 0; i < columnCount; i++) {
            types[i] = ds.readByte();
        }
        // Every row has all columns. Each column's type applies to every row.
        cells = new String[rowCount][columnCount];
        for (int i = 0; i < rowCount; i++) {
            for (int col = 0; col < columnCount; col++) {
                readCell(i, col, types[col], ds);
            }
        }
        ds.close();
    }

    /**
     * 根据列类型读取单个单元格数据。
     *
     * @param row  行索引
     * @param col  列索引
     * @param type 列类型（0=int, 1=string）
     * @param ds   数据流
     * @throws Exception 读取异常
     */
    private void readCell(int row, int col, int type, DataStream ds) throws Exception {
        switch (type) {
            case 0:
                int intVal = ds.readInt();
                // Ints are stored as text so that findRow can match "12" against id 12.
                cells[row][col] = "" + intVal;
                return;
            case 1:
                cells[row][col] = ds.readString();
                return;
            // An unknown type leaves the cell null.
            default:
        }
    }

    /**
     * 按首列精确匹配查找行。
     *
     * @param key 首列匹配键
     * @return 找到返回该行字符串数组，未找到返回 null
     */
    public final String[] findRow(String key) {
        for (int i = 0; i < rowCount; i++) {
            // A null cell does not match. With duplicate keys, the first row wins.
            if (key.equals(cells[i][0])) {
                return cells[i];
            }
        }
        return null;
    }

    /**
     * 获取指定索引的行数据。
     *
     * @param row 行索引
     * @return 该行字符串数组，越界返回 null
     */
    public final String[] getRow(int row) {
        if (row >= 0 && row < rowCount) {
            return cells[row];
        }
        return null;
    }

    /**
     * 获取指定列的所有行数据。
     *
     * @param col 列索引
     * @return 该列字符串数组，越界返回 null
     */
    public final String[] getColumn(int col) {
        if (col >= 0 && col < columnCount) {
            // Returns a new array each call, but the strings are shared with the table.
            String[] result = new String[rowCount];
            for (int i = 0; i < rowCount; i++) {
                result[i] = cells[i][col];
            }
            return result;
        }
        return null;
    }

    /**
     * 释放表数据引用。
     */
    public final void clear() {
        cells = null;
    }
}
