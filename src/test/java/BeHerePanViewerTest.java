import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the applet as a host does: added to a shown Frame, with this test's
 * AppletStub and AppletContext. The panorama is 1024 by 256 pixels with
 * its column in red and blue and its row in green, so a drawn pixel tells
 * where the view looks.
 */
public class BeHerePanViewerTest
{
	private static final int W = 256, H = 96;	// the view's size

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Map<String, String> params = new HashMap<String, String>();
	private String status;
	private BeHerePanViewer applet;
	private Frame frame;

	/**
	 * Stops the applet as a host does once the pointer has left: with the view at rest the
	 * drawing thread waits for input, so Thread.stop does not catch it holding the AWT lock.
	 */
	private void leaveAndStop() throws Exception {
		applet.mouseUp(event(Event.MOUSE_UP), 0, 0);
		applet.mouseExit(event(Event.MOUSE_EXIT), -1, -1);
		// The pause gives the drawing thread time to finish its frame and reach its wait before
		// stop.
		Thread.sleep(200);
		applet.stop();
	}

	@After
	public void tearDown() throws Exception {
		if (applet != null)
			leaveAndStop();
		if (frame != null)
			frame.dispose();
	}

	/** The host's part: parameters from the map, images from the temporary folder. */
	private class Host implements AppletStub, AppletContext
	{
		public boolean isActive() { return true; }
		public URL getDocumentBase() {
			try {
				return folder.getRoot().toURI().toURL();
			}catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		public URL getCodeBase() { return getDocumentBase(); }
		public String getParameter(String name) { return params.get(name); }
		public AppletContext getAppletContext() { return this; }
		public void appletResize(int width, int height) { }
		public AudioClip getAudioClip(URL url) { return null; }
		public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
		public Applet getApplet(String name) { return null; }
		public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
		public void showDocument(URL url) { }
		public void showDocument(URL url, String target) { }
		public void showStatus(String text) { status = text; }
		public void setStream(String key, InputStream stream) { }
		public InputStream getStream(String key) { return null; }
		public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
	}

	private void writeImage(String name, BufferedImage image) throws Exception {
		// The extension names the ImageIO format. write returns false when no writer handles that
		// format.
		String format = name.substring(name.lastIndexOf('.')+1);
		assertTrue(ImageIO.write(image, format, new File(folder.getRoot(), name)));
	}

	private void writePanorama(String name) throws Exception {
		BufferedImage pan = new BufferedImage(1024, 256, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 256; y++)
			for (int x = 0; x < 1024; x++)
				pan.setRGB(x, y, (x&0xFF)<<16 | y<<8 | x>>8);
		writeImage(name, pan);
	}

	/** Sets the view's size, writes pan.png unless the test named another panorama, and copies the placeholder logo. */
	private void prepare(int width, int height) throws Exception {
		// putIfAbsent keeps values a test set before calling, such as panImage missing.jpg.
		params.putIfAbsent("viewWidth", ""+width);
		params.putIfAbsent("viewHeight", ""+height);
		params.putIfAbsent("panImage", "pan.png");
		// Only the default panorama is written. A test naming another writes it itself or leaves
		// it missing on purpose.
		if (params.get("panImage").equals("pan.png"))
			writePanorama("pan.png");
		// Files.copy throws when the target exists, so prepare runs once per test. Tests that
		// relaunch keep the files already copied.
		Files.copy(Paths.get("example/behere_logo.gif"),
			new File(folder.getRoot(), "behere_logo.gif").toPath());
	}

	private void launch(int appletWidth, int appletHeight) throws Exception {
		applet = new BeHerePanViewer();
		applet.setStub(new Host());
		frame = new Frame();
		// With no layout manager the Frame leaves setBounds alone; its default layout would resize
		// the applet.
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0, 0, appletWidth, appletHeight);
		// The extra room covers the Frame's title bar and borders, so the whole applet is shown.
		frame.setSize(appletWidth+40, appletHeight+60);
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	/** Starts the applet with its view filling it and waits for the panorama. */
	private void show() throws Exception {
		prepare(W, H);
		launch(W, H);
		awaitLoaded(W/2, H/2);
	}

