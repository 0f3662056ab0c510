/*
 * Builds an item of one of five kinds from a row of a binary table, then prices it, draws its
 * wrapped text and applies drug effects to a role. The constructor makes sure the kind's table is
 * cached in a static field shared by all items. It then finds the row whose first column equals
 * the id, parses that kind's columns into fields and wraps the text column into lines. A cached
 * table stays until releaseTable drops it, and the next item of that kind reads the file again.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 通用游戏物品类。
 * <p>
 * 封装 5 种物品类型的数据加载、查询和渲染：
 * <ul>
 *   <li>item — 普通物品</li>
 *   <li>drug — 药品</li>
 *   <li>gun — 武器</li>
 *   <li>armor — 防具</li>
 *   <li>drugEl — 特殊药品</li>
 * </ul>
 * 每种类型从对应的资源表文件中加载数据。
 * </p>
 */
public final class Item {

    /** 物品类型：0=item 1=drug 2=gun 3=armor 4=drugEl */
    public int kind;
    /** 物品 ID */
    public int id;
    /** 物品名称 */
    public String name;
    /** 描述文本（武器用） */
    public String description;
    /** 基础价格 */
    public int price;
    /** 药品附加数值 */
    public int weight;
    /** 攻击力 */
    public int attack;
    /** 防御力 */
    public int defense;
    /** 范围（武器用） */
    public int rangeMin;
    /**
     * Upper end of the gun range text, taken after the '~'; a range with no '~' leaves both bounds
     * 0.
     */
    public int rangeMax;
    /* 武功加值（武器用） */
    public int hp;
    /* 武器类型 0-3（武器用，装备时成为 stance） */
    public int speed;
    /** 价格计算方式：0/3=原价 1=查表 2=双倍 其他=十倍 */
    public int rarity;
    /** 说明原文（以 | 分隔） */
    public String rawData;
    /** 描述文本行 */
    public String[] lines;

    /* 武器表缓存 */
    public static ResourceTable gunTable;
    /* 防具表缓存 */
    public static ResourceTable armorTable;
    /* 药品表缓存 */
    public static ResourceTable drugTable;
    /* 物品表缓存 */
    public static ResourceTable itemTable;
    /* 特殊药品表缓存 */
    public static ResourceTable drugElTable;

    /**
     * The table must be loaded before loadRecord reads it. The id must match a first-column cell,
     * because a missing row makes findRow return null and the r[1] access then throws
     * NullPointerException.
     */
    public Item(int id, int kind) {
        this.id = id;
        this.kind = kind;
        loadTable(kind);
        loadRecord();
    }

    /**
     * 拷贝构造函数。
     */
    public Item(Item other) {
        // The fields common to all kinds are copied first, and the switch then adds only the
        // fields that kind's loader fills, so kind 4 needs nothing more. The lines array reference
        // is shared with the source item, not duplicated.
        id = other.id;
        kind = other.kind;
        name = other.name;
        price = other.price;
        rawData = other.rawData;
        lines = other.lines;
        switch (kind) {
            case 0:
                copyItemFields(other);
                return;
            case 1:
                copyDrugFields(other);
                return;
            case 2:
                copyGunFields(other);
                return;
            case 3:
                copyArmorFields(other);
                return;
            case 4:
                return;
        }
    }

    /**
     * 复制武器字段。
     */
    private void copyGunFields(Item other) {
        hp = other.hp;
        speed = other.speed;
        description = other.description;
        rangeMin = other.rangeMin;
        rangeMax = other.rangeMax;
    }

    /**
     * 复制防具字段。
     */
    private void copyArmorFields(Item other) {
        name = other.name;
        attack = other.attack;
        defense = other.defense;
    }

    /**
     * 复制药品字段。
     */
    private void copyDrugFields(Item other) {
        attack = other.attack;
        weight = other.weight;
    }

    /**
     * 复制普通物品字段。
     */
    private void copyItemFields(Item other) {
        rarity = other.rarity;
        attack = other.attack;
    }

    /**
     * 获取购买价格（根据类型和稀有度）。
     *
     * @return 购买价格
     */
    public final int getPrice() {
        // Worked values: kind 0 with rarity 2 and price 5 gives 10; kind 1 with price 3 gives 60;
        // kind 2 or 3 with price 4 gives 500; kind 4 with price 4 gives 40. Kind 0 with rarity 1
        // ignores price and takes the per-scene value, and an unknown kind gives -1.
        switch (kind) {
            case 0:
                switch (rarity) {
                    case 0:
                    case 3:
                        return price;
                    case 1:
                        return getTableValue();
                    case 2:
                        return 2 * price;
                    default:
                        return 10 * price;
                }
            case 1:
                return 20 * price;
            case 2:
            case 3:
                return (price + 1) * 100;
            case 4:
                return 10 * price;
        }
        return -1;
    }

