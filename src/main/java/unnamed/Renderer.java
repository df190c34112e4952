package unnamed;

/**
 * The 3D view: keeps the Terrain's view tiles round the car's tile, draws the landscape front to
 * back from the car's position, heading and altitude, then the trees of the view tiles; the
 * stage's objects follow through drawSprite. A point at forward depth d and lateral offset l
 * (in 1/1024 units) stands at centerX + (l * depthScale[d] >> 18).
 */
public class Renderer {
    static final int VIEW_TILES = 7;
    static final int SKY = 0x88bbee;
    static final int WATER = 0x2a5caa;

    public Graphics3D g3d;
    public int centerX;
    public int rightBound;
    public int maxDepth = 160;
    public int[] depthScale;
    public int horizon;
    public int camX;
    public int camY;
    public int camAlt;
    private int[] columnTop;
    private Texture[] tiles;
    private Terrain tileTerrain;
    private int originX;
    private int originY;

    public Renderer(int width, int height) {
        g3d = new Graphics3D(width, height);
        centerX = width >> 1;
        rightBound = width + centerX;
        // The horizon is the middle row of the view.
        horizon = height >> 1;
        columnTop = new int[width];
        depthScale = new int[maxDepth];
        // depthScale[0] stays 0 to avoid dividing by zero; callers use depths of 1 and up.
        for (int d = 1; d < maxDepth; d++) {
            // centerX * 256 / d; with centerX 88, d 8 gives 2816, so >> 18 maps a lateral 1024 to
            // 11 px.
            depthScale[d] = (centerX << 8) / d;
        }
    }

    public void render(Car car) throws Exception {
        Terrain t = Game.terrain;
        // World position >> tileShift is the car's tile.
        keepTiles(t, car.tileX >> t.tileShift, car.tileY >> t.tileShift);
        camX = car.tileX;
        camY = car.tileY;
        camAlt = car.altitude;
        int cosH = MathUtil.cos(car.headingDegrees);
        int sinH = MathUtil.sin(car.headingDegrees);
        int width = g3d.width;
        // Sky at infinite depth, so every land row is nearer.
        g3d.clear(SKY, Integer.MAX_VALUE);
        for (int i = 0; i < width; i++) {
            columnTop[i] = g3d.height;
        }
        // Forward is (cos, -sin) and right is (sin, cos); positions carry 10 fraction bits.
        for (int z = 4; z < maxDepth; z += 1 + (z >> 5)) {
            int scale = depthScale[z];
            // centerX columns cover z units to each side: a 90-degree view at every depth.
            int stepX = sinH * z / centerX;
            int stepY = cosH * z / centerX;
            // px and py start at the leftmost column of the row at depth z.
            int px = (car.fixedX >> 6) + cosH * z - stepX * centerX;
            int py = (car.fixedY >> 6) - sinH * z - stepY * centerX;
            // Fog runs from 0 near to about 200 / 256 at the far end; z 80 gives 50.
            int fog = z * z * 200 / (maxDepth * maxDepth);
            for (int i = 0; i < width; i++, px += stepX, py += stepY) {
                int wx = px >> 10;
                int wy = py >> 10;
                int h = t.heightAt(wx, wy);
                // Water is drawn flat at the water level.
                boolean water = h < t.heightOffset;
                if (water) {
                    h = t.heightOffset;
                }
                // The screen row rises with ground height and falls with camera altitude.
                int top = horizon + ((camAlt - h) * scale >> 8);
                // Rows are drawn front to back, so each one fills only the part above what nearer
                // rows covered, and columnTop only moves up.
                if (top < columnTop[i]) {
                    // Brightness is 128 + 2h in 1/256; h 64 gives full.
                    int color = water ? WATER : shade(landColor(t.baseMap, wx, wy), 128 + (h << 1));
                    fillColumn(i, top, columnTop[i], blend(color, SKY, fog), z);
                    columnTop[i] = top;
                }
            }
        }
        drawTrees(t, cosH, sinH);
    }

