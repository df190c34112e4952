/*
 * Shows every game menu in one implicit list, rebuilding its rows whenever a page opens. page
 * records which menu is current, so MyMidlet can read the selected index against the same row
 * order.
 */
package unnamed;

import javax.microedition.lcdui.List;

/**
 * The game's menus in one list; page says which one is shown, and root.MyMidlet acts on the
 * choice.
 */
public class Menu extends List {
    public static final int MAIN = 0;
    public static final int SINGLE_MISSION = 1;
    public static final int DIFFICULTY = 2;
    public static final int LOAD = 3;
    public static final int MISSION_MENU = 40;
    public static final int AFTER_MISSION = 50;
    public static final int SAVE = 51;

    public Game game;
    public int page;

    public Menu(Game game) {
        super("Menu", List.IMPLICIT);
        this.game = game;
    }

    /**
     * Sets page first, because MyMidlet reads it when the choice arrives.
     */
    public void open(int page) {
        this.page = page;
        String[] items;
        switch (page) {
        case SINGLE_MISSION:
            items = game.progress.missionLabels;
            break;
        case DIFFICULTY:
            items = Difficulty.LEVEL_NAMES;
            break;
        case LOAD:
            items = game.progress.listSaveSlots();
            break;
        case MISSION_MENU:
            items = new String[] { "Resume", "Main menu" };
            break;
        case AFTER_MISSION:
            // Row order is fixed, since MyMidlet acts on indexes: on a won mission, index 1 is
            // save.
            items = game.progress.missionWon ? new String[] { "Next mission", "Save campaign", "Main menu" }
                    : new String[] { "Try again", "Main menu" };
            break;
        case SAVE:
            items = game.progress.listSlotLabels();
            break;
        default:
            // Any page not listed above, including MAIN, shows the main rows.
            items = new String[] { "New campaign", "Single mission", "Load campaign", "Difficulty", "Exit" };
        }
        deleteAll();
        for (int i = 0; i < items.length; i++) {
            append(items[i], null);
        }
        // The difficulty value doubles as its row index.
        if (page == DIFFICULTY) {
            setSelectedIndex(game.difficulty, true);
        }
        setActive(true);
    }

    /**
     * False puts the game canvas back on screen.
     */
    public void setActive(boolean active) {
        if (active) {
            MidletUtil.showScreen(this);
        } else {
            MidletUtil.show(game);
        }
    }
}
