/*
 * Tests the in-flight keys on a full-speed car in mission 0: key -6 opens and closes the map, -4
 * scrolls it, '#' pauses and -7 opens the mission menu, each checking whether the car and the
 * clock hold still or move on.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class HudTest extends GameTest {

    @Before
    public void start() throws Exception {
        fly(0, false);
        game.car.speedFixed = game.car.maxSpeed;
    }

    /** Frames of the current state, about 20 ms apart. */
    static void run(int n) throws Exception {
        // Unlike frames, calls game.frame, so the frames follow whatever state the last key left.
        for (int i = 0; i < n; i++) {
            Thread.sleep(20);
            game.frame(g);
        }
    }

    @Test
    public void mapScreenHoldsTheFlightScrollsAndCloses() throws Exception {
        press(-6);
        assertEquals(60, game.state);
        int x = game.car.fixedX;
        int time = Timer.timeRemaining;
        run(5);
        int scroll = game.mapScrollX;
        press(-4);
        // Key -4 scrolls the map 16 units while the car's position and the remaining time stay as
        // they were.
        assertEquals(scroll + 16, game.mapScrollX);
        assertEquals(x, game.car.fixedX);
        assertEquals(time, Timer.timeRemaining);
        press(-6);
        assertEquals(20, game.state);
        run(5);
        assertTrue(x != game.car.fixedX);
    }

    @Test
    public void pauseHoldsTheFlightUntilPressedAgain() throws Exception {
        press(Canvas.KEY_POUND);
        int x = game.car.fixedX;
        int time = Timer.timeRemaining;
        run(5);
        assertEquals(x, game.car.fixedX);
        assertEquals(time, Timer.timeRemaining);
        press(Canvas.KEY_POUND);
        run(5);
        assertTrue(Timer.timeRemaining < time);
    }

    /** The display changes screens on its own thread. */
    static void assertShown(Displayable screen) throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Waits at most 40 times 25 ms, one second, for the display to show the screen.
        for (int i = 0; i < 40 && display.getCurrent() != screen; i++) {
            Thread.sleep(25);
        }
        assertSame(screen, display.getCurrent());
    }

    @Test
    public void missionMenuResumesTheFlightOrGoesToTheMainMenu() throws Exception {
        press(-7);
        assertEquals(Menu.MISSION_MENU, Game.menu.page);
        assertShown(Game.menu);
        // Item 0 resumes the flight in state 20; item 1 leaves for the main menu in state 0.
        choose(0);
        assertShown(game);
        assertEquals(20, game.state);
        press(-7);
        choose(1);
        assertEquals(0, game.state);
        assertEquals(Menu.MAIN, Game.menu.page);
    }
}
