/*
 * Tests the menus, mission screens and scoring: briefing, tutorial pages, results with autosave,
 * retries and game over, saving and loading a campaign, difficulty effects, score parts, the
 * scoreboard and text scrolling. They press keys, choose menu items and call MissionScreen's
 * methods on the shared game, and normal puts the difficulty back to 1 after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class MissionTest extends GameTest {

    @After
    public void normal() {
        game.difficulty = 1;
    }

    static String text() {
        // Joins the wrapped lines the mission screen holds, one space after each, so whole texts
        // can be matched across line breaks.
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < game.progress.lineCount; i++) {
            all.append(game.progress.wrappedLines[i]).append(' ');
        }
        return all.toString();
    }

    static void clearSaves() {
        // Empties every save slot by writing a zero-length record named Misja plus the slot
        // number.
        for (int i = 0; i < MissionScreen.MAX_SAVEGAMES; i++) {
            MidletUtil.writeRecord("Misja" + i, new byte[0], 0);
        }
    }

    @Test
    public void mainMenuOpensItsPages() {
        game.goTo(Menu.MAIN);
        // Item 1 lists the 12 missions; item 3 opens the difficulty page, where item 2 picks
        // difficulty 2 and returns to the main menu.
        choose(1);
        assertEquals(12, Game.menu.size());
        assertEquals("'Operation Overlord'(1)", Game.menu.getString(0));
        game.goTo(Menu.MAIN);
        choose(3);
        assertEquals("expert", Game.menu.getString(3));
        choose(2);
        assertEquals(2, game.difficulty);
        assertEquals(Menu.MAIN, Game.menu.page);
    }

    @Test
    public void briefingShowsTheTargetsAndStartsTheFlight() throws Exception {
        game.tutorialPending = 0;
        game.goTo(Menu.MAIN);
        choose(1);
        choose(0);
        assertEquals(10, game.state);
        assertEquals(MissionScreen.S_BRIEFING, MissionScreen.screenState);
        assertTrue(text().startsWith("Mission 01 'Operation Overlord'  Targets: Go to point 1, 2 and 3. Destroy enemy units."));
        // Key -7 opens the mission menu, item 0 returns to the briefing and -5 starts the mission:
        // state 101, then flight state 20 after one frame.
        press(-7);
        assertEquals(Menu.MISSION_MENU, Game.menu.page);
        choose(0);
        press(-5);
        assertEquals(101, game.state);
        game.frame(g);
        assertEquals(20, game.state);
    }

    @Test
    public void tutorialTurnsItsPagesOverTheSceneThenBriefs() throws Exception {
        game.tutorialPending = 1;
        game.launchMission(0, false, 1, 0, 0);
        assertEquals(MissionScreen.S_BEGIN_TUTORIAL, MissionScreen.screenState);
        // Key -6 enters the tutorial scene, state 30, with the car at tile x 348 facing 45
        // degrees; -3 on page 0 stays there, -6 and -4 each turn a page on, -3 turns one back, and
        // -5 from page 24 reaches the briefing.
        press(-6);
        assertEquals(30, game.state);
        assertEquals(348, game.car.tileX);
        assertEquals(45, game.car.headingDegrees);
        press(-3);
        assertEquals(0, game.tutorial.currentPage);
        press(-6);
        press(-4);
        assertEquals(2, game.tutorial.currentPage);
        press(-3);
        assertEquals(1, game.tutorial.currentPage);
        game.tutorial.currentPage = 24;
        press(-5);
        assertEquals(10, game.state);
        assertEquals(MissionScreen.S_BRIEFING, MissionScreen.screenState);

        game.tutorialPending = 1;
        game.launchMission(0, false, 1, 0, 0);
        // A second launch left with -7 goes straight to the briefing and clears the pending
        // tutorial.
        press(-7);
        assertEquals(MissionScreen.S_BRIEFING, MissionScreen.screenState);
        assertEquals(0, game.tutorialPending);
    }

    @Test
    public void campaignResultsAutosaveAndLeadToTheNextMission() throws Exception {
        clearSaves();
        fly(0, true);
        finish();
        assertEquals(MissionScreen.S_RESULTS, MissionScreen.screenState);
        assertTrue(text().indexOf("Mission 1  completed! Units destroyed: Helicopters - 0/3") == 0);
        assertTrue(text().indexOf("Difficulty: x1.0") > 0);
        // The next mission is autosaved to slot 0; items 1 then 2 save it into slot 2 as well, and
        // item 0 then opens mission index 1 at its briefing.
        press(-6);
        assertEquals(Menu.AFTER_MISSION, Game.menu.page);
        assertEquals("Next mission", Game.menu.getString(0));
        assertEquals("Mission 2 (Autosave)", game.progress.listSaveSlots()[0]);
        choose(1);
        choose(2);
        assertEquals("Mission 2", game.progress.listSlotLabels()[2]);
        assertEquals("Slot 1", game.progress.listSlotLabels()[0]);
        assertEquals(Menu.AFTER_MISSION, Game.menu.page);
        choose(0);
        assertEquals(1, game.progress.missionIndex);
        assertEquals(10, game.state);
    }

    @Test
    public void singleMissionResultsReturnToTheMainMenu() throws Exception {
        fly(0, false);
        finish();
        press(-6);
        assertEquals(0, game.state);
        game.frame(g);
        assertEquals(Menu.MAIN, Game.menu.page);
    }

    @Test
    public void retryFliesOnAndTheLastLifeEndsTheGame() throws Exception {
        fly(0, true);
        int lives = game.progress.lives;
        // Each failure while lives remain shows the retry screen; failing until it no longer does
        // leaves 1 life at game over, and Try again restores the lives and restarts mission 0.
        game.progress.onMissionFailed();
        assertEquals(MissionScreen.S_RETRY, MissionScreen.screenState);
        press(-5);
        assertEquals(20, game.state);
        while (MissionScreen.screenState == MissionScreen.S_RETRY) {
            game.progress.onMissionFailed();
        }
        assertEquals(1, game.progress.lives);
        assertEquals(MissionScreen.S_GAME_OVER, MissionScreen.screenState);
        press(-5);
        assertEquals(Menu.AFTER_MISSION, Game.menu.page);
        assertEquals("Try again", Game.menu.getString(0));
        choose(0);
        assertEquals(lives, game.progress.lives);
        assertEquals(0, game.progress.missionIndex);
    }

    @Test
    public void loadResumesTheSavedCampaign() throws Exception {
        clearSaves();
        game.goTo(Menu.LOAD);
        assertEquals("There are no saved campaigns", Game.menu.getString(0));
        choose(0);
        assertEquals(Menu.MAIN, Game.menu.page);
        MissionScreen progress = game.progress;
        progress.difficulty = 2;
        progress.missionIndex = 4;
        progress.lives = 3;
        progress.campaignScore = -500;
        progress.missionScore = 20;
        // Saved at mission index 4 with 20 mission points on -500; the list shows Mission 6, and
        // loading resumes at index 5 with campaign score -500 + 20 = -480.
        progress.saveGame(2);
        game.goTo(Menu.LOAD);
        assertEquals("Mission 6", Game.menu.getString(0));
        choose(0);
        assertEquals(5, progress.missionIndex);
        assertEquals(2, Timer.difficulty);
        assertEquals(3, progress.lives);
        assertEquals(-480, progress.campaignScore);
        assertTrue(progress.campaignMode);
    }

    @Test
    public void chosenDifficultyRulesTheNextMission() throws Exception {
        game.goTo(Menu.DIFFICULTY);
        // Item 3 of the difficulty page is difficulty 3; starting mission 0 then gives 160000 ms,
        // 2 lives, damage divisor 0xc000 and gear scale 1152.
        choose(3);
        game.tutorialPending = 0;
        choose(0);
        assertEquals(3, Timer.difficulty);
        assertEquals(160000, Timer.timeRemaining);
        assertEquals(2, game.progress.lives);
        assertEquals(0xc000, game.car.damageDivisor);
        assertEquals(1152, game.car.gearScale[0]);
    }

    @Test
    public void lastCampaignMissionEndsWithTheCongratulations() throws Exception {
        // Mission 11 is the last of the 12 listed missions.
        fly(11, true);
        finish();
        press(-6);
        assertEquals(MissionScreen.S_CAMPAIGN_COMPLETED, MissionScreen.screenState);
        assertTrue(text().startsWith("Congratulations! You've completed the campaign with"));
        press(-5);
        game.frame(g);
        assertEquals(Menu.MAIN, Game.menu.page);
    }

    @Test
    public void scoreAddsUnitsSecondaryAndTimeLessDamageTimesDifficulty() throws Exception {
        fly(0, false);
        MissionScreen progress = game.progress;
        // Difficulty 2, one life lost and damage level 2 on part 0 set up the multiplier and
        // penalty checked below.
        progress.difficulty = 2;
        progress.livesLost = 1;
        Car.damageLevel[0] = 2;
        for (int i = 0; i < 3; i++) {
            Game.stage.hazards[i].state = -3;
        }
        Game.stage.turrets[0].state = -2;
        Game.stage.turrets[1].state = -2;
        Game.stage.vehicles[0] = null;
        Game.stage.vehicles[1] = null;
        Timer.elapsedTime = 150000;
        // 7 of 9 units is 77%, above the 70% that difficulty 2 asks for.
        progress.onMissionComplete();
        assertEquals(90, progress.unitsScore);
        assertTrue(progress.secondaryDone);
        assertEquals(100, progress.secondaryBonus);
        assertEquals(50, progress.timeBonus);
        assertEquals(120, progress.damagePenalty);
        // Units 90 + secondary 100 + time 50 - damage 120 = 120, times 15 / 10 for difficulty 2,
        // gives 180.
        assertEquals((90 + 100 + 50 - 120) * 15 / 10, progress.missionScore);

        // 6 of 9 is 66%, short of it.
        Game.stage.hazards[0].state = 1;
        // 500000 ms elapsed earns no time bonus, against 50 at 150000.
        Timer.elapsedTime = 500000;
        progress.onMissionComplete();
        assertFalse(progress.secondaryDone);
        assertEquals(0, progress.timeBonus);
    }

    @Test
    public void scoreboardKeepsTheThreeBestAndRanksThem() {
        // Traced through record Wynik90: 100 is first; 50 second; 200 first, leaving 200, 100, 50;
        // 10 would be fourth, so 0; 60 takes third and pushes 50 out; 55 is below 60, so 0. The
        // campaign board under the same index is a separate record, so 5 ranks first.
        Scoreboard board = game.scoreboard;
        assertEquals(1, board.record(false, 90, 100));
        assertEquals(2, board.record(false, 90, 50));
        assertEquals(1, board.record(false, 90, 200));
        assertEquals(0, board.record(false, 90, 10));
        assertEquals(3, board.record(false, 90, 60));
        assertEquals(0, board.record(false, 90, 55));
        assertEquals(1, board.record(true, 90, 5));
    }

    @Test
    public void scrollingStaysWithinTheText() {
        MissionScreen progress = game.progress;
        progress.showText("short");
        // A short text stays at offset 0; for 30 lines, forty steps of -5 must clamp the offset at
        // lineCount - visibleLines and forty of -1 bring it back to 0.
        progress.scrollBy(-2);
        assertEquals(0, progress.scrollOffset);
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 30; i++) {
            longText.append("line ").append(i).append('\n');
        }
        progress.showText(longText.toString());
        for (int i = 0; i < 40; i++) {
            progress.scrollBy(-5);
        }
        assertEquals(progress.lineCount - progress.visibleLines, progress.scrollOffset);
        for (int i = 0; i < 40; i++) {
            progress.scrollBy(-1);
        }
        assertEquals(0, progress.scrollOffset);
    }
}
