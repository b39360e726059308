/*
 * Builds a 16-pixel tile map from a key/value config file, loaded in steps: load reads the config
 * and records its directory, then loadStage must be called with 0 to 4 in order, because stage 4
 * sizes the map from the tile counts parsed in stage 0. Stage 3 streams object records to the
 * GameWorld set by setObjectSink, so that sink must be set first. Each frame, paint draws the
 * static shared background buffer as layer 0 and then draws the other layers tile by tile inside
 * the view set by setViewSize and setScroll. dirPath, mapPath and the buffer are static, so they
 * are shared by every map and outlive any single instance until release.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 地图场景类.
 * <ul>
 * <li>地图加载顺序: NAME, SIZE -> TILESET -> LAYER -> OBJECT, EVENT -> 背景缓冲区
 * </li>
 * </ul>
 */
public final class TileMap {

    /** 配置文件所在的目录. */
    public static String dirPath;

    /** 当前配置文件路径. */
    private static String mapPath;

    /**
     * Pixel size of the whole map, set in stage 4 and used by setScroll as the clamping limit.
     */
    public short widthPx, heightPx;

    /** 地图是否已加载. */
    public static boolean ready = false;

    /** x轴瓦片数. */
    private int tileCols;

    /** y轴瓦片数. */
    private int tileRows;

    /** 视图x坐标. */
    public int viewX;

    /** 视图y坐标. */
    public int viewY;

    /** 视图宽度. */
    private int viewW;

    /** 视图高度. */
    private int viewH;

    /** 图块集数组. */
    private TileSheet[] tilesets;

    /** 图层数组. */
    private Grid[] layers;

    /** 事件数据. */
    private MenuResourceEntry[] events;

    /** 物体的监听者。负责根据地图数据生成对象。 */
    private GameWorld objectSink;

    /**
     * Must be set before stage 3, which hands each decoded object record to this sink.
     */
    public void setObjectSink(GameWorld objectSink) {
        this.objectSink = objectSink;
    }

    public MenuResourceEntry[] getEvents() {
        return events;
    }

    public int getLayerCount() {
        return layers.length;
    }

    /** 是否显示调试信息. */
    public static boolean debug = false;

    /** 缓冲区. */
    private static TileRenderer mapBuffer;

    /** 表示地图配置文件是否已经加载成功. 用于中间步骤的判断。 */
    private boolean loaded;

    /** 配置文件读取器。 */
    private Config reader;

    /** 当前加载的阶段. */
    private byte state = 0;

    /**
     * 加载地图.
     * 
     * @param path 地图配置文件路径
     */
    public boolean load(String path) {
        // Kept statically so that error messages from later stages can name the config file.
        mapPath = path; // 方便报错。

        // --- 解析地址
        {
            // Example: "/map/m1.txt" gives index 4 and dirPath "/map", while "m1.txt" (index -1)
            // or "/m1.txt" (index 0) gives "". The slash is not kept, so later entries are
            // appended to dirPath as they stand.
            final int index = path.lastIndexOf('/');
            dirPath = null;
            if (index < 1) {
                dirPath = "";
            } else {
                dirPath = path.substring(0, index);
            }
        }

        // --- 创建配置文件读取器
        reader = new Config();

        // --- 尝试加载地图配置文件
        loaded = reader.loadResource(path);

        // While this is false, every later loadStage call returns false without doing anything.
        return loaded;
    }

