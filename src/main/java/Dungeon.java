/*
 * Builds a 256 by 256 cell dungeon from seeded random numbers, then shows it in first person at
 * 320 by 240, full screen or in a window. main fills the map and the procedural textures, then
 * loops forever. Each frame it copies the player's view state under the window's lock, paints
 * cells back to front into the shared pixel buffer through drawWallSlice and drawFloorSlice, and
 * copies the result to the screen with a text overlay. processEvent runs on the event thread and
 * changes the map, position, energy, keys and score in place, and the loop reads those same static
 * fields.
 */
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JFrame;

public class Dungeon extends JFrame {
	/**
	 * Cells are indexed as x + y*256 and every lookup masks with 0xffff, so offsets wrap inside
	 * the 65536-cell map; the start is x=127, y=128.
	 */
	public static int playerPos = 128 * 256 + 127;

	/**
	 * stepX is the map offset of one cell forward, stepY of one cell to the right; the start faces
	 * +256 (next row) with right at -1.
	 */
	public static int facing = 3;
	public static int stepX = 1 * 256;
	public static int stepY = -1;

	// Map cells: '#' wall, ' ' floor, '+' key, '!' treasure, 'o' movable block,
	// 'O' pit, 'Ö' filled pit, '-' and '|' doors, 'X' door candidate during generation
	public static char[] map = new char[65536];
	/**
	 * Row-major ARGB pixels, 320 per row, read by the MemoryImageSource in main.
	 */
	public static int[] buffer = new int[320 * 240];

	public static int keys = 0;
	/**
	 * Spent by moves and actions; it also sets scene brightness in both slice drawers, so at 0 the
	 * view goes dark.
	 */
	public static int energy = 200;
	public static int score = 0;
	public static int combo = 0;

	/**
	 * Synchronized on the window, the same monitor the render loop takes to copy the view state,
	 * so a turn is never seen half applied.
	 */
	public final synchronized void processEvent(AWTEvent e) {
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			int key = ((KeyEvent) e).getKeyCode();
			if (key == KeyEvent.VK_ESCAPE) System.exit(0);

			int step = 0;

			// P pulls a block: when the cell ahead is floor and the next one holds 'o', the block
			// moves one cell toward the player for 10 energy.
			if (key == KeyEvent.VK_P && map[playerPos + stepX & 0xffff] == ' ' && map[playerPos + stepX + stepX & 0xffff] == 'o' && energy >= 10) {
				energy -= 10;
				map[playerPos + stepX & 0xffff] = 'o';
				map[playerPos + stepX + stepX & 0xffff] = ' ';
			}
			// B clears a door or block directly ahead; it needs more than 30 energy, while P needs
			// only 10.
			if (key == KeyEvent.VK_B && (map[playerPos + stepX & 0xffff] == '-' || map[playerPos + stepX & 0xffff] == '|' || map[playerPos + stepX & 0xffff] == 'o') && energy > 30) {
				energy -= 30;
				map[playerPos + stepX & 0xffff] = ' ';
			}

			if (key == KeyEvent.VK_UP || key == KeyEvent.VK_W) step = stepX;
			if (key == KeyEvent.VK_DOWN || key == KeyEvent.VK_S) step = -stepX;
			if (key == KeyEvent.VK_RIGHT || key == KeyEvent.VK_D) step = stepY;
			if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_A) step = -stepY;

