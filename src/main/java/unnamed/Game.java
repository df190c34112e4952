/*
 * Runs the game: a canvas whose thread calls frame about every 30 ms, and frame dispatches on
 * state to the mission screen, flight, tutorial or map. Time comes from the wall clock and
 * accumulates in the static gameTime. Banners, delays and the HUD flash all compare against
 * gameTime. Statics share the current Terrain, stage, HUD and menu with the other classes.
 * launchMission builds a level and enters state 10, and the state then advances through
 * changeState. Menu choices arrive on another thread but lock the same object as frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game canvas and its thread. state: 0 idle (a menu is shown), 10 and 200 the mission screen,
 * 101 starts the flight, 20 flies, 30 the tutorial over the mission's start, 60 the Map Screen.
 */
public class Game extends GameCanvas implements Runnable {
    /** The water level of every Terrain. */
    static final int WATER_LEVEL = 8;
    /**
     * Passed to HeightMap as its palette, and its length gives the number of colours.
     */
    static final int[] GROUND_COLORS = {
        0x3d6b25, 0x467a2b, 0x4f8a30, 0x5a9636, 0x6a9a3c, 0x7d9c45, 0x8c9450, 0x9a8a5a
    };

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Total milliseconds summed from each frame's wall-clock delta.
     */
    public static int gameTime;
    public static int frameMillis;
    public static int missionCount;
    public static Terrain terrain;
    public static Timer stage;
    public static Display hud;
    public static Menu menu;

    public Car car;
    public MissionScreen progress;
    public TutorialScreen tutorial;
    public Scoreboard scoreboard;
    public Renderer renderer;
    /**
     * Set by delay and cleared by frame once gameTime reaches busyUntil.
     */
    public boolean busy;
    public int campaignActive;
    public int tutorialPending = 1;
    public boolean exitRequested;
    public boolean running = true;
    public boolean paused;
    public int state;
    /** The difficulty chosen in the menu for the next new game. */
    public int difficulty = 1;
    public int mapScrollX;
    public int mapScrollY;
    private Image mapImage;
    private int key;
    private int busyUntil;
    /**
     * Starts at construction, so the first frame's delta covers the time since the Game was built.
     */
    private long lastMillis = System.currentTimeMillis();
    String bannerText;
    private int bannerUntil;
    private int bannerForm;
    private int bannerColor;
    private boolean bannerBlink;

    public Game() {
        // Passing false keeps key events flowing to keyPressed alongside getKeyStates.
        super(false);
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        new ResourceBank("/drzewa.bin", 64);
        try {
            new SpriteTable();
        } catch (Exception e) {
            // A failure to load the sprite table is reported and construction continues.
            MidletUtil.reportError(e, "trees");
        }
        Timer.loadSprites();
        progress = new MissionScreen(this);
        tutorial = new TutorialScreen(this, Layout.font);
        hud = new Display(this);
        scoreboard = new Scoreboard();
        menu = new Menu(this);
        // The 3D view leaves the bottom CONSOLE_HEIGHT rows to the HUD console.
        renderer = new Renderer(screenWidth, screenHeight - Display.CONSOLE_HEIGHT);
    }

    public void run() {
        Graphics g = getGraphics();
        g.setFont(Layout.font);
        while (running) {
            try {
                // frame does not run while a menu covers the canvas, but lastMillis keeps its old
                // value. The first frame back therefore gets one large frameMillis, e.g. 5000 ms
                // after five seconds in a menu.
                if (isShown()) {
                    frame(g);
                    flushGraphics();
                }
                Thread.sleep(30);
            } catch (Exception e) {
                MidletUtil.reportError(e, "Gra");
                running = false;
            }
        }
    }

