/*
 * Drives the game through its real window: most tests start one in-process game thread and share
 * its static state, while one test launches a separate JVM. A Robot types keys and waits for idle
 * after each, and the tests set or read Dungeon's public fields, such as map, playerPos, the step
 * vectors, energy and buffer. Cells ahead of the player are laid with lay and read back with row,
 * both built on cell. Order annotations fix the sequence, so each test inherits the position and
 * facing the previous one left.
 */
import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Plays the game as a player does: Dungeon.main runs once in this JVM (its state is static), the
 * robot types into its window, and the public state is read back. Needs a display (xvfb-run -a).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DungeonTest {
	static Robot robot;
	static Frame frame;
	/**
	 * Time the in-process game was launched; the status-line test measures its title delay from
	 * here.
	 */
	static long started;

	@BeforeAll
	static void keyboard() throws Exception {
		robot = new Robot();
	}

	static void start() throws Exception {
		// Only the first call launches the game; later tests reuse the same frame and static
		// state.
		if (frame != null) return;
		started = System.currentTimeMillis();
		Thread game = new Thread(() -> {
			try {
				Dungeon.main(new String[] { "window" });
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon thread lets the test JVM exit without waiting for the game loop.
		game.setDaemon(true);
		game.start();
		// Polls every 50 ms for up to 400 tries, about 20 seconds, until a frame exists and has
		// focus, so the robot's keys reach it.
		for (int i = 0; i < 400 && (Frame.getFrames().length == 0 || !Frame.getFrames()[0].isFocused()); i++) Thread.sleep(50);
		frame = Frame.getFrames()[0];
	}

	static void press(int... keys) {
		for (int key : keys) {
			robot.keyPress(key);
			robot.keyRelease(key);
			// Waiting for idle after each key lets the game handle one event before the next key
			// is sent.
			robot.waitForIdle();
		}
	}

	static int cell(int ahead, int side) {
		// The mask wraps the sum into 0..65535; for example, position 65535 plus one step of 1
		// gives 65536 & 0xffff = 0.
		return Dungeon.playerPos + ahead * Dungeon.stepX + side * Dungeon.stepY & 0xffff;
	}

	/** Lays the cells straight ahead of the player, nearest first. */
	static void lay(String cells) {
		for (int i = 0; i < cells.length(); i++) Dungeon.map[cell(i + 1, 0)] = cells.charAt(i);
	}

	static String row(int length) {
		String cells = "";
		for (int i = 0; i < length; i++) cells += Dungeon.map[cell(i + 1, 0)];
		return cells;
	}

	@Test
	@Order(1)
	void escapeEndsTheProgramWithStatusZero() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// The game runs in its own JVM so that its exit cannot end this test JVM; ordered first,
		// no in-process window exists yet to take the keys.
		Process game = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Dungeon", "window").inheritIO().start();
		boolean ended = false;
		// Escape is resent up to 60 times, 500 ms apart, because the new window may not have focus
		// when the first key is sent.
		for (int i = 0; i < 60 && !ended; i++) {
			press(VK_ESCAPE);
			ended = game.waitFor(500, TimeUnit.MILLISECONDS);
		}
		// Ends the child if Escape never worked, so no process outlives the test.
		game.destroyForcibly();
		assertTrue(ended);
		assertEquals(0, game.exitValue());
	}

	@Test
	@Order(2)
	void theFixedSeedDungeonIsGenerated() throws Exception {
		start();
		String cells = new String(Dungeon.map);
		assertEquals(' ', Dungeon.map[Dungeon.playerPos]);
		for (char c : "#+!oO-|".toCharArray()) assertTrue(cells.indexOf(c) >= 0, "no " + c);
		assertEquals(-1, cells.indexOf('X'));
	}

	@Test
	@Order(3)
	void movesCostEnergyWallsBlockAndZeroEnergyStops() throws Exception {
		start();
		Dungeon.energy = 100;
		int[][] moves = { { VK_W, VK_UP, 1, 0 }, { VK_S, VK_DOWN, -1, 0 }, { VK_D, VK_RIGHT, 0, 1 }, { VK_A, VK_LEFT, 0, -1 } };
		for (int[] move : moves) {
			// Each direction is tried with both of its keys, so eight one-cell moves in all take
			// energy from 100 to 92.
			for (int k = 0; k < 2; k++) {
				int target = cell(move[2], move[3]);
				Dungeon.map[target] = ' ';
				press(move[k]);
				assertEquals(target, Dungeon.playerPos);
			}
		}
		assertEquals(92, Dungeon.energy);

		int pos = Dungeon.playerPos;
		lay("#");
		press(VK_W);
		assertEquals(pos, Dungeon.playerPos);
		// A move into a wall still costs one energy even though the player stays put.
		assertEquals(91, Dungeon.energy);

		Dungeon.energy = 0;
		lay(" ");
		press(VK_W);
		assertEquals(pos, Dungeon.playerPos);
		assertEquals(0, Dungeon.energy);
	}

	@Test
	@Order(4)
	void turningRotatesTheStepsAndFacing() throws Exception {
		start();
		int x = Dungeon.stepX, y = Dungeon.stepY, f = Dungeon.facing;
		for (int[] turn : new int[][] { { VK_Q, VK_E }, { VK_HOME, VK_PAGE_UP } }) {
			press(turn[0]);
			// Turning left maps the step (x, y) to (-y, x) and the facing to f - 1 masked to 0..3,
			// so facing 0 becomes 3.
			assertArrayEquals(new int[] { -y, x, f - 1 & 3 }, new int[] { Dungeon.stepX, Dungeon.stepY, Dungeon.facing });
			press(turn[1]);
			assertArrayEquals(new int[] { x, y, f }, new int[] { Dungeon.stepX, Dungeon.stepY, Dungeon.facing });
		}
		press(VK_E);
		assertArrayEquals(new int[] { y, -x, f + 1 & 3 }, new int[] { Dungeon.stepX, Dungeon.stepY, Dungeon.facing });
	}

	@Test
	@Order(5)
	void keysAndTreasureArePickedUpWithACombo() throws Exception {
		start();
		Dungeon.energy = 100;
		Dungeon.keys = Dungeon.score = Dungeon.combo = 0;
		lay("+!!");
		press(VK_W);
		assertEquals(1, Dungeon.keys);
		press(VK_W);
		assertEquals(1, Dungeon.score);
		press(VK_W);
		// The second treasure in a row scores 2, so the total is 1 + 2 = 3.
		assertEquals(1 + 2, Dungeon.score);
		assertEquals(' ', Dungeon.map[cell(0, 0)]);
	}

	@Test
	@Order(6)
	void aDoorOpensOnlyWithAKeyAndThePlayerStays() throws Exception {
		start();
		Dungeon.energy = 100;
		Dungeon.keys = 0;
		int pos = Dungeon.playerPos;
		lay("-");
		press(VK_W);
		assertEquals("-", row(1));
		Dungeon.keys = 1;
		lay("|");
		press(VK_W);
		assertEquals(" ", row(1));
		assertEquals(0, Dungeon.keys);
		assertEquals(pos, Dungeon.playerPos);
	}

	@Test
	@Order(7)
	void blocksArePushedAndFillPitsThatGiveEnergy() throws Exception {
		start();
		Dungeon.energy = 100;
		int pos = Dungeon.playerPos;
		lay("o O");
		press(VK_W);
		assertEquals(pos + Dungeon.stepX, Dungeon.playerPos);
		assertEquals("oO", row(2));
		press(VK_W);
		// Pushing the block into the heavy block turns the cell ahead into a single combined cell.
		assertEquals("Ö", row(1));
		Dungeon.energy = 100;
		press(VK_W);
		// Stepping onto that cell costs the usual one energy and gives 80, so 100 becomes 179.
		assertEquals(100 - 1 + 80, Dungeon.energy);
		assertEquals('O', Dungeon.map[cell(0, 0)]);
		int stand = Dungeon.playerPos;
		lay("O");
		press(VK_W);
		assertEquals(stand, Dungeon.playerPos);
	}

	/** With the given energy and cells ahead, presses the key and checks the cells and energy after. */
	static void act(int energy, String cells, int key, String cellsAfter, int energyAfter) {
		Dungeon.energy = energy;
		lay(cells);
		press(key);
		assertEquals(cellsAfter, row(cells.length()));
		assertEquals(energyAfter, Dungeon.energy);
	}

	@Test
	@Order(8)
	void pullingABlockCostsTenEnergy() throws Exception {
		start();
		act(10, " o", VK_P, "o ", 0);
		// Nine energy is one short of the pull's cost of ten, so the cells and energy stay
		// unchanged.
		act(9, " o", VK_P, " o", 9);
	}

	@Test
	@Order(9)
	void breakingNeedsMoreThanThirtyEnergy() throws Exception {
		start();
		act(31, "-", VK_B, " ", 1);
		// Breaking needs more than 30: 31 is enough and leaves 1, while 30 changes nothing.
		act(30, "o", VK_B, "o", 30);
	}

	/** The brightest of several frames, read from the game's pixel buffer. */
	static long brightness() throws Exception {
		Thread.sleep(100);
		long brightest = 0;
		for (int i = 0; i < 20; i++) {
			long sum = 0;
			// Adds the green byte of each pixel; taking the highest of 20 samples 7 ms apart makes
			// one dark frame unable to sway the result.
			for (int pixel : Dungeon.buffer) sum += pixel >> 8 & 0xff;
			brightest = Math.max(brightest, sum);
			Thread.sleep(7);
		}
		return brightest;
	}

	@Test
	@Order(10)
	void theViewIsDrawnAndDarkensWithLowEnergy() throws Exception {
		start();
		Dungeon.energy = 200;
		long bright = brightness();
		assertTrue(bright > 0);
		Dungeon.energy = 20;
		assertTrue(brightness() < bright);
	}

	static boolean lit(BufferedImage shot, int fromRow, int toRow) {
		for (int y = fromRow; y < toRow; y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				// Alpha is masked off, so any pixel with a nonzero color counts as lit.
				if ((shot.getRGB(x, y) & 0xffffff) != 0) return true;
			}
		}
		return false;
	}

	@Test
	@Order(11)
	void theStatusLineAndGameOverAreShown() throws Exception {
		start();
		// At 0 energy the view is black, so whatever is lit is text; after 4 seconds the title is gone.
		Dungeon.energy = 0;
		// Sleeps until 4.5 s after launch, and at least 200 ms, so the title has gone and the
		// energy change has been drawn.
		Thread.sleep(Math.max(200, started + 4500 - System.currentTimeMillis()));
		BufferedImage shot = robot.createScreenCapture(new Rectangle(frame.getLocationOnScreen(), frame.getSize()));
		// Rows 60 to 100 and 225 to 240 must hold text, while the band from 110 to 220 between
		// them stays black.
		assertTrue(lit(shot, 60, 100));
		assertTrue(lit(shot, 225, 240));
		assertFalse(lit(shot, 110, 220));
	}
}
