import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;
import java.util.Random;

/**
 * Shows a window onto a panorama image and pans, tilts and zooms it
 * following mouse and keyboard input.
 */
public class BeHerePanViewer extends Applet implements Runnable, ImageConsumer
{
	public String getAppletInfo() {
		return "Applet Copyright© 1998-1999 Vantage Optics Ltd. "+"v2.2c";
	}

	private final static byte BH_LOGO_PIX[] =
	{
		0,0,0,2,2,2,2,2,2,2,0,0,0,
		0,0,0,2,2,2,2,2,2,2,0,0,0,
		1,1,1,0,0,0,0,0,0,0,1,1,1,
		1,1,1,0,0,0,0,0,0,0,1,1,1,
		1,1,1,1,1,1,1,1,1,1,1,1,1,
		1,1,1,0,0,0,0,0,0,0,1,1,1,
		2,0,0,0,0,0,0,0,0,0,0,0,2,
		2,2,0,0,0,0,0,0,0,0,0,2,2,
		2,2,2,0,0,0,0,0,0,0,2,2,2,
		2,2,2,2,0,0,0,0,0,2,2,2,2,
		2,2,2,2,2,0,0,0,2,2,2,2,2,
		2,2,2,2,2,2,0,2,2,2,2,2,2,
		0,0,0,0,0,0,1,0,0,0,0,0,0,
		0,0,0,0,0,1,1,1,0,0,0,0,0,
		0,0,0,0,0,0,1,0,0,0,0,0,0
	};

	private final static byte BH_COLORS_RED[] =
		{ (byte)255,(byte)206,(byte)0 };
	private final static byte BH_COLORS_GREEN[] =
		{ (byte)255,(byte)57,(byte)82 };
	private final static byte BH_COLORS_BLUE[] =
		{ (byte)255,(byte)57,(byte)107 };
	private Image bhTransparentLogoImage;
	private Image bhOpaqueLogoImage;
	private Image bhLogoImage;
	private Point bhLogoLocation;

	private Thread panThread;
	private boolean doRedraw		= true;
	private boolean useMouseDrag	= false;

	private Rectangle viewRect;		// size of display window
	private int latDir;				// lateral scroll direction
	private int vrtDir;				// vertical scroll direction
	private int zoomDir;			// change in zoom direction
	private Point center;			// center of display window

	private Object inputNotify = new Object();

	private int gridWidth;
	private int gridHeight;
	private int gridX[];
	private int gridY[];

	private float elevUp	= (float)(Math.PI/3.6);		// default top
	private float elevDn	= -0.8290314f;				// default bottom
	private float elevSz;

	private float pprX;				// projection scale
	private float pprY;
	private float rppY;
	private float viewW2;
	private float viewH2;
	private int fpPanCenter;
	private int fpPanW;
	private int fpPanH;

	private float hAngle = 180.0f;	// positioning values
	private float vAngle = (float)(Math.PI/36);
	private float zFactor;

	private int viewPixels[];		// destination window pixel buffer
	private MemoryImageSource viewSource;
	private Image viewImage;

	private int panW, panH;			// source pan image parameters
	private int panPixels[];
	private Image panImage;

	/*
	 * Splash screen and background image state.
	 */
	private Image splashImage;
	private int logoOK = -1;		// -1=unchecked,0=failed,1=ok
	private long logoStartTime;
	private MediaTracker mTracker;
	private Image bgTmp;
	private Image backgroundImage;
	private Graphics backgroundGraphics;

	// the string used to replace an image when image stuff fails
	private String errStr;

