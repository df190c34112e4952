package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The HUD: rockets left, time left and the distance to the active checkpoint at the top; at the
 * bottom the console with the Fuel Indicator (fuel* fields), the Vehicle Status Screen (status*
 * fields), the Map Monitor (map* fields) and the Vehicle Systems Monitor (systems* fields).
 */
public class Display {
    public static final int CONSOLE_HEIGHT = 40;
    /** Good, damaged, critical, destroyed. */
    static final int[] LEVEL_COLORS = { 0x00cc00, 0xeeee00, 0xee2200, 0x303030 };

    /** Repaint the console's fixed parts. */
    public static boolean dirty = true;
    public static int fuelX;
    public static int fuelY;
    public static int fuelWidth = 8;
    public static int fuelHeight = 36;
    public static int statusX;
    public static int statusY;
    public static int statusWidth = 36;
    public static int statusHeight = 36;
    public static int mapX;
    public static int mapY;
    public static int[] systemsX = new int[5];
    public static int[] systemsY = new int[5];
    public static int systemsWidth = 36;
    public static int systemsHeight = 34;
    public Game game;
    private int flashUntil;

    public Display(Game game) {
        this.game = game;
        // The console's widgets start 2 px below the console's top edge.
        int top = Game.screenHeight - CONSOLE_HEIGHT + 2;
        fuelX = 2;
        fuelY = top;
        statusX = 12;
        statusY = top;
        mapX = 50;
        mapY = top;
        for (int i = 0; i < 5; i++) {
            // Five bars 7 px apart and 6 px tall, 38 px in from the right edge.
            systemsX[i] = Game.screenWidth - 38;
            systemsY[i] = top + i * 7;
        }
    }

    public void draw(Graphics g) {
        Car car = game.car;
        int w = Game.screenWidth;
        g.setClip(0, 0, w, Game.screenHeight);
        // The console background is filled only when dirty, which changeState, showNotify and
        // clear set.
        if (dirty) {
            g.setColor(0x404850);
            g.fillRect(0, Game.screenHeight - CONSOLE_HEIGHT, w, CONSOLE_HEIGHT);
            dirty = false;
        }
        if (Game.gameTime < flashUntil) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, Game.screenHeight - CONSOLE_HEIGHT);
        }

        g.setColor(0xffffff);
        // A negative clock shows as 0:00; 65000 ms shows as 1:05.
        int seconds = Math.max(Timer.timeRemaining, 0) / 1000;
        g.drawString("R " + Car.shotsLeft, 2, 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, w >> 1, 1,
                Graphics.TOP | Graphics.HCENTER);
        g.drawString("D " + Game.stage.manhattanDistance, w - 2, 1, Graphics.TOP | Graphics.RIGHT);

        // Fuel Indicator
        int level = Math.max(0, Math.min(fuelHeight, car.fuel * fuelHeight / car.maxFuel));
        g.setColor(0);
        g.fillRect(fuelX, fuelY, fuelWidth, fuelHeight);
        g.setColor(level < fuelHeight >> 2 ? 0xee2200 : 0xffaa00);
        g.fillRect(fuelX, fuelY + fuelHeight - level, fuelWidth, level);

        // Vehicle Status Screen: sides 2 front, 1 back, 0 left and 3 right round the hull.
        g.setColor(0);
        g.fillRect(statusX, statusY, statusWidth, statusHeight);
        g.setColor(0x808080);
        g.fillRect(statusX + 12, statusY + 10, 12, 16);
        partColor(g, car, 2);
        g.fillRect(statusX + 10, statusY + 2, 16, 6);
        partColor(g, car, 1);
        g.fillRect(statusX + 10, statusY + 28, 16, 6);
        partColor(g, car, 0);
        g.fillRect(statusX + 2, statusY + 8, 8, 20);
        partColor(g, car, 3);
        g.fillRect(statusX + 26, statusY + 8, 8, 20);

        // Map Monitor: the ground round the car in 2 px cells of 6 world units.
        Terrain t = Game.terrain;
        // 18 by 18 cells of 2 px make the 36 px monitor, with the car at cell 9, so it covers
        // -54..48 units round the car.
        for (int j = 0; j < 18; j++) {
            for (int i = 0; i < 18; i++) {
                g.setColor(mapColor(t.heightAt(car.tileX + (i - 9) * 6, car.tileY + (j - 9) * 6)));
                g.fillRect(mapX + 2 * i, mapY + 2 * j, 2, 2);
            }
        }
        int cx = mapX + 18;
        int cy = mapY + 18;
        // cos and sin are scaled by 1024, so >> 10 gives a 9 px arm; y is subtracted because 90
        // degrees points up the map.
        int tipX = cx + (MathUtil.cos(car.headingDegrees) * 9 >> 10);
        int tipY = cy - (MathUtil.sin(car.headingDegrees) * 9 >> 10);
        g.setColor(0xffffff);
        // The line runs from the point opposite the tip, through the centre, to the tip, which
        // gets a 3 by 3 marker.
        g.drawLine(2 * cx - tipX, 2 * cy - tipY, tipX, tipY);
        g.fillRect(tipX - 1, tipY - 1, 3, 3);

        // Vehicle Systems Monitor: rotor, fuel, electronics, weapon, control.
        for (int i = 0; i < 5; i++) {
            g.setColor(LEVEL_COLORS[car.damageStates[i]]);
            g.fillRect(systemsX[i], systemsY[i], systemsWidth, 6);
        }
    }

    /** Water below the water level, else greener the higher the ground. */
    static int mapColor(int height) {
        // Only the low 7 bits of the height count, so the green shades repeat every 128 units.
        return height < Game.terrain.heightOffset ? Renderer.WATER : 0x204000 + ((height & 0x7f) << 9);
    }

    private void partColor(Graphics g, Car car, int side) {
        int level = Car.damageLevel[side];
        // A crashed car shows its level-2 sides as destroyed.
        g.setColor(LEVEL_COLORS[car.crashed && level == 2 ? 3 : level]);
    }

    /** A short white flash over the view. */
    public void flash() {
        // The flash lasts 300 ms of game time; clear ends it at once.
        flashUntil = Game.gameTime + 300;
    }

    public void clear() {
        flashUntil = 0;
        dirty = true;
    }
}