    /**
     * 从嵌套查询表获取价格（用于稀有度=1且id=6/7/8/9/10的特殊物品）。
     *
     * @return 价格，-1 为无效
     */
    private int getTableValue() {
        // The result depends on both the id and the global MainCanvas.currentSceneId, so one item
        // can cost differently per scene. For example, id 6 in scene 3 gives 6 and id 9 in scene 5
        // gives 6. Scenes outside 1 to 7 and ids other than 6 to 10 give -1.
        switch (id) {
            case 6:
                switch (MainCanvas.currentSceneId) {
                    case 1: return 10;
                    case 2: return 4;
                    case 3: return 6;
                    case 4: return 10;
                    case 5: return 20;
                    case 6: return 14;
                    case 7: return 12;
                }
                return -1;
            case 7:
                switch (MainCanvas.currentSceneId) {
                    case 1: return 2;
                    case 2: return 4;
                    case 3: return 4;
                    case 4: return 8;
                    case 5: return 8;
                    case 6: return 10;
                    case 7: return 10;
                }
                return -1;
            case 8:
                switch (MainCanvas.currentSceneId) {
                    case 1: return 14;
                    case 2: return 4;
                    case 3: return 6;
                    case 4: return 10;
                    case 5: return 10;
                    case 6: return 14;
                    case 7: return 12;
                }
                return -1;
            case 9:
                switch (MainCanvas.currentSceneId) {
                    case 1: return 20;
                    case 2: return 12;
                    case 3: return 16;
                    case 4: return 16;
                    case 5: return 6;
                    case 6: return 6;
                    case 7: return 6;
                }
                return -1;
            case 10:
                switch (MainCanvas.currentSceneId) {
                    case 1: return 20;
                    case 2: return 14;
                    case 3: return 6;
                    case 4: return 14;
                    case 5: return 14;
                    case 6: return 14;
                    case 7: return 14;
                }
                return -1;
        }
        return -1;
    }

    /**
     * 获取出售价格（购买价格的1.5倍）。
     *
     * @return 出售价格
     */
    public final int getSellPrice() {
        // Multiplying before dividing keeps odd prices close: 15 gives 45 / 2 = 22. A -1 from
        // getPrice stays -1, because -3 / 2 truncates toward zero.
        return 3 * getPrice() / 2;
    }

    /**
     * 根据类型加载对应数据表记录。
     */
    private void loadRecord() {
        switch (kind) {
            case 0:
                loadItemRecord();
                break;
            case 1:
                loadDrugRecord();
                break;
            case 2:
                loadGunRecord();
                break;
            case 3:
                loadArmorRecord();
                break;
            case 4:
                loadDrugElRecord();
                break;
        }
        // Runs for every kind once its loader has set rawData, splitting at '|' and wrapping to
        // width 210 for drawLines.
        lines = GameUtil.wrapText(rawData, '|', 210);
    }

    /**
     * 加载特殊药品记录。
     */
    private void loadDrugElRecord() {
        String[] r = drugElTable.findRow("" + id);
        name = r[1];
        price = Integer.parseInt(r[2]);
        rawData = r[4];
    }

    /**
     * 加载普通物品记录。
     */
    private void loadItemRecord() {
        // Each loader reads its own column order (here name, rarity, attack, price, text), so each
        // must match its own table file; drug rows, for instance, put price before weight in
        // column 3.
        String[] r = itemTable.findRow("" + id);
        name = r[1];
        rarity = Integer.parseInt(r[2]);
        attack = Integer.parseInt(r[3]);
        price = Integer.parseInt(r[4]);
        rawData = r[5];
    }

    /**
     * 加载防具记录。
     */
    private void loadArmorRecord() {
        String[] r = armorTable.findRow("" + id);
        name = r[1];
        attack = Integer.parseInt(r[2]);
        defense = Integer.parseInt(r[3]);
        price = Integer.parseInt(r[4]);
        rawData = r[5];
    }

    /**
     * 加载武器记录。
     */
    private void loadGunRecord() {
        // Gun rows carry eight columns: name, the value kept in hp, the value kept in speed,
        // price, a separate description, the range text and the wrapped text.
        String[] r = gunTable.findRow("" + id);
        name = r[1];
        hp = Integer.parseInt(r[2]);
        speed = Integer.parseInt(r[3]);
        price = Integer.parseInt(r[4]);
        description = r[5];
        String range = r[6];
        rawData = r[7];
        // The range is split at its first '~': "3~7" gives rangeMin 3 and rangeMax 7.
        int tildeIdx = range.indexOf("~");
        if (tildeIdx >= 0) {
            rangeMin = Integer.parseInt(range.substring(0, tildeIdx));
            rangeMax = Integer.parseInt(range.substring(tildeIdx + 1,
                    range.length()));
        } else {
            rangeMax = 0;
            rangeMin = 0;
        }
    }