	/** What the applet draws by paint, as AWT calls it, or by drawView, as its drawing thread does. */
	private BufferedImage drawn(int width, int height, boolean byPaint) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		if (byPaint)
			applet.paint(g);
		else
			applet.drawView(g);
		g.dispose();
		return image;
	}

	private BufferedImage drawn(int width, int height) {
		return drawn(width, height, false);
	}

	/** The panorama's {column, row} at a pixel of the view. */
	private int[] lookAt(int x, int y) {
		// The image only has to reach the pixel that is read.
		int rgb = drawn(x+1, y+1).getRGB(x, y);
		// This reverses writePanorama: 0x010702 gives column 1 | 2<<8 = 513 and row 7.
		return new int[] { (rgb>>16)&0xFF | (rgb&0xFF)<<8, (rgb>>8)&0xFF };
	}

	private int[] centre() {
		return lookAt(W/2, H/2);
	}

	private void awaitLoaded(int x, int y) throws Exception {
		for (int i = 0; i < 100; i++) {
			// A blank image reads black, which decodes to column 0, so any other column means the
			// panorama is drawn. This polls for about 5 seconds.
			if (lookAt(x, y)[0] != 0)
				return;
			Thread.sleep(50);
		}
		fail("the panorama was never shown");
	}

	/** Waits for the view at x, y to change and returns its change {columns, rows}. */
	private int[] awaitTurn(int x, int y) throws Exception {
		int[] before = lookAt(x, y);
		for (int i = 0; i < 1000; i++) {
			int[] now = lookAt(x, y);
			if (now[0] != before[0] || now[1] != before[1]) {
				// columns wrap round the 1024 wide panorama
				int dc = ((now[0]-before[0]+1536)&0x3FF) - 512;
				return new int[] { dc, now[1]-before[1] };
			}
			Thread.sleep(2);
		}
		// No change within 1000 polls reports no turn, so a caller's > 0 or < 0 check fails.
		return new int[] { 0, 0 };
	}

	private void assertStill() throws Exception {
		int[] before = centre();
		Thread.sleep(300);
		int[] after = centre();
		assertEquals(before[0], after[0]);
		assertEquals(before[1], after[1]);
	}

	private Event event(int id) {
		return new Event(applet, id, null);
	}

	private void key(char key) {
		applet.keyDown(new Event(applet, 0, Event.KEY_PRESS, 0, 0, key, 0), key);
	}

	/** Columns of the panorama seen across the view's middle row. */
	private int fieldOfView() {
		return lookAt(W-16, H/2)[0] - lookAt(0, H/2)[0];
	}

