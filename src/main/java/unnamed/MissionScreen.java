/*
 * Runs the screens shown around a mission: the tutorial prompt, briefing, retry, game over,
 * results card and campaign completion, all tracked by the static screenState. startMission resets
 * per-mission state and picks the first screen. onMissionFailed and onMissionComplete then move to
 * the retry, game over or results screen. The results path computes the score from Timer counters,
 * Car damage and the mission tables parsed in the constructor. showText wraps text into
 * wrappedLines, which drawText paints and scrollBy pages through. paint draws only while
 * needsRedraw is set, and handleInput turns key presses into Game transitions. Campaign progress
 * is kept as five-byte records named "Misja" plus a slot number, and slot 0 is labelled as the
 * autosave.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MissionScreen {

	public boolean needsRedraw;

	public boolean finished;

	public Game game;

	// nazwy misji
	public String[] missionNames;
	// nazwy misji z numerem
	public String[] missionLabels;
	// typy misji (0 - brak celu dodatkowego, 1 - wszystkie jednostki, 2 - lodzie patrolowe, 3 - czolgi, 4 - helikoptery)
	public int[] missionTypes;
	// dodatkowe bonusy
	public int[] secondaryBonuses;
	// wspolczynniki premii za szybkosc wykonania misji
	public int[] timeFactors;
	public static byte screenState;
	public static byte stateTimer;
	static final byte S_BRIEFING = 1;
	static final byte S_RESULTS = 3;
	static final byte S_GAME_OVER = 4;
	static final byte S_RETRY = 8;
	static final byte S_BEGIN_TUTORIAL = 10;
	static final byte S_CAMPAIGN_COMPLETED = 11;
	public static byte result;
	static final byte R_OK = 0;
	static final byte R_DEAD = 2;
	// czy misja zakonczona powodzeniem
	public boolean missionWon;
	public int missionIndex;
	public String missionName;
	public String missionObjectives;
	public boolean campaignMode;
	public int difficulty;
	// pozostalosc stanu po jednej misji odwzorowywane w nastepnej
	public int lives;
	// ilosc misji powtorzonych
	public int livesLost;
	// jeli zaczynamy kampanie to zerowana jest wczesniej, wpp wczytywana z savegame
	public int campaignScore;
	// wynik z misji
	public int missionScore;
	// wartosc za zniszczone jednostki
	public int unitsScore;
	// wartosc za szybkosc wykonania misji
	public int timeBonus;
	/**
	 * Not read by any method in this class.
	 */
	public int[] penalties = { 10, 10, 10, 10 };
	// kara za straty w pojezdzie
	public int damagePenalty;
	// wartosc za dodatkowe zadanie (nie zostalo wykonane to secondaryBonus = 0)
	public int secondaryBonus;
	// flaga czy wykonano wymagana czesc dodatkowego celu
	public boolean secondaryDone;
	// czas wykonania misji
	public String missionTime;
	// ranga dla 3 najlepszych wynikow. 1 - najlepszy, 2 - drugi.
	public int campaignRank;
	/**
	 * Not read by any method in this class.
	 */
	public int[] scoreTiers = { 29, 52, 75, 115 };
	// ----- wyswietlanie informacji o misji
	public int scrollOffset;
	public int lineCount;
	public int visibleLines;
	public String[] wrappedLines;
	public Image startImage;
	public Image overImage;
	public Image fontImage;
	public static Image[] checkImages;
	public int lineHeight;
	public int fontImageWidth;
	// - saved games
	static final int MAX_SAVEGAMES = 4;

	public MissionScreen(Game game) {
		this.game = game;
		try {
			// Fields are '#'-separated: the first is the mission count, then four per mission
			// (name, type, secondary bonus, time factor), so mission i uses fields 4i+1 to 4i+4.
			String missionData = "12#'Operation Overlord'#1#100#10#'Secret Weapon'#2#200#10#'Rush Hour'#0#0#30"
					+ "#'Tanks Killer'#1#200#10#'Operation Gurau'#1#150#10#'Delta Force transport'#0#0#40"
					+ "#'Escorting the prisoner'#0#0#40#'A little espionage'#1#150#10#'Destroy the convoy'#2#200#10"
					+ "#'Big Cleaning'#1#300#10#'Chasing the time'#0#0#50#'Operation BigDay'#1#500#10"
					+ "#";
			String[] missionFields = MidletUtil.split(missionData, '#');
			Game.missionCount = MidletUtil.parseIntSafe(missionFields[0]);
			missionNames = new String[Game.missionCount];
			missionLabels = new String[Game.missionCount];
			missionTypes = new int[Game.missionCount];
			secondaryBonuses = new int[Game.missionCount];
			timeFactors = new int[Game.missionCount];

			for (int index = 0; index < Game.missionCount; index++) {
				missionNames[index] = missionFields[4 * index + 1];
				// Adds a one-based number to the name; mission index 0 gets "(1)" appended.
				missionLabels[index] = missionNames[index] + "(" + (index + 1) + ")";
				missionTypes[index] = MidletUtil.parseIntSafe(missionFields[4 * index + 2]);
				secondaryBonuses[index] = MidletUtil.parseIntSafe(missionFields[4 * index + 3]);
				timeFactors[index] = MidletUtil.parseIntSafe(missionFields[4 * index + 4]);
			}

			startImage = Image.createImage("/start.png");
			checkImages = ImageLoader.loadImages("/check.png", 9, 3);
			overImage = Image.createImage("/over.jpg");
			fontImage = Image.createImage("/napisy.png");
			// The font image is split into 7 equal horizontal strips, and drawArrows picks one
			// strip by its row index times lineHeight.
			lineHeight = fontImage.getHeight() / 7;
			fontImageWidth = fontImage.getWidth();
		} catch (Exception exception) {
			// Any failure here is reported under "Misja", and the remaining tables and images stay
			// unset.
			MidletUtil.reportError(exception, "Misja");
		}
	}

	/** 
	 * Starts a mission.
	 * 
	 * @param missionIndex - current mission
	 * @param campaignMode - type of game campaign or single mission
	 * @param difficulty - current difficulty level
	 * @param lives - number of helicopter lives
	 * @param scoreTotal - current total score 
	 **/
	public void startMission(int missionIndex, boolean campaignMode, int difficulty, int lives, int scoreTotal) {
		this.difficulty = difficulty;
		missionName = missionNames[missionIndex];
		// Objectives start from the stage's checkpoint hint, so Game.stage must already be
		// prepared for this mission.
		missionObjectives = Game.stage.checkpointHint;

		// Only types 1 and 2 add an objective line; any other type adds nothing.
		switch (missionTypes[missionIndex]) {
		case 1:
			missionObjectives += "Destroy enemy units. ";
			break;
		case 2:
			missionObjectives += "Destroy patrol boats. ";
			break;
		}

		this.campaignMode = campaignMode;
		this.missionIndex = missionIndex;

		needsRedraw = true;
		finished = false;
		stateTimer = 0;
		this.lives = lives;
		campaignScore = scoreTotal;
		missionScore = 0;
		// Reset per mission; continueMission adds livesLost back to lives to restore the starting
		// count.
		livesLost = 0;

		// Clears keys so that a press left over from the previous screen is not handled here.
		game.clearKeys();

		// The tutorial question is asked only once, because tutorialPending is reset to 0 straight
		// away.
		if (game.tutorialPending == 1) {
			showText("This is your first mission. Do you want to open the tutorial?");
			game.tutorialPending = 0;
			screenState = S_BEGIN_TUTORIAL;
		} else {
			showBriefing();
			screenState = S_BRIEFING;
		}
	}

	public void showBriefing() {
		String missionLabel = "Mission ";

		// Pads the number to two digits: index 0 gives "Mission 01", and index 9 gives "Mission
		// 10".
		if (missionIndex < 9) {
			missionLabel += "0" + (missionIndex + 1);
		} else {
			missionLabel += (missionIndex + 1);
		}

		missionLabel += "\n" + missionName;
		missionLabel += "\n\nTargets";
		missionLabel += ":\n" + missionObjectives;
		showText(missionLabel);
	}

	public void onMissionFailed() {
		game.clearKeys();
		game.delay(500);

		// A life is spent only while more than one remains. For example, lives 3 becomes 2 and
		// livesLost becomes 1. On the last life the game is over.
		if (lives > 1) {
			lives--;
			livesLost++;
			game.loseLife();
			screenState = S_RETRY;
			game.changeState(20 * 10);
		} else {
			missionWon = false;
			result = R_DEAD;
			screenState = S_GAME_OVER;
			game.changeState(20 * 10);
		}
	}

	public void onMissionComplete() {
		game.clearKeys();
		game.delay(500);
		// The stage is asked to count remaining units before the Timer counters below are read.
		Game.stage.countRemaining();
		missionWon = true;
		result = R_OK;
		screenState = S_RESULTS;
		game.changeState(20 * 10);

		// obliczenie bonusow
		unitsScore = Timer.hazardsRemaining * 10 + Timer.vehiclesRemaining * 10 + Timer.turretsRemaining * 20;
		// obliczenie bonusowego czasu
		timeBonus = (Game.stage.timePerDifficulty[difficulty] - Timer.elapsedTime / 1000) * timeFactors[missionIndex] / 10;

		if (timeBonus < 0) {
			timeBonus = 0;
		}

		// obliczenie kary za straty
		damagePenalty = livesLost * 100;

		for (int i = 0; i < 4; i++) {
			damagePenalty += Car.damageLevel[i] * 10;
		}

		// The multiplier is in tenths and equals 5 × (difficulty + 1): 5, 10, 15 or 20, shown on
		// the card as x0.5 to x2.0.
		int multiplier = (difficulty + 1) * 10 >> 1;
		// obliczanie ilosci zniszczonych jednostek w procentach
		int percent = 0;

		// Type 1 takes the percentage over all three counters, and types 2 to 4 each take it over
		// one counter. Other types keep 0 percent.
		switch (missionTypes[missionIndex]) {
		case 1:
			percent = 100 * (Timer.hazardsRemaining + Timer.vehiclesRemaining + Timer.turretsRemaining)
					/ (Timer.hazardCount + Timer.vehicleCount + Timer.turretCount);
			break;
		case 2:
			percent = 100 * Timer.turretsRemaining / Timer.turretCount;
			break;
		case 3:
			percent = 100 * Timer.vehiclesRemaining / Timer.vehicleCount;
			break;
		case 4:
			percent = 100 * Timer.hazardsRemaining / Timer.hazardCount;
			break;
		}

		// The threshold rises by ten points per level, 50% to 80%; type 0 never has a secondary
		// target.
		if (missionTypes[missionIndex] != 0 && percent >= 50 + difficulty * 10) {
			secondaryDone = true;
			secondaryBonus = secondaryBonuses[missionIndex];
		} else {
			secondaryDone = false;
			secondaryBonus = 0;
		}

		// calculate score
		missionScore = (unitsScore + timeBonus + secondaryBonus - damagePenalty) * multiplier / 10;
		// Records the single-mission score under the mission index; the returned value is not used
		// here.
		game.scoreboard.record(false, missionIndex, missionScore);

		// The elapsed milliseconds are formatted as m:ss, so 125 s becomes "2:05".
		int timeSeconds = Timer.elapsedTime / 1000;

		int minutes = timeSeconds / 60;
		int secondsDiff = timeSeconds - minutes * 60;

		if (secondsDiff < 10) {
			missionTime = minutes + ":0" + secondsDiff;
		} else {
			missionTime = minutes + ":" + secondsDiff;
		}

		// campaign has been completed
		if (campaignMode && missionIndex == Game.missionCount - 1) {
			// After the last mission of a campaign, the campaign total is recorded under the
			// difficulty. The returned rank picks the congratulation line in handleInput.
			campaignRank = game.scoreboard.record(true, difficulty, missionScore + campaignScore);
		}

		// prepare card text
		String cardText = "Mission " + (missionIndex + 1) + " " + " completed!";
		cardText += "\nUnits destroyed:";
		cardText += "\nHelicopters - " + Timer.hazardsRemaining + "/" + Timer.hazardCount;
		cardText += "\nPatrol boats - " + Timer.turretsRemaining + "/" + Timer.turretCount;
		cardText += "\nTanks - " + Timer.vehiclesRemaining + "/" + Timer.vehicleCount;

		if (missionTypes[missionIndex] != 0) {
			cardText += "\n\nSecondary target ";
			if (secondaryDone) {
				cardText += "completed";
			} else {
				cardText += "uncompleted";
			}
		}

		cardText += "\n\nMission time: " + missionTime;
		cardText += "\n\nScore: ";
		cardText += "\nDestroyed units: " + unitsScore;
		cardText += "\nSecond. target: +" + secondaryBonus;
		cardText += "\nTime bonus: +" + timeBonus;
		cardText += "\nDamages: -" + damagePenalty;

		// Splits the tenths multiplier for display, so 15 becomes "1.5".
		int integerPart = multiplier / 10;
		int fracPart = multiplier % 10;

		cardText += "\nDifficulty: x" + integerPart + "." + fracPart;
		cardText += "\n\nMission result: " + missionScore;

		if (campaignMode) {
			cardText += "\n\nCampaign score: " + (campaignScore + missionScore);
			cardText += "\nNo of lives: " + lives;
		}

		// add blank line at the end!
		cardText += " \n ";
		showText(cardText);
	}

	public void paint(Graphics g) {
		// Redraws only when a state change or scroll has requested it.
		if (!needsRedraw)
			return;

		needsRedraw = false;
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.drawImage(startImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Narrows the clip to the text panel. drawArrows widens it again to the full screen.
		g.setClip(4, 4, 120, 128);

		switch (screenState) {
		case S_BRIEFING:
			drawText(g);
			// The arguments are font-strip rows for the left and right corner labels, and -1 hides
			// that side.
			drawArrows(g, 0, 2);
			break;
		case S_RESULTS:
			drawText(g);
			drawArrows(g, 0, -1);
			break;
		case S_BEGIN_TUTORIAL:
			drawText(g);
			drawArrows(g, 4, 5);
			break;
		case S_CAMPAIGN_COMPLETED:
			drawText(g);
			drawArrows(g, 0, -1);
			break;
		case S_GAME_OVER:
			// The game over and retry screens replace the panel with the full-screen over image
			// and a single centred line.
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			g.drawImage(overImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(15649843);
			g.drawString("Game Over", Game.screenWidth >> 1, Game.screenHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case S_RETRY:
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			g.drawImage(overImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(15649843);
			// With one life left a separate message is shown instead of the count.
			if (lives == 1) {
				g.drawString("This is your last life", Game.screenWidth >> 1, Game.screenHeight - 4,
						Graphics.BOTTOM | Graphics.HCENTER);	
			}
			else {
				g.drawString("You have " + lives + " lives left", Game.screenWidth >> 1, Game.screenHeight - 4,
						Graphics.BOTTOM | Graphics.HCENTER);
			}	
			break;
		}
	}

	public void update() {
		handleInput();
	}

	public void handleInput() {
		int key = game.pollKey();

		// Nothing is handled while the game is busy or no key is pending.
		if (game.busy || key == 0) {
			return;
		}

		// Keys are cleared first, so each press is handled once.
		game.clearKeys();

		// key codes: -1 up, -2 down, -5 fire, -6 left softkey, -7 right softkey
		switch (screenState) {
		case S_BRIEFING:
			// Right softkey calls goTo(40). The left softkey or fire deactivates the menu and
			// calls changeState(101). Every other key scrolls the briefing.
			if (key == -7) {
				game.goTo(40);
				break;
			}

			if (key == -6 || key == -5) {
				Game.menu.setActive(false);
				game.changeState(101);
				break;
			}

			scrollBy(key);
			break;

		case S_RESULTS:

			if (key == -6) {
				// Only the left softkey after the final campaign mission shows the completion
				// text. Ranks 1 to 3 add a placement line, and any other rank adds nothing.
				if (campaignMode && missionIndex == Game.missionCount - 1) {
					String congratsText = "Congratulations! You've completed the campaign with "
							+ (missionScore + campaignScore) + " points" + ".";

					switch (campaignRank) {
					case 1:
						congratsText += "This is the best result! (Level: "
								+ Difficulty.LEVEL_NAMES[difficulty] + ")";
						break;
					case 2:
						congratsText += "This is the second result! (Level: "
								+ Difficulty.LEVEL_NAMES[difficulty] + ")";
						break;
					case 3:
						congratsText += "This is the third result! (Level: "
								+ Difficulty.LEVEL_NAMES[difficulty] + ")";
						break;
					}

					showText(congratsText);
					game.delay(500);
					screenState = S_CAMPAIGN_COMPLETED;
					needsRedraw = true;
					// Marks that no campaign is in progress; saveGame sets this back to 1.
					game.campaignActive = 0;
					break;
				}

				// On the non-final paths, scrollBy still runs afterwards with the same key.
				if (campaignMode) {
					game.goTo(50);
				} else {
					game.stopGame();
					game.exitRequested = true;
				}
			}

			scrollBy(key);
			break;

		case S_CAMPAIGN_COMPLETED:

			// Fire or either softkey ends the game and requests exit.
			if (key == -5 || key == -6 || key == -7) {
				game.stopGame();
				game.exitRequested = true;
			}

			scrollBy(key);
			break;

		case S_BEGIN_TUTORIAL:

			// Left softkey restarts through the game, and right softkey skips the tutorial and
			// shows the briefing.
			if (key == -6) {
				game.restartGame();
			}
				
			if (key == -7) {
				needsRedraw = true;
				game.delay(500);
				showBriefing();
				screenState = S_BRIEFING;
			}

			scrollBy(key);
			break;

		case S_GAME_OVER:

			if (key == -6 || key == -5) {
				// A campaign goes to the same goTo(50) target used after a mission result; a
				// single mission stops the game and requests exit.
				if (campaignMode) {
					game.goTo(50);
				} else {
					game.stopGame();
					game.exitRequested = true;
				}
			}

			break;

		case S_RETRY:

			// Fire or the left softkey calls changeState(20); other keys only scroll.
			if (key == -5 || key == -6) {
				game.changeState(20);
				break;
			}

			scrollBy(key);
			break;
		}
	}

	public void showText(String text) {
		// prepare text to display
		// count loaded rows
		scrollOffset = 0;
		// Wraps first at 114 px. visibleLines is the number of rows of Layout.lineSpacing that fit
		// in 122 px; for example, a spacing of 12 gives 10 rows.
		wrappedLines = TextWrapper.wrap(text, 114, Layout.font);
		lineCount = wrappedLines.length;
		// amount of lines which can be displayed
		visibleLines = 122 / Layout.lineSpacing;

		// Text that overflows is rewrapped at 100 px, leaving room for the scroll bar that
		// drawText places at x = 118.
		if (lineCount > visibleLines) {
			wrappedLines = TextWrapper.wrap(text, 100, Layout.font);
			lineCount = wrappedLines.length;
		}
	}

	public void drawText(Graphics g) {
		int x = Game.screenWidth >> 1;
		int y = 7;

		// With a scroll bar, the text centre shifts 7 px left. The divisor for the thumb is
		// positive because this branch needs lineCount > visibleLines. Offset 0 puts the thumb at
		// thumbTop, and the largest offset puts it trackHeight below that.
		if (lineCount > visibleLines) {
			x -= 7;
			g.drawImage(ScrollBar.upArrow, 118, 14, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(ScrollBar.downArrow, 118, 122, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(ScrollBar.thumb, 118, scrollOffset * ScrollBar.trackHeight / (lineCount - visibleLines)
					+ ScrollBar.thumbTop, Graphics.HCENTER | Graphics.VCENTER);
		}

		g.setColor(0x666688);

		// Draws at most visibleLines rows, starting at scrollOffset, and stops early at the end of
		// the text.
		for (int i = scrollOffset; i < lineCount && i < scrollOffset + visibleLines; i++) {
			g.drawString(wrappedLines[i], x, y, Graphics.TOP | Graphics.HCENTER);
			y += Layout.lineSpacing;
		}
	}

	public void scrollBy(int dir) {
		// up
		if (dir == -1) {
			scrollOffset--;
		}
		
		// down
		if (dir == -2 || dir == -5) {
			scrollOffset++;
		}
		
		needsRedraw = true;
		
		// The upper clamp runs first. When the text fits, lineCount − visibleLines is zero or
		// negative, and the lower clamp then brings the offset back to 0.
		if (scrollOffset > lineCount - visibleLines) {
			scrollOffset = lineCount - visibleLines;	
		}
		
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
	}

	public void nextMission() {
		// Moves to the next index in campaign mode, carrying lives and the campaign total
		// including this mission's score.
		game.launchMission(missionIndex + 1, true, difficulty, lives, campaignScore + missionScore);
	}

	public void continueMission() {
		// Replays the same mission with its starting lives restored, and without adding this
		// attempt's score.
		game.launchMission(missionIndex, campaignMode, difficulty, lives + livesLost, campaignScore);
	}

	/**
	 * Zapisac stan kampanii w wybranym slocie.
	 */
	public void saveGame(int slot) {
		// Record layout: difficulty, missionIndex + 1, lives, then the campaign total as a 16-bit
		// big-endian value. For example, 450 (0x01C2) is stored as bytes 0x01 and 0xC2.
		byte[] score = new byte[5];
		score[0] = (byte) difficulty;
		score[1] = (byte) (missionIndex + 1);
		score[2] = (byte) lives;
		short totalScore = (short) (campaignScore + missionScore);
		score[3] = (byte) ((totalScore & 0xff00) >> 8);
		score[4] = (byte) (totalScore & 0xff);
		MidletUtil.writeRecord("Misja" + slot, score, score.length);
		game.campaignActive = 1;
	}

	/*
	 * Wczytac wybrany stan kampani.
	 */
	public void loadGame(int selected) {
		// selected is a zero-based position among valid records, in the same order listSaveSlots
		// lists them. It is counted down by one for each valid five-byte record until it reaches
		// 0.
		selected++;
		// sprawdzenie czy sa jakies misje do wczytania
		byte[] gameState = null;

		for (int i = 0; selected != 0 && i < MAX_SAVEGAMES; i++) {
			gameState = MidletUtil.readRecord("Misja" + i);

			if (gameState != null && gameState.length == 5) {
				selected--;
			}
		}

		// For example, with slots 0 and 2 valid, choice 1 reaches 0 at slot 2. If there are too
		// few valid records, selected stays above 0 and nothing is loaded.
		if (selected == 0) {
			difficulty = gameState[0];
			missionIndex = gameState[1];
			lives = gameState[2];
			// Rebuilds the total from the high and low bytes that saveGame wrote.
			campaignScore = ByteUtils.combine(gameState[3], gameState[4]);
			game.launchMission(missionIndex, true, difficulty, lives, campaignScore);
		}
	}

	public String[] listSaveSlots() {
		// sprawdzenie czy sa jakies misje do wczytania
		String[] labels;
		int availableGames = 0;
		byte[] gameState = null;

		// Liczba dostepnych gier
		for (int i = 0; i < MAX_SAVEGAMES; i++) {
			gameState = MidletUtil.readRecord("Misja" + i);

			if (gameState != null && gameState.length == 5) {
				availableGames++;
			}
		}

		// With no valid records, a single message entry is returned instead of an empty array.
		if (availableGames == 0) {
			labels = new String[1];
			labels[0] = "There are no saved campaigns";
		} else {
			labels = new String[availableGames];
			int index = 0;

			for (int i = 0; i < MAX_SAVEGAMES; i++) {
				gameState = MidletUtil.readRecord("Misja" + i);

				if (gameState != null && gameState.length == 5) {
					labels[index] = "Mission " + (gameState[1] + 1);
					if (i == 0)
						labels[index] += " (Autosave)";
					index++;
				}
			}
		}

		return labels;
	}

	/**
	 * Zwrocic liste miejsc na misje wraz z ich nazwami lub numerem.
	 */
	public String[] listSlotLabels() {
		// stworzenie listy zachowanych gier
		String[] saveGames = new String[MAX_SAVEGAMES - 1];
		byte[] save = null;

		// z pominieciem autosave
		for (int i = 1; i < MAX_SAVEGAMES; i++) {
			save = MidletUtil.readRecord("Misja" + i);

			if (save != null && save.length == 5) {
				saveGames[i - 1] = "Mission " + (save[1] + 1);
			} else {
				// Empty or malformed slots get a plain "Slot i" label.
				saveGames[i - 1] = "Slot " + i;
			}
		}

		return saveGames;
	}

	public void drawArrows(Graphics gfx, int leftArrow, int rightArrow) {
		// Widens the clip because paint narrowed it to the text panel, and the labels sit in the
		// bottom corners.
		gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);

		if (rightArrow >= 0) {
			// Copies strip row rightArrow of the font image to the bottom-right corner, 2 px from
			// the edges.
			gfx.drawRegion(fontImage, 0, rightArrow * lineHeight, fontImageWidth, lineHeight, 0, Game.screenWidth - 2,
					Game.screenHeight - (lineHeight + 2), Graphics.TOP | Graphics.RIGHT);
		}

		if (leftArrow >= 0) {
			gfx.drawRegion(fontImage, 0, leftArrow * lineHeight, fontImageWidth, lineHeight, 0, 2, Game.screenHeight
					- (lineHeight + 2), Graphics.TOP | Graphics.LEFT);
		}
	}
}
