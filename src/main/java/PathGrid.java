/*
 * Holds one scene's game objects and its collision grid, and answers movement and path queries
 * against that grid. load reads object records from a packed resource into the nodes array and
 * threads each node into one of six singly linked lists through its parent field; the update,
 * render and shadow methods then walk either the array or those lists. loadCells reads a byte grid
 * in which 255 marks a blocked cell, and initGrid and applyScale size it and centre it on the
 * origin, so every pixel/cell conversion depends on cellSize, offsetX and offsetY. findPath routes
 * between rectangular boxes in boundsData through a lazily built next-hop matrix, while findStep
 * and moveTowards sample a straight line and slide against the first blocked cell. sceneType must
 * be set before load, loadCells, loadRoutes and applyScale, and the path buffers and results kept
 * in static fields are shared by every instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 路径/网格系统：管理对象节点链表、碰撞网格、路径查找。
 * 负责场景中所有对象的容器、数据加载、渲染分发。
 */
public final class PathGrid {

    // --- 引用 ---
    public GameObject[] nodes;
    /**
     * Selects the per-scene cases in load, applyScale, getDirectionType and paintScene, and picks
     * the resource prefix in loadCells and loadRoutes; the constructor sets -1, which matches none
     * of those cases.
     */
    public int sceneType;

    public static boolean[] flags = new boolean[240];

    // --- 对象节点链表 ---
    public GameObject heroNodes;
    /**
     * Each head stays null until load puts a node of that kind in the list; release nulls the
     * heads without walking or unlinking the lists.
     */
    public GameObject chestNodes;
    public GameObject otherNodes;
    public GameObject fruitNodes;
    public GameObject passiveNodes;
    public GameObject lockedNodes;
    /**
     * Number of records read by load and the length of nodes; every per-node loop except updateAll
     * is bounded by this value rather than by nodes.length.
     */
    public int nodeCount;

    // --- 附加整数数据（每 4 个一组）---
    public int[] extraInts = null;

    // --- 场景 3 的覆盖动画 ---
    public AnimPlayer overlay;
    /**
     * Screen position passed to overlay.draw in scene 3; nothing in this class assigns it, so it
     * stays 0 unless set from outside.
     */
    public int viewX;
    public int viewY;

    // --- 场景 7 使用的 10 个点对象 ---
    public FixedMath[] pointObjects = null;
    /**
     * Filled with 0..9 in order when load runs for scene 7, alongside one fresh vector per slot in
     * pointObjects.
     */
    public short[] pointOrder = null;

    // --- 路线数据 ---
    public byte[][] routes;
    /**
     * Count of loaded routes, 0 when the route file is missing; readRoute rejects any index that
     * is not below it.
     */
    public int routeCount;

    /** 默认格子尺寸 */
    public static final int unitScale = FixedMath.fromFloat(1.0F);

    /**
     * Starting with sceneType -1 means load creates neither the scene 7 point objects nor the
     * scene 3 overlay until a real scene type has been assigned.
     */
    public PathGrid() {
        sceneType = -1;
        nodes = null;
        routeCount = 0;
        routes = null;
        heroNodes = null;
        chestNodes = null;
        otherNodes = null;
        fruitNodes = null;
        passiveNodes = null;
        lockedNodes = null;
        extraInts = null;
    }

    // ===================== 资源管理 =====================

    /** 释放所有资源：清空节点链、对象列表和瓦片数据 */
    public final void release() {
        // Routes, the overlay and the static path buffers are not cleared here; a following
        // loadCells rebuilds the grid and resets reachMatrix.
        cellData = null;
        boundsData = null;
        // Each node is disposed before its slot is nulled; because nodeCount becomes 0, a second
        // release call skips this loop and never touches the now-null array.
        for (int i = 0; i < nodeCount; i++) {
            if (nodes[i] != null) {
                nodes[i].dispose();
            }
            nodes[i] = null;
        }
        nodes = null;
        nodeCount = 0;
        heroNodes = null;
        chestNodes = null;
        otherNodes = null;
        fruitNodes = null;
        passiveNodes = null;
        lockedNodes = null;
        extraInts = null;
        pointObjects = null;
        pointOrder = null;
    }

    /** 从 .e 文件加载对象节点，根据类型分桶放入多个链表 */
    public final void load(String path) {
        // Any exception while reading ends the load silently: slots of nodes not yet read stay
        // null, nodeCount keeps the count already read, and the scene setup below still runs.
        try {
            int idx = Game.getResourceIndex(path);
            byte[] data = Game.loadResource("/res/e", idx);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // Each record is laid out as type, three position ints, three angle ints, a byte
            // length extraLen, and then extraLen bytes of type-specific data that the branches
            // below consume or skip.
            nodeCount = Game.readInt(dis);
            nodes = new GameObject[nodeCount];

            for (int k = 0; k < nodeCount; k++) {
                int type = Game.readInt(dis);
                switch (type) {
                    case 1:  nodes[k] = new Hero(); break;
                    // Both branches build a Hero, so every node is a Hero and the casts to Hero
                    // further down hold for all of them.
                    default: nodes[k] = new Hero(); break;
                }
                nodes[k].type = type;

                // 局部坐标
                nodes[k].localPos.x = Game.readInt(dis);
                nodes[k].localPos.y = Game.readInt(dis);
                nodes[k].localPos.z = Game.readInt(dis);

                // 目标坐标
                nodes[k].angles.x = Game.readInt(dis);
                nodes[k].angles.y = Game.readInt(dis);
                nodes[k].angles.z = Game.readInt(dis);

                // The fruit branch reads a variant and skips the rest, subtracting 4 for the
                // variant already read: with extraLen 12 the variant is read and 8 bytes are
                // skipped; with extraLen 4 nothing is skipped.
                int extraLen = Game.readInt(dis);

                if (Game.isFruitType(type)) {
                    // 读取类型变体 + 跳过剩余数据
                    ((Hero) nodes[k]).variant = Game.readInt(dis);
                    int extra = extraLen - 4;
                    if (extra > 0) {
                        dis.skip(extra);
                    }
                } else if (Game.hasAnchorData(type)) {
                    // 读取锚点 + 引用
                    FixedMath anchor = Game.obtainVector("GameScene.java");
                    anchor.x = Game.readInt(dis);
                    anchor.y = Game.readInt(dis);
                    anchor.z = Game.readInt(dis);

                    if (Game.hasAnchorData(type)) {
                        ((Hero) nodes[k]).setAnchor(anchor, Game.readInt(dis));
                        ((Hero) nodes[k]).setBounds(nodes[k].localPos);
                    } else {
                        ((Hero) nodes[k]).setAnchor(anchor, Game.readInt(dis));
                        ((Hero) nodes[k]).setBounds(nodes[k].localPos);
                    }
                    Game.releaseVector(anchor);
                } else {
                    // 其他: 跳过额外数据
                    dis.skip(extraLen);
                }

                // 追加到对应链表尾部
                if (Game.isHeroType(type)) {
                    // Each node goes into exactly one list, chosen in this order: hero, chest,
                    // fruit, passive, locked, and otherwise other. The lists are linked through the
                    // parent field.
                    if (heroNodes == null) heroNodes = nodes[k];
                    else appendNode(heroNodes, nodes[k]);
                } else if (Game.isChestType(type)) {
                    if (chestNodes == null) chestNodes = nodes[k];
                    else appendNode(chestNodes, nodes[k]);
                } else if (Game.isFruitType(type)) {
                    if (fruitNodes == null) fruitNodes = nodes[k];
                    else appendNode(fruitNodes, nodes[k]);
                } else if (Game.isPassiveType(type)) {
                    if (passiveNodes == null) passiveNodes = nodes[k];
                    else appendNode(passiveNodes, nodes[k]);
                } else if (nodes[k].isLocked()) {
                    if (lockedNodes == null) lockedNodes = nodes[k];
                    else appendNode(lockedNodes, nodes[k]);
                } else {
                    if (otherNodes == null) otherNodes = nodes[k];
                    else appendNode(otherNodes, nodes[k]);
                }
            }

            // 读取附加整数数据（每组 4 个）
            int bkCount = Game.readInt(dis);
            if (bkCount > 0) {
                extraInts = new int[bkCount << 2];
                int offset = 0;
                for (int m = 0; m < bkCount << 2; m++) {
                    extraInts[offset++] = Game.readInt(dis);
                }
            }
            // The stream is closed only when every read succeeded; an exception skips this line.
            dis.close();
        } catch (Exception e) {
            // 加载失败时忽略
        }

        // sceneType 7: 初始化 10 个点对象
        if (sceneType == 7) {
            pointObjects = new FixedMath[10];
            pointOrder = new short[10];
            for (int i = 0; i < 10; i++) {
                pointOrder[i] = (short) i;
                pointObjects[i] = new FixedMath();
            }
        } else if (sceneType == 3) {
            // The overlay is created only for scene 3; paintScene and updateNodes touch it only in
            // that scene, and paintScene re-initialises it if its sequence has been cleared.
            overlay = new AnimPlayer();
            overlay.sequence = Game.animSequences[19];
            overlay.init(16, 1, true, true, false, false, true);
        }
    }

