/*
 * Shows a paged tutorial over the in-game HUD. Its pages come from an embedded '@'-separated
 * string: a page count, then one "text;highlight;alignment" entry per page. paint rewraps the
 * current page each time it is called, draws the HUD, outlines one Display area when the page asks
 * for it, then draws a filled, bordered text box placed by the page's alignment. tick adds frame
 * time to its counters and handles at most one key. Keys move between pages, and going past the
 * last page or pressing the right softkey leaves through changeState(10).
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TutorialScreen {

	// teksty
	public String[] pageTexts;
	// rodzaj podswietlenia (0 nic, 1 paliwo, 2 status pojazdu, 3 mapa, 4 systemy pojazdu)
	public int[] highlightTypes;
	// sposób wyrównania tekstu (góra/środek/dół)
	public int[] pageAlignments;
	// kolory
	public int fillColor = 0x4477dd;
	public int borderColor = 0x3355aa;
	public int textColor = 0xccaaff;
	public int highlightColor = 0xffff22;
	// pomiar czasu dla aktualnej strony
	public int pageTimer;
	// aktualna strona
	public int currentPage;
	// czcionka
	public Font font;
	public int scrollX;
	// gra
	public Game game;
	// ilość stron
	public int pageCount;
	// szerokość textu
	public int textWidth;
	// wysokość linii textu
	public int lineHeight;

	public TutorialScreen(Game game, Font font) {
		scrollX = 0;
		// Leaves a 4 px margin on each side, matching the box that paint draws around the text.
		textWidth = Game.screenWidth - 8;
		this.game = game;
		this.font = font;
		// Rows are 2 px further apart than Layout's line spacing.
		lineHeight = Layout.lineSpacing + 2;

		try {
			// inicjowanie tekstów
			String rawText =
				// nie podświetlaj
				"25@" + "Welcome to the RiverStorm 3D tutorial.  Here you will learn how to pilot your RiverStorm "
					+ "helicopter.;0;1@" + "In this tutorial, to go to the next page press the " + "Left Softkey. To go to "
					+ "the previous page use Left key. If you want to end the " + "tutorial press Right Softkey.;0;1@"

					// rakieta
					+ "At the top of the screen you can see the number " + "of rockets remaining, time left until "
					+ "the end of the mission and distance to an active checkpoint.;0;2@"

					// informacja
					+ "The main console is at the bottom " + "of the screen and contains the Fuel Indicator, "
					+ "Vehicle Status Screen, Map Monitor and Vehicle Systems Monitor.;0;0@"

					// paliwo
					+ "The Fuel Indicator shows how much " + "fuel is left. When you run out of fuel, the "
					+ "helicopter will crash.;1;0@" + "In front of the vehicle you can see a fuel barrel.;0;0@"
					+ "Collect the barrels to increase " + "your fuel level.;0;0@"

					// monitor statusu
					+ "The Vehicle Status Screen shows the " + "status of four parts of your helicopter.;2;0@"
					+ "Each part can be in one of four " + "states: Good (green), Damaged (yellow), "
					+ "Critical (red) and Destroyed.;2;0@"
					+ "When one of the parts is destroyed " + "your helicopter will crash.;2;0@"

					// mapa
					+ "You can use the Map Monitor to orient " + "yourself. On this monitor you can see the "
					+ "terrain near your helicopter.;3;0@"
					+ "The arrow on the Map Monitor shows " + "the vehicle position and direction. In "
					+ "this case, the helicopter is pointed " + "north-east.;3;0@"

					// monitor pracy
					+ "The Vehicle Systems Monitor shows the " + "status of five helicopter systems: Rotor, Fuel, "
					+ "Electronics, Weapon and Control.;4;0@"
					+ "Each system can be in one of three " + "states: working properly (green), damaged "
					+ "(yellow) and destroyed (red).;4;0@" + "Damaging or destroying any system "
					+ "causes instability in the helicopter.;4;0@"

					// sterowanie
					+ "Now you will learn how to navigate. Steer "
					+ "the helicopter with the arrow or number keys.;0;0@"

					+ "To accelerate use the UP or 2 keys. "
					+ "To slow down use the DOWN or 8 keys. "
					+ "To turn right press RIGHT or 6 keys. To turn left press LEFT or 4 keys.;0;0@"

					+ "To fire the rocket use the FIRE or 5 keys. Remember you have a "
					+ "limited number of rockets!;0;0@" + "You must fly to all checkpoints in the correct order.;0;0@" +

					"Destroy a given percentage of the secondary targets (50% on easy levels and 80% " +
						"on expert levels) to gain more points.;0;0@" +

						"You can open the Map Screen at any time by pressing the Left Softkey. "
					+ "The game is paused when the map is open.;0;0@"

					+ "On the Map Screen you can locate all checkpoints. "
					+ "Scroll the map using the arrows keys. To return to the "
					+ "mission, use the Left Softkey.;0;0@" + "To pause or unpause the game use the '#' key.;0;0@"

					+ "To open the Mission Menu press Right Softkey.;0;0@"

					+ "This is the end of tutorial. Good luck!;0;0@";

			// Entry 0 is the page count, so page i is read from entry i + 1. The count must not
			// exceed the number of page entries.
			String[] pages = MidletUtil.split(rawText, '@');
			pageCount = MidletUtil.parseIntSafe(pages[0]);
			// inicjacja wszystkich info dla poszczególnych stron
			pageTexts = new String[pageCount];
			highlightTypes = new int[pageCount];
			pageAlignments = new int[pageCount];
			// dla pierwszej strony
			currentPage = 0;

			for (int i = 0; i < pageCount; i++) {
				// Each page gives its text, a highlight type of 0 to 4 and an alignment of 0 to 2.
				String[] fields = MidletUtil.split(pages[i + 1], ';');
				pageTexts[i] = fields[0];
				highlightTypes[i] = MidletUtil.parseIntSafe(fields[1]);
				pageAlignments[i] = MidletUtil.parseIntSafe(fields[2]);
			}
		} catch (Exception exception) {
			// On failure, the page arrays may be left partly filled or unset.
			MidletUtil.reportError(exception, "init tutorial");
		}
	}

	public void paint(Graphics g) {
		// tekst rozbity na linie
		String[] lines = TextWrapper.wrap(pageTexts[currentPage], textWidth, font);
		int lineCount = lines.length;
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		// rysowanie hud pod tekstem
		Display.dirty = true;
		Game.hud.draw(g);

		// rysowanie podświetlenia w zależności od aktualnej strony
		if (highlightTypes[currentPage] != 0) {
			g.setColor(highlightColor);

			// Values 1 to 4 outline the fuel, status, map (38x38) and systems areas of Display.
			switch (highlightTypes[currentPage]) {
			case 1:
				g.drawRect(Display.fuelX - 1, Display.fuelY - 1, Display.fuelWidth + 2, Display.fuelHeight + 2);
				break;

			case 2:
				g.drawRect(Display.statusX - 1, Display.statusY - 1, Display.statusWidth + 2, Display.statusHeight + 2);
				break;

			case 3:
				g.drawRect(Display.mapX - 1, Display.mapY - 1, 38, 38);
				break;

			case 4:
				g.drawRect(Display.systemsX[0] - 1, Display.systemsY[0] - 1,
						Display.systemsWidth + 2, Display.systemsHeight + 2);
				break;
			}
		}

		// wysokosc wszystkich wierszy textu
		int top = lineCount * lineHeight;
		// wyliczenie propocjonalnej pozycji do wysokości, do wyśrodkowania textu
		int startY = 0;

		// Alignment 0 puts the text 2 px from the top, 1 centres it, and 2 puts it against the
		// bottom edge. With a 160 px screen and 56 px of text, these give 2, 52 and 103. Any other
		// value keeps 0.
		switch (pageAlignments[currentPage]) {
		case 0:
			startY = 2;
			break;

		case 1: // środek
			startY = Game.screenHeight - top >> 1;
			break;

		case 2:
			startY = Game.screenHeight - top - 1;
			break;
		}

		int startX = 4;
		g.setColor(fillColor);
		// The box reaches 4 px beyond the text on every side, so its width is textWidth + 8, the
		// full screen width.
		g.fillRect(startX - 4, startY - 4, textWidth + 8, top + 8);
		g.setColor(borderColor);
		g.drawRect(startX - 4, startY - 4, textWidth + 8, top + 8);
		g.setColor(textColor);

		// każdy text
		for (int i = 0; i < lineCount; i++) {
			g.drawString(lines[i], Game.screenWidth >> 1, startY, Graphics.TOP | Graphics.HCENTER);
			startY += lineHeight;
		}
	}

	public void tick() {
		scrollX += Game.frameMillis;
		pageTimer += Game.frameMillis;
		handleInput();
	}

	/**
	 * Reads at most one key per tick and does nothing while the game is busy.
	 */
	public void handleInput() {
		int key = game.pollKey();

		if (game.busy || key == 0) {
			return;
		}

		game.clearKeys();

		// key codes: -3 left, -4 right, -5 fire, -6 left softkey, -7 right softkey
		switch (key) {

		// następna strona
		case -6:
		case -5:
		case -4:
			// Advances one page. If the new index is still inside the page range, the break stops
			// here. Otherwise control falls through to the right-softkey case and the tutorial
			// ends; for example, with 25 pages, advancing from page 24 ends it.
			currentPage++;
			pageTimer = 0;

			if (currentPage < pageCount) {
				break;
			}

		// koniec tutorialu
		case -7:
			game.changeState(10);
			break;

		// poprzedna strona
		case -3:
			// Going back stops at the first page; any key not listed is ignored after the keys are
			// cleared.
			if (currentPage > 0) {
				currentPage--;
			}
			break;
		}
	}
}
