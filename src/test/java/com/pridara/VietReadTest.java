/*
 * Drives the VietRead MIDlet through MicroEmulator from the JUnit thread and checks three things:
 * what the emulated display shows, what state the reader canvas holds, and what bookmark file the
 * app writes. setUp copies the config into a fresh temporary folder and boots the app, and tests
 * that need a restart call start() again. Each input helper (commands, menu picks, key presses)
 * ends with settle(), so assertions run only after the event thread has drained what the input
 * queued. Screen checks reduce pixels to dark or light, then compare them with earlier page
 * snapshots or with the config's digit glyphs.
 */
package com.pridara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import unnamed.ReaderCanvas;

/**
 * Runs VietRead in MicroEmulator's headless host, one fresh start a test, with the phone's file
 * folder in a temporary folder.
 */
public class VietReadTest {
	/**
	 * Relative to the working directory; each test gets its own copy, and percentShown and the
	 * start-screen test also read this file directly.
	 */
	private static final Path CONFIG = Paths.get("phone", "VietRead.cfg");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private VietRead app;
	private ReaderCanvas reader;

	@Before
	public void setUp() throws Exception {
		// The copy must exist before start(), since the app loads its config while starting; the
		// missing-config test deletes or replaces this copy and restarts.
		Files.copy(CONFIG, folder.getRoot().toPath().resolve("VietRead.cfg"));
		start();
	}

	private void start() throws Exception {
		System.setProperty("phone.folder", folder.getRoot().getPath());
		// A phone starts the app in a fresh VM; here the static fields outlive the last test.
		ReaderCanvas.state = 0;
		ReaderCanvas.keyBusy = false;
		ReaderCanvas.keyDownTime = 0L;
		// Loading with the system class loader makes ReaderCanvas here the same class the app
		// runs, so the static resets above and the state assertions reach the app's own fields.
		Headless.main(new String[] { "--appclassloader", "system", "com.pridara.VietRead" });
		app = (VietRead) MIDletBridge.getCurrentMIDlet();
		reader = app.reader;
		settle();
	}