    // ===================== updateAll =====================

    /** 每帧更新：调用场景中所有游戏对象的 update() */
    public final void updateAll() {
        // Bounded by nodes.length and calling onUpdate, unlike updateNodes which uses nodeCount
        // and update(dt); every slot must be non-null or this throws.
        for (int i = 0; i < nodes.length; i++) {
            nodes[i].onUpdate();
        }
    }

    // ===================== 碰撞网格初始化 =====================

    public byte[] cellData;
    /**
     * cellData is stored row by row, so cell (col, row) lives at index row * mapCols + col.
     */
    public int mapCols;
    public int mapRows;
    /**
     * Fixed-point width of one square cell; initGrid sets the base size, applyScale replaces it
     * per scene, and each change goes through recenter so the offsets follow.
     */
    public int cellSize;             // 动态可变
    /**
     * Pixel position of the top-left corner of cell (0,0); recenter sets both offsets to minus
     * half the grid size, so with 22 columns of width 100 offsetX is -1100 and the grid spans
     * -1100 to 1100.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Number of cells whose byte is not 255, counted once in initGrid; pickFreeCell draws its
     * random selector from 0 to freeCellCount - 1.
     */
    public int freeCellCount;

    private static final int cellSizeScale = FixedMath.fromFloat(1.35F); // 基准格宽

    /**
     * Sentinel returned for blocked cells and for points outside the grid; walkable cells read as
     * 0, so callers compare against this value only.
     */
    public static final int blockedValue = FixedMath.fromInt(1024);

    // ===================== 寻路缓冲 =====================

    public int[] pathBuffer = new int[33];
    /**
     * Four (dx, dy) offsets in the order findAxisStep tries them; static, so all instances share
     * it.
     */
    public static int[] dirBuffer = new int[8];
    /**
     * Four bytes per box: left, right, top, bottom in cell units, with right and bottom exclusive
     * as inBoundsOfBox tests them with a strict less-than.
     */
    public byte[] boundsData = null;
    public int boundsCount;
    /**
     * Box sequence produced by buildRoute, with pathLength entries in use; 32 slots limit a route
     * to 32 boxes.
     */
    public static byte[] pathNodes = new byte[32];
    public static int pathLength;
    /**
     * Sized 2 * boundsCount: slot i is set when box i contains the start cell and slot i +
     * boundsCount when it contains the end cell.
     */
    public static boolean[] reachable = null;
    /**
     * Four bytes per overlap rectangle between consecutive boxes on a route, 32 rectangles in all;
     * buildReachMatrix also uses its first four bytes as scratch.
     */
    public byte[] edgeData = new byte[128];
    /**
     * boundsCount by boundsCount next-hop table, built on the first multi-box route; loadCells
     * resets it to null so it is rebuilt from the new boxes.
     */
    public static byte[] reachMatrix = null;

    /** 加载碰撞网格（前缀 + arr.arr）与区域边界数据，然后初始化网格 */
    public final void loadCells() {
        // Grid dimensions are taken from Game's fields right after loadGrid returns, so they
        // describe the grid just loaded.
        String prefix = Game.getScenePath(sceneType);
        cellData = Game.loadGrid(prefix + "arr.arr");
        mapCols = Game.gridCols;
        mapRows = Game.gridRows;

        boundsData = Game.gridBounds;
        // Game's reference to the bounds is cleared, leaving this grid as the only holder of the
        // array.
        Game.gridBounds = null;

        // Four bytes per box, so 40 bytes give 10 boxes and a 20-slot reachable array; with no
        // bounds data both are empty and findPath sees no boxes.
        boundsCount = boundsData == null ? 0 : boundsData.length / 4;
        reachable = new boolean[boundsCount << 1];
        reachMatrix = null;

        // 碰撞数据失败时创建默认空网格
        if (cellData == null) {
            // Without a grid file the scene gets a 22 by 18 grid of zero bytes, so every cell is
            // walkable.
            allocCells(22, 18);
        }
        // Runs on both paths, so cellSize is reset to the base width here and applyScale replaces
        // it later.
        initGrid();
    }

    /** 加载路线数据（可选，缺失时 routeCount=0） */
    public final void loadRoutes() {
        String prefix = Game.getScenePath(sceneType);
        // One byte array per route; routeCount follows its length and drops to 0 when nothing was
        // loaded.
        routes = Game.loadRouteData(prefix + "route.route");
        if (routes != null) {
            routeCount = routes.length;
        } else {
            routeCount = 0;
        }
    }