			// Energy drops by one for any move key even when the move is blocked by a wall.
			if (step != 0 && energy > 0) {
				char c = map[playerPos + step & 0xffff];

				energy--;
				if (c == '+') {
					keys++;
					map[playerPos + step & 0xffff] = ' ';
					playerPos += step;
				}
				if (c == '!') {
					// combo only grows here, so the nth treasure adds n: three treasures give
					// 1+2+3 = 6.
					combo++;
					score += combo;
					map[playerPos + step & 0xffff] = ' ';
					playerPos += step;
				}
				// A filled pit gives 80 energy and turns back into an open pit 'O' under the
				// player.
				if (c == 'Ö') {
					energy += 80;
					map[playerPos + step & 0xffff] = 'O';
					playerPos += step;
				}
				// A door opens for one key but the player stays put; the next step walks through.
				if ((c == '|' || c == '-') && keys > 0) {
					keys--;
					map[playerPos + step & 0xffff] = ' ';
				}
				if (c == ' ') playerPos += step;
				// Pushing needs floor behind the block; otherwise the else branch lets it fill a
				// pit, and any other cell stops both block and player.
				if (c == 'o' && map[playerPos + step + step & 0xffff] == ' ') {
					map[playerPos + step & 0xffff] = ' ';
					map[playerPos + step + step & 0xffff] = 'o';
					playerPos += step;
				}
				else if (c == 'o' && (map[playerPos + step + step & 0xffff] == 'O' || map[playerPos + step + step & 0xffff] == 'Ö')) {
					map[playerPos + step & 0xffff] = ' ';
					map[playerPos + step + step & 0xffff] = 'Ö';
					playerPos += step;
				}
			}