	/** Waits until the emulator's event thread has run what the last steps queued (ended apps: none). */
	private void settle() throws InterruptedException {
		// Four rounds, because a queued runnable may itself queue more work; each round waits for
		// a marker placed behind everything queued so far.
		for (int i = 0; i < 4; i++) {
			final CountDownLatch done = new CountDownLatch(1);
			app.display.callSerially(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			// After two seconds with no marker run, it gives up quietly instead of failing, so
			// tests can go on after the app has ended.
			if (!done.await(2, TimeUnit.SECONDS))
				return;
		}
	}

	/**
	 * Runs the command on the emulator's event thread: from the test thread, its command changes
	 * could race the event thread's own rebuild of the menu.
	 */
	private void command(final Command c) throws InterruptedException {
		// Captured before queueing, so the command is sent with the screen shown at call time, not
		// whatever the event thread shows later.
		final Displayable current = app.display.getCurrent();
		app.display.callSerially(new Runnable() {
			public void run() {
				app.commandAction(c, current);
			}
		});
		settle();
	}

	/** A sub screen's command, matched by its label as VietRead does. */
	private void command(String label) throws InterruptedException {
		command(new Command(label, Command.SCREEN, 1));
	}

	/** Chooses a command from the emulator's own menu behind the left soft key. */
	private void menu(Command c) throws InterruptedException {
		// CMD_MENU opens the emulator's list of commands that have no soft key of their own.
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
		settle();
		List menu = (List) app.display.getCurrent();
		// Every entry whose label matches is selected; if none matches, SELECT_COMMAND fires on
		// whatever entry was already selected.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getString(i).equals(c.getLabel()))
				menu.setSelectedIndex(i, true);
		display().commandAction(List.SELECT_COMMAND, menu);
		settle();
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private void press(int gameAction) throws InterruptedException {
		// getKeyCode maps the game action to the device's key code, so the tests don't depend on
		// the keypad layout.
		display().keyPressed(reader.getKeyCode(gameAction));
		settle();
	}

	private void release(int gameAction) throws InterruptedException {
		display().keyReleased(reader.getKeyCode(gameAction));
		settle();
	}

	private void key(int gameAction) throws InterruptedException {
		press(gameAction);
		release(gameAction);
	}

	private void open(String typed) throws InterruptedException {
		command(app.findCommand);
		((TextBox) app.display.getCurrent()).setString(typed);
		command("Tìm");
	}

	/**
	 * Writes UTF-16LE text with its BOM: count lines of three digits after one 8-character line, so
	 * 7 lines a page and 73 pages a chunk.
	 */
	private void writeLines(String name, int count) throws IOException {
		// Each character takes 2 bytes in UTF-16LE, so the heading plus its newline is 16 bytes
		// and every numbered line is 8, giving a first page of 16 + 6×8 = 64 bytes and 56 bytes a
		// page after.
		StringBuilder text = new StringBuilder("\ufeffMở đầu!\n");
		for (int i = 1; i <= count; i++)
			text.append(String.format("%03d\n", i % 1000));
		// For example, 20 lines give 2 BOM bytes + 16 + 160 = 178 bytes.
		Files.write(folder.getRoot().toPath().resolve(name), text.toString().getBytes("UTF-16LE"));
	}

	/** The canvas's pixels in the given area, as the emulator's display shows them. */
	private int[] screen(int x, int y, int width, int height) {
		// The paintable rectangle is the canvas's place inside the display image, so x and y here
		// are canvas-relative.
		Rectangle canvas = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
		Image image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, canvas.x + x, canvas.y + y, width, height);
		for (int i = 0; i < argb.length; i++)
			argb[i] = (argb[i] & 0xff) < 0x80 ? 1 : 0;
		return argb;
	}

	private int darkPixels(int x, int y, int width, int height) {
		int dark = 0;
		for (int pixel : screen(x, y, width, height))
			dark += pixel;
		return dark;
	}

	/** The 7 text lines, left of the percent. */
	private int[] page() {
		// Seven lines of 11 pixels each; the percent column starts at x 98.
		return screen(0, 0, 98, 77);
	}

	/** Reads the percent drawn down the right edge by matching the config's digit glyphs. */
	private String percentShown() throws IOException {
		// Glyphs come straight from the config file, so this check doesn't rely on the app's own
		// glyph decoding.
		byte[] cfg = Files.readAllBytes(CONFIG);
		String shown = "";
		// Cells sit 6 pixels apart from y 32; the loop reads at most four cells and stops once a
		// "%" is read.
		for (int y = 32; !shown.endsWith("%") && y < 56; y += 6) {
			int[] cell = screen(98, y, 3, 5);
			for (int glyph = 0; glyph < 11; glyph++) {
				boolean same = true;
				for (int i = 0; i < 15; i++)
					same &= cell[i] == ((cfg[3894 + glyph * 5 + i / 3] << (i % 3) & 0x80) >> 7);
				// A cell matching no glyph adds nothing, so an unreadable percent shows up as a
				// shorter string.
				if (same)
					shown += "0123456789%".charAt(glyph);
			}
		}
		return shown;
	}

	private void dismiss() throws InterruptedException {
		display().commandAction(Alert.DISMISS_COMMAND, app.display.getCurrent());
		settle();
	}

	private String alertText() {
		return ((Alert) app.display.getCurrent()).getString();
	}

	private ByteBuffer bookmarks() throws IOException {
		// The app keeps its bookmarks as VietRead.bmk in the phone folder.
		return ByteBuffer.wrap(Files.readAllBytes(folder.getRoot().toPath().resolve("VietRead.bmk")));
	}

	private String name(ByteBuffer bmk) {
		// A name is stored as an int length followed by that many bytes, and is decoded here with
		// the platform charset.
		byte[] name = new byte[bmk.getInt()];
		bmk.get(name);
		return new String(name);
	}

	private boolean ended() {
		// Once the app ends, the bridge no longer reports this MIDlet as current.
		return MIDletBridge.getCurrentMIDlet() != app;
	}

	@Test
	public void startScreenDrawsLabelsAndLoadsConfig() throws IOException {
		assertSame(reader, app.display.getCurrent());
		for (int y : new int[] { 0, 18, 28, 38, 55, 65 })
			assertTrue("label at " + y, darkPixels(0, y, 176, 10) > 0);
		assertEquals(226, reader.glyphTable.size());
		assertEquals(11, reader.digitGlyphs.size());
		byte[] cfg = Files.readAllBytes(CONFIG);
		// The 278 bytes at 3616 end exactly at 3894, where percentShown's digit glyphs begin.
		for (int i = 0; i < 278; i++)
			assertEquals(cfg[3616 + i], reader.configData[i]);
	}

	@Test
	public void missingOrWrongSizedConfigShowsItsCode() throws Exception {
		new File(folder.getRoot(), "VietRead.cfg").delete();
		start();
		assertEquals("Mã #1", alertText());

		// 3948 bytes falls short of the glyph table's end at 3894 + 11×5 = 3949.
		Files.write(folder.getRoot().toPath().resolve("VietRead.cfg"), new byte[3948]);
		start();
		assertEquals("Mã #3", alertText());
	}

	@Test
	public void openFileByNameShowsFirstPageAndPercent() throws Exception {
		writeLines("short.txt", 20);
		command(app.findCommand);
		assertEquals("Tên file", ((TextBox) app.display.getCurrent()).getTitle());
		((TextBox) app.display.getCurrent()).setString("short");
		command("Tìm");

		assertSame(reader, app.display.getCurrent());
		assertEquals("short.txt", reader.fileName);
		assertEquals(2, ReaderCanvas.state);
		for (int line = 0; line < 7; line++)
			assertTrue("line " + line, darkPixels(0, line * 11, 98, 11) > 0);
		assertEquals("0%", percentShown());
	}

	@Test
	public void fileErrorsShowTheirMessages() throws Exception {
		writeLines("short.txt", 20);
		open("short");
		// A failed lookup while a file is shown; "Thôi" then returns to the reader with the
		// earlier file still open.
		open("nope.txt");
		assertEquals("Không có file:nope.txt", alertText());
		dismiss();
		command("Thôi");
		assertSame(reader, app.display.getCurrent());
		assertEquals("short.txt", reader.fileName);

		// UTF-16LE text with no BOM gives code 25; the odd file below has a BOM but an odd byte
		// count and gives code 23.
		Files.write(folder.getRoot().toPath().resolve("nobom.txt"), "A\0B\0".getBytes("ISO-8859-1"));
		open("nobom");
		assertEquals("Mã #25", alertText());
		dismiss();
		assertEquals("Tên file", app.display.getCurrent().getTitle());

		Files.write(folder.getRoot().toPath().resolve("odd.txt"), new byte[] { (byte) 0xFF, (byte) 0xFE, 65 });
		open("odd");
		assertEquals("Mã #23", alertText());
	}

	@Test
	public void pagesForwardOnReleaseAndBack() throws Exception {
		writeLines("short.txt", 20);
		open("short");
		int[] first = page();

		// Paging happens on release: the press alone leaves the offset at 0.
		press(Canvas.DOWN);
		assertEquals(0, reader.pageOffset);
		release(Canvas.DOWN);
		// 64 is the first page's size; 64 of 178 bytes shows as 35%.
		assertEquals(64, reader.pageOffset);
		assertEquals("35%", percentShown());

		key(Canvas.UP);
		assertEquals(0, reader.pageOffset);
		assertEquals("0%", percentShown());
		assertArrayEquals(first, page());
	}

	@Test
	public void pagingOverChunkEndAndBackReturnsToSamePage() throws Exception {
		writeLines("long.txt", 1100);
		open("long");
		int[] last = null;
		// Pages forward until pageStart leaves 0, at most 100 turns; last keeps the final page
		// shown before the chunk changed.
		for (int turns = 0; reader.pageStart == 0 && turns < 100; turns++) {
			last = page();
			key(Canvas.GAME_D);
		}
		assertEquals(4096, reader.pageStart);
		assertEquals(0, reader.pageOffset);
		int[] next = page();
		assertEquals("46%", percentShown());

		// UP from the first page of a chunk reloads the previous chunk and lands on its last page.
		key(Canvas.UP);
		assertEquals(0, reader.pageStart);
		assertArrayEquals(last, page());

		key(Canvas.DOWN);
		assertEquals(4096, reader.pageStart);
		assertArrayEquals(next, page());
	}

	@Test
	public void gameBGoesBackToStartSkippingBookmark() throws Exception {
		writeLines("short.txt", 20);
		open("short");
		key(Canvas.DOWN);
		command(app.saveCommand);
		start();
		open("short");
		assertEquals(64, reader.pageOffset);

		// GAME_B returns to the file's start, even though the restored bookmark put the reader at
		// 64.
		key(Canvas.GAME_B);
		assertEquals(0, reader.pageStart);
		assertEquals(0, reader.pageOffset);
		assertEquals("0%", percentShown());
	}

	@Test
	public void savePositionRewritesOrAppendsAndIsRestored() throws Exception {
		writeLines("long.txt", 1100);
		writeLines("short.txt", 20);
		open("long");
		key(Canvas.DOWN);
		command(app.saveCommand);
		// A second save of the same file rewrites its record instead of adding one: pageStart 0
		// and offset 64 + 56 = 120.
		key(Canvas.DOWN);
		command(app.saveCommand);
		ByteBuffer bmk = bookmarks();
		assertEquals(1, bmk.getInt());
		assertEquals("long.txt", name(bmk));
		assertEquals(0, bmk.getInt());
		assertEquals(120, bmk.getInt());
		// 4 for the count, then 4 + 8 for the name "long.txt", then 4 + 4 for the two positions,
		// 24 bytes in all.
		assertEquals(24, bmk.capacity());

		start();
		open("short");
		command(app.saveCommand);
		bmk = bookmarks();
		assertEquals(2, bmk.getInt());
		assertEquals("long.txt", name(bmk));
		// Skips the first record's two position ints to reach the second name.
		bmk.position(bmk.position() + 8);
		assertEquals("short.txt", name(bmk));

		start();
		open("long");
		assertEquals(120, reader.pageOffset);
		assertEquals("1%", percentShown());
	}

	@Test
	public void recentFilesListOpensSavedPosition() throws Exception {
		writeLines("long.txt", 1100);
		writeLines("short.txt", 20);
		open("short");
		command(app.saveCommand);
		start();
		open("long");
		key(Canvas.DOWN);
		command(app.saveCommand);
		start();

		command(app.recentCommand);
		List list = (List) app.display.getCurrent();
		assertEquals(2, list.size());
		// The list follows save order, short.txt first.
		assertEquals("short.txt", list.getString(0));
		assertEquals("long.txt", list.getString(1));
		command("Thôi");
		assertSame(reader, app.display.getCurrent());

		command(app.recentCommand);
		list.setSelectedIndex(1, true);
		command(List.SELECT_COMMAND);
		assertSame(reader, app.display.getCurrent());
		assertEquals("long.txt", reader.fileName);
		assertEquals(64, reader.pageOffset);
		assertTrue(darkPixels(0, 0, 98, 77) > 0);
	}

	@Test
	public void partitionOpensShareOfFile() throws Exception {
		writeLines("long.txt", 1100);
		open("long");
		command(app.partitionCommand);
		TextBox box = (TextBox) app.display.getCurrent();
		assertEquals("Phân vùng(%)", box.getTitle());
		command("Thoát ra");
		assertSame(reader, app.display.getCurrent());

		command(app.partitionCommand);
		box.setString("50");
		command("Vào phân vùng");
		assertSame(reader, app.display.getCurrent());
		// Integer division comes first: long.txt is 2 + 16 + 1100×8 = 8818 bytes, and 8818 / 100 ×
		// 50 = 4400, shown as 49%.
		assertEquals(reader.fileLength / 100 * 50, reader.pageStart);
		assertEquals("49%", percentShown());
	}

	@Test
	public void infoShowsConfigText() throws Exception {
		writeLines("short.txt", 20);
		open("short");
		menu(app.infoCommand);
		assertSame(reader, app.display.getCurrent());
		// State 1 shows the config text, which the canvas copies into its page buffer.
		assertEquals(1, ReaderCanvas.state);
		for (int i = 0; i < 278; i++)
			assertEquals(reader.configData[i], reader.pageBuffer[i]);
		assertTrue(darkPixels(0, 0, 98, 11) > 0);
	}

	@Test
	public void lockedKeysNeedLongGameCHold() throws Exception {
		writeLines("short.txt", 20);
		open("short");
		int[] first = page();
		key(Canvas.GAME_A);
		// GAME_A locks the keys: state 3, a prompt drawn below the text, and no soft key carrying
		// a command.
		assertEquals(3, ReaderCanvas.state);
		assertTrue(darkPixels(0, 80, 176, 20) > 0);
		for (Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();)
			assertEquals(null, ((SoftButton) e.nextElement()).getCommand());

		key(Canvas.DOWN);
		press(Canvas.GAME_C);
		Thread.sleep(300);
		// A 300 ms hold leaves the lock on, and the DOWN before it didn't turn the page.
		release(Canvas.GAME_C);
		assertEquals(3, ReaderCanvas.state);

		press(Canvas.GAME_C);
		// An 1100 ms hold unlocks; the exact threshold lies somewhere between the two holds tried.
		Thread.sleep(1100);
		release(Canvas.GAME_C);
		assertEquals(2, ReaderCanvas.state);
		assertEquals(0, reader.pageOffset);
		assertArrayEquals(first, page());
	}

	@Test
	public void exitAsksToSaveWhileReading() throws Exception {
		writeLines("short.txt", 20);
		open("short");
		key(Canvas.DOWN);
		command(app.exitCommand);
		Form confirm = (Form) app.display.getCurrent();
		assertEquals("Có ghi trang này vào không?", ((StringItem) confirm.get(0)).getText());
		// "Ghi" writes the shown page as the file's bookmark and then ends the app.
		command("Ghi");
		assertTrue(ended());
		ByteBuffer bmk = bookmarks();
		assertEquals(1, bmk.getInt());
		assertEquals("short.txt", name(bmk));

		start();
		open("short");
		command(app.exitCommand);
		command("Không");
		assertTrue(ended());
	}

	@Test
	public void exitWithNoFileEndsAtOnce() throws Exception {
		// With no file open, exit ends the app without the save prompt.
		command(app.exitCommand);
		assertTrue(ended());
	}
}