    /** 根据场景类型设置格子尺寸 */
    public final void applyScale() {
        // Scenes not listed keep unitScale. updateNodes calls this every frame, so cellSize and
        // the centred offsets follow sceneType continuously; in scene 4 a 22-column grid spans 44
        // units centred on 0.
        int newScale = unitScale;
        switch (sceneType) {
            case 6: newScale = FixedMath.fromFloat(8.0F); break;
            case 8: newScale = FixedMath.fromFloat(4.0F); break;
            case 4: newScale = FixedMath.fromFloat(2.0F); break;
            case 9: newScale = FixedMath.fromFloat(9.0F); break;
            case 11: newScale = FixedMath.fromFloat(5.0F); break;
            case 0: newScale = FixedMath.fromFloat(0.8F); break;
            case 1: newScale = FixedMath.fromFloat(1.5F); break;
            case 7: newScale = FixedMath.fromFloat(9.0F); break;
        }
        setCellSize(newScale);
    }

    // ===================== 对象查找 =====================

    /** 线性搜索 fruitNodes 链表，查找指定变体的 Hero 节点 */
    public final Hero findTypedNode(int variant) {
        // Returns the first node in list order with that variant, or null when none matches.
        GameObject curr = fruitNodes;
        while (curr != null) {
            if (((Hero) curr).variant == variant) {
                return (Hero) curr;
            }
            curr = curr.parent;
        }
        return null;
    }

    /**
     * Distance of the node last chosen by findNearestNode, or -1 when nothing was hit; in other
     * game states it keeps its previous value.
     */
    public static int bestCost;

    /** 查找命中范围内距离最近的活跃节点 */
    public final GameObject findNearestNode(int x, int y, int radius) {
        // -1 marks that nothing has been hit yet, so the first hit is always taken.
        int nearestDist = -1;
        GameObject best = null;

        // 只在特定游戏状态下生效
        if (Game.gameState == 0 || Game.gameState == 8 || Game.gameState == 21) {
            GameObject curr = fruitNodes;
            while (curr != null) {
                // The radius is doubled before the hit test, and checkHit leaves its distance in
                // GameObject.lastHitDist, read right after. Strict less-than keeps the earlier
                // node on a tie.
                if (curr.isActive() && ((Hero) curr).checkHit(x, y, radius << 1)) {
                    int dist = GameObject.lastHitDist;
                    if (nearestDist < 0 || dist < nearestDist) {
                        nearestDist = dist;
                        best = curr;
                    }
                }
                curr = curr.parent;
            }
            PathGrid.bestCost = nearestDist;
        }
        return best;
    }

    /** 将新节点追加到链表尾部 */
    private static void appendNode(GameObject head, GameObject newNode) {
        // Clearing parent first ends the list at the new node even if it was linked before. Each
        // append walks to the tail, so building a list of n nodes takes about n*n/2 steps.
        newNode.parent = null;
        if (head != null) {
            GameObject curr = head;
            while (curr.parent != null) {
                curr = curr.parent;
            }
            curr.parent = newNode;
        }
    }

    /** 渲染链表中每个节点的影子 */
    private static void renderListShadows(int[] matrix, GameObject head) {
        // A null head draws nothing; nodes are drawn in list order, which is load order within
        // each list.
        GameObject curr = head;
        while (curr != null) {
            curr.renderShadow(matrix);
            curr = curr.parent;
        }
    }

    public final void renderLockedShadows(int[] matrix) {
        renderListShadows(matrix, lockedNodes);
    }

    public final void renderOtherShadows(int[] matrix) {
        renderListShadows(matrix, otherNodes);
    }

    /** 渲染 hero/chest/fruit/passive 链表的影子 */
    public final void renderShadows(int[] matrix) {
        // Locked and other nodes are drawn by their own methods, so the caller decides where those
        // lists fall in the drawing order.
        renderListShadows(matrix, heroNodes);
        renderListShadows(matrix, chestNodes);
        renderListShadows(matrix, fruitNodes);
        renderListShadows(matrix, passiveNodes);
    }

    // ===================== 场景渲染 =====================

    /** 按场景类型绘制额外效果 */
    public final void paintScene(Graphics g) {
        // Scene 7 draws five lines across a track at z = -2s, -s, 0, s and 2s where s is 1.55 in
        // fixed point; y starts at -2s and grows by s after each line.
        if (sceneType == 7) {
            // 竖直方向依次绘制 5 条线
            int spacing;
            // Unary minus binds before the shift, so this is (-spacing) << 1, that is -2 *
            // spacing.
            int y = -(spacing = FixedMath.fromFloat(1.55F)) << 1; // y = -2*spacing
            int leftX = 0;
            int rightX = 0;
            g.setColor(0xFFFFFF);

            // 第 4 个字段为 0 / 2 的记录分别给出左 / 右 x
            int[] allInts = extraInts;
            int numRows = allInts.length / 4;
            int xOffset = 0;
            for (int i = 0; i < numRows; i++) {
                if (allInts[xOffset + 3] == 0) {
                    leftX = allInts[xOffset + 0];
                } else if (allInts[xOffset + 3] == 2) {
                    rightX = allInts[xOffset + 0];
                }
                xOffset += 4;
            }
            // The track runs 20 units past leftX and 30 units past rightX, both converted to fixed
            // point.
            int trackStart = leftX - FixedMath.fromInt(20);
            int trackEnd = rightX + FixedMath.fromInt(30);
            // Two pooled vectors are reused for all five lines and returned to the pool after
            // drawing.
            FixedMath lineStart = Game.obtainVector("GameScene.java");
            FixedMath lineEnd = Game.obtainVector("GameScene.java");
            for (int lineNum = 0; lineNum < 5; lineNum++) {
                lineStart.set(trackStart, 0, y);
                lineEnd.set(trackEnd, 0, y);
                y += spacing;
                Game.camera.drawClippedLine(g, lineStart, lineEnd);
            }
            g.setColor(0xFF0000);
            g.fillRect(Game.screenWidth - 14, Game.viewTop, 1, 1);
            Game.releaseVector(lineStart);
            Game.releaseVector(lineEnd);
        }

        // 场景 3：绘制覆盖动画
        if (sceneType == 3) {
            // Drawing is clipped to the view rectangle and the clip is reset to the full screen
            // afterwards, so later drawing is not clipped.
            g.setClip(Game.viewLeft, Game.viewTop, Game.viewWidth, Game.viewHeight);
            // If the sequence has been cleared since load, the overlay is set up again here with a
            // different set of init flags from the ones load used.
            if (overlay.sequence == null) {
                overlay.sequence = Game.animSequences[19];
                overlay.init(16, 1, true, false, false, true, true);
            }
            overlay.draw(g, viewX, viewY);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight); // 恢复裁剪
        }

