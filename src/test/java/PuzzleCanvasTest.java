/*
 * Drives the game in a headless MicroEmulator by calling the canvas's pointer handlers, and checks
 * the result by reading pixels from the frame that a repaint listener copies after each repaint.
 * Each expected pixel is compared with a colour sampled from the game's own images, so the asserts
 * hold whatever the artwork looks like. The static fields hold state that every test leans on: the
 * live canvas, the latest frame, the sampled tile and player colours, and the column and row where
 * move() expects the player to be. Most tests begin from save() and play(), which set the stored
 * level and put the player back at its start cell (2, 2).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/**
 * The game as MicroEmulator starts it, played by taps and swipes and read from the screens the host paints.
 * The host holds one MIDlet, so the tests share it and run in the order of their names:
 * what a player does, the rules it rests on, then the two that end the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleCanvasTest {
	// file record stores (under the build folder) outlive a restart of the game, as on a phone
	private static final String[] HOST = {"--usesystemclassloader", "--resizableDevice", "240", "400", "--rms", "file", "EMidlet"};
	/**
	 * Set by start(), which runs again in test99 after test98 has ended the first MIDlet, so
	 * helpers always reach the current canvas.
	 */
	private static PuzzleCanvas canvas;
	/**
	 * Replaced, not filled in place, by each repaint, so a reader that first copies the reference
	 * to a local reads a single frame throughout.
	 */
	private static int[] frame = new int[240 * 400];
	private static int solvedColour;
	private static int solvedNextColour;
	private static int unsolvedColour;
	private static int fixedColour;
	/**
	 * Slots 0–4 hold the left frames, 5–9 the right frames and 10–14 the down frames. isPlayer
	 * accepts any of them, so a walking or standing player matches.
	 */
	private static int[] playerColours = new int[15];
	/**
	 * The player cell that move() expects, kept in grid units. play() resets it to (2, 2), and
	 * test09 resets it by hand when a win loads the next level without play().
	 */
	private static int col;
	private static int row;

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		// the tile frames: the solved cell's two, an unsolved cell, an 'A' cell
		solvedColour = colour("/tile1.png", 1, 1);
		// The tile image is a strip of frames 28 pixels wide, so x = 1, 29, 57 and 85 read the
		// same spot in each of the four frames.
		solvedNextColour = colour("/tile1.png", 29, 1);
		unsolvedColour = colour("/tile1.png", 57, 1);
		fixedColour = colour("/tile1.png", 85, 1);
		// the player's five frames walking left, right and down
		for(int i = 0; i < 5; ++i) {
			playerColours[i] = colour("/M_Left.png", 28 * i, 0);
			playerColours[5 + i] = colour("/M_Right.png", 28 * i, 0);
			playerColours[10 + i] = colour("/M_Down.png", 28 * i, 0);
		}
	}

	@Test
	public void test01StartShowsLogoSplashThenMenuWithMusic() throws Exception {
		// The logo, the splash and then the menu must each appear at their pixel, in that order,
		// and the menu music must start.
		assertTrue(waitFor(120, 200, colour("/logo.png", 0, 0)));
		assertTrue(waitFor(120, 200, colour("/splash.png", 0, 0)));
		assertTrue(waitFor(75, 175, colour("/menu/img1.png", 0, 0)));
		assertTrue(music("menuPlayer", true));
	}

	@Test
	public void test02MenuHidesContinueUntilAGameIsPaused() throws Exception {
		menu();
		// With no paused game, the Continue slot at (75, 140) shows only menu background, and
		// tapping it leaves the menu in place.
		assertEquals(colour("/menubg.png", 0, 0), pixel(75, 140));
		tap(75, 140);
		Thread.sleep(300);
		assertEquals(colour("/menu/img1.png", 0, 0), pixel(75, 175));
		tap(75, 175);
		assertTrue(waitFor(120, 15, colour("/selectstage.png", 0, 0)));
	}

	@Test
	public void test03LevelSelectLocksLevelsAboveTheSavedOne() throws Exception {
		save("1");
		newGame();
		assertTrue(waitFor(18, 91, colour("/levels.png", 1, 1)));
		// With level 1 saved, level 2 at (64, 91) and level 20 at (202, 289) both show the lock.
		// Tapping a locked level keeps the level select screen.
		assertTrue(waitFor(64, 91, colour("/lock.png", 0, 0)));
		assertTrue(waitFor(202, 289, colour("/lock.png", 0, 0)));
		tap(64, 91);
		Thread.sleep(300);
		assertEquals(colour("/selectstage.png", 0, 0), pixel(120, 15));
		tap(18, 91);
		assertTrue(waitFor(120, 200, colour("/swipe.png", 0, 0)));
		tap(120, 200);
		assertTrue(waitFor(10, 390, colour("/pause.png", 0, 0)));

		save("3");
		newGame();
		// With level 3 saved, the level 3 tile is drawn from x = 73 of the levels image and opens
		// directly, with no swipe help. Level 4 at (156, 91) stays locked.
		assertTrue(waitFor(110, 91, colour("/levels.png", 73, 1)));
		assertTrue(waitFor(156, 91, colour("/lock.png", 0, 0)));
		tap(110, 91);
		assertTrue(waitFor(10, 390, colour("/pause.png", 0, 0)));
	}

	@Test
	public void test04SwipeMovesTogglesAndCountsDown() throws Exception {
		play(1);
		// Samples the top right band, where the move counter is drawn. After one move it has to
		// differ.
		int[] counter = region(150, 0, 90, 24);
		move("R");
		assertFalse(Arrays.equals(counter, region(150, 0, 90, 24)));
		move("D");
		assertEquals(unsolvedColour, cell(3, 2));
		assertTrue(music("bgPlayer", true));
		int[] band = region(0, 325, 240, 1);
		boolean bandMoved = false;
		int cellFrames = 0;
		// Polls for at most 40 × 50 ms. Bit 1 records the solved frame and bit 2 the alternate
		// frame at cell (5, 2), so a value of 3 shows that the cell animates between both. The
		// band at y = 325 must change as well.
		for(int i = 0; i < 40 && !(bandMoved && cellFrames == 3); ++i) {
			Thread.sleep(50);
			bandMoved |= !Arrays.equals(band, region(0, 325, 240, 1));
			int rgb = cell(5, 2);
			cellFrames |= rgb == solvedColour ? 1 : rgb == solvedNextColour ? 2 : 0;
		}
		assertTrue(bandMoved);
		assertEquals(3, cellFrames);
	}

	@Test
	public void test05WinLoadsTheNextLevel() throws Exception {
		play(1);
		// Cell (1, 2) is an 'A' cell on level 1. Moving up, left and up solves the level, after
		// which the l1 picture is shown.
		assertEquals(fixedColour, cell(1, 2));
		move("ULU");
		assertTrue(waitFor(120, 200, colour("/l1.png", 0, 0)));
		// level 2 has an unsolved cell where level 1 has an 'A' cell
		assertTrue(waitFor(57, 92, unsolvedColour));
	}

	@Test
	public void test06LoseWhenMovesRunOutReloadsTheLevel() throws Exception {
		play(1);
		// Three moves use up level 1's moves: try again appears while (3, 3) is still unsolved,
		// then the level reloads with the player at (2, 2) and (3, 3) solved.
		move("RDU");
		assertTrue(waitFor(120, 200, colour("/tryagain.png", 0, 0)));
		assertEquals(unsolvedColour, cell(3, 3));
		assertTrue(waitAt(2, 2));
		assertEquals(solvedColour, settled(cell(3, 3)));
	}

	@Test
	public void test07ResetReloadsTheLevel() throws Exception {
		play(1);
		move("R");
		// The reset button at (120, 385) reloads the level: the player returns to (2, 2) and the
		// toggled cell (3, 2) is solved again.
		tap(120, 385);
		assertTrue(waitAt(2, 2));
		assertEquals(solvedColour, settled(cell(3, 2)));
	}

	@Test
	public void test08PauseHoldsTheGameAndMusicUntilPlay() throws Exception {
		play(1);
		tap(10, 390);
		assertTrue(waitFor(120, 200, colour("/gamepaused.png", 0, 0)));
		assertTrue(music("bgPlayer", false));
		// A swipe made while paused must leave the player at (2, 2). After the second pause tap it
		// moves as normal.
		swipe(60, 0);
		Thread.sleep(500);
		assertTrue(isAt(2, 2));
		tap(10, 390);
		assertTrue(music("bgPlayer", true));
		move("R");
		assertTrue(isAt(3, 2));
	}

	@Test
	public void test09MenuSavesTheLevelAndContinueResumesIt() throws Exception {
		save("1");
		play(1);
		move("ULU");
		assertTrue(waitFor(57, 92, unsolvedColour));
		row = 2;
		col = 2;
		move("R");
		menu();
		// Going to the menu stored level 2, since reaching it raised the saved level from 1. The
		// Continue slot now shows its image, and tapping it resumes with the player still at (3,
		// 2).
		assertEquals(Arrays.asList(new Object[] {"2"}), saved());
		assertEquals(colour("/menu/img0.png", 0, 0), pixel(75, 140));
		tap(75, 140);
		assertTrue(waitFor(10, 390, colour("/pause.png", 0, 0)));
		assertTrue(isAt(3, 2));
		assertEquals(unsolvedColour, cell(1, 2));
	}

	@Test
	public void test10FinishingLevel20ShowsCongratulationsThenMenu() throws Exception {
		save("20");
		play(20);
		// Solves level 20 but the final step. The last step is a raw swipe, because move() would
		// wait for a player who is no longer visible.
		move("DRDLDLULURDLDRRRURDRULLULLDDRRUUURU");
		// the last move: the picture that it brings covers the player
		swipe(60, 0);
		assertTrue(waitFor(120, 200, colour("/congrtzbg.png", 0, 0)));
		assertTrue(waitFor(75, 175, colour("/menu/img1.png", 0, 0)));
		// The saved level stays "20" after the last level is finished.
		assertEquals(Arrays.asList(new Object[] {"20"}), saved());
	}

	@Test
	public void test11HelpScrollsWithinItsImage() throws Exception {
		menu();
		tap(75, 210);
		// Help is one tall image. Its top pixel and the pixel 100 rows down tell which part is on
		// screen at (120, 80).
		int band = colour("/help.png", 0, 0);
		int text = colour("/help.png", 0, 100);
		assertTrue(waitFor(120, 80, band));
		tap(120, 380);
		assertTrue(waitFor(120, 80, text));
		tap(120, 30);
		assertTrue(waitFor(120, 80, band));
		// the bottom taps stop at 90 pixels, where the image still fills the screen
		for(int i = 0; i < 8; ++i) {
			tap(120, 380);
		}
		Thread.sleep(300);
		assertEquals(text, pixel(120, 395));
		tap(220, 385);
		assertTrue(waitFor(75, 175, colour("/menu/img1.png", 0, 0)));
	}

	@Test
	public void test12SoundSetsVolumeAndMusic() throws Exception {
		int on = colour("/vol1.png", 0, 0);
		int off = colour("/vol0.png", 0, 0);
		menu();
		tap(75, 245);
		assertTrue(waitFor(140, 200, on));
		// One tap at (15, 200) turns the volume pixel at x = 140 off while x = 130 stays on. Four
		// more taps bring the off pixel down to x = 100, and at that volume the menu music is
		// stopped.
		tap(15, 200);
		assertTrue(waitFor(140, 200, off));
		assertEquals(on, pixel(130, 200));
		for(int i = 0; i < 4; ++i) {
			tap(15, 200);
		}
		assertTrue(waitFor(100, 200, off));
		menu();
		assertTrue(music("menuPlayer", false));

		tap(75, 245);
		// Keeps the current players so their state can be checked after volume up replaces them.
		Player menuPlayer = player("menuPlayer");
		Player bgPlayer = player("bgPlayer");
		tap(225, 200);
		assertTrue(waitFor(100, 200, on));
		assertEquals(off, pixel(110, 200));
		// volume up makes new players and closes the ones they replace
		assertEquals(Player.CLOSED, menuPlayer.getState());
		assertEquals(Player.CLOSED, bgPlayer.getState());
		tap(20, 385);
		assertTrue(music("menuPlayer", true));

		tap(75, 245);
		// Opening sound and tapping (170, 355) returns to the menu without music. Opening sound
		// again and tapping (20, 385) returns with the music playing.
		tap(170, 355);
		assertTrue(waitFor(75, 175, colour("/menu/img1.png", 0, 0)));
		assertTrue(music("menuPlayer", false));
		tap(75, 245);
		tap(20, 385);
		assertTrue(music("menuPlayer", true));
	}

	@Test
	public void test13AboutAndBack() throws Exception {
		menu();
		tap(75, 280);
		assertTrue(waitFor(120, 200, colour("/about.png", 0, 0)));
		tap(220, 385);
		assertTrue(waitFor(75, 175, colour("/menu/img1.png", 0, 0)));
	}

	@Test
	public void test20RuleMovesToggleBetweenSolvedAndUnsolvedButNotFixedCells() throws Exception {
		save("2");
		play(2);
		// On level 2, leaving and re-entering (3, 2) makes it unsolved. The 'A' cell (3, 1) keeps
		// its frame when stepped on, while (2, 1) turns unsolved.
		move("RL");
		assertEquals(unsolvedColour, cell(3, 2));
		move("U");
		assertEquals(solvedColour, settled(cell(2, 2)));
		move("RD");
		assertEquals(fixedColour, cell(3, 1));
		assertEquals(unsolvedColour, cell(2, 1));
	}

	@Test
	public void test21RuleNoMovePastTheRightOrBottomEdge() throws Exception {
		save("2");
		play(2);
		// From (2, 2), three moves right reach column 5. A further right swipe neither moves the
		// player nor changes the counter, and after three moves down a down swipe leaves the
		// player at (5, 5).
		move("RRR");
		int[] counter = region(150, 0, 90, 24);
		swipe(60, 0);
		Thread.sleep(500);
		assertTrue(isAt(5, 2));
		assertTrue(Arrays.equals(counter, region(150, 0, 90, 24)));
		move("DDD");
		swipe(0, 60);
		Thread.sleep(500);
		assertTrue(isAt(5, 5));
	}

	@Test
	public void test22RuleProgressIsSavedOnlyWhenHigher() throws Exception {
		// A stored level 3 survives playing level 2 and returning to the menu.
		save("3");
		play(2);
		menu();
		assertEquals(Arrays.asList(new Object[] {"3"}), saved());
	}

	@Test
	public void test98HiddenDuringPlaySavesAndAsksToExit() throws Exception {
		save("1");
		play(1);
		move("ULU");
		assertTrue(waitFor(57, 92, unsolvedColour));
		// Hiding during play stores level 2, stops the music and shows the exit screen. (20, 385)
		// resumes the game, and (220, 385) ends the MIDlet.
		hide();
		assertTrue(waitFor(120, 200, colour("/exit.png", 0, 0)));
		assertEquals(Arrays.asList(new Object[] {"2"}), saved());
		assertTrue(music("bgPlayer", false));
		tap(20, 385);
		assertTrue(music("bgPlayer", true));
		assertTrue(waitFor(10, 390, colour("/pause.png", 0, 0)));
		hide();
		assertTrue(waitFor(120, 200, colour("/exit.png", 0, 0)));
		tap(220, 385);
		assertTrue(ended());
	}

	@Test
	public void test99ProgressKeptAfterRestartThenExit() throws Exception {
		// With file record stores, a level saved before restart still unlocks level 4 (drawn from
		// x = 109 of the levels image) and locks level 5. The menu tap at (75, 315) ends the
		// MIDlet.
		save("4");
		start();
		assertTrue(waitFor(75, 175, colour("/menu/img1.png", 0, 0)));
		newGame();
		assertTrue(waitFor(156, 91, colour("/levels.png", 109, 1)));
		assertTrue(waitFor(202, 91, colour("/lock.png", 0, 0)));
		menu();
		tap(75, 315);
		assertTrue(ended());
	}

	private static void start() throws Exception {
		Headless.main(HOST);
		Displayable current = null;
		// Waits at most 500 × 10 ms for the MIDlet to make a PuzzleCanvas current. If that never
		// happens, canvas is set to null.
		for(int i = 0; i < 500 && !(current instanceof PuzzleCanvas); ++i) {
			Thread.sleep(10);
			current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		canvas = (PuzzleCanvas) current;
		// Common keeps the emulator context in a private field, so reflection is used to reach the
		// display component and add the repaint listener.
		Field context = Common.class.getDeclaredField("emulatorContext");
		context.setAccessible(true);
		((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage image) {
				int[] pixels = new int[240 * 400];
				// Copies the full 240 × 400 screen into a new array and only then publishes it, so
				// a test never reads a half-filled frame.
				image.getRGB(pixels, 0, 240, 0, 0, 240, 400);
				frame = pixels;
			}
		});
		// the first screen may have been painted before the listener was there
		canvas.repaint();
	}

	// another screen over the game, as a call would bring, then the game again
	private static void hide() throws Exception {
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form("call"));
		Thread.sleep(300);
		display.setCurrent(canvas);
	}

	private static boolean ended() throws Exception {
		// Polls for up to 5 s until the current MIDlet is no longer an EMidlet.
		for(int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof EMidlet; ++i) {
			Thread.sleep(50);
		}
		return !(MIDletBridge.getCurrentMIDlet() instanceof EMidlet);
	}

	private static void save(String level) {
		// Clears the store before appending, so it holds exactly one record, which is the given
		// level.
		MediaManager.clearStore("SampleGame");
		MediaManager store = new MediaManager();
		store.openStore("SampleGame");
		store.append(level);
		store.closeStore();
	}

	private static Vector saved() {
		MediaManager store = new MediaManager();
		store.openStore("SampleGame");
		Vector records = store.getProgress();
		store.closeStore();
		return records;
	}

	private static Player player(String name) throws Exception {
		// Reads the private field again on each call, so after volume up the caller sees the new
		// player.
		Field field = PuzzleCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Player) field.get(canvas);
	}

	private static boolean music(String name, boolean on) throws Exception {
		// Waits for up to 2 s until whether the player is STARTED matches on.
		for(int i = 0; i < 40; ++i) {
			if((player(name).getState() == Player.STARTED) == on) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static void tap(int x, int y) {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	private static void swipe(int dx, int dy) {
		// Every swipe starts at the screen centre (120, 200) and ends offset by (dx, dy).
		canvas.pointerPressed(120, 200);
		canvas.pointerReleased(120 + dx, 200 + dy);
	}

	private static void menu() throws Exception {
		tap(220, 385);
		assertTrue(waitFor(75, 175, colour("/menu/img1.png", 0, 0)));
	}

	private static void newGame() throws Exception {
		menu();
		tap(75, 175);
		assertTrue(waitFor(120, 15, colour("/selectstage.png", 0, 0)));
	}

	// picks the level in the 5x4 grid; level 1 first shows the swipe instructions
	private static void play(int level) throws Exception {
		newGame();
		// Columns are 46 pixels apart from x = 18 and rows 66 pixels apart from y = 91. For
		// example, level 7 gives (46 × 1 + 18, 66 × 1 + 91) = (64, 157).
		tap(46 * ((level - 1) % 5) + 18, 66 * ((level - 1) / 5) + 91);
		if(level == 1) {
			assertTrue(waitFor(120, 200, colour("/swipe.png", 0, 0)));
			tap(120, 200);
		}
		assertTrue(waitFor(10, 390, colour("/pause.png", 0, 0)));
		col = 2;
		row = 2;
	}

	// one swipe a move, each waited for until the player stands on its next cell
	private static void move(String moves) throws Exception {
		for(int i = 0; i < moves.length(); ++i) {
			// A character outside "LRUD" gives −1, which makes a swipe of (0, 0).
			int direction = "LRUD".indexOf(moves.charAt(i));
			int dx = direction == 0 ? -1 : direction == 1 ? 1 : 0;
			int dy = direction == 2 ? -1 : direction == 3 ? 1 : 0;
			swipe(60 * dx, 60 * dy);
			col += dx;
			row += dy;
			// The expected cell advances even when the game refuses the move. waitAt gives up
			// after 100 polls of 50 ms, and move goes on either way.
			waitAt(col, row);
			Thread.sleep(30);
		}
	}

	private static boolean waitAt(int c, int r) throws Exception {
		for(int i = 0; i < 100; ++i) {
			if(isAt(c, r)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	// the player's frame covers its cell and half the cell above
	private static boolean isAt(int c, int r) {
		int[] screen = frame;
		// Cells are 28 pixels wide and 30 tall. For (2, 2) the two samples are at (72, 66) and
		// (97, 118); both must show a player colour.
		return isPlayer(screen[240 * (6 + 30 * r) + 16 + 28 * c] & 0xffffff) && isPlayer(screen[240 * (58 + 30 * r) + 41 + 28 * c] & 0xffffff);
	}

	private static boolean isPlayer(int rgb) {
		for(int i = 0; i < playerColours.length; ++i) {
			if(rgb == playerColours[i]) {
				return true;
			}
		}
		return false;
	}

	// a cell's colour, read near its top, clear of the player standing below it
	private static int cell(int c, int r) {
		// For (3, 2) this reads (113, 92).
		return pixel(29 + 28 * c, 32 + 30 * r);
	}

	private static int settled(int rgb) {
		// Treats the alternate frame of a solved cell as solved, so an assert does not depend on
		// the animation phase.
		return rgb == solvedNextColour ? solvedColour : rgb;
	}

	private static boolean waitFor(int x, int y, int rgb) throws Exception {
		// Waits for up to 10 s (200 × 50 ms).
		for(int i = 0; i < 200; ++i) {
			if(pixel(x, y) == rgb) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static int pixel(int x, int y) {
		// Drops alpha so the value matches colour(), which masks the same way.
		return frame[240 * y + x] & 0xffffff;
	}

	private static int[] region(int x, int y, int width, int height) {
		int[] screen = frame;
		int[] rgb = new int[width * height];
		for(int i = 0; i < height; ++i) {
			// Copies the rectangle one row at a time, with each screen row starting 240 entries
			// after the previous one.
			System.arraycopy(screen, 240 * (y + i) + x, rgb, width * i, width);
		}
		return rgb;
	}

	private static int colour(String path, int x, int y) {
		try {
			return rgb(Image.createImage(path), x, y);
		} catch (Exception e) {
			// Turns a missing or unreadable resource into a failure that names its path.
			throw new RuntimeException(path);
		}
	}

	private static int rgb(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