    /**
     * 加载药品记录。
     */
    private void loadDrugRecord() {
        String[] r = drugTable.findRow("" + id);
        name = r[1];
        attack = Integer.parseInt(r[2]);
        price = Integer.parseInt(r[3]);
        weight = Integer.parseInt(r[4]);
        rawData = r[5];
    }

    /**
     * 按类型加载对应资源表（若未加载）。
     *
     * @param kind 物品类型 0-4
     */
    public static void loadTable(int kind) {
        switch (kind) {
            // A non-null field means the file was already read, so later items of the same kind
            // reuse the cached cells.
            case 0: if (itemTable == null) itemTable = new ResourceTable("/item.tb"); break;
            case 1: if (drugTable == null) drugTable = new ResourceTable("/drug.tb"); break;
            case 2: if (gunTable == null) gunTable = new ResourceTable("/gun.tb"); break;
            case 3: if (armorTable == null) armorTable = new ResourceTable("/armor.tb"); break;
            case 4: if (drugElTable == null) drugElTable = new ResourceTable("/drugEl.tb"); break;
        }
    }

    /**
     * 释放指定类型的资源表并置空。
     *
     * @param kind 物品类型 0-4
     */
    public static void releaseTable(int kind) {
        // clear drops the parsed cells, and nulling the field lets loadTable read the file again
        // the next time an item of this kind is built. Unknown kinds do nothing.
        switch (kind) {
            case 0:
                if (itemTable != null) {
                    itemTable.clear();
                    itemTable = null;
                }
                return;
            case 1:
                if (drugTable != null) {
                    drugTable.clear();
                    drugTable = null;
                }
                return;
            case 2:
                if (gunTable != null) {
                    gunTable.clear();
                    gunTable = null;
                }
                return;
            case 3:
                if (armorTable != null) {
                    armorTable.clear();
                    armorTable = null;
                }
                return;
            case 4:
                if (drugElTable != null) {
                    drugElTable.clear();
                    drugElTable = null;
                }
                return;
            default:
        }
    }

    /**
     * 渲染描述文本行。
     *
     * @return 最后一行之后的 Y 坐标
     */
    public final int drawLines(Graphics g, int x, int y) {
        // Each line is drawn at the same x and y advances by one font height, so three lines from
        // y 100 with a 16-pixel font return 148. lines must be non-null, so this needs
        // loadRecord's output and must not follow clearStrings.
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y, 0);
            y += UiResources.fontMetrics.height();
        }
        return y;
    }

    /**
     * 对角色应用药品效果。
     * <p>
     * 特殊：id=4 的药品有50%概率设置状态 1，并减少 10 点 energy；
     * id=7 设置状态 1 并减少 20 点；id=6 对 sex==1 的角色增加 15 点。
     * 结果限制在 0~100。
     * </p>
     *
     * @param role 目标角色
     */
    public final void applyEffect(Role role) {
        // energyDelta holds the new energy value, not a difference. Only drugs (kind 1) with ids
        // 4, 7 or 6 change it; any other item just re-clamps the current energy into 0 to 100.
        int energyDelta = 0;
        if (kind == 1 && id == 4) {
            int roll = GameUtil.randomInt(0, 100);
            // The state change depends on the roll being even, but the 10-point loss below applies
            // whichever way the roll falls.
            if (roll % 2 == 0) {
                role.setState(1);
            }
            energyDelta = role.energy - 10;
        } else if (kind == 1 && id == 7) {
            role.setState(1);
            energyDelta = role.energy - 20;
        } else if (kind == 1 && id == 6 && role.sex == 1) {
            energyDelta = role.energy + 15;
        } else {
            energyDelta = role.energy + 0;
        }
        // Clamping examples: energy 5 with id 7 gives -15, stored as 0; energy 90 with id 6 gives
        // 105, stored as 100.
        if (energyDelta < 0) {
            energyDelta = 0;
        }
        if (energyDelta > 100) {
            energyDelta = 100;
        }
        role.energy = energyDelta;
    }

    /**
     * 清空字符串引用，释放内存。
     */
    public final void clearStrings() {
        // Only text is dropped; kind, id, price and rarity remain, so getPrice and getSellPrice
        // still work.
        description = null;
        rawData = null;
        name = null;
        lines = null;
    }
}