	/** How paint shows an error: the line in red on white. */
	private BufferedImage errorImage(String line, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.red);
		g.setFont(new Font("Helvetica", Font.ITALIC, 12));
		g.drawString(line, 0, height/2);
		g.dispose();
		return image;
	}

	private boolean sameImage(BufferedImage a, BufferedImage b) {
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}

	private void assertShowsError(String line) throws Exception {
		BufferedImage expected = errorImage(line, W, H);
		// This polls for up to about 5 seconds for the loader to report the error.
		for (int i = 0; i < 100 && !sameImage(drawn(W, H), expected); i++)
			Thread.sleep(50);
		assertTrue("shows " + line, sameImage(drawn(W, H), expected));
	}

	@Test
	public void showsThePanoramaAtPan180WithTheLogo() throws Exception {
		show();
		assertEquals(512, centre()[0]);
		// the logo's opaque white corner stands near the lower right corner
		int logoX = W-13-W/24, logoY = H-15-H/18;
		assertEquals(0xFFFFFF, drawn(W, H).getRGB(logoX, logoY) & 0xFFFFFF);
	}

	@Test
	public void initialViewAndElevationBand() throws Exception {
		// elevUp 30 is taken as degrees, elevDn -0.5 as radians; zoom 0.3 is too wide for that
		// band, and unless it is raised the view reads outside the panorama and is never shown
		params.put("initialView", "0,90,0.3");
		params.put("elevUp", "30");
		params.put("elevDn", "-0.5");
		show();
		// Pan 90 of 360 degrees lands at column 1024*90/360 = 256.
		assertEquals(256, centre()[0]);
		// elevation 0 lies at row 256*0.5236/(0.5236+0.5)
		assertEquals(131, centre()[1], 2);

		// tilting up stops at the band's top row, and the view goes on
		applet.mouseMove(event(Event.MOUSE_MOVE), W/2, 0);
		Thread.sleep(500);
		assertTrue(lookAt(W/2, 0)[1] <= 4);
		applet.mouseMove(event(Event.MOUSE_MOVE), W/2+40, H/2);
		assertTrue(awaitTurn(W/2, H/2)[0] > 0);
	}

	@Test
	public void pointingPansAndTiltsAndLeavingStops() throws Exception {
		show();
		applet.mouseEnter(event(Event.MOUSE_ENTER), W/2, H/2);
		applet.mouseMove(event(Event.MOUSE_MOVE), W/2+40, H/2);
		assertTrue(awaitTurn(W/2, H/2)[0] > 0);

		applet.mouseMove(event(Event.MOUSE_MOVE), W/2, H/2-30);
		assertTrue(awaitTurn(W/2, H/2)[1] < 0);

		// This point lies within the dead zone around the centre. The sleep lets any motion end
		// before assertStill.
		applet.mouseMove(event(Event.MOUSE_MOVE), W/2+10, H/2+10);
		Thread.sleep(100);
		assertStill();

		applet.mouseMove(event(Event.MOUSE_MOVE), W/2-40, H/2);
		assertTrue(awaitTurn(W/2, H/2)[0] < 0);
		applet.mouseExit(event(Event.MOUSE_EXIT), W+5, H/2);
		Thread.sleep(100);
		assertStill();
		assertTrue(status.contains("Copyright"));
	}

	@Test
	public void draggingPansAndReleaseStops() throws Exception {
		show();
		applet.mouseDown(event(Event.MOUSE_DOWN), 20, 20);
		applet.mouseDrag(event(Event.MOUSE_DRAG), 60, 20);
		assertTrue(awaitTurn(W/2, H/2)[0] > 0);
		applet.mouseUp(event(Event.MOUSE_UP), 60, 20);
		Thread.sleep(100);
		assertStill();
	}

	@Test
	public void zoomKeysNarrowAndWidenWithinTheBand() throws Exception {
		show();
		int wide = fieldOfView();
		for (char key : "+aA".toCharArray()) {
			key(key);
			Thread.sleep(50);
		}
		int narrow = fieldOfView();
		assertTrue(narrow < wide);

		// 80 presses, cycling the three zoom-out keys, reach the widest zoom.
		for (int i = 0; i < 80; i++) {
			key("-zZ".charAt(i%3));
			Thread.sleep(10);
		}
		Thread.sleep(100);
		assertTrue(fieldOfView() > wide);
		// at the widest the view spans the band and reads nothing outside it
		assertTrue(lookAt(W/2, 0)[1] <= 4);
		// 251 is 4 rows from the bottom row 255, the same margin as at the top.
		assertTrue(lookAt(W/2, H-1)[1] >= 251);
		key('+');
		Thread.sleep(100);
		// One step narrower, the top of the view no longer reaches the band's top row.
		assertTrue(lookAt(W/2, 0)[1] > 4);
	}

	@Test
	public void autoSpinTurnsWithNoInput() throws Exception {
		params.put("autoSpin", "1");
		show();
		assertTrue(awaitTurn(W/2, H/2)[0] > 0);
	}

	@Test
	public void backgroundHoldsTheViewAtViewXY() throws Exception {
		BufferedImage bg = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g = bg.getGraphics();
		g.setColor(Color.blue);
		g.fillRect(0, 0, 400, 300);
		g.dispose();
		writeImage("bg.png", bg);
		params.put("backgroundImage", "bg.png");
		params.put("viewX", "80");
		params.put("viewY", "64");
		prepare(W, H);
		launch(400, 300);
		// These are the view's centre in applet coordinates: 80+128 = 208 and 64+48 = 112.
		int cx = 80+W/2, cy = 64+H/2;
		awaitLoaded(cx, cy);

		BufferedImage shown = drawn(400, 300);
		assertEquals(0x0000FF, shown.getRGB(10, 10) & 0xFFFFFF);
		// Column 79 lies just left of the view, which starts at viewX 80.
		assertEquals(0x0000FF, shown.getRGB(79, cy) & 0xFFFFFF);
		assertEquals(512, lookAt(cx, cy)[0]);

		// the dead zone sits on the view's centre, not on the middle from the applet's corner
		applet.mouseMove(event(Event.MOUSE_MOVE), cx, cy);
		Thread.sleep(100);
		int before = lookAt(cx, cy)[0];
		Thread.sleep(300);
		assertEquals(before, lookAt(cx, cy)[0]);
		applet.mouseMove(event(Event.MOUSE_MOVE), cx+100, cy);
		assertTrue(awaitTurn(cx, cy)[0] > 0);
	}

	/** Right after start a splash, white with its line, would be up; then the view goes on. */
	private void assertNoSplash() throws Exception {
		// Panorama pixels are never white, so white here means a splash is up.
		assertNotEquals(0xFFFFFF, drawn(W, H, true).getRGB(W/2, 2) & 0xFFFFFF);
		awaitLoaded(W/2, H/2);
		assertEquals(512, centre()[0]);
	}

	@Test
	public void logosThatDoNotVerifyGiveNoSplash() throws Exception {
		prepare(W, H);	// the placeholder behere_logo.gif
		launch(W, H);
		assertNoSplash();
		// This stops and disposes the first applet before the next launch; the @After call then
		// handles the second one.
		tearDown();

		BufferedImage logo = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		logo.setRGB(5, 5, 0x123456);
		writeImage("logo.png", logo);
		params.put("logoImage", "logo.png");
		params.put("logoKey", "5c1e0a3b7d2f9e41");
		launch(W, H);
		assertNoSplash();
	}

	@Test
	public void sizesNotInCellsShowTheirError() throws Exception {
		// W-8 is 248, not a multiple of 16, while the applet itself is 256 wide.
		prepare(W-8, H);
		launch(W, H);
		assertTrue(sameImage(drawn(W, H, true),
			errorImage("Error! Applet width or viewWidth not a multiple of 16", W, H)));
		tearDown();

		params.put("viewWidth", ""+W);
		// H-16 is 80, not a multiple of 32.
		params.put("viewHeight", ""+(H-16));
		launch(W, H);
		assertTrue(sameImage(drawn(W, H, true),
			errorImage("Error! Applet height or viewHeight not a multiple of 32", W, H)));
	}

	@Test
	public void panoramasThatFailToLoadShowTheirError() throws Exception {
		params.put("panImage", "missing.jpg");
		prepare(W, H);
		launch(W, H);
		assertShowsError("Error! Image loading failed w/IMAGEERROR");
		// Input after a load error leaves the error shown.
		applet.mouseMove(event(Event.MOUSE_MOVE), W/2+40, H/2);
		Thread.sleep(100);
		assertShowsError("Error! Image loading failed w/IMAGEERROR");
		tearDown();

		// The applet reports an indexed-colour GIF as an unsupported format.
		BufferedImage gif = new BufferedImage(256, 128, BufferedImage.TYPE_BYTE_INDEXED);
		writeImage("pan.gif", gif);
		params.put("panImage", "pan.gif");
		launch(W, H);
		assertShowsError("Error! Image loading format unsupported.");
	}

	@Test
	public void stopEndsTheThreadAndStartResumes() throws Exception {
		show();
		leaveAndStop();
		applet.mouseMove(event(Event.MOUSE_MOVE), W/2+40, H/2);
		Thread.sleep(100);
		assertStill();

		// The pointer move made while stopped is still in effect, so the view turns right once the
		// thread runs again.
		applet.start();
		assertTrue(awaitTurn(W/2, H/2)[0] > 0);
		leaveAndStop();
		applet.destroy();
		// This is cleared so tearDown does not stop an applet that is already stopped and
		// destroyed.
		applet = null;
	}
}