	/**
	 * Initialize the Applet, setup user interaction as necessary
	 * and kicks off the image loading process.  Uses viewHeight,
	 * viewWidth, viewX, viewY and panImage from the HTML APPLET
	 * tag.
	 */
	public void init() {
		viewRect = new Rectangle();
		try {
			viewRect.width = Integer.parseInt(getParameter("viewWidth"));
			viewRect.height = Integer.parseInt(getParameter("viewHeight"));
		}catch(Exception e) {
			viewRect.width = size().width;
			viewRect.height = size().height;
		}

		viewW2 = (viewRect.width/2);
		viewH2 = (viewRect.height/2);

		// The renderer works in 16 by 32 pixel cells, so the view must divide evenly; on failure
		// errStr is shown by paint and nothing else is set up.
		if ((viewRect.width%16) != 0) {
			errStr = "Applet width or viewWidth not a multiple of 16";
			return;
		}

		if ((viewRect.height%32) != 0) {
			errStr = "Applet height or viewHeight not a multiple of 32";
			return;
		}
		try {
			viewRect.x = Integer.parseInt(getParameter("viewX"));
			viewRect.y = Integer.parseInt(getParameter("viewY"));
		}catch(Exception e) {
		}

		// Create an image to render the view into
		viewPixels = new int[viewRect.width*viewRect.height];
		ColorModel cm = new DirectColorModel(24, 0xff0000, 0x00ff00,
			  0x0000ff, 0);
		viewSource = new MemoryImageSource(viewRect.width, viewRect.height,
			cm, viewPixels, 0, viewRect.width);
		viewImage = createImage(viewSource);

		// setup the view grid
		gridWidth = (viewRect.width/16);
		gridHeight = (viewRect.height/32);
		int length = ((gridWidth+1)*(gridHeight+1));
		gridX = new int[length];
		gridY = new int[length];

		// Image loading process
		try {
			panImage = getImage(getDocumentBase(),getParameter("panImage"));
		}catch(Exception e) {
			errStr = "Could not load panImage.";
			return;
		}

		// getImage gives null rather than throwing when panImage is not given
		if (panImage == null) {
			errStr = "Could not load panImage.";
			return;
		}

		// Pixels arrive asynchronously through setDimensions, setPixels and imageComplete on this
		// applet.
		panImage.getSource().startProduction(this);

		String imageName;
		try {
			if((imageName = getParameter("logoImage")) == null)
				imageName = "behere_logo.gif";

			splashImage = getImage(getDocumentBase(),imageName);

			mTracker = new MediaTracker(this);
			mTracker.addImage(splashImage,1);
		}catch(Exception e) {
			errStr = "Could not load required logoImage.";
			return;
		}

		try {
			bgTmp = getImage(getDocumentBase(),
				getParameter("backgroundImage"));
			mTracker.addImage(bgTmp,1);
		}catch(Exception e) {}

		try {
			// Doubled so the value acts directly as a lateral pan speed in run.
			latDir = 2*Integer.parseInt(getParameter("autoSpin"));
		}catch(Exception e) {}


		// Create the logo images
		IndexColorModel cmBHL = new IndexColorModel(2, 3, BH_COLORS_RED,
			BH_COLORS_GREEN, BH_COLORS_BLUE, 0);
		bhTransparentLogoImage = createImage(new MemoryImageSource(13, 15, cmBHL,
					BH_LOGO_PIX, 0, 13));

		cmBHL = new IndexColorModel(2, 3, BH_COLORS_RED,
			BH_COLORS_GREEN, BH_COLORS_BLUE);
		bhOpaqueLogoImage = createImage(new MemoryImageSource(13, 15, cmBHL,
					BH_LOGO_PIX, 0, 13));
		bhLogoImage = bhOpaqueLogoImage;

		int right = viewRect.x + viewRect.width;
		int bottom = viewRect.y + viewRect.height;
		// Places the 13x15 logo near the lower right corner, inset by a fraction of the view size.
		bhLogoLocation = new Point(right-13 -
			viewRect.width/24, bottom-15
			- viewRect.height/18);
		center = new Point((viewRect.x + right)>>1, (viewRect.y + bottom)>>1);
	}

	/**
	 * Called when applet is viewed, Starts the image processing/loading
	 * thread.
	 */
	public void start() {
		if (mTracker != null) {
			try {
				// Blocks until the splash and background images are loaded, so their sizes are
				// known before drawing.
				mTracker.waitForAll();
			} catch (java.lang.InterruptedException e) { }

			if (splashImage != null) {
				logoOK = verifyLogo(splashImage);
			}

			if (bgTmp != null) {
				backgroundImage = createImage(bgTmp.getWidth(null),
					bgTmp.getHeight(null));
				backgroundGraphics = backgroundImage.getGraphics();
				backgroundGraphics.drawImage(bgTmp, 0, 0, null);
				bgTmp.flush();
				bgTmp = null;
			}
			mTracker = null;

			if (splashImage != null)
				repaint();
		}
		if (panThread == null) {
			panThread = new Thread(this);
			panThread.start();
		}
	}

	/**
	 * Stops the image processing thread when application no longer in 
	 * viewer's view.
	 */
	public void stop() {
		if (panThread != null) {
			panThread.stop();
			panThread = null;
		}
	}