    /** One frame of the current state. */
    public synchronized void frame(Graphics g) throws Exception {
        long now = System.currentTimeMillis();
        frameMillis = (int) (now - lastMillis);
        lastMillis = now;
        gameTime += frameMillis;
        if (busy && gameTime >= busyUntil) {
            busy = false;
        }
        if (exitRequested) {
            exitRequested = false;
            goTo(Menu.MAIN);
        }
        switch (state) {
        case 10:
        case 200:
            progress.update();
            progress.paint(g);
            break;
        // Builds a fresh car and resets the stage and clock; the next frame then flies.
        case 101:
            car = new Car(this, Timer.difficulty);
            stage.resetForDifficulty();
            Timer.elapsedTime = 0;
            Timer.lastTime = gameTime;
            changeState(20);
            break;
        case 20:
            // getKeyStates gives keys held down for steering, while pollKey below handles single
            // presses.
            fly(g, getKeyStates());
            break;
        case 30:
            car.updateAltitude();
            drawScene(g);
            tutorial.paint(g);
            tutorial.tick();
            break;
        case 60:
            drawMap(g);
            break;
        }
    }

    /** A flight frame with the given GameCanvas key bits. */
    public void fly(Graphics g, int keys) throws Exception {
        // key holds the last code from keyPressed until clearKeys, so each press acts once.
        int k = pollKey();
        if (k != 0) {
            clearKeys();
            if (k == -6) {
                openMap();
                return;
            }
            if (k == -7) {
                goTo(Menu.MISSION_MENU);
                return;
            }
            if (k == Canvas.KEY_POUND) {
                paused = !paused;
            }
        }
        // While paused, only the label is drawn over the last image, and the HUD, checkpoints and
        // car all stand still.
        if (paused) {
            MidletUtil.drawLabel(g, "PAUSED", screenWidth >> 1, renderer.horizon, 0xffffff, 2, 0);
            return;
        }
        car.applyInputFlags(keys);
        drawScene(g);
        stage.checkCheckpoint(car.tileX, car.tileY);
        hud.draw(g);
        // With blink set, bit 256 of gameTime hides the banner for 256 ms out of every 512.
        if (bannerText != null && gameTime < bannerUntil && (!bannerBlink || (gameTime & 256) == 0)) {
            MidletUtil.drawLabel(g, bannerText, screenWidth >> 1, renderer.horizon, bannerColor, bannerForm, 0);
        }
    }

    private void drawScene(Graphics g) throws Exception {
        // The stage draws its objects into the renderer's buffer after the landscape and trees,
        // and the buffer is then blitted in one go.
        renderer.render(car);
        stage.render(renderer, car.tileX, car.tileY, car.headingDegrees);
        g.setClip(0, 0, screenWidth, screenHeight);
        renderer.g3d.blit(g);
    }

    /** The Map Screen: the level's ground in 3 px cells, the checkpoints and the car. */
    public void openMap() {
        // Each terrain cell becomes a 3 by 3 block of pixels.
        int w = terrain.mapWidth * 3;
        int h = terrain.mapHeight * 3;
        int[] rgb = new int[w * h];
        for (int p = 0; p < rgb.length; p++) {
            // Pixel p sits at column p % w and row p / w, and dividing each by 3 gives the cell.
            // For example, with mapWidth 10 (w 30), p = 127 is column 7, row 4, so cell (2, 1) at
            // heights[12].
            rgb[p] = Display.mapColor(terrain.heights[(p % w) / 3 + (p / w) / 3 * terrain.mapWidth]);
        }
        mapImage = Image.createRGBImage(rgb, w, h, false);
        // Multiplying by 3 before the shift keeps the car's position within its cell, and
        // subtracting half the screen centres the view on it.
        mapScrollX = (car.tileX * 3 >> terrain.tileShift) - (screenWidth >> 1);
        mapScrollY = (car.tileY * 3 >> terrain.tileShift) - (screenHeight >> 1);
        changeState(60);
    }