			if (key == KeyEvent.VK_HOME || key == KeyEvent.VK_Q) {
				// Turning left rotates the step pair: from forward +256, right -1 it becomes
				// forward +1, right +256; E applies the inverse.
				facing = facing - 1 & 3;

				int xx = stepX;
				stepX = -stepY;
				stepY = xx;
			}
			if (key == KeyEvent.VK_PAGE_UP || key == KeyEvent.VK_E) {
				facing = facing + 1 & 3;

				int xx = stepX;
				stepX = stepY;
				stepY = -xx;
			}
		}

		super.processEvent(e);
	}

	public static void main(String[] args) throws Exception {
		// A fixed seed gives the same map on every run.
		Random random = new Random(98393939322L);

		Arrays.fill(map, '#');

		// Tries a million rooms of 1 to 5 cells per side and keeps only those that pass both tests
		// below.
		for (int i = 0; i < 1000000; i++) {
			int dw = random.nextInt(5);
			int dh = random.nextInt(5);

			// Room origins lie in 2..253-dw, so the two-cell margin scanned below stays within
			// 0..255 and never wraps.
			int roomX = random.nextInt(256 - dw - 4) + 2;
			int roomY = random.nextInt(256 - dh - 4) + 2;

			boolean collision = false;
			// Rejects a room if any floor cell lies within one cell of it; item cells are not ' '
			// and so do not count.
			for (int x = roomX - 1; x <= roomX + dw + 1; x++) {
				for (int y = roomY - 1; y <= roomY + dh + 1; y++) {
					if (map[x + y * 256] == ' ') collision = true;
				}
			}
			if (collision) continue;

			// After the first rooms, a new room must lie close to an existing one
			boolean nc = i > 5;
			// The collision test already cleared a one-cell margin, so floor found here is exactly
			// two cells out, leaving a single wall cell between rooms.
			for (int x = roomX - 2; x <= roomX + dw + 2; x++) {
				for (int y = roomY - 2; y <= roomY + dh + 2; y++) {
					if (map[x + y * 256] == ' ') nc = false;
				}
			}
			if (nc) continue;

			for (int x = roomX; x <= roomX + dw; x++) {
				for (int y = roomY; y <= roomY + dh; y++) {
					// Each new cell has a 1 in 20 chance each of key, treasure, block or pit, and
					// is floor otherwise.
					int kind = random.nextInt(20);
					map[x + y * 256] = ' ';
					if (kind == 0) map[x + y * 256] = '+';
					if (kind == 1) map[x + y * 256] = '!';
					if (kind == 2) map[x + y * 256] = 'o';
					if (kind == 3) map[x + y * 256] = 'O';
				}
			}
		}

		// Marks random wall cells as door candidates 'X'.
		for (int i = 0; i < 50000; i++) {
			int x = random.nextInt(252) + 2;
			int y = random.nextInt(252) + 2;

			if (map[x + y * 256] == '#') {
				boolean a = map[x - 1 + y * 256] == '#';
				boolean b = map[x + 1 + y * 256] == '#';
				boolean c = map[x + (y - 1) * 256] == '#';
				boolean d = map[x + (y + 1) * 256] == '#';

				// True when the walls lie on one axis and the open cells on the other, as for a
				// one-cell wall between two rooms.
				if (a == b && c == d && a != d) map[x + y * 256] = 'X';
			}
		}

		// Each candidate is checked again because marking neighbours 'X' made them count as open;
		// a candidate that still fits becomes a door half the time, and every other candidate
		// becomes floor.
		for (int x = 1; x < 255; x++) {
			for (int y = 1; y < 255; y++) {
				if (map[x + y * 256] == 'X') {
					boolean a = map[x - 1 + y * 256] == '#';
					boolean b = map[x + 1 + y * 256] == '#';
					boolean c = map[x + (y - 1) * 256] == '#';
					boolean d = map[x + (y + 1) * 256] == '#';
					if (a == b && c == d && a != d && random.nextInt(2) == 0) {
						// Walls above and below mean the passage runs left to right.
						if (c) map[x + y * 256] = '-';
						else map[x + y * 256] = '|';
					}
					else {
						map[x + y * 256] = ' ';
					}
				}
			}
		}

		Dungeon dungeon = new Dungeon();
		dungeon.enableEvents(AWTEvent.KEY_EVENT_MASK);

		// Animated mode lets newPixels push each frame's buffer into img.
		MemoryImageSource src = new MemoryImageSource(320, 240, buffer, 0, 320);
		src.setAnimated(true);

		Image img = dungeon.createImage(src);
		dungeon.setUndecorated(true);
		// With no arguments the window takes the screen at 320 by 240; any argument gives a 320 by
		// 300 window.
		if (args.length == 0) {
			GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			device.setFullScreenWindow(dungeon);
			device.setDisplayMode(new DisplayMode(320, 240, 16, 60));
		}
		else {
			dungeon.setSize(320, 300);
			dungeon.setVisible(true);
		}

		// Slots: 0 wall, 1 floor, 2 ceiling, 3 block, 4 key, 5 treasure, 6 door, 10 to 19 pit, 20
		// to 29 filled pit; other slots stay zero.
		int[][] textures = new int[30][64 * 64];

		// This generator also picks the flickering pit layers each frame.
		Random r = new Random(99981298223L);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				int col = r.nextInt(64) + 138 - 32;
				int shade = r.nextInt(8) + 1;
				textures[1][x + y * 64] = 0xff000000 | (col / shade) << 16 | col << 8 | (col / shade);
				textures[2][x + y * 64] = 0xff000000 | col << 16 | col << 8 | col;
				int xd = x - 32;
				int yd = y - 32 - 15;
				int dd = xd * xd + yd * yd;
				int c = (255 - (int) (Math.sqrt((xd - 6) * (xd - 6) + (yd + 6) * (yd + 6)) * 7 + r.nextInt(24)));
				if (c < 0) c = 0;
				int cc = 255 - r.nextInt(256) * r.nextInt(256) / 256;
				// Alpha is opaque only inside a radius-16 disk around (32, 47), so the block shows
				// as a round sprite.
				textures[3][x + y * 64] = ((dd + cc / 16 < 256) ? 255 : 0) << 24 | (c) << 16 | (c * cc / 256) << 8 | (c * cc / 256);

				for (int i = 0; i < 10; i++) {
					c = r.nextInt(256);
					// About one texel in 14 is opaque, giving sparse specks that each drawn pit
					// layer shows.
					textures[10 + i][x + y * 64] = ((r.nextInt(14) == 0) ? 255 : 0) << 24 | (c / 2 + 128) << 16 | (c / 2 + 128) << 8 | (c / 2 + 128);
					textures[20 + i][x + y * 64] = ((r.nextInt(14) == 0) ? 255 : 0) << 24 | 255 << 16 | (c) << 8 | (c);
				}

				// Key sprite: three rows of bit patterns
				if ((y >= 60 && y < 63) && x >= 28 && x < 36) {
					c = r.nextInt(32) + 196 - (y - 60) * 24;
					int f = 224;
					if (y == 61) f = 191;
					if (y == 62) f = 229;
					// Bit (x - 28) of each row's mask decides whether that texel is opaque.
					f >>= x - 28;
					boolean pixel = (f & 1) != 0;
					textures[4][x + y * 64] = (pixel ? 255 : 0) << 24 | (c) << 16 | (c) << 8 | (c * c / 256);
				}
				else {
					textures[4][x + y * 64] = 0;
				}

				int d = ((xd > 0) ? 64 : 0) + ((yd - 8 - 4 + Math.abs(xd) / 4 < 0) ? 64 : 0) + 127;
				int rr = Math.abs(xd) + Math.abs(yd - 8);
				textures[5][x + y * 64] = ((rr < 16 && yd - 8 - 4 + Math.abs(xd) / 4 - 5 < 0) ? 255 : 0) << 24 | (d * d / 256) << 16 | (d * d / 256) << 8 | (d);

				cc = col;
				// Lightens the top row and one column of each 16-row brick course and darkens the
				// opposite edges, with columns offset per course.
				if (((y % 16) == 0) || ((x + ((y / 16) * 16) + 8) % 32) == 0) {
					cc += 64;
				}
				if (((y % 16) == 15) || ((x + ((y / 16) * 16) + 8) % 32) == 31) {
					cc -= 64;
				}
				int ccc = cc;

				// The chance of a dark speck is 4 in (64 - y), about 1 in 16 at the top and
				// certain at row 60.
				if ((r.nextInt(64 - y)) < 4) cc /= 8;
				textures[0][x + y * 64] = 0xff000000 | cc << 16 | ccc << 8 | cc;

				col = col / 2 + 80;
				// Each eighth column is darker, giving vertical planks.
				if ((x + 1) % 8 == 0) col -= 64;
				if (r.nextInt(10) == 0) col -= 16;
				int r1 = col;
				int g1 = col * 3 / 5;
				int b1 = col * 2 / 5;
				textures[6][x + y * 64] = 0xff000000 | r1 << 16 | g1 << 8 | b1;
			}
		}

		// Frames are composed off screen and copied to the window in one drawImage.
		BufferedImage screenBuffer = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics screenGraphics = screenBuffer.getGraphics();
		Graphics windowGraphics = dungeon.getGraphics();
		dungeon.requestFocus();
		long startTime = System.currentTimeMillis();
		while (true) {
			Arrays.fill(buffer, 0xff000000);
			// The player state is copied once per frame, so key events arriving during drawing
			// cannot change the view halfway through. The copy holds the lock that processEvent
			// holds, so it never takes a turn half done.
			int xp, f, xxStep, yyStep;
			synchronized (dungeon) {
				xp = playerPos;
				f = facing;
				xxStep = stepX;
				yyStep = stepY;
			}

			// Render back to front, six cells deep
			for (int d = 5; d >= 0; d--) {
				// Parity of position and facing mirrors floor and ceiling textures on alternate
				// cells, so they appear to move as the player steps.
				boolean oddDepth = (xp + xp / 256 + f & 1) == 0;
				// The floor strip at x 0.667 lands on the rows where walls end, 80 + 2/3 of their
				// height; the ceiling at -0.333 meets their tops.
				drawFloorSlice(textures[1], 0.6666666f, d + 1 + -1 / 8.0f, 0.6666666f, d + 0 + -1 / 8.0f, 0, oddDepth, -16);
				drawFloorSlice(textures[2], -0.3333333f, d + 0 + -1 / 8.0f, -0.3333333f, d + 1 + -1 / 8.0f, 0, oddDepth, -16);

				// xx runs 0, 1, -1, 2, -2 as y rises, so counting y down paints the outer columns
				// first and the centre column last.
				for (int y = d * 2 + 2; y >= 0; y--) {
					int xx = (y + 1) / 2;
					if (y % 2 == 0) xx = -xx;
					// Reads the cell d steps forward and xx steps right of the copied position.
					char c = map[xp + xxStep * d + xx * yyStep & 0xffff];

					boolean odd = (xp + xp / 256 + f + xx + d & 1) == 0;
					if (c == '#') {
						// A wall cell draws its left side, right side and front face; a side whose
						// projection runs right to left draws nothing, which hides the faces
						// turned away.
						drawWallSlice(textures[0], xx - 0.5f, d + 1 + -1 / 8.0f, xx - 0.5f, d + 0 + -1 / 8.0f, !odd, -16);
						drawWallSlice(textures[0], xx + 0.5f, d + 0 + -1 / 8.0f, xx + 0.5f, d + 1 + -1 / 8.0f, !odd, -16);
						drawWallSlice(textures[0], xx - 0.5f, d + 0 + -1 / 8.0f, xx + 0.5f, d + 0 + -1 / 8.0f, odd, 0);
					}
					if (c == '+') {
						drawWallSlice(textures[4], xx - 0.5f, d + 0.5f + -1 / 8.0f, xx + 0.5f, d + 0.5f + -1 / 8.0f, odd, 0);
					}
					if (c == '!') {
						drawWallSlice(textures[5], xx - 0.5f, d + 0.25f + -1 / 8.0f, xx + 0.5f, d + 0.25f + -1 / 8.0f, odd, 0);
					}
					if (c == 'O') {
						// Four layers at quarter depths with random textures and flips each frame
						// make the pit flicker.
						drawWallSlice(textures[10 + r.nextInt(10)], xx - 0.5f, d + 0 + -1 / 8.0f, xx + 0.5f, d + 0 + -1 / 8.0f, r.nextBoolean(), 0);
						drawWallSlice(textures[10 + r.nextInt(10)], xx - 0.5f, d + 0.25f + -1 / 8.0f, xx + 0.5f, d + 0.25f + -1 / 8.0f, r.nextBoolean(), 0);
						drawWallSlice(textures[10 + r.nextInt(10)], xx - 0.5f, d + 0.5f + -1 / 8.0f, xx + 0.5f, d + 0.5f + -1 / 8.0f, r.nextBoolean(), 0);
						drawWallSlice(textures[10 + r.nextInt(10)], xx - 0.5f, d + 0.75f + -1 / 8.0f, xx + 0.5f, d + 0.75f + -1 / 8.0f, r.nextBoolean(), 0);
					}
					if (c == 'Ö') {
						drawWallSlice(textures[20 + r.nextInt(10)], xx - 0.5f, d + 0 + -1 / 8.0f, xx + 0.5f, d + 0 + -1 / 8.0f, r.nextBoolean(), 0);
						drawWallSlice(textures[20 + r.nextInt(10)], xx - 0.5f, d + 0.25f + -1 / 8.0f, xx + 0.5f, d + 0.25f + -1 / 8.0f, r.nextBoolean(), 0);
						drawWallSlice(textures[20 + r.nextInt(10)], xx - 0.5f, d + 0.5f + -1 / 8.0f, xx + 0.5f, d + 0.5f + -1 / 8.0f, r.nextBoolean(), 0);
						drawWallSlice(textures[20 + r.nextInt(10)], xx - 0.5f, d + 0.75f + -1 / 8.0f, xx + 0.5f, d + 0.75f + -1 / 8.0f, r.nextBoolean(), 0);
					}
					if (c == 'o') {
						drawWallSlice(textures[3], xx - 0.5f, d + 0.25f + -1 / 8.0f, xx + 0.5f, d + 0.25f + -1 / 8.0f, odd, 0);
					}
					if (c == '-' || c == '|') {
						// Facing and door type choose between two thin side panels and one face
						// set a quarter cell deep.
						if ((f + (c == '-' ? 1 : 0) & 1) == 0) {
							drawWallSlice(textures[6], xx - 0.25f, d + 1 + -1 / 8.0f, xx - 0.25f, d + 0 + -1 / 8.0f, !odd, -16);
							drawWallSlice(textures[6], xx + 0.25f, d + 0 + -1 / 8.0f, xx + 0.25f, d + 1 + -1 / 8.0f, !odd, -16);
						}
						else {
							drawWallSlice(textures[6], xx - 0.5f, d + 0.25f + -1 / 8.0f, xx + 0.5f, d + 0.25f + -1 / 8.0f, odd, 0);
						}
					}
				}
			}
			src.newPixels();
			screenGraphics.drawImage(img, 0, 0, null);

			// Whole seconds since start; the title shows while this is under 4.
			int dt = (int) (System.currentTimeMillis() - startTime) / 1000;

			// Draw the text twice: a black shadow, then white one pixel higher
			screenGraphics.setColor(Color.BLACK);
			for (int j = 0; j <= 1; j++) {
				if (dt < 4 || energy == 0) {
					screenGraphics.setFont(new Font("SansSerif", Font.PLAIN, 40));

					String s = "Dungeon4k";
					if (energy == 0) s = "GAME OVER";
					screenGraphics.drawString(s, 160 - screenGraphics.getFontMetrics().stringWidth(s) / 2, 100 - j);
				}

				screenGraphics.setFont(new Font("SansSerif", Font.PLAIN, 10));
				screenGraphics.drawString("Energy: " + energy + ", Keys: " + keys + ", Score: " + score, 2, 240 - 4 - j);

				screenGraphics.setColor(Color.WHITE);
			}

			windowGraphics.drawImage(screenBuffer, 0, 0, null);

			Thread.sleep(10);
		}
	}

	// Projects a textured vertical quad between two view-space points, column by column,
	// skipping transparent texels
	private static void drawWallSlice(int[] textures, float xa, float za, float xb, float zb, boolean xFlip, int b) {
		float txa = 0;
		float txb = 64;

		// Faces entirely behind the near plane at z 0.01 are dropped; a face crossing it is
		// clipped there with its texture coordinate interpolated to match.
		if (za < 0.01f && zb < 0.01f) return;
		if (za < 0.01f) {
			txa = txb + (txa - txb) * (0.01f - zb) / (zb - za);
			za = 0.01f;
		}
		if (zb < 0.01f) {
			txb = txa + (txb - txa) * (0.01f - za) / (zb - za);
			zb = 0.01f;
		}

		// 160 is the focal length: a face at depth 1 projects 160 pixels tall and screen column =
		// 160 + 160*x/z.
		int swa = (int) ((1 / za) * 160);
		int swb = (int) ((1 / zb) * 160);
		int xFrom = (int) ((xa / za) * 160 + 160);
		int xTo = (int) ((xb / zb) * 160 + 160);

		int xStart = 0;
		int xEnd = xTo - xFrom;

		// 1/z varies linearly across the screen, so magic below recovers each column's depth.
		float zza = 1 / za;
		float zzb = 1 / zb;
		float zza2 = txa * zzb;
		float zzb2 = txb * zzb;

		if (xFrom < 0) {
			xStart -= xFrom;
		}
		if (xTo > 320) {
			xEnd += 320 - xTo;
		}

		// Brightness reaches its 200 cap at 100 energy; side faces pass b = -16 to look darker.
		float bright = energy * 2;
		if (bright > 200) bright = 200;

		for (int x = xStart; x < xEnd; x++) {
			float magic = 1 / (zza + (zzb - zza) * x / (xTo - xFrom));
			// Light falls with depth: at z 1 and full energy c is 200, at z 2 about 87.
			int c = (int) (Math.pow(magic, -1.2) * bright);
			c += b;
			if (c < 0) c = 0;
			if (c > 255) c = 255;
			int xT = (int) (zza2 + (zzb2 - zza2) * x / (xTo - xFrom) * magic);
			if (xFlip) xT = 63 - xT;
			int semiHeight = swa + (x * (swb - swa) / (xTo - xFrom));

			// The horizon is row 80; a wall starts a third of its height above it and extends its
			// full height.
			int yFrom = 80 - (semiHeight + 1) / 3;
			int yTo = semiHeight;

			int yStart = 0;
			int yEnd = yTo;

			if (yFrom < 0) {
				yStart -= yFrom;
			}
			if (yFrom + yTo > 240) {
				yEnd += 240 - (yFrom + yTo);
			}

			int index = (x + xFrom) + (yStart + yFrom) * 320;
			for (int y = yStart; y < yEnd; y++) {
				// Maps the wall's rows onto 64 texture rows at texel centres: with height 128, row
				// 2 reads texel 1.
				int yT = (((y << 6) + 32) / semiHeight) & 63;

				int color = textures[(xT & 63) | (yT << 6)];
				// Texels with zero alpha leave the pixel behind unchanged, which lets sprites show
				// what was drawn earlier.
				if (((color >> 24) & 0xff) > 0) {
					int red = ((color >> 16) & 0xff) * c / 255;
					int green = ((color >> 8) & 0xff) * c / 255;
					int blue = ((color >> 0) & 0xff) * c / 255;

					buffer[index] = 0xff000000 | (red << 16) | (green << 8) | blue;
				}
				index += 320;
			}
		}
	}

	// Projects a textured horizontal quad (floor or ceiling), row by row
	private static void drawFloorSlice(int[] textures, float xa, float za, float xb, float zb, int dist, boolean flip, int b) {
		float txa = 0;
		float txb = 64;

		if (za < 0.01f) {
			txa = txb + (txa - txb) * (0.01f - zb) / (zb - za);
			za = 0.01f;
		}
		if (zb < 0.01f) {
			txb = txa + (txb - txa) * (0.01f - za) / (zb - za);
			zb = 0.01f;
		}

		int swa = (int) ((1 / za) * 160);
		int swb = (int) ((1 / zb) * 160);
		// Here the projected coordinate selects screen rows, with the horizon at 80, and the inner
		// loop runs along the row.
		int xFrom = (int) ((xa / za) * 160 + 80);
		int xTo = (int) ((xb / zb) * 160 + 80);

		int xStart = 0;
		int xEnd = xTo - xFrom;

		float zza = 1 / za;
		float zzb = 1 / zb;
		float zza2 = txa * zzb;
		float zzb2 = txb * zzb;

		if (xFrom < 0) {
			xStart -= xFrom;
		}
		// Rows are clamped to 0..239 and columns below to 0..319; both loops include their end
		// value.
		if (xTo > 240 - 1) {
			xEnd += 240 - 1 - xTo;
		}

		float bright = energy * 2;
		if (bright > 200) bright = 200;

		for (int x = xStart; x <= xEnd; x++) {
			float magic = 1 / (zza + (zzb - zza) * x / (xTo - xFrom));
			int xT = (int) (zza2 + (zzb2 - zza2) * x / (xTo - xFrom) * magic);
			if (flip) xT = 63 - xT;
			int semiHeight = (swa + (x * (swb - swa) / (xTo - xFrom)));
			// A cell at depth z spans 160/z columns, so a strip 16 times wider covers 16 cells and
			// the texture repeats once per cell.
			semiHeight *= 16;

			// With dist 0 the strip is centred on column 160.
			int yFrom = 160 - (semiHeight + 1) / 2 + semiHeight * dist;
			int yTo = semiHeight;

			int yStart = 0;
			int yEnd = yTo;

			if (yFrom < 0) {
				yStart -= yFrom;
			}
			if (yFrom + yTo > 320 - 1) {
				yEnd += 320 - 1 - (yFrom + yTo);
			}

			// Consecutive pixels of one row, so index advances by one.
			int index = yStart + yFrom + (x + xFrom) * 320;

			int c = (int) (Math.pow(magic, -1.2) * bright);
			c += b;
			if (c < 0) c = 0;
			if (c > 255) c = 255;
			for (int y = yStart; y <= yEnd; y++) {
				// Multiplying y by 64*16 against the 16-times height gives 64 texels per cell
				// width.
				int yT = (((y << 6 << 4) / semiHeight) & 63);

				int color = textures[(xT & 63) | (yT << 6)];
				int red = ((color >> 16) & 0xff) * c / 255;
				int green = ((color >> 8) & 0xff) * c / 255;
				int blue = ((color >> 0) & 0xff) * c / 255;

				buffer[index++] = 0xff000000 | (red << 16) | (green << 8) | blue;
			}
		}
	}
}