	/**
	 * Releases the image buffers when this applet is destroyed.
	 */
	public void destroy() {
		if (backgroundImage != null) {
			backgroundImage.flush();
			backgroundImage = null;
		}

		if (viewImage != null) {
			viewImage.flush();
			viewImage = null;
		}

		panPixels = null;
		viewPixels = null;

		System.gc();
		try {
			Thread.sleep(100);
		}catch(InterruptedException e) { }
	}

	/**
	 * Handles user input.  Used for zooming in and out.
	 */
	public boolean keyDown(Event evt, int key) {
		switch(evt.key) {
		case '+':
		case 'a':
		case 'A':
			zoomDir = 1;
			break;
  
		case '-':
		case 'z':
		case 'Z':
			zoomDir = -1;
			break;
		}

		synchronized (inputNotify) {
			inputNotify.notify();
		}

		return true;
	}

	/**
	 * Activates the logo and enables the keyboard (Mouse movement
	 * over the applet does this).
	 */
	public boolean mouseEnter(Event evt, int x, int y) {
		if (!useMouseDrag) {
			bhLogoImage = bhTransparentLogoImage;
			doRedraw = true;
		}
		requestFocus();
		synchronized (inputNotify) {
			inputNotify.notify();
		}
		return true;
	}

	/**
	 * Displays the opaque logo and shows the copyright notice in
	 * the status bar.
	 */
	public boolean mouseExit(Event evt, int x, int y) {
		if (!useMouseDrag) {
			latDir = 0;
			vrtDir = 0;

			bhLogoImage = bhOpaqueLogoImage;
			doRedraw = true;
		}
		showStatus("Applet Copyright© 1998-1999 Vantage Optics Ltd. "+"v2.2c");

		return true;
	}

	public boolean mouseMove(Event evt, int x, int y) {
		if (!useMouseDrag) {
			if (viewRect.inside(x,y)) {
				latDir = x - center.x;
				vrtDir = center.y - y;
				bhLogoImage = bhTransparentLogoImage;
			}else{
				latDir = 0;
				vrtDir = 0;
				bhLogoImage = bhOpaqueLogoImage;
			}

			doRedraw = true;

			// A dead zone of 16 pixels around the center stops panning when the pointer is near
			// the middle.
			if (latDir < 16 && vrtDir < 16 && latDir > -16 && vrtDir > -16)
				latDir = vrtDir = 0;
		}

		synchronized (inputNotify) {
			inputNotify.notify();
		}

		return true;
	}

	public boolean mouseDrag(Event evt, int x, int y) {
		latDir = x - center.x;
		vrtDir = center.y - y;

		synchronized (inputNotify) {
			inputNotify.notify();
		}

		return true;
	}

	public boolean mouseDown(Event evt, int x, int y) {
		useMouseDrag = true;
		// In drag mode the press point becomes the center, so the pan speed follows the distance
		// dragged.
		center.x = x;
		center.y = y;
		latDir = vrtDir = 0;
		bhLogoImage = bhTransparentLogoImage;
		doRedraw = true;
		return true;
	}

	public boolean mouseUp(Event evt, int x, int y) {
		if (useMouseDrag) {
			latDir = vrtDir = 0;
			bhLogoImage = bhOpaqueLogoImage;
			doRedraw = true;
		}
		return true;
	}

