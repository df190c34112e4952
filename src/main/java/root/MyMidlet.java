/*
 * Sets up the shared helpers and one Game with its own thread, then turns each menu selection into
 * calls on Game and MissionScreen, according to which page the single list shows. Each choice runs
 * while holding the Game's lock, which is the same lock Game.frame holds. A menu action therefore
 * never interleaves with a frame.
 */
package root;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.Menu;
import unnamed.MidletUtil;
import unnamed.MissionScreen;

/**
 * The start: sets up MidletUtil, creates the Game and its thread, opens the main menu and acts on
 * the menu's choices.
 */
public class MyMidlet extends MIDlet implements CommandListener {
    public static Game game;

    protected void startApp() {
        // game is static, so a later startApp after pauseApp skips this block and does not build a
        // second Game or start a second thread.
        if (game == null) {
            MidletUtil.setup(this, Display.getDisplay(this));
            game = new Game();
            // The thread runs Game.run, which draws frames until running turns false.
            new Thread(game).start();
            game.goTo(Menu.MAIN);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The run loop checks running once per pass, so it stops after the current frame and
        // sleep.
        game.running = false;
    }

    public void commandAction(Command c, Displayable d) {
        Menu menu = Game.menu;
        int i = menu.getSelectedIndex();
        MissionScreen progress = game.progress;
        synchronized (game) {
            switch (menu.page) {
            case Menu.MAIN:
                if (i == 0) {
                    // Lives of 0 makes launchMission take the level's own lives for the chosen
                    // difficulty.
                    game.launchMission(0, true, game.difficulty, 0, 0);
                } else if (i == 1) {
                    game.goTo(Menu.SINGLE_MISSION);
                } else if (i == 2) {
                    game.goTo(Menu.LOAD);
                } else if (i == 3) {
                    game.goTo(Menu.DIFFICULTY);
                } else {
                    destroyApp(true);
                    notifyDestroyed();
                }
                break;
            case Menu.SINGLE_MISSION:
                // The list shows missionLabels in order, so the selected row is the mission index.
                game.launchMission(i, false, game.difficulty, 0, 0);
                break;
            case Menu.DIFFICULTY:
                // The rows follow Difficulty.LEVEL_NAMES, so the index is the difficulty itself,
                // and Menu.open selects it again next time.
                game.difficulty = i;
                game.goTo(Menu.MAIN);
                break;
            case Menu.LOAD:
                // The state goes to 0 before loading, so the check below can tell whether loading
                // started anything.
                game.stopGame();
                progress.loadGame(i);
                // Nothing was saved: back to the main menu.
                if (game.state == 0) {
                    game.goTo(Menu.MAIN);
                }
                break;
            case Menu.MISSION_MENU:
                if (i == 0) {
                    // Resume only swaps the list for the canvas; state keeps its value, so the
                    // flight continues.
                    menu.setActive(false);
                } else {
                    game.stopGame();
                    game.goTo(Menu.MAIN);
                }
                break;
            case Menu.AFTER_MISSION:
                // A won mission offers three rows (next, save, main menu) and a lost one two
                // (retry, main menu). Index 1 on a loss therefore falls through to the main-menu
                // branch.
                if (i == 0 && progress.missionWon) {
                    progress.nextMission();
                } else if (i == 0) {
                    progress.continueMission();
                } else if (i == 1 && progress.missionWon) {
                    game.goTo(Menu.SAVE);
                } else {
                    game.stopGame();
                    game.goTo(Menu.MAIN);
                }
                break;
            case Menu.SAVE:
                // Slot 0 belongs to the automatic save that goTo makes when a won mission reaches
                // AFTER_MISSION, so the rows map to slots from 1.
                progress.saveGame(i + 1);
                // Because missionWon is still set, reopening this page writes slot 0 again.
                game.goTo(Menu.AFTER_MISSION);
                break;
            }
        }
    }
}
