package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import root.MyMidlet;

/**
 * Boots root.MyMidlet once on MicroEmulator's headless device, stops its thread and drives the
 * game's frames from the tests.
 */
public abstract class GameTest {
    static Game game;
    static Graphics g;
    /** What the display showed once the start was over, and the menu's page then. */
    static Displayable startScreen;
    static int startPage;

    @BeforeClass
    public static void boot() throws Exception {
        // The fields are static, so the emulator boots once for every test class in the run.
        if (game != null) {
            return;
        }
        // Saves live in memory for this run only. With the system class loader, the MIDlet's
        // statics are the ones the tests read.
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "root.MyMidlet" });
        // Waits up to 400 x 25 ms, that is 10 s, for the game and a filled menu.
        for (int i = 0; i < 400 && (MyMidlet.game == null || Game.menu.size() == 0); i++) {
            Thread.sleep(25);
        }
        game = MyMidlet.game;
        // Stops the game's own loop so only the tests drive frames. The sleep lets that loop
        // notice.
        game.running = false;
        Thread.sleep(200);
        startScreen = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        startPage = Game.menu.page;
        g = Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics();
    }

    /** Launches a mission, skips its screens and starts the flight. */
    static void fly(int mission, boolean campaign) throws Exception {
        game.tutorialPending = 0;
        game.bannerText = null;
        game.launchMission(mission, campaign, 1, 0, 0);
        // One frame moves state 101 on to flight.
        game.changeState(101);
        game.frame(g);
        game.fly(g, 0);
    }

    /** Flight frames about 20 ms apart with the given GameCanvas key bits. */
    static void frames(int n, int keys) throws Exception {
        for (int i = 0; i < n; i++) {
            // Both the wall clock and Game.gameTime move 20 ms each frame.
            Thread.sleep(20);
            Game.gameTime += 20;
            game.fly(g, keys);
        }
    }

    /** A key press, then one frame of the current state. */
    static void press(int key) throws Exception {
        game.busy = false;
        game.keyPressed(key);
        game.frame(g);
    }

    /** Puts the car at a world position, at rest. */
    static void placeCar(int x, int y) {
        Car car = game.car;
        // Keeps the 16.16 fixed-point position in step with the tile position.
        car.fixedX = x << 16;
        car.fixedY = y << 16;
        car.tileX = x;
        car.tileY = y;
        car.speedFixed = 0;
    }

    /** Flies through every checkpoint to the finish. */
    static void finish() throws Exception {
        for (int i = 0; i < Timer.checkpointCount; i++) {
            placeCar(Game.stage.checkpointX[i], Game.stage.checkpointY[i]);
            frames(1, 0);
        }
    }

    /** Chooses an item of the menu shown. */
    static void choose(int item) {
        // Selecting an item and then sending SELECT_COMMAND to the MIDlet's listener acts as a
        // user's choice.
        Game.menu.setSelectedIndex(item, true);
        ((CommandListener) MIDletBridge.getCurrentMIDlet()).commandAction(List.SELECT_COMMAND, Game.menu);
    }
}