    private void drawMap(Graphics g) {
        int k = pollKey();
        if (k != 0) {
            clearKeys();
            if (k == -6) {
                changeState(20);
                return;
            }
            // Each arrow press scrolls 16 pixels.
            mapScrollX += k == -3 ? -16 : k == -4 ? 16 : 0;
            mapScrollY += k == -1 ? -16 : k == -2 ? 16 : 0;
        }
        // When the image is narrower than the screen the upper bound goes negative, and max then
        // pins the scroll at 0.
        mapScrollX = Math.max(0, Math.min(mapScrollX, mapImage.getWidth() - screenWidth));
        mapScrollY = Math.max(0, Math.min(mapScrollY, mapImage.getHeight() - screenHeight));
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(mapImage, -mapScrollX, -mapScrollY, Graphics.TOP | Graphics.LEFT);
        int shift = terrain.tileShift;
        for (int i = 0; i < Timer.checkpointCount; i++) {
            g.drawImage(MissionScreen.checkImages[stage.checkpointState[i]], (stage.checkpointX[i] * 3 >> shift)
                    - mapScrollX, (stage.checkpointY[i] * 3 >> shift) - mapScrollY, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xff2020);
        // A 5 by 5 square centred on the car's map pixel.
        g.fillRect((car.tileX * 3 >> shift) - mapScrollX - 2, (car.tileY * 3 >> shift) - mapScrollY - 2, 5, 5);
    }

    public void launchMission(int index, boolean campaign, int difficulty, int lives, int score) {
        // Setting state to 0 first keeps frame from running the old mission while the new one is
        // built.
        stopGame();
        try {
            stage = new Timer(this, index, difficulty);
            terrain = new Terrain(stage.heightMapPath, WATER_LEVEL, 16, false);
            terrain.setMaps(new HeightMap(4, 16, GROUND_COLORS.length, GROUND_COLORS), null);
            car = new Car(this, difficulty);
            stage.placeOnGround();
            // A new game takes the level's lives for its difficulty.
            progress.startMission(index, campaign, difficulty, lives > 0 ? lives : stage.currentLives, score);
            menu.setActive(false);
            changeState(10);
        } catch (Exception e) {
            MidletUtil.reportError(e, "mission " + index);
        }
    }

    /** A retry: the dead units gone, the clock restored and the car anew at the start. */
    public void loseLife() {
        stage.removeDead();
        car = new Car(this, Timer.difficulty);
    }

    /** Opens the tutorial over the mission's start; its end returns to the briefing. */
    public void restartGame() {
        car.resetDefaults();
        tutorial.currentPage = 0;
        progress.showBriefing();
        MissionScreen.screenState = MissionScreen.S_BRIEFING;
        changeState(30);
    }

    public void stopGame() {
        state = 0;
        paused = false;
    }

    /**
     * Flags full redraws of the mission screen and of the HUD console's fixed parts.
     */
    public void changeState(int s) {
        state = s;
        progress.needsRedraw = true;
        Display.dirty = true;
    }

    public void goTo(int page) {
        // A won mission is saved to slot 0 every time the after-mission page opens.
        if (page == Menu.AFTER_MISSION && progress.missionWon) {
            progress.saveGame(0);
        }
        menu.open(page);
    }

    public void delay(int ms) {
        busy = true;
        busyUntil = gameTime + ms;
    }

    public void showBanner(String text, int ms, int form, int color, boolean blink) {
        bannerText = text;
        bannerUntil = gameTime + ms;
        bannerForm = form;
        bannerColor = color;
        bannerBlink = blink;
    }

    /**
     * Only the latest code is kept, so of several presses between two frames, only the last one
     * acts.
     */
    protected void keyPressed(int keyCode) {
        key = keyCode;
    }

    /**
     * Forces a full repaint when the canvas returns from behind a menu.
     */
    protected void showNotify() {
        progress.needsRedraw = true;
        Display.dirty = true;
    }

    public int pollKey() {
        return key;
    }

    public void clearKeys() {
        key = 0;
    }
}