	/**
	 * Checks the loaded image to see that it can be trusted and used
	 * appropriately.
	 *
	 */
	int verifyLogo(Image newImage) {
		int verifySum;
		Random generator;
		int seedLow, seedHigh, width, height;
		int verifyRepeat;

		width = newImage.getWidth(null);
		height = newImage.getHeight(null);

		// Grab the pixels
		int[] pixels = new int[width*height];
		PixelGrabber grabber = new PixelGrabber(newImage,0,0,width,height,
			pixels,0,width);
		try {
			if (grabber.grabPixels() != true)
				return 0;
		}catch (InterruptedException e) {
			return 0;
		}

		try {
			long logoKey;
			try {
				logoKey = Long.valueOf(getParameter("logoKey"),16).longValue();
			}catch(Exception e) {
				logoKey = 6636533175129900725L;
			}
			// Swap the nibbles of the low seven bytes and flip
			// every bit except the sign bit
			logoKey =
				(	(logoKey&0xf0f0f0f0f0f0f0L)>>4 |
					(logoKey&0x0f0f0f0f0f0f0fL)<<4 |
					(logoKey&0xFF00000000000000L)) ^
					0x7fffffffffffffffL;

			seedHigh = (int)((logoKey&0xFFFFFFFF00000000L)>>32);
			seedLow = (int)(logoKey&0xFFFFFFFFL);
		}
		catch (NumberFormatException e) {
			return 0;
		}

		int order = (seedHigh&0xFF);
		if (order < 128) order = 128;

		generator = new Random(seedHigh);

		verifySum = 0;
		// Sums the RGB values of at least 128 pseudorandomly chosen pixels; the splash is shown by
		// paint only when this sum matches the low seed word.
		for (verifyRepeat=order; verifyRepeat != 0; verifyRepeat--) {
			int location = generator.nextInt() % pixels.length;
			if (location < 0) location = -location;

			verifySum += (pixels[location]&0xFFFFFF);
		}

		if ((verifySum&0x7FFFFFFF) != seedLow)
			return 0;

		return 1;
	}

	/**
	 * isolates the image processing part of the appllet
	 */
	public void run()
	{
		Graphics g = getGraphics();

		adjView(0,0,0);

		if (splashImage==null) {
			genView();
			drawView(g);
		}else{
			paint(g);
		}

		for(;;) {
			// Ends the loop once stop clears or replaces panThread.
			if (Thread.currentThread() != panThread)
				break;

			// While the splash is up nothing is rendered; during loading, a non-null panImage
			// keeps the loop regenerating partial views.
			if (splashImage==null &&
				(latDir != 0 || vrtDir != 0 || zoomDir != 0 ||
				panImage != null)) {
				adjView(0.015f*latDir, 0.005f*vrtDir, 0.025f*zoomDir);

				zoomDir = 0;

				genView();
				doRedraw = true;
			}

			if (doRedraw) {
				doRedraw = false;
				drawView(g);

				if (panImage != null || splashImage != null) {
					try {
						Thread.sleep(50);
					}catch (InterruptedException e) {}
				}else{
					Thread.yield();
				}
				continue;
			}

			try {
				synchronized (inputNotify)
				{
					// Sleeps until a keyboard or mouse event calls notify on inputNotify.
					inputNotify.wait();
				}
			}catch (InterruptedException e) { }
		}
	}

	/**
	 * draws the contents of the pixel buffer
	 *
	 * @param g		destination graphics context
	 */
	public synchronized void drawView(Graphics g) {
		// A failed load leaves errStr set; show it rather than the empty view
		if (errStr != null) {
			paint(g);
			return;
		}

		// Are we on the 2nd or nth pass through here?
		if (splashImage != null) {
			// Give it 5 seconds max (to allow for an informational message)
			// cut off right away if there is no panImage and if the logo
			// can't be trusted
			if (logoStartTime != 0 || logoOK == 0) {
				// Timing starts only when paint first shows the splash, or right away if the logo
				// check failed.
				long elapsedTime = System.currentTimeMillis() - logoStartTime;
				if ((panImage == null && elapsedTime > 2000) ||
				  (elapsedTime > 5000)) {
					splashImage.flush();
					splashImage = null;
				}
			}
			// Keeps the loop redrawing so the splash timeout is checked again.
			doRedraw = true;
			return;
		}

		// Render it to the screen
		if (backgroundImage != null) {
			// With a background image the view is drawn into it first and the whole composite is
			// then copied in one call.
			backgroundGraphics.drawImage(viewImage,viewRect.x,viewRect.y,null);
			g.drawImage(backgroundImage,0,0,null);
		}else{
			g.drawImage(viewImage,viewRect.x,viewRect.y,null);
		}

		g.drawImage(bhLogoImage,bhLogoLocation.x,bhLogoLocation.y,null);
	}

