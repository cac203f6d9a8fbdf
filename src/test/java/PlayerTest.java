/*
 * Tests bob1000 from outside, with a Player as its host on the example room scene. Each test
 * drives it with synthetic AWT mouse and key events, typed command lines and direct calls, and
 * steps time with frame(). Before every test, start() clears the static bob1000.instances registry
 * and opens a fresh synchronous Player, so no test sees another test's instance. Standard output
 * and error share one buffer during each test and are restored afterwards, so the printed event,
 * status, document and help lines can be compared.
 */
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// bob1000 through the Player on the example scene
public class PlayerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Kept so that stop() can put them back; otherwise later tests and the runner would keep
	 * printing into this test's buffer.
	 */
	private PrintStream stdout = System.out, stderr = System.err;
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private Player player;
	private WF3DScene scene;

	@Before
	public void start() throws Exception
	{
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		// The registry is static, so without clearing it, keys left by earlier tests' Players
		// would make the assertSame and assertNull checks depend on test order.
		bob1000.instances.clear();
		// With async false, the scene's images are expected to be in place when the constructor
		// returns; imagesLoadFromThePackageOrByUrl polls for them in the async case.
		player = open("example/1-room.wrl", false);
		scene = player.plugin.scene;
		player.frame();
	}

	@After
	public void stop()
	{
		System.setOut(stdout);
		System.setErr(stderr);
	}

	private Player open(String name, boolean async) throws Exception
	{
		// Relative names resolve against the working directory, so the tests expect to run from
		// the project root beside example/ and pom.xml; the cache argument is always false here.
		return(new Player(new File(name).toURI().toURL(), async, false));
	}

	private void mouse(int id, int x, int y)
	{
		// Going through dispatchEvent makes the event take the same path as a real one, into
		// Player.processMouseEvent; it has one click, no modifiers and is not a popup trigger.
		player.dispatchEvent(new MouseEvent(player, id, 0, 0, x, y, 1, false));
	}

	// The point's move is seen by the render, its pick by the frames after
	private void hover(int x, int y)
	{
		mouse(MouseEvent.MOUSE_MOVED, x, y);
		player.frame();
		mouse(MouseEvent.MOUSE_MOVED, x, y);
		player.frame();
		player.frame();
	}

	private void drag() throws Exception
	{
		// Pressed at (200, 250) and dragged 50 pixels up; the sleep lets time pass before the
		// frame, and the tests expect the held drag to have moved the viewpoint by then.
		mouse(MouseEvent.MOUSE_ENTERED, 200, 250);
		mouse(MouseEvent.MOUSE_PRESSED, 200, 250);
		mouse(MouseEvent.MOUSE_DRAGGED, 200, 200);
		Thread.sleep(50);
		player.frame();
	}

	private WF3DNode shape(int i)
	{
		return(scene.getNodes(0)[i]);
	}

	// The event lines printed
	private String events()
	{
		// In multiline mode the pattern removes every whole line, newline included, that doesn't
		// start with "event ", so "status x\nevent 60\n" becomes "event 60\n".
		return(printed.toString().replaceAll("(?m)^(?!event ).*\n", ""));
	}

	private int pixel(int x, int y)
	{
		// Row-major with the 400-pixel width, so (150, 150) is index 150 * 400 + 150 = 60150; the
		// mask drops the top byte so only RGB is compared.
		return(player.pixels[y * 400 + x] & 0xffffff);
	}

	@Test
	public void loadsTheSceneAndRegistersItWithoutPrefix() throws Exception
	{
		assertEquals(2, scene.getNodes(0).length);
		assertSame(player.plugin, bob1000.instances.get("room.wrl"));
		try
		{
			// A scene that doesn't exist must fail in the constructor, and the message names the
			// file alone, not its path.
			open("example/2-none.wrl", false);
			fail();
		}
		catch (RuntimeException e)
		{
			assertEquals("2-none.wrl not found.", e.getMessage());
		}
	}

	@Test
	public void instanceKeyStripsOnlyANumericPrefix() throws Exception
	{
		// Neither name has a numeric prefix: "x-" isn't numeric, and the 2 in "room2" isn't at the
		// front, so each is expected to be registered under its whole file name.
		String[] names = { "x-room.wrl", "room2.wrl" };
		for (int i = 0; i < names.length; i++)
		{
			File file = new File(folder.getRoot(), names[i]);
			Files.copy(new File("example/1-room.wrl").toPath(), file.toPath());
			Player other = open(file.getPath(), false);
			assertSame(other.plugin, bob1000.instances.get(names[i]));
		}
	}

	@Test
	public void framesDrawTheSceneAndCountTheRenderModeUp() throws Exception
	{
		assertEquals(0x304050, pixel(10, 10));
		assertEquals(0x803010, pixel(150, 150));
		assertNotEquals(0x304050, pixel(250, 150));
		// Command 24 is expected to leave the plugin clean after one frame; command 25 keeps it
		// dirty across three quick frames, and it is clean again once 450 ms have passed.
		player.command("24");
		player.frame();
		assertFalse(player.plugin.isDirty());
		player.command("25");
		for (int i = 0; i < 3; i++) player.frame();
		assertTrue(player.plugin.isDirty());
		Thread.sleep(450);
		for (int i = 0; i < 3; i++) player.frame();
		assertFalse(player.plugin.isDirty());
	}

	@Test
	public void mouseTogglesThePopupAndDragsTheViewpoint() throws Exception
	{
		mouse(MouseEvent.MOUSE_ENTERED, 200, 250);
		// Entering alone is expected to disable the popup; while it is disabled,
		// Player.processMouseEvent never shows it on a popup trigger.
		assertFalse(player.getPopup().isEnabled());
		drag();
		assertTrue(scene.viewpoint[2] > 0);
		assertEquals(Cursor.HAND_CURSOR, player.plugin._c);
		mouse(MouseEvent.MOUSE_EXITED, 200, 200);
		assertFalse(player.getPopup().isEnabled());
		mouse(MouseEvent.MOUSE_RELEASED, 200, 200);
		assertTrue(player.getPopup().isEnabled());
		// Released outside, the drag ends
		float z = scene.viewpoint[2];
		Thread.sleep(50);
		player.frame();
		assertEquals(z, scene.viewpoint[2], 0);
	}

	@Test
	public void arrowKeysMoveTheViewpoint()
	{
		// As the focused canvas gets them
		player.processKeyEvent(new KeyEvent(player, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		player.processKeyEvent(new KeyEvent(player, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
		assertArrayEquals(new float[] { -1, 0, 1 }, scene.viewpoint, 0);
	}

	@Test
	public void eventsBelowFiftySetNavigationAndSettings() throws Exception
	{
		String[] typed = { "19", "36", "23", "26", "28", "30 50", "42 8" };
		for (int i = 0; i < typed.length; i++) player.command(typed[i]);
		WF3DNode settings = scene.getNode(5);
		assertEquals(1, settings.getIntValue(10));
		assertEquals(2, settings.getIntValue(11));
		assertEquals(1, settings.getIntValue(9));
		assertTrue(settings.getField(5).getBoolean());
		assertTrue(settings.getField(8).getBoolean());
		// The typed 50 comes back as 50 / 100 = .5.
		assertEquals(.5f, scene.walkSpeed, 0);
		// From { 2, 4, 1 } to view 8; the growth of 4 moves the viewpoint down
		float[] view = scene.getNode(2).getField(0).getFloatArray();
		// Each part doubles, as 8 / 4 = 2: { 2, 4, 1 } becomes { 4, 8, 2 }.
		assertArrayEquals(new float[] { 4, 8, 2 }, view, 0);
		assertEquals(-4, scene.viewpoint[1], 0);
		player.command("41 25");
		player.command("43 50");
		assertArrayEquals(new float[] { 2, 8, 4 }, view, 0);
		// Mode 4, even: a vertical drag moves y, not z
		player.command("2");
		drag();
		assertTrue(scene.viewpoint[1] > -4);
		assertEquals(0, scene.viewpoint[2], .001);
	}

	@Test
	public void eventsFromFiftySetFieldsByTheirPlace() throws Exception
	{
		WF3DNode flag = shape(0).getNode(0).getNode(0), fractions = scene.getNode(4);
		String[] typed = { "59", "114 1", "81 #ff8000", "94 90", "96 25", "101 70", "97 3" };
		for (int i = 0; i < typed.length; i++) player.command(typed[i]);
		assertTrue(flag.getField(6).getBoolean());
		assertEquals(1, scene.getNode(5).getIntValue(9));
		assertEquals(0xff8000, scene.getIntValue(1));
		assertEquals(Math.PI / 2, scene.getNode(3).getField(9).getFloat(), .0001);
		assertEquals(.25f, fractions.getField(0).getFloat(), 0);
		assertEquals(.3f, fractions.getField(5).getFloat(), .0001);
		assertEquals(3f, fractions.getField(1).getFloat(), 0);
		player.command("60");
		assertFalse(flag.getField(6).getBoolean());
		// A picture binds to an image field, but not under licence type 19
		player.command("62 picture");
		assertEquals(64, shape(0).getNode(0).getNode(1).getImage(0).getWidth());
		player.lType = 19;
		player.command("76 picture");
		// Under type 19, shape 1 keeps its own 128-pixel-wide image instead of a 64-pixel picture.
		assertEquals(128, shape(1).getNode(0).getNode(1).getImage(0).getWidth());
	}

	@Test
	public void changedFieldsSendEventsOut()
	{
		player.command("81 #ff8000");
		player.command("114 2");
		player.command("96 25");
		player.frame();
		player.frame();
		// Two frames later, the three changes come out in the order they were typed, the fraction
		// as the stored 0.25 rather than the typed 25.
		assertEquals("event 81 #ff8000\nevent 114 2\nevent 96 0.25\n", events());
	}

	@Test
	public void sensorFieldsSendTheirOwnIds()
	{
		mouse(MouseEvent.MOUSE_ENTERED, 150, 150);
		// Enter, press, release and leave over the shape at (150, 150) are expected to give 69,
		// 71, 72 and 70 in that order, ahead of the 60 sent by the commands below.
		hover(150, 150);
		mouse(MouseEvent.MOUSE_PRESSED, 150, 150);
		player.frame();
		player.frame();
		mouse(MouseEvent.MOUSE_RELEASED, 150, 150);
		hover(10, 10);
		// Type 51: the false id, and none while field 6 is true
		player.command("59");
		player.frame();
		player.frame();
		player.command("60");
		player.frame();
		player.frame();
		assertEquals("event 69\nevent 71\nevent 72\nevent 70\nevent 60\n", events());
	}

	@Test
	public void boundPictureTakesTheCursorAndTheMouse()
	{
		player.command("62 picture");
		mouse(MouseEvent.MOUSE_ENTERED, 150, 150);
		hover(150, 150);
		assertEquals(Cursor.CROSSHAIR_CURSOR, player.getCursor().getType());
		mouse(MouseEvent.MOUSE_PRESSED, 150, 150);
		player.frame();
		// The press is expected to paint the point under the mouse black on the bound picture,
		// which the render then shows, while a point 10 pixels away stays white.
		assertEquals(0, pixel(150, 150));
		assertEquals(0xffffff, pixel(140, 140));
		mouse(MouseEvent.MOUSE_RELEASED, 150, 150);
		hover(10, 10);
		assertEquals(Cursor.DEFAULT_CURSOR, player.getCursor().getType());
	}

	@Test
	public void linksOpenAndShowTheirStatus() throws Exception
	{
		mouse(MouseEvent.MOUSE_ENTERED, 250, 150);
		hover(250, 150);
		mouse(MouseEvent.MOUSE_PRESSED, 250, 150);
		mouse(MouseEvent.MOUSE_RELEASED, 250, 150);
		// A target of __WF is expected to show the first url as help text instead of opening a
		// document.
		player.plugin.openLink(new String[] { "Help" }, new String[] { "a=b", "target=__WF" });
		assertTrue(printed.toString().contains("status about.html\ndocument "
			+ new URL(player.rURL, "about.html") + " _blank\nhelp Help\n"));
	}

	@Test
	public void imagesLoadFromThePackageOrByUrl() throws Exception
	{
		WF3DImg png = shape(0).getNode(0).getNode(1).getImage(0), jpg = shape(1).getNode(0).getNode(1).getImage(0);
		assertEquals(0, png.alpha[0]);
		// Row 64, column 64 of the 128-pixel-wide jpg: 64 * 128 + 64 = 8256, near its middle.
		assertNotEquals(0, jpg.getPixels()[64 * 128 + 64]);
		assertSame(jpg, player.plugin.loadImage("door.jpg", false, 0));
		Player async = open("example/1-room.wrl", true);
		jpg = async.plugin.scene.getNodes(0)[1].getNode(0).getNode(1).getImage(0);
		// Up to 100 polls of 20 ms, about two seconds, for the async load to fill the pixels.
		for (int i = 0; i < 100 && jpg.getPixels()[64 * 128 + 64] == 0; i++) Thread.sleep(20);
		assertNotEquals(0, jpg.getPixels()[64 * 128 + 64]);
	}

	// A picture that fails to load never gets a size
	@Test(timeout = 5000)
	public void missingOrUnnamedImagesAreEmpty()
	{
		assertNull(player.plugin.loadImage("", false, 0).getPixels());
		assertNull(player.plugin.loadImage("none.png", false, 0).getPixels());
		assertNull(player.plugin.loadImage("none.jpg", false, 0).getPixels());
		assertTrue(printed.toString().contains("Image not found: none.png\nImage not found: none.jpg\n"));
	}

	@Test
	public void streamsComeFromThePackageFirst() throws Exception
	{
		// This folder doesn't exist, yet a stream is expected, because a file of that name is
		// taken from the scene's package first; pom.xml isn't in the package and comes from its
		// own URL, and a name found in neither place gives null.
		assertNotNull(player.plugin.openStream(new URL("file:/nowhere/1-room.wrl")));
		assertNotNull(player.plugin.openStream(new File("pom.xml").toURI().toURL()));
		assertNull(player.plugin.openStream(new URL("file:/nowhere/none.wrl")));
	}

	@Test
	public void loadSceneParsesThroughARegisteredInstance()
	{
		assertEquals(2, bob1000.loadScene("1-room.wrl").getNodes(0).length);
	}

	@Test
	public void stopDropsTheInstance()
	{
		// An Event with id 2 and no argument is the stop event, the one Player.main sends when its
		// window closes.
		player.plugin.handleSysEv(new Event(player, 2, null));
		assertNull(bob1000.instances.get("room.wrl"));
		assertNull(bob1000.loadScene("1-room.wrl"));
	}
}