    private void drawTrees(Terrain t, int cosH, int sinH) throws Exception {
        int half = VIEW_TILES >> 1;
        for (int s = 0; s < tiles.length; s++) {
            Frame frame = tiles[s].frame;
            int baseX = (originX + s % VIEW_TILES - half) << t.tileShift;
            int baseY = (originY + s / VIEW_TILES - half) << t.tileShift;
            for (int k = 0; k < frame.count; k++) {
                int dx = baseX + frame.xs[k] - camX;
                int dy = baseY + frame.ys[k] - camY;
                // Forward depth; trees nearer than 7 or beyond maxDepth are skipped.
                int depth = (dx * cosH - dy * sinH) >> 10;
                if (depth > 6 && depth < maxDepth) {
                    // The lateral offset is dx * sin + dy * cos, placed as in the class comment.
                    int x = centerX + ((dx * sinH + dy * cosH) * depthScale[depth] >> 18);
                    drawSprite(SpriteTable.spriteAt(frame.sprites[k]), depth, x,
                            t.heightAt(baseX + frame.xs[k], baseY + frame.ys[k]), 0);
                }
            }
        }
    }

    /**
     * Draws a sprite standing at screen column x and the given altitude; scale is in 1/16 of a
     * world unit.
     */
    public void drawSprite(Sprite sprite, int depth, int x, int altitude, int yaw) throws Exception {
        // depthScale has no use at 0, and stops below maxDepth.
        if (sprite == null || depth < 1 || depth >= maxDepth) {
            return;
        }
        int scale = depthScale[depth];
        // sprite.scale is in 1/16 units and depthScale carries 8 bits, hence >> 12.
        sprite.draw(g3d, x, horizon + ((camAlt - altitude) * scale >> 8), sprite.scale * scale >> 12, depth, yaw,
                0, 0, g3d.width);
    }

    /**
     * Keeps the tiles that stay in view when the car's tile changes, builds the new ones and hands
     * the rest back to the Terrain's pool.
     */
    private void keepTiles(Terrain t, int tx, int ty) {
        // Tiles are reused only from the same Terrain; a new Terrain rebuilds all 49.
        boolean same = tiles != null && tileTerrain == t;
        if (same && tx == originX && ty == originY) {
            return;
        }
        int half = VIEW_TILES >> 1;
        Texture[] next = new Texture[VIEW_TILES * VIEW_TILES];
        for (int s = 0; s < next.length; s++) {
            // Position in the old grid; moving one tile east reuses columns 1..6 and builds the
            // last column new.
            int ox = tx + s % VIEW_TILES - originX;
            int oy = ty + s / VIEW_TILES - originY;
            if (same && ox >= 0 && ox < VIEW_TILES && oy >= 0 && oy < VIEW_TILES) {
                next[s] = tiles[ox + oy * VIEW_TILES];
                // Set to null so the recycle pass skips tiles moved into next.
                tiles[ox + oy * VIEW_TILES] = null;
            } else {
                next[s] = t.buildTile(tx + s % VIEW_TILES - half, ty + s / VIEW_TILES - half);
            }
        }
        // Only the old tiles not kept go back to the pool.
        for (int s = 0; same && s < tiles.length; s++) {
            if (tiles[s] != null) {
                t.recycleTile(tiles[s]);
            }
        }
        tiles = next;
        tileTerrain = t;
        originX = tx;
        originY = ty;
        t.setViewTiles(next, VIEW_TILES);
        t.setViewOrigin(tx, ty);
    }

    private void fillColumn(int x, int top, int bottom, int color, int depth) {
        int[] rgb = g3d.rgb;
        int[] depths = g3d.depth;
        // Rows above the view are clipped; bottom is exclusive; each pixel takes the row's depth
        // z.
        for (int p = Math.max(top, 0) * g3d.width + x; p < bottom * g3d.width; p += g3d.width) {
            rgb[p] = color;
            depths[p] = depth;
        }
    }

    private static int landColor(HeightMap map, int x, int y) {
        map.select(x >> map.cellShift, y >> map.cellShift);
        // The masks give the position inside the selected cell.
        return map.colorAt((x & map.cellSizeMask) + (y & map.cellSizeMask) * map.cellSize);
    }

    /** Scales each channel by f / 256, at most to full. */
    private static int shade(int c, int f) {
        // f above 256 brightens, so each channel is capped at 255.
        int r = Math.min(((c >> 16) & 0xff) * f >> 8, 255);
        int g = Math.min(((c >> 8) & 0xff) * f >> 8, 255);
        int b = Math.min((c & 0xff) * f >> 8, 255);
        return (r << 16) | (g << 8) | b;
    }

    /** Mixes b into a by f / 256. */
    private static int blend(int a, int b, int f) {
        // f 0 keeps a and f 256 gives b.
        int r = ((a >> 16) & 0xff) + ((((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * f >> 8);
        int g = ((a >> 8) & 0xff) + ((((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * f >> 8);
        int bl = (a & 0xff) + (((b & 0xff) - (a & 0xff)) * f >> 8);
        return (r << 16) | (g << 8) | bl;
    }
}