	/**
	 * overridden update so it doesn't erase background
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * displays an error message if there was a problem
	 * or an image was never found
	 */
	public void paint(Graphics g) {
		//  Say something vaguely informative.
		if (errStr != null) {
			Font textFont = new Font("Helvetica", Font.ITALIC, 12);

			g.setColor(Color.white);
			g.fillRect(0,0,size().width,size().height);
			g.setColor(Color.red);
			g.setFont(textFont);
			g.drawString("Error! "+errStr, 0, (size().height)/2);
		}else if (splashImage != null && logoOK == 1) {
			Graphics useGraphics =
				(backgroundGraphics != null) ? backgroundGraphics : g;

			String pleaseWait = "Loading PanImage\u2122...";

			useGraphics.setColor(Color.white);
			useGraphics.fillRect(viewRect.x, viewRect.y,
				viewRect.width, viewRect.height);

			useGraphics.drawImage(splashImage,
				(viewRect.x+viewRect.width-splashImage.getWidth(null))>>1,
				(viewRect.y+viewRect.height-
				splashImage.getHeight(null))>>1,
				null);

			Font textFont = new Font("Helvetica", Font.PLAIN, 10);
			FontMetrics fontMetrics = useGraphics.getFontMetrics(textFont);

			useGraphics.setColor(Color.black);
			useGraphics.setFont(textFont);
			useGraphics.drawString(pleaseWait,
				(viewRect.x+viewRect.width-
				fontMetrics.stringWidth(pleaseWait)) >> 1,
				(viewRect.y+viewRect.height-(fontMetrics.getHeight()<<1)));

			if (logoStartTime == 0)
				logoStartTime = System.currentTimeMillis();

			if (useGraphics != g) {
				g.drawImage(backgroundImage,0,0,null);
			}
		}else{
			drawView(g);
		}
	}

	/**
	 * @see ImageConsumer
	 */
	public synchronized void setDimensions(int w, int h) {
		panW = w;
		panH = h;

		panPixels = new int[panW*panH];

		try {
			elevUp = Float.valueOf(getParameter("elevUp")).floatValue();
			// Values above 1 (and below -1 for elevDn) are taken as degrees and converted to
			// radians; smaller magnitudes are taken as radians already.
			if (elevUp > 1.0)
				elevUp *= (float)(Math.PI/180);
			elevDn = Float.valueOf(getParameter("elevDn")).floatValue();
			if (elevDn < -1.0)
				elevDn *= (float)(Math.PI/180);
		}catch(Exception e) {}

		elevSz = elevUp -elevDn;

		// Pixels per radian horizontally, since the panorama width spans a full circle.
		pprX = (float)(panW/(Math.PI*2));
		pprY = panH/elevSz;
		rppY = 1/pprY;

		fpPanW = (panW<<8);
		fpPanH = (panH<<8);
		// Fixed-point row of elevation zero; for example panH 512 with elevUp 0.8 and elevSz 1.6
		// gives row 256, stored as 256<<8.
		fpPanCenter = ((int)(panH * (elevUp/elevSz)) << 8);

		// Default zoom scales with image height, so a 324 pixel tall panorama starts at zoom 1.
		zFactor = 324/(float)panH;

		try {
			// Expected format is "tilt,pan,zoom", with tilt in degrees; any parse failure leaves
			// the defaults untouched.
			String vars = getParameter("initialView");

			int last = 0;
			int i = vars.indexOf(',',last);
			float localVAngle = Float.valueOf(vars.substring(
				last,i)).floatValue();
			last = i + 1;
			i = vars.indexOf(',',last);
			float localHAngle = Float.valueOf(vars.substring(
				last,i)).floatValue();

			float localZFactor = Float.valueOf(vars.substring(i+1)).floatValue();

			vAngle = (float)(Math.PI/180)*localVAngle;
			hAngle = localHAngle;
			zFactor = localZFactor;
		}catch(Exception e) {}

		// set the zoom so that we cannot see beyond top or below of the image
		float maxFOVY = pprY/pprX;
		// Raises zoom so the initial tilt cannot show above elevUp or below elevDn, with the same
		// limit adjView applies afterwards.
		float nMaxHalfFOVY = (Math.min(elevUp-vAngle,
			vAngle-elevDn) - rppY)/maxFOVY;
		float minZFactor = (float)(maxFOVY*viewH2*Math.cos(nMaxHalfFOVY)/
			(Math.sin(nMaxHalfFOVY)*pprX));
		if (zFactor < minZFactor)
			zFactor = minZFactor;
	}

	/**
	 * @see ImageConsumer
	 */
	public void setHints(int hints) {
	}

	/**
	 * @see ImageConsumer
	 */
	public void setProperties(Hashtable props) {
	}

	/**
	 * @see ImageConsumer
	 */
	public void setColorModel(ColorModel model) {
	}