    /**
     * 加载地图资源的一个阶段.
     * 
     * @param stage 加载阶段
     * @return 该阶段是否成功
     */
    public boolean loadStage(int stage) {
        // The default case clears loaded, so asking for any stage other than 0 to 4 returns true
        // once and then blocks every later stage until load is called again.
        if (loaded) {
            switch (stage) {
            // --- 加载地图名称并解析地图大小
                case 0: {
                    String name;
                    // NAME is only required to exist; its value is not stored.
                    if ((name = reader.getString("NAME", null)) == null) {
                        MainCanvas.showMessage("找不到地图名称字段:" + TileMap.mapPath);
                        return false;
                    }

                    String size;
                    if ((size = reader.getString("SIZE", null)) == null) {
                        MainCanvas.showMessage("找不到地图大小字段:" + TileMap.mapPath);
                        return false;
                    }

                    // --- size=5,7 -->{5, 7}
                    String[] s;
                    // Example: "5,7" gives 5 columns and 7 rows, while "5" alone leaves the row
                    // count at 0. Integer.parseInt throws NumberFormatException on non-numeric
                    // text, and it is not caught here.
                    if ((s = Util.split(size, ',')) == null) {
                        MainCanvas.showMessage("解析地图大小字段出错:" + TileMap.mapPath);
                        return false;
                    } else {
                        int x = 0, y = 0;

                        // x轴
                        x = Integer.parseInt(s[0]);

                        // y轴
                        if (s.length > 1) {
                            y = Integer.parseInt(s[1]);
                        }

                        tileCols = x;
                        tileRows = y;
                    }
                    break;
                }
                // --- 解析图块集
                case 1: {
                    String tileset;
                    if ((tileset = reader.getString("TILESET", null)) == null) {
                        MainCanvas.showMessage("找不到图块集字段:" + TileMap.mapPath);
                        return false;
                    }

                    // --- TILESET=1,2,3,→{1,2,3}
                    String[] s;
                    // The fields are assigned only after every entry loads, so a failure partway
                    // leaves the previous tilesets in place.
                    if ((s = Util.split(tileset, ',')) == null) {
                        MainCanvas.showMessage("解析图块集字段出错:" + TileMap.mapPath);
                        return false;
                    } else {
                        // --- 图块集的路径以 /map 为前缀。
                        final TileSheet[] ts = new TileSheet[s.length];
                        for (int i = 0; i < s.length; i++) {
                            ts[i] = TileSheet.load("/map" + s[i]);
                            if (ts[i] == null) {
                                MainCanvas.showMessage("不能加载图块集:" + TileMap.mapPath + "," + "/map" + s[i]);
                                return false;
                            }
                        }

                        tilesets = ts;
                    }

                    break;
                }
                // --- 解析图层数据
                case 2: {
                    String layer;
                    if ((layer = reader.getString("LAYER", null)) == null) {
                        MainCanvas.showMessage("找不到图层字段:" + TileMap.mapPath);
                        return false;
                    }

                    // --- LAYER=Map3/layer0,Map3/layer1,→{Map3/layer0,Map3/layer1}
                    String[] s;
                    if ((s = Util.split(layer, ',')) == null) {
                        MainCanvas.showMessage("解析图层字段出错:" + TileMap.mapPath);
                        return false;
                    } else {
                        // --- 读取所有的图层
                        final Grid[] ls = new Grid[s.length];
                        for (int i = 0; i < s.length; i++) {
                            // Layer paths are resolved against the config's directory, unlike
                            // tilesets, which use the fixed prefix.
                            ls[i] = Grid.load(TileMap.dirPath + s[i]);
                            if (ls[i] == null) {
                                MainCanvas.showMessage(
                                        "不能加载图层:" + TileMap.mapPath + "," + TileMap.dirPath + s[i]);
                                return false;
                            }
                        }

                        layers = ls;
                    }

                    break;
                }
                // --- 解析物体和事件
                case 3: {
                    String object;
                    if ((object = reader.getString("OBJECT", null)) == null) {
                        MainCanvas.showMessage("找不到事件字段:" + TileMap.mapPath);
                        return false;
                    }

                    String event;
                    if ((event = reader.getString("EVENT", null)) == null) {
                        MainCanvas.showMessage("找不到事件字段:" + TileMap.mapPath);
                        return false;
                    }

                    // The events are read before the object file but are published to events only
                    // at the end of this stage.
                    final MenuResourceEntry[] rules = MenuResourceEntry
                            .loadEntries(TileMap.dirPath + event);

                    // --- 读取物体数据
                    {
                        final InputStream src;
                        // If the object resource is missing, no objects are created and the stage
                        // still succeeds.
                        if ((src = ("".getClass().getResourceAsStream(TileMap.dirPath + object)))
                                != null) {
                            try {

                                // 文件头 0x424F424A
                                if (Util.readInt(src, 0) != 0x424F424A) {
                                    return false;
                                }

                                // 版本 1
                                if (Util.readByte(src) != 1) {
                                    return false;
                                }

                                // 物体数量
                                final int objectCount = Util.readShort(src, 1);

                                for (int i = 0; i < objectCount; i++) {
                                    // Each record is: x byte, y byte, width short, height short,
                                    // id string, three ignored bytes, type byte.
                                    int x = Util.readByte(src);
                                    int y = Util.readByte(src);

                                    int w = Util.readShort(src, 1);
                                    int h = Util.readShort(src, 1);

                                    String id = Util.readString(src, 0);

                                    // These reads only skip three bytes so the next read lands on
                                    // the type byte.
                                    Util.readByte(src);
                                    Util.readByte(src);
                                    Util.readByte(src);

                                    // Records are handed to the sink one at a time as they are
                                    // read, so nothing is buffered here.
                                    int type = Util.readByte(src);

                                    // 丢给监听者处理。
                                    objectSink.handleMapObject(x, y, w, h, id, type);
                                }
                            } catch (IOException ex) {
                                // An IOException partway through keeps the records already passed
                                // to the sink, and the stage still returns true and publishes the
                                // events.
                                MainCanvas.showMessage("对象加载出错:" + TileMap.mapPath + "," + TileMap.dirPath + object);
                            } finally {
                                try {
                                    src.close();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }

                    events = rules;
                    break;
                }
                // --- 完毕
                case 4: {
                    // 计算尺寸
                    widthPx = (short) (tileCols << 4);
                    // Shifting left by 4 multiplies by the 16-pixel tile size: 20 columns give 320
                    // pixels. The cast to short limits these values to 32767.
                    heightPx = (short) (tileRows << 4);

                    // 创建与屏幕大小对应的背景缓冲区。
                    if (mapBuffer == null) {
                        // The buffer is static and created only once, sized to the full canvas;
                        // later maps reuse it and only reset its clip and map size.
                        mapBuffer = new TileRenderer(this);
                        mapBuffer.setClip(
                                0,
                                0,
                                Math.min(MainCanvas.canvasWidth, widthPx),
                                Math.min(MainCanvas.canvasHeight, heightPx));
                        mapBuffer.createBuffer(MainCanvas.canvasWidth, MainCanvas.canvasHeight);
                    }

                    // The clip is the smaller of canvas and map on each axis: a 240x320 canvas and
                    // a 160x480 map give 160x320.
                    mapBuffer.setClip(
                            0,
                            0,
                            Math.min(MainCanvas.canvasWidth, widthPx),
                            Math.min(MainCanvas.canvasHeight, heightPx));
                    // Called after the clip is set, for the map that has just been loaded.
                    mapBuffer.loadMapSize();

                    break;
                }
                default: {
                    loaded = false;
                    break;
                }
            }

            return true;
        }

        return false; // 配置文件未加载
    }

    /**
     * 地图对象的绘制。
     * 
     * @param g 画笔
     */
    public void paint(Graphics g) {
        int mapX, mapY;
        int firstCol, firstRow, lastCol, lastRow, x, y;

        // --- 计算应当绘制的瓦片坐标
        firstCol = viewX / 16;
        // Tile range covering the view, counting partly visible tiles at both ends. Example: viewX
        // 40 and viewW 176 give columns 2 to 13.
        lastCol = (viewX + viewW) / 16;
        firstRow = viewY / 16;
        lastRow = (viewY + viewH) / 16;

        // Clamped into 0 to count minus 1 so that getCell is only asked for cells that exist, even
        // when the view reaches past the map.
        firstCol = Math.max(0, firstCol);
        firstCol = Math.min(tileCols - 1, firstCol);
        lastCol = Math.max(0, lastCol);
        lastCol = Math.min(tileCols - 1, lastCol);
        firstRow = Math.max(0, firstRow);
        firstRow = Math.min(tileRows - 1, firstRow);
        lastRow = Math.max(0, lastRow);
        lastRow = Math.min(tileRows - 1, lastRow);

        // --- 计算绘制起始点
        {
            int sx, sy;

            sx = 0;
            sy = 0;
            // Screen position of the first visible tile's corner. With viewX 40, column 2 starts
            // at 32, so mapX is -8 and that tile is drawn partly off the left edge.
            mapX = sx + (firstCol << 4) - viewX;
            mapY = sy + (firstRow << 4) - viewY;
        }

        // Limits drawing to the view rectangle, so partial tiles at the edges are cut off.
        g.clipRect(
                0,
                0,
                viewW,
                viewH);

        // 最底层的是背景缓冲区。
        if (mapBuffer != null) {
            // Layer 0 is drawn through the buffer at the current scroll offset, which is why the
            // loop below starts at index 1.
            mapBuffer.setOffset(viewX, viewY);

            // 计算地图边界区域。
            mapBuffer.page(g);
        }

        // 其余图层，从索引 1 开始。
        if (layers != null) {
            for (int i = 1; i < layers.length; i++) {
                final Grid layer = getLayer(i);
                final int cellW = layer.cellWidth;
                final int cellH = layer.cellHeight;

                x = mapX;
                y = mapY;
                for (int row = firstRow; row <= lastRow; row++) {
                    for (int col = firstCol; col <= lastCol; col++) {
                        // --- 取出二进制数据.
                        int cell = layer.getCell(col, row);

                        // --- 判断是否需要绘制
                        int tilesetIndex = cell >> 12 & 0xF;
                        TileSheet ts;
                        // Cell bits 12 to 15 hold the tileset number counted from 1, where 0 means
                        // empty. Bits 0 to 8 hold the tile number counted from 1, and bits 9 to 11
                        // hold the value passed as f. Example: 0x2205 gives tileset index 1, t = 4
                        // and f = 1.
                        if (tilesetIndex != 0 && (ts = getTileset(tilesetIndex - 1)) != null) {
                            int t = cell;
                            t &= 0x1FF;
                            t -= 1;

                            int f = cell;
                            f = f >> 9 & 0x7;

                            if (ts.getTile(t) != null) {
                                ts.drawTile(null, x, y, t, f);
                            }
                        }

                        // Steps by the layer's own cell size, while the visible range above was
                        // computed with 16.
                        x += cellW; // 计算下一个瓦块的 x 坐标
                    }

                    y += cellH; // 计算下一个瓦块的 y 坐标
                    // Returns to the first visible column for the next row.
                    x = mapX;
                }
            }
        }
    }

    /**
     * 读取当前显示的列数.
     * 
     * @return 当前显示的列数
     */
    public int getCols() {
        return tileCols;
    }

    /**
     * 读取当前显示的行数.
     * 
     * @return 当前显示的行数
     */
    public int getRows() {
        return tileRows;
    }

    /**
     * 根据索引取得层的引用.
     * 
     * @param index 层的索引
     * @return 层的引用
     */
    public Grid getLayer(int index) {
        // Lets callers get an IndexOutOfBoundsException for a negative index instead of an array
        // error.
        if (index < 0 || index > layers.length) {
            throw new IndexOutOfBoundsException();
        }

        // --- 取得该层的引用
        return layers[index];
    }

    /**
     * 根据索引取得图块集的引用.
     * 
     * @param index 图块集的索引
     * @return 图块集的引用
     */
    public TileSheet getTileset(int index) {
        // --- 检查索引
        if (tilesets == null || index > tilesets.length - 1) {
            // Returns null when no tilesets are loaded or the index is past the end. Callers
            // subtract 1 only after checking that the nibble is nonzero.
            return null;
        }

        // --- 取得图块集的引用
        return tilesets[index];
    }

    /**
     * 根据图层，列，行信息取得图块的引用.
     * 
     * @param layer 层索引
     * @param col 列
     * @param row 行
     * @return 当前图层的图块
     */
    public TileFrame getTile(int layer, int col, int row) {
        // --- 检查索引
        if (layer < 0 || layer > layers.length) {
            throw new IndexOutOfBoundsException();
        }

        int tilesetIndex, tileIndex;

        // --- 取得图层
        final Grid l = layers[layer];

        // --- 取得图块集的索引
        if ((tilesetIndex = (l.getCell(col, row) >> 12 & 0xF) - 1) < 0) {
            // Uses the same cell layout as paint; a zero tileset nibble gives -1 here and means an
            // empty cell.
            return null; // 空的
        }

        // --- 取得图块集
        final TileSheet ts;
        if ((ts = getTileset(tilesetIndex)) == null) {
            return null;
        }

        // --- 取得图块
        if ((tileIndex = (l.getCell(col, row) & 0x1FF) - 1) < 0) {
            // A zero tile number means no tile, even when a tileset is named.
            return null; // 空的
        }

        return ts.getTile(tileIndex);
    }

    /**
     * Clamps the view so it stays inside the map. Example: widthPx 320, viewW 240 and px 100 give
     * 340 > 320, so viewX becomes 80. If the map is narrower than the view, the position is pinned
     * to 0.
     */
    public void setScroll(int px, int py) {
        // --- 检查 x
        if (px < 0) {
            this.viewX = 0;
        } else if (px + viewW > widthPx) {
            viewX = widthPx - viewW;
            if (viewX < 0) {
                viewX = 0;
            }
        } else {
            viewX = px;
        }

        // --- 检查 y
        if (py < 0) {
            this.viewY = 0;
        } else if (py + viewH > heightPx) {
            viewY = heightPx - viewH;
            if (viewY < 0) {
                viewY = 0;
            }
        } else {
            viewY = py;
        }
    }

    /**
     * Negative sizes become 0. setScroll and paint read these values, so set them before scrolling
     * for the clamping to be meaningful.
     */
    public void setViewSize(int width, int height) {
        if (width < 0) {
            this.viewW = 0;
        } else {
            this.viewW = width;
        }

        if (height < 0) {
            this.viewH = 0;
        } else {
            this.viewH = height;
        }
    }

    public void scrollBy(int px, int py) {
        // Relative move that goes through the same clamping as setScroll.
        setScroll(viewX + px, viewY + py);
    }

    public int getViewX() {
        return viewX;
    }

    public int getViewY() {
        return viewY;
    }

    /**
     * 偏移所有图块集的纹理索引。
     * 
     * @param offset 起始偏移量
     */
    public void shiftTilesets(int offset) {
        if (tilesets == null) {
            return;
        }
        final int c = tilesets.length;
        for (int i = 0; i < c; i++) {
            // The offset is added to each tileset's current id, so repeated calls add up. Each new
            // id is then passed to SpriteRenderer.markPreloaded.
            tilesets[i].textureId += offset;
            SpriteRenderer.markPreloaded(tilesets[i].textureId);
        }
    }

    /**
     * 释放地图专用的资源.
     */
    public void release() {
        // --- 缓冲区
        mapBuffer = null;

        // --- 图块集
        final int length;
        // Nulling the static buffer makes the next stage 4 create a new one, and each tileset's
        // texture id is passed to SpriteRenderer.resetFrames before the array is dropped.
        if (tilesets != null) {
            length = tilesets.length;
            for (int i = 0; i < length; i++) {
                // --- 释放图块集的纹理帧
                SpriteRenderer.resetFrames(tilesets[i].textureId);
            }
        }
        tilesets = null;

        // --- 图层
        layers = null;

        // --- 物体
        events = null;
    }
}
