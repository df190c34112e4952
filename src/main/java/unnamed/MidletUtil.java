/*
 * Static helpers for a MIDlet: random numbers, screen switching, error reporting, label drawing,
 * single-record RMS storage and string splitting. setup must run before any screen is shown,
 * because show uses the static display. After reportError has put up its form, later show calls
 * change nothing, so the error stays on screen. Record stores are opened once and then cached by
 * name for both reading and writing.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import root.MyMidlet;

public class MidletUtil {

	private static Display display;
	private static MyMidlet midlet;
	private static final Random random = new Random(System.currentTimeMillis());



	public static int randomInt(int max) {
		if (max == 0) return 0;
		// Shifting left and then unsigned right clears the sign bit, so for a positive max the
		// modulo gives 0..max-1. A max of 0 returns 0 instead of dividing by zero.
		return ((random.nextInt() << 1) >>> 1) % max;
	}
	public static int randomEvenInt(int max) {
		if (max == 0) return 0;
		// Returns a signed offset in -(max-1)..max-1, and it need not be even. The even dividend
		// keeps its sign: with max 8 the remainders are even values -14..14, which halve to -7..7.
		return ((((random.nextInt()) >>> 1) << 1) % (max << 1)) >> 1;
	}


	private static boolean errorShown = false;

	public static void show(Displayable d) {
		if (!errorShown) {
			display.setCurrent(d);
		}
	}

	public static void showMessage(String messageStr, String titleStr) {
		Form form = new Form(titleStr);
		form.append(messageStr);

		show(form);
	}

	public static void showScreen(Screen screen) {
		screen.setCommandListener(midlet);
		show(screen);
	}


	public static void drawLabel(Graphics g, String s, int x, int y
	                             , int labelColor, int labelForm, int textColor) {
		// The box is 6 pixels wider than the text, centred on x, and starts 2 pixels above y. It
		// is filled with textColor while the string is drawn in labelColor. Form 1 draws a rounded
		// box, form 2 a plain one, and 0, 3 or any other value draws no box.
		int tw = g.getFont().stringWidth(s) + 6;
		int th = g.getFont().getHeight();
		g.setColor(textColor);
		switch (labelForm) {
		case 1:
			g.fillRoundRect(x - tw / 2, y - 2, tw, th, 10, 6);
			break;
		case 2:
			g.fillRect(x - tw / 2, y - 2, tw, th);
			break;
		case 0:
		case 3:
		}
		g.setColor(labelColor);
		g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
	}


	public static void reportError(Exception exception, String s) {
		exception.printStackTrace();
		String str = "Error: " + exception.toString() + " <" + s + '>';
		System.out.println(str);
		// The form is shown before errorShown is set, so an error reaches the screen only if no
		// earlier one has been shown.
		showMessage(str, "Error");
		errorShown = true;
	}

	public static void setup(MyMidlet assignedMidlet, Display assignedDisplay) {
		display = assignedDisplay;
		midlet = assignedMidlet;
	}



	private static final byte[] EMPTY_BYTES = new byte[0];
	private static Hashtable recordStores = new Hashtable();


	public final static byte[] readRecord(String recordStoreName) {
		byte[] result = EMPTY_BYTES;

		try {
			RecordStore rs = null;
			// Stores stay open in the cache. An empty store or any failure gives null, so the
			// initial empty array is never returned.
			rs = (RecordStore) recordStores.get(recordStoreName);
			if (rs == null) {
				rs = RecordStore.openRecordStore(recordStoreName, true);
				recordStores.put(recordStoreName, rs);
			}

			result = rs.getRecord(1);
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	public final static void writeRecord(String recordStoreName, byte[] value, int valueLength) {
		try {
			RecordStore rs = null;
			rs = (RecordStore) recordStores.get(recordStoreName);
			if (rs == null) {
				rs = RecordStore.openRecordStore(recordStoreName, true);
				recordStores.put(recordStoreName, rs);
			}

			try {
				// Record 1 is overwritten. If it does not exist yet, the value is added instead,
				// and on a new store that record gets ID 1.
				rs.setRecord(1, value, 0, valueLength);
			} catch (InvalidRecordIDException e) {
				rs.addRecord(value, 0, valueLength);
			}
		} catch (RecordStoreFullException e) {
			MidletUtil.reportError(e, "The storage memory is full. You must free memory and run application again. ");
		} catch (Exception e) {
			MidletUtil.reportError(e, "WriteBytesToRMS name=" + recordStoreName + " " + valueLength);
		}
	}



	public static String[] split(String string, char splitChar) {
		String[] tab;
		int count = 0;
		int index1 = -1;
		int index2 = 0;
		// The first pass counts separators plus one. Each piece is then cut down to its trimmed
		// last line, so "a,b\nc" split on ',' gives "a" and "c".
		do {
			index2 = string.indexOf(splitChar, index1 + 1);
			index1 = index2;
			count++;
		} while (index2 != -1);

		tab = new String[count];
		
		int i = 0;
		int index_prev = -1;
		index2 = 0;
		do {
			index2 = string.indexOf(splitChar, index_prev + 1);
			if (index2 == -1) {
				tab[i] = lastLine(string.substring(index_prev + 1));
			} else {
				tab[i] = lastLine(string.substring(index_prev + 1, index2));
				index_prev = index2;
			}
			i++;
		} while (index2 != -1);

		return tab;
	}


	public static int parseIntSafe(String string) {
		// A null string gives -1. Any other text goes straight to Integer.parseInt, which throws
		// NumberFormatException on non-numeric input.
		if (string == null) return -1;

		return Integer.parseInt(string);
	}

	/**
	 * Returns the text after the last line break, or the whole string if it has none.
	 * @param s the text to clip
	 * @return the trimmed last line, or null for null
	 */
	public static String lastLine(String s) {
		if (s == null) return null;
		
		int index = -1;
		int index_next = -1;
		do {
			index_next = s.indexOf('\n', index + 1);
			if (index_next != -1) index = index_next;
		} while (index_next != -1);
		
		String substring;
		if (index == -1) {
			substring = s;
		} else {
			substring = s.substring(index + 1);
		}
		substring = substring.trim();
		return substring;
	}

}