	/**
	 * @see ImageConsumer
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model,
	  byte pixels[], int off, int scansize) {
		errStr = "Image loading format unsupported.";
	}

	/**
	 * used by pan image loader.  Copies the delivered rows into panPixels.
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model,
	  int pixels[], int off, int scansize) {
		int localOff = y*panW+x;

		// When the block spans whole panorama rows and the source stride equals its width, it is
		// contiguous and is copied in one call.
		if (w == scansize && w == panW) {
			System.arraycopy(pixels,off,panPixels,localOff,w*h);
			return;
		}

		for (int rows = h; rows != 0; rows--) {
			System.arraycopy(pixels,off,panPixels,localOff,w);
			off += scansize;
			localOff += panW;
		}
	}

	/**
	 * @see ImageConsumer
	 */
	public synchronized void imageComplete(int error) {
		switch(error) {
        case ImageConsumer.IMAGEERROR:
            errStr = "Image loading failed w/IMAGEERROR";
            break;

        case ImageConsumer.IMAGEABORTED:
            errStr = "Image loading failed w/IMAGEABORTED";
            break;
        }
		// Runs once the pan image is fully delivered or failed; clearing panImage afterwards
		// switches run and drawView to their loaded-image behavior.
		panImage.getSource().removeConsumer(this);

		panImage.flush();
		panImage = null;

		// reset the view
		adjView(0.0f,0.0f,0.0f);
		genView();

		doRedraw = true;

		// Wake the drawing thread if it sits in wait() so it draws the final view
		synchronized (inputNotify) {
			inputNotify.notify();
		}
	}

	private void generateGrid() {
		// Distance to the projection plane in pixels; a larger zFactor means a narrower field of
		// view, which is zoomed in.
		float planeDistance = pprX*zFactor;
		float cosRotation = (float)Math.cos(-vAngle);
		float sinRotation = (float)Math.sin(-vAngle);
		float baseX = planeDistance*cosRotation;
		float baseY = planeDistance*sinRotation;

		// hAngle is in degrees; for example with panW 2048 and hAngle 90, leftU is 512 pixels,
		// stored as 512*256 in 8.8 fixed point.
		float leftU = panW*(hAngle/360)*256;

		int gl = 0;
		// Samples every 32 pixels vertically and 16 horizontally, matching the cell size in
		// genView; the <= bounds give gridHeight+1 rows of gridWidth+1 points, exactly filling
		// gridX and gridY because init requires the view size to be a multiple of 16 by 32.
		for (float y = -viewH2; y <= viewH2; y += 32) {
			// Rotates the view-plane point by the tilt angle; x is depth along the view direction
			// and cY the vertical component, so atan2 gives longitude and asin the elevation.
			float x = baseX - y*sinRotation;
			float cY = baseY + y*cosRotation;
			float l = x*x + cY*cY;

			for (float u = -viewW2; u <= viewW2; u += 16) {
				gridX[gl] = (int)(leftU + pprX*(float)Math.atan2(u,x)*256);
				// fpPanCenter is the fixed-point row of elevation zero, since elevation increases
				// upward while rows count from the top.
				gridY[gl] = fpPanCenter + (int)(pprY*(float)Math.asin(cY/
					Math.sqrt(l + u*u))*256);

				gl++;
			}
		}
	}

	/**
     * adjust the view
	 *
	 * @param deltaAngle	delta pan factor
	 * @param deltaVAngle	delta tilt factor
	 * @param deltaZFactor	delta zoom factor
     */
	private synchronized void adjView(float deltaAngle,float deltaVAngle,float deltaZFactor) {
		hAngle += deltaAngle;

		zFactor += deltaZFactor;

		// vAngle is kept in radians, while hAngle stays in degrees.
		vAngle += deltaVAngle*(float)(Math.PI/180);

		// Wraps only by setting to 0, so any overshoot past 360 is dropped rather than carried
		// over.
		if (hAngle >= 360)
			hAngle = 0;
		else if (hAngle < 0) {
			hAngle += 360;
		}

		// don't exceed top or bottom elevation limits

		float fOVY = (float)Math.atan2(viewH2,pprX*zFactor);

		float maxElev = elevUp-fOVY-rppY;
		float minElev = elevDn+fOVY+rppY;

		// When the full field of view is taller than the panorama band, zoom is forced back to the
		// widest allowed and the view is centered vertically.
		if (fOVY >= elevSz/2) {
			float maxFOVY = (elevSz/2 - rppY);
			zFactor = viewH2*(float)Math.cos(maxFOVY)/
				((float)Math.sin(maxFOVY)*pprX);
			vAngle = (elevUp+elevDn)/2f;
		}else if (vAngle >= maxElev) {
			vAngle = maxElev;
		}else if (vAngle <= minElev) {
			vAngle = minElev;
		}

		generateGrid();
	}