        // 目标对象类型为 53 时绘制附加动画
        if (Game.progress.target != null
                && Game.progress.target.type == 53) {
            // computeTarget refreshes point and the inRange flag every paint; the sprite is drawn
            // at that point only when inRange is true, under the same view clip.
            Game.progress.inRange = Game.progress.computeTarget(Game.progress.point);
            if (Game.progress.inRange) {
                g.setClip(Game.viewLeft, Game.viewTop, Game.viewWidth, Game.viewHeight);
                Game.progress.sprite.draw(g, Game.progress.point.x, Game.progress.point.y);
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight); // 恢复裁剪
            }
        }
    }

    /** 渲染所有对象的模型 */
    public final void renderModels(int[] matrix) {
        // Drawn in array order, which is load order, regardless of which list a node belongs to.
        for (int i = 0; i < nodeCount; i++) {
            nodes[i].renderModel(matrix);
        }
    }

    /** 更新所有对象，然后重设格子尺寸；场景 3 同时更新覆盖动画 */
    public final void updateNodes(int dt) {
        for (int i = 0; i < nodeCount; i++) {
            nodes[i].update(dt);
        }
        // The cell size and offsets are reset from sceneType after the node updates, so path and
        // grid lookups made during this frame's node updates use the previous values.
        applyScale();
        // The overlay is advanced only in scene 3, the one scene where load creates it.
        if (sceneType == 3) {
            overlay.advance(dt);
        }
    }

    /** 对所有对象调用 updateObj */
    public final void updateObjNodes(int dt) {
        for (int i = 0; i < nodeCount; i++) {
            nodes[i].updateObj(dt);
        }
    }

    /** 渲染所有对象 */
    public final void paintNodes(Graphics g) {
        for (int i = 0; i < nodeCount; i++) {
            nodes[i].renderAnim(g);
        }
    }

    // ===================== 网格尺寸 =====================

    /** 获取网格左边界像素坐标 */
    public final int getMinX() {
        // cellToPixelX(0) is offsetX, and getMaxX adds mapCols * cellSize, so offsetX -1100 with a
        // 2200-wide grid gives a range of -1100 to 1100.
        return cellToPixelX(0);
    }

    /** 获取网格右边界像素坐标 */
    public final int getMaxX() {
        return cellToPixelX(mapCols);
    }

    /** 获取网格上边界像素坐标 */
    public final int getMinY() {
        return cellToPixelY(0);
    }

    /** 获取网格下边界像素坐标 */
    public final int getMaxY() {
        return cellToPixelY(mapRows);
    }

    /** 按场景类型返回方向类型编号 */
    public final int getDirectionType() {
        // Scenes 1 and 2 give 1, scene 4 gives 0, and every other scene gives 2.
        int dirType = 2;

        switch (sceneType) {
            case 1:
            case 2:
                dirType = 1;
                break;

            case 4:
                dirType = 0;
                break;

            default:
                break;
        }
        return dirType;
    }

    // ===================== 格/像素坐标转换 =====================

    /** 格坐标转格子中心点 */
    public final void cellToPoint(int col, int row, FixedMath fm) {
        // Grid rows map to z in the ground plane, so y is zeroed and x and z get the cell centre,
        // half a cell from its left and top edges.
        fm.y = 0;
        fm.x = cellToPixelX(col) + cellSize / 2;
        fm.z = cellToPixelY(row) + cellSize / 2;
    }

    /** 限制点在网格边界内（带容差） */
    public final FixedMath clampToBounds(FixedMath fm, int tolerance) {
        // Modifies fm in place and returns it; only x and z are clamped, and the tolerance widens
        // the allowed box on every side.
        if (fm.x < getMinX() - tolerance) fm.x = getMinX() - tolerance;
        if (fm.x > getMaxX() + tolerance) fm.x = getMaxX() + tolerance;
        if (fm.z < getMinY() - tolerance) fm.z = getMinY() - tolerance;
        if (fm.z > getMaxY() + tolerance) fm.z = getMaxY() + tolerance;
        return fm;
    }

    /** 读取路线路点并转为像素坐标，以 -1 结尾；返回路线索引，索引无效返回 -1 */
    public final int readRoute(int routeIndex, int[] out, int offset) {
        // Bytes are read as unsigned column,row pairs and converted to the top-left pixel corner
        // of each cell; a -1 byte in a column position ends the route early. Route {3,4,-1} writes
        // x of column 3, y of row 4, then -1 at out[offset+2], so out needs room for route.length
        // + 1 entries past offset.
        if (routeIndex >= 0 && routeIndex < routeCount) {
            byte[] route = routes[routeIndex];
            int i = 0;
            while (true) {
                if (i < route.length) {
                    if (route[i] != -1) {
                        try {
                            out[i + offset] = cellToPixelX(route[i++] & 0xFF);
                            out[i + offset] = cellToPixelY(route[i++] & 0xFF);
                        } catch (Exception e) {}
                    } else {
                        out[i + offset] = -1; // 终止标记
                        break;
                    }
                } else {
                    out[i + offset] = -1;
                    break;
                }
            }
            return routeIndex;
        } else {
            return -1;
        }
    }

    // ===================== 网格初始化 =====================

    /** 设置格子尺寸并重新居中 */
    private void setCellSize(int scale) {
        cellSize = scale;
        recenter(); // 重新居中
    }

    /** 获取网格总像素宽度 */
    public final int getPixelWidth() {
        return mapCols * cellSize;
    }

    /** 获取网格总像素高度 */
    private int getPixelHeight() {
        return mapRows * cellSize;
    }

    /** 随机选择空闲格子，输出其像素坐标 */
    public final void pickFreeCell(FixedMath fmOut) {
        // freeCellCount must be at least 1, or no free cell exists to pick. The loop retries until
        // isWalkable accepts the point.
        int cellSelector = Game.randomRange(0, freeCellCount - 1);
        // The selector picks the n-th non-blocked cell in row order, and the flat index is split
        // into row and column: with mapCols 22, index 50 gives row 2 and column 6. The point is
        // the cell's top-left corner, and y gets the raw cell value, 0 for a free cell.
        int cellIndex = findFreeCellIndex(cellSelector);
        int rowNum = cellIndex / mapCols;
        int colNum = cellIndex - rowNum * mapCols;
        fmOut.x = cellToPixelX(colNum);
        fmOut.z = cellToPixelY(rowNum);
        fmOut.y = getCellRaw(colNum, rowNum);

        while (!isWalkable(fmOut.x, fmOut.z)) {
            cellSelector = Game.randomRange(0, freeCellCount - 1);
            cellIndex = findFreeCellIndex(cellSelector);
            rowNum = cellIndex / mapCols;
            colNum = cellIndex - rowNum * mapCols;
            fmOut.x = cellToPixelX(colNum);
            fmOut.z = cellToPixelY(rowNum);
            fmOut.y = getCellRaw(colNum, rowNum);
        }
    }

    /** 初始化网格：设置格子尺寸和偏移，统计空闲格子数 */
    private void initGrid() {
        // cellSize is reset before counting so the grid is centred with the base width, and a -1
        // in pathBuffer[0] makes the buffer read as an empty path.
        cellSize = cellSizeScale;
        recenter();
        freeCellCount = countFreeCells();
        pathBuffer[0] = -1;
    }

    /** 分配网格数组 */
    private void allocCells(int numCols, int numRows) {
        // Zero bytes mean walkable, since only 255 marks a blocked cell.
        mapCols = numCols;
        mapRows = numRows;
        cellData = new byte[mapCols * mapRows];
        for (int i = 0; i < mapCols * mapRows; i++) {
            cellData[i] = 0;
        }
    }

    // ===================== 网格状态 =====================

    /** 检查指定像素坐标是否可行走 */
    public final boolean isWalkable(int x, int y) {
        // Points outside the grid come back as blockedValue from getCellValue, so they count as
        // not walkable.
        if (getCellValue(x, y) != blockedValue) {
            return true;
        }
        return false;
    }

    /** 获取指定像素坐标的网格值 */
    private int getCellValue(int x, int y) {
        // Offsets are removed to get grid-local pixels, and the range check runs before dividing:
        // local x -5 with cellSize 100 would divide to 0 and read column 0, so it returns
        // blockedValue instead.
        int localX = x - offsetX;
        int localY = y - offsetY;
        return localX >= 0 && localY >= 0 && localX < getPixelWidth()
                && localY < getPixelHeight()
                ? getCellRaw(localX / cellSize, localY / cellSize) : blockedValue;
    }

    /** 检查指定格坐标是否可行走 */
    private boolean isCellFree(int col, int row) {
        // Cell-coordinate counterpart of isWalkable; cells outside the grid count as not free.
        if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
            return getCellRaw(col, row) != blockedValue;
        } else {
            return false;
        }
    }

    /** 读取格子值：阻挡格返回 blockedValue，否则返回 0 */
    private int getCellRaw(int col, int row) {
        // Masking to 0xFF makes the signed byte -1 compare as 255, the blocked marker.
        return (cellData[row * mapCols + col] & 0xFF) == 255 ? blockedValue : 0;
    }

    /** 重新居中网格 */
    private void recenter() {
        // Negation comes before the division, so a width of 2201 gives -2201 / 2 = -1100.
        offsetX = -getPixelWidth() / 2;
        offsetY = -getPixelHeight() / 2;
    }

    /** 统计空闲格子总数 */
    private int countFreeCells() {
        int total = mapRows * mapCols;
        int free = total;

        for (int i = 0; i < total; i++) {
            if ((cellData[i] & 0xFF) == 255) {
                free--;
            }
        }
        return free;
    }

    // ===================== 格坐标转换 =====================

    /** 查找第 n 个（从 0 计）空闲格子的索引 */
    private int findFreeCellIndex(int n) {
        // seen counts free cells met so far, so the n-th free cell in row order is returned: with
        // cells [255, 0, 0] and n = 1 it returns 2. If fewer than n + 1 free cells exist, the loop
        // ends and returns total, one past the last cell.
        int total = mapRows * mapCols;
        int seen = -1;
        int i;

        for (i = 0; i < total && seen != n; i++) {
            if ((cellData[i] & 0xFF) != 255 && ++seen == n) {
                return i;
            }
        }
        return i;
    }

    /** 像素 y → 行号 */
    private int pixelYToCell(int py) {
        // Java division truncates toward zero, so negative local values are shifted one cell down:
        // local -30 with cellSize 100 gives 0 - 1 = -1, keeping points above the grid out of row
        // 0.
        py -= offsetY;
        return py >= 0 ? py / cellSize : py / cellSize - 1;
    }

    /** 像素 x → 列号 */
    private int pixelXToCell(int px) {
        px -= offsetX;
        return px >= 0 ? px / cellSize : px / cellSize - 1;
    }

    /** 列号 × cellSize + offsetX → 格左边缘 x 像素坐标 */
    public final int cellToPixelX(int col) {
        // Gives the left edge of a column; feeding it the result of pixelXToCell gives the left
        // edge of the cell containing a pixel.
        return col * cellSize + offsetX;
    }

    /** 行号 × cellSize + offsetY → 格上边缘 y 像素坐标 */
    public final int cellToPixelY(int row) {
        return row * cellSize + offsetY;
    }

    // ===================== 对齐 =====================

    /** 将位置对齐到所在格子中心 */
    public final void snapToCell(FixedMath fm) {
        // With offsetX -1100 and cellSize 100, x = -1030 is local 70, column 0, so x becomes -1100
        // + 50 = -1050.
        fm.x = cellToPixelX(pixelXToCell(fm.x)) + cellSize / 2;
        fm.z = cellToPixelY(pixelYToCell(fm.z)) + cellSize / 2;
    }

    // ===================== 寻路算法 =====================

    /** 寻路：查找从 (fromX,fromY) 到 (toX,toY) 的路径
     *  算法：基于矩形区域（bounds）连通矩阵寻路
     *  1. 若起点不可达 → 找相邻可走格
     *  2. 起点和终点在同一区域 → 直接返回终点
     *  3. 否则查找路径经过的区域列表
     *  返回路径点数组（pixelX, pixelY, pixelX, pixelY, ..., -1）
     */
    public final int[] findPath(int fromX, int fromY, int toX, int toY) {
        // 1. 终点不可达直接放弃
        if (!isWalkable(toX, toY)) {
            // A target that is blocked or outside the grid yields an empty path: -1 in the first
            // slot.
            pathBuffer[0] = -1;
            return pathBuffer;
        }

        int pathIdx = 0;
        // Steps 2 to 6 work in cell units, and step 7 converts the stored points back to pixels.
        int startRow = pixelYToCell(fromY);
        int startCol = pixelXToCell(fromX);
        int endRow = pixelYToCell(toY);
        int endCol = pixelXToCell(toX);

        // 2. 起点不可达 → 找相邻可走格
        if (!isWalkable(fromX, fromY)) {
            // findAxisStep moves a blocked start to an orthogonal neighbour cell, preferring the
            // direction of the goal; if no neighbour is free the start stays in the blocked cell.
            FixedMath nearest = Game.obtainVector("GameScene.java");
            if (findAxisStep(startCol, startRow, endCol, endRow, nearest)) {
                startRow = nearest.z;
                startCol = nearest.x;
            }
            Game.releaseVector(nearest);
        }

        // 3. 同一区域直接返回（起点和终点都在某个 bounds 内）
        for (int bi = 0; bi < boundsCount; bi++) {
            // Returns as soon as one box holds both points, giving the pixel target directly;
            // reachable slots for later boxes are then not refreshed, but nothing after the return
            // reads them.
            reachable[bi] = inBoundsOfBox(bi, startCol, startRow);
            reachable[bi + boundsCount] = inBoundsOfBox(bi, endCol, endRow);
            if (reachable[bi] && reachable[bi + boundsCount]) {
                pathBuffer[0] = toX;
                pathBuffer[1] = toY;
                pathBuffer[2] = -1;
                return pathBuffer;
            }
        }

        // 4. 找起点和终点所在区域索引
        int fromBox = -1;
        int toBox = -1;
        for (int bi = 0; bi < boundsCount; bi++) {
            if (reachable[bi] && fromBox < 0) fromBox = bi;
            if (reachable[bi + boundsCount] && toBox < 0) toBox = bi;
            if (fromBox >= 0 && toBox >= 0) break;
        }

        // When a box index is -1, meaning the start or end lies outside every box, the path falls
        // back to a straight line to the goal; two boxes that are not connected give no path.
        if (!buildRoute(fromBox, toBox)) {
            pathBuffer[0] = fromBox >= 0 && toBox >= 0 ? -1 : toX;
            pathBuffer[1] = toY;
            pathBuffer[2] = -1;
            return pathBuffer;
        }

        // 5. 构建路径：连接相邻区域共享边的中点
        for (int seg = 1; seg < pathLength; seg++) {
            // For each pair of consecutive boxes the overlap is saved at edgeData[4 * (seg - 1)]
            // and its centre cell becomes a waypoint: an overlap of columns 4 to 8 and rows 2 to 3
            // gives (6, 2), since both averages truncate.
            if (intersectBounds(pathNodes[seg - 1], pathNodes[seg], edgeData, seg - 1 << 2)) {
                pathBuffer[pathIdx++] = (edgeData[(seg - 1 << 2) + 0] + edgeData[(seg - 1 << 2) + 1]) / 2;
                pathBuffer[pathIdx++] = (edgeData[(seg - 1 << 2) + 2] + edgeData[(seg - 1 << 2) + 3]) / 2;
            }
        }
        // The end cell closes the list of cell points, followed by -1.
        pathBuffer[pathIdx++] = endCol;
        pathBuffer[pathIdx++] = endRow;
        pathBuffer[pathIdx] = -1;

        // 6. 对路径点寻优：在 5 个候选点中取前后距离之和最小者
        int prevX = startCol;
        int prevY = startRow;

        for (int i = 0; i < pathLength - 1; i++) {
            int px = pathBuffer[i << 1];
            int py = pathBuffer[(i << 1) + 1];
            int nx = pathBuffer[i + 1 << 1];
            int ny = pathBuffer[(i + 1 << 1) + 1];

            // Squared distances avoid square roots: prev (0,0), point (3,4) and next (6,0) give 25
            // + 25 = 50.
            int bestDist = (px - prevX) * (px - prevX) + (py - prevY) * (py - prevY)
                         + ((px - nx) * (px - nx) + (py - ny) * (py - ny));
            int bestX = px, bestY = py;

            int left = edgeData[(i << 2) + 0];
            int right = edgeData[(i << 2) + 1];
            int top = edgeData[(i << 2) + 2];
            int bottom = edgeData[(i << 2) + 3];

            // 候选: 左上角
            int cx = left;
            int cy = top;
            int cand = (cx - prevX) * (cx - prevX) + (cy - prevY) * (cy - prevY)
                     + ((cx - nx) * (cx - nx) + (cy - ny) * (cy - ny));
            if (cand < bestDist) { bestDist = cand; bestX = cx; bestY = cy; }

            // 候选: 左下角
            cx = left;
            cy = bottom - 1;
            cand = (cx - prevX) * (cx - prevX) + (cy - prevY) * (cy - prevY)
                 + ((cx - nx) * (cx - nx) + (cy - ny) * (cy - ny));
            if (cand < bestDist) { bestDist = cand; bestX = cx; bestY = cy; }

            // 候选: 右上角
            cx = right - 1;
            cy = top;
            cand = (cx - prevX) * (cx - prevX) + (cy - prevY) * (cy - prevY)
                 + ((cx - nx) * (cx - nx) + (cy - ny) * (cy - ny));
            if (cand < bestDist) { bestDist = cand; bestX = cx; bestY = cy; }

            // 候选: 右下角
            cx = right - 1;
            cy = bottom - 1;
            cand = (cx - prevX) * (cx - prevX) + (cy - prevY) * (cy - prevY)
                 + ((cx - nx) * (cx - nx) + (cy - ny) * (cy - ny));
            if (cand < bestDist) { bestX = cx; bestY = cy; }

            pathBuffer[i << 1] = bestX;
            pathBuffer[(i << 1) + 1] = bestY;
            prevX = bestX;
            prevY = bestY;
        }

        // 7. 转换为像素坐标
        for (int i = 0; i < pathLength; i++) {
            // pathLength points are converted, the waypoints plus the end cell, each to its cell's
            // top-left pixel corner; the -1 mark after them is left as it was.
            pathBuffer[i << 1] = cellToPixelX(pathBuffer[i << 1]);
            pathBuffer[(i << 1) + 1] = cellToPixelY(pathBuffer[(i << 1) + 1]);
        }

        return pathBuffer;
    }

    /** 单步寻路：从当前点朝目标方向前进一步 */
    public final boolean findStep(int fromX, int fromY, int stepX, int stepY, FixedMath fmOut) {
        // 如果当前不可达，先找相邻可走格
        if (!isWalkable(fromX, fromY)) {
            // A blocked start moves to the centre of a free neighbour cell found by findAxisStep;
            // if there is none the step fails with false and fmOut is left unchanged.
            FixedMath nearest = Game.obtainVector("GameScene.java");
            boolean found = findAxisStep(pixelXToCell(fromX), pixelYToCell(fromY), pixelXToCell(fromX + stepX), pixelYToCell(fromY + stepY), nearest);
            if (found) {
                fromY = cellToPixelY(nearest.z) + cellSize / 2;
                fromX = cellToPixelX(nearest.x) + cellSize / 2;
            }
            Game.releaseVector(nearest);
            if (!found) return false;
        }

        // Cells are recomputed here because fromX and fromY may have moved above.
        int startCol = pixelXToCell(fromX);
        int startRow = pixelYToCell(fromY);
        int endCol = pixelXToCell(fromX + stepX);
        int endRow = pixelYToCell(fromY + stepY);

        // 同一格子直接返回
        if (endCol == startCol && endRow == startRow) {
            fmOut.x = fromX + stepX;
            fmOut.z = fromY + stepY;
            return true;
        }

        // 取两轴格差较大者为步数
        int maxSteps = FixedMath.abs(endCol - startCol);
        if (maxSteps < FixedMath.abs(endRow - startRow)) {
            maxSteps = FixedMath.abs(endRow - startRow);
        }

        int x = 0, y = 0;
        int step = 1;

        // 逐步推进至终点，直到遇到不可达格子
        while (step <= maxSteps) {
            // Multiplying before dividing keeps the sample on the exact line from the start;
            // startCol and startRow then track the last walkable cell, the one before any blocked
            // cell.
            x = fromX + stepX * step / maxSteps;
            y = fromY + stepY * step / maxSteps;
            if (!isWalkable(x, y)) break;
            startCol = pixelXToCell(x);
            startRow = pixelYToCell(y);
            step++;
        }

        // 如果完全到达终点，直接输出
        if (step == maxSteps + 1) {
            fmOut.x = fromX + stepX;
            fmOut.z = fromY + stepY;
            return true;
        }

        // 遇到障碍，贴近格子边缘滑动
        int blockCol = pixelXToCell(x);
        int blockRow = pixelYToCell(y);

        if (blockCol != startCol) {
            if (blockCol > startCol) {
                fmOut.x = cellToPixelX(blockCol) - 100; // 接近格子边缘
            } else {
                fmOut.x = cellToPixelX(startCol) + 100;
            }
            fmOut.z = fromY + FixedMath.mul(FixedMath.div(fmOut.x - fromX, stepX), stepY);
            if (!isWalkable(fmOut.x, fmOut.z) && blockRow != startRow) {
                if (blockRow > startRow) {
                    fmOut.z = cellToPixelY(blockRow) - 100;
                } else {
                    fmOut.z = cellToPixelY(startRow) + 100;
                }
            }
        } else {
            if (blockRow > startRow) {
                fmOut.z = cellToPixelY(blockRow) - 100;
            } else {
                fmOut.z = cellToPixelY(startRow) + 100;
            }
            fmOut.x = fromX + FixedMath.mul(FixedMath.div(fmOut.z - fromY, stepY), stepX);
        }
        // Once the start is walkable the method returns true even when blocked, with fmOut holding
        // the slide point rather than the full step.
        return true;
    }

    /** 从一个点沿轴寻找第一个可走的邻居格 */
    private boolean findAxisStep(int fromX, int fromY, int toX, int toY, FixedMath fmOut) {
        // Works in cell units, with y standing for the row; x/z of fmOut receive the chosen column
        // and row.
        int dy = toY - fromY;
        int dx = toX - fromX;

        // 方向优先级由主轴方向决定
        if (FixedMath.abs(dy) > FixedMath.abs(dx)) {
            dirBuffer[0] = 0;
            dirBuffer[1] = dy > 0 ? 1 : -1;
            dirBuffer[2] = dx > 0 ? 1 : -1;
            dirBuffer[3] = 0;
            dirBuffer[4] = dx > 0 ? -1 : 1;
            dirBuffer[5] = 0;
            dirBuffer[6] = 0;
            dirBuffer[7] = dy > 0 ? -1 : 1;
        } else {
            dirBuffer[0] = dx > 0 ? 1 : -1;
            dirBuffer[1] = 0;
            dirBuffer[2] = 0;
            dirBuffer[3] = dy > 0 ? 1 : -1;
            dirBuffer[4] = 0;
            dirBuffer[5] = dy > 0 ? -1 : 1;
            dirBuffer[6] = dx > 0 ? -1 : 1;
            dirBuffer[7] = 0;
        }

        // 按优先级检查四个方向，找到第一个可走的格子
        for (int i = 0; i < 4; i++) {
            if (isCellFree(fromX + dirBuffer[i << 1], fromY + dirBuffer[(i << 1) + 1])) {
                fmOut.x = fromX + dirBuffer[i << 1];
                fmOut.z = fromY + dirBuffer[(i << 1) + 1];
                return true;
            }
        }
        return false;
    }

    /** 按速度向量移动，输出新位置到 resultX / resultY */
    public final boolean moveTowards(int fromX, int fromY, int stepX, int stepY, int startSteps, int maxSteps) {
        // 从不可达位置开始，先找相邻可走格
        if (!isWalkable(fromX, fromY)) {
            FixedMath nearest = Game.obtainVector("GameScene.java");
            boolean found = findAxisStep(pixelXToCell(fromX), pixelYToCell(fromY), pixelXToCell(fromX + stepX), pixelYToCell(fromY + stepY), nearest);
            if (found) {
                fromY = cellToPixelY(nearest.z) + cellSize / 2;
                fromX = cellToPixelX(nearest.x) + cellSize / 2;
            }
            Game.releaseVector(nearest);
            if (!found) return false;
        }

        int startCol = pixelXToCell(fromX);
        int startRow = pixelYToCell(fromY);
        int endCol = pixelXToCell(fromX + stepX);
        int endRow = pixelYToCell(fromY + stepY);

        if (endCol == startCol && endRow == startRow) {
            resultX = fromX + stepX;
            resultY = fromY + stepY;
            return true;
        }

        int maxTrySteps = FixedMath.abs(endCol - startCol);
        if (maxTrySteps < FixedMath.abs(endRow - startRow)) {
            maxTrySteps = FixedMath.abs(endRow - startRow);
        }

        int x = 0, y = 0;
        int step = 1;

        while (step <= maxTrySteps) {
            x = fromX + stepX * step / maxTrySteps;
            y = fromY + stepY * step / maxTrySteps;
            if (!isWalkable(x, y)) break;
            startCol = pixelXToCell(x);
            startRow = pixelYToCell(y);
            step++;
        }

        if (step == maxTrySteps + 1) {
            resultX = fromX + stepX;
            resultY = fromY + stepY;
            return true;
        }

        int blockCol = pixelXToCell(x);
        int blockRow = pixelYToCell(y);

        int outX, outY;
        if (blockCol != startCol) {
            if (blockCol > startCol) {
                outX = cellToPixelX(blockCol) - 100;
            } else {
                outX = cellToPixelX(startCol) + 100;
            }
            outY = fromY + FixedMath.mul(FixedMath.div(outX - fromX, stepX), stepY);
            if (!isWalkable(outX, outY) && blockRow != startRow) {
                if (blockRow > startRow) {
                    outY = cellToPixelY(blockRow) - 100;
                } else {
                    outY = cellToPixelY(startRow) + 100;
                }
            }
        } else {
            if (blockRow > startRow) {
                outY = cellToPixelY(blockRow) - 100;
            } else {
                outY = cellToPixelY(startRow) + 100;
            }
            outX = fromX + FixedMath.mul(FixedMath.div(outY - fromY, stepY), stepX);
        }
        resultX = outX;
        resultY = outY;
        return true;
    }
    /**
     * Shared by all instances and written only by moveTowards.
     */
    public static int resultX;
    public static int resultY;

    // ===================== 内部辅助方法 =====================

    /** 判断点 (cellCol,cellRow) 是否在 bounds 盒子 boxIndex 内 */
    private boolean inBoundsOfBox(int boxIndex, int cellCol, int cellRow) {
        // Right and bottom are exclusive, and an index outside 0..boundsCount - 1, including -1,
        // gives false.
        if (boxIndex >= 0 && boxIndex < boundsCount) {
            int off = boxIndex << 2;
            return cellCol >= boundsData[off + 0] && cellCol < boundsData[off + 1]
                    && cellRow >= boundsData[off + 2] && cellRow < boundsData[off + 3];
        } else {
            return false;
        }
    }

    /** 求两个 bounds 盒子的交集，相交时写入 out 并返回 true */
    private boolean intersectBounds(int boxA, int boxB, byte[] out, int outOffset) {
        // The overlap takes the larger left and top and the smaller right and bottom, and must be
        // non-empty: boxes over columns 0 to 5 and 5 to 9 give left 5 and right 5, so boxes that
        // only share an edge are not connected.
        if (boxA >= 0 && boxA < boundsCount) {
            if (boxB >= 0 && boxB < boundsCount) {
                int aOff = boxA << 2;
                int bOff = boxB << 2;
                byte left = boundsData[aOff + 0] > boundsData[bOff + 0] ? boundsData[aOff + 0] : boundsData[bOff + 0];
                byte right = boundsData[aOff + 1] < boundsData[bOff + 1] ? boundsData[aOff + 1] : boundsData[bOff + 1];
                byte top = boundsData[aOff + 2] > boundsData[bOff + 2] ? boundsData[aOff + 2] : boundsData[bOff + 2];
                byte bottom = boundsData[aOff + 3] < boundsData[bOff + 3] ? boundsData[aOff + 3] : boundsData[bOff + 3];
                if (left < right && top < bottom) {
                    out[outOffset + 0] = left;
                    out[outOffset + 1] = right;
                    out[outOffset + 2] = top;
                    out[outOffset + 3] = bottom;
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /** 找到最近的空闲格子 */
    public final boolean findNearestFree(int x, int y, FixedMath out) {
        // A blocked point is clamped to the grid's pixel range, and a square ring of cells around
        // it grows by one cell each pass. The top and bottom rows of the ring are checked first,
        // then its left and right columns, and the first free cell in that order wins, so the
        // result is the nearest ring rather than the exact nearest cell. The output is the cell's
        // top-left corner, not its centre.
        if (isWalkable(x, y)) {
            out.x = x;
            out.z = y;
            return true;
        } else {
            int minX = getMinX(), maxX = getMaxX();
            int minY = getMinY(), maxY = getMaxY();
            if (x < minX) x = minX;
            if (x > maxX) x = maxX;
            if (y < minY) y = minY;
            if (y > maxY) y = maxY;

            int startX = pixelXToCell(x);
            int endX = pixelXToCell(x);
            int startY = pixelYToCell(y);
            int endY = pixelYToCell(y);
            int bestRow = 0, bestCol = 0;
            boolean found = false;

            // The breaks leave only the inner loop; the found flag keeps later checks in the same
            // pass from replacing the first hit.
            while (!found) {
                for (int c = startX; c <= endX; c++) {
                    if (isCellFree(c, startY) && !found) { found = true; bestRow = startY; bestCol = c; break; }
                    if (isCellFree(c, endY) && !found) { found = true; bestRow = endY; bestCol = c; break; }
                }
                for (int r = startY; r <= endY; r++) {
                    if (isCellFree(startX, r) && !found) { found = true; bestRow = r; bestCol = startX; break; }
                    if (isCellFree(endX, r) && !found) { found = true; bestRow = r; bestCol = endX; break; }
                }
                // The search fails once the ring spans columns 0 to mapCols and rows 0 to mapRows
                // with no free cell found; a clamped max edge maps to column mapCols or row
                // mapRows, which isCellFree treats as outside the grid.
                if (!found && 0 == startX && 0 == startY && mapCols == endX && mapRows == endY) {
                    return false;
                }
                if (--startX < 0) startX = 0;
                if (++endX > mapCols) endX = mapCols;
                if (--startY < 0) startY = 0;
                if (++endY > mapRows) endY = mapRows;
            }

            out.x = cellToPixelX(bestCol);
            out.z = cellToPixelY(bestRow);
            return true;
        }
    }

    /** 构造区域间下一跳矩阵 reachMatrix（-1 直接相邻，-2 自身，-3 不可达） */
    private void buildReachMatrix() {
        // Every pair starts unknown (-3); the diagonal becomes -2, and overlapping pairs become -1
        // in both directions. A value of 0 or more is a box j that overlaps the row's box and from
        // which the target is known to be reachable.
        reachMatrix = new byte[boundsCount * boundsCount];
        for (int i = 0; i < boundsCount * boundsCount; i++) reachMatrix[i] = -3;

        for (int i = 0; i < boundsCount; i++) {
            // diag walks along row i from its diagonal to the right, so it addresses [i][j] for
            // each j > i while the mirror entry [j][i] is written alongside.
            int diag = i * boundsCount + i;
            reachMatrix[diag++] = -2;
            for (int j = i + 1; j < boundsCount; j++) {
                // The overlap itself is not kept; edgeData's first four bytes are scratch here,
                // and findPath rewrites edgeData after buildRoute returns.
                if (intersectBounds(i, j, edgeData, 0)) {
                    reachMatrix[diag] = -1;
                    reachMatrix[j * boundsCount + i] = -1;
                }
                diag++;
            }
        }

        boolean changed = true;
        // Passes repeat until none changes an entry. With A overlapping B and B overlapping C, the
        // first pass finds j = B for [A][C] and for [C][A], and the next pass changes nothing.
        while (changed) {
            changed = false;
            for (int k = 0; k < boundsCount; k++) {
                // diag addresses [k][i] for i > k, and the mirrored entry [i][k] is filled by the
                // second block in the same step.
                int diag = k * boundsCount + k;
                diag++;
                for (int i = k + 1; i < boundsCount; i++) {
                    if (reachMatrix[diag] == -3) {
                        for (int j = 0; j < boundsCount; j++) {
                            if (reachMatrix[k * boundsCount + j] == -1 && reachMatrix[j * boundsCount + i] != -3) {
                                reachMatrix[diag] = (byte) j;
                                changed = true;
                                break;
                            }
                        }
                    }
                    if (reachMatrix[i * boundsCount + k] == -3) {
                        for (int j = 0; j < boundsCount; j++) {
                            if (reachMatrix[i * boundsCount + j] == -1 && reachMatrix[j * boundsCount + k] != -3) {
                                reachMatrix[i * boundsCount + k] = (byte) j;
                                changed = true;
                                break;
                            }
                        }
                    }
                    diag++;
                }
            }
        }
    }

    /** 生成从区域 from 到区域 to 经过的区域序列 */
    private boolean buildRoute(int from, int to) {
        // Indices outside 0..boundsCount - 1, including -1 for a point in no box, give false;
        // findPath then falls back as its comment there describes.
        if (from >= 0 && from < boundsCount) {
            if (to >= 0 && to < boundsCount) {
                // A single box gives a one-entry route, and findPath then adds only the end cell
                // to the path.
                if (from == to) {
                    pathLength = 1;
                    pathNodes[0] = (byte) from;
                    return true;
                } else {
                    // The matrix is built on the first multi-box request and reused until
                    // loadCells resets it. Following next hops from A with target C in the
                    // three-box example gives B, then -1, so the route is A, B, C.
                    if (reachMatrix == null) buildReachMatrix();
                    pathLength = 0;
                    pathNodes[pathLength++] = (byte) from;
                    int cur = from;
                    while (true) {
                        // Follows next-hop entries in reachMatrix; -1 means the current box
                        // touches the target box directly, and -3 (boxes not connected) gives no
                        // route. pathNodes holds 32 entries, which bounds the number of boxes on a
                        // route.
                        byte next = reachMatrix[cur * boundsCount + to];
                        if (next == -1) {
                            pathNodes[pathLength++] = (byte) to;
                            return true;
                        }
                        if (next < 0) return false;
                        pathNodes[pathLength++] = next;
                        cur = next;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