	/**
	 * Generates the current view graphic.  Synchronized with drawView, as
	 * imageComplete calls it on the image fetcher thread: flushing viewImage
	 * while another thread draws it deadlocks the two in the image code.
	 */
	private synchronized void genView() {
		int pan;

		if (panPixels == null)
			return;

		// render the viewPixels array
		int gl = 0, slP = 0;
		int nl = gridWidth+1;

		for (int y = gridHeight; y != 0; y--) {
			int sl = slP;

			for (int x = gridWidth; x != 0; x--) {
				// nl indexes the grid point one row below gl, so (gl, gl+1) are the top corners
				// and (nl, nl+1) the bottom corners of the current cell.
				int uL1 = gridX[nl];
				int uR1 = gridX[nl+1];
				int uL2 = gridX[gl];
				int uR2 = gridX[gl+1];

				int vL1 = gridY[nl];
				int vR1 = gridY[nl+1];
				int vL2 = gridY[gl];
				int vR2 = gridY[gl+1];

				// Left and right edges are walked down 32 rows, so the vertical difference between
				// grid rows is divided by 32 (>>5) to get the per-row step.
				int vL = (vL1-vL2)>>5;
				int uL = (uL1-uL2)>>5;

				int vR = (vR1-vR2)>>5;
				int uR = (uR1-uR2)>>5;

				int dl = sl;
				// If any corner of the cell falls outside 0..fpPanW, the horizontal coordinate
				// must wrap around the 360 degree seam; cells fully inside take the cheaper loop
				// without the wrap checks.
				if (uR1 >= fpPanW || uL2 < 0 || uL1 >= fpPanW ||
					uR2 < 0 || uR2 >= fpPanW || uL1 < 0 || uL2 >= fpPanW ||
					uR1 < 0) {
					for (int ys = 32; ys != 0; ys--) {
						int v = (vR2-vL2)>>4;
						// Each row of a 16x32 cell steps linearly between its left and right edge
						// samples; dividing the 8.8 fixed-point span by 16 (>>4) gives the
						// per-pixel step, so the last pixel stops one step short of the right
						// edge.
						int u = (uR2-uL2)>>4;
						int uS = uL2;
						int vS = vL2;

						for (int dp = dl, ll = dl+16; dp != ll; dp++) {
							// A single add or subtract of fpPanW is enough only while the
							// per-pixel step stays below one full panorama width.
							if (uS >= fpPanW) {
								uS -= fpPanW;
							}else if (uS < 0) {
								uS += fpPanW;
							}

							// Coordinates are 8.8 fixed point, so >>8 yields the whole source
							// pixel; vS is never clamped here, so adjView must keep the view
							// inside the elevation band.
							pan = (vS >> 8)*panW +
								(uS >> 8);

							viewPixels[dp] = panPixels[pan];
							uS += u;
							vS += v;
						}

						dl += viewRect.width;

						uL2 = uL2+uL;
						vL2 += vL;
						uR2 = uR2+uR;
						vR2 += vR;
					}
				}else{		// all in bounds
					for (int ys = 32; ys != 0; ys--) {
						int v = (vR2-vL2)>>4;
						int u = (uR2-uL2)>>4;
						int uS = uL2;
						int vS = vL2;

						for (int dp = dl, ll = dl+16; dp != ll; dp++) {
							pan = (vS >> 8)*panW +
								(uS >> 8);

							viewPixels[dp] = panPixels[pan];
							uS += u;
							vS += v;
						}

						dl += viewRect.width;

						uL2 = uL2+uL;
						vL2 += vL;
						uR2 = uR2+uR;
						vR2 += vR;
					}
				}

				gl++;
				nl++;
				sl = sl+16;
			}

			// Each grid row holds gridWidth+1 points, so one extra step skips the rightmost point
			// and lands on the first point of the next row.
			gl++;
			nl++;
			// Moves down one cell row, 32 scan lines of the view buffer.
			slP += 32*viewRect.width;
		}

		// Drop the old image once viewPixels is complete, so the next draw is made from them
		viewImage.flush();
	}
}
