import java.awt.Cursor;
import java.awt.Event;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//##################################
public class bob1000 extends bob implements Browser, Runnable, MouseListener, MouseMotionListener
{
	/**
	 * Holds only instances registered in initScene, keyed by scene file name without its numeric
	 * prefix, so "3-room.wrl" and "7-room.wrl" share the key "room.wrl" and the later one replaces
	 * the earlier.
	 */
	protected static Hashtable instances = new Hashtable();
	protected WF3DScene scene;
	private WF3DParser parser;
	private Renderer renderer;
	private WF3DEventProcessor eventProcessor;
	private Vector fieldList = new Vector();
	private String sceneUrl;
	private int defaultCursor;
	private Vector nodePairs = new Vector();
	private Vector boundFields = new Vector();
	private Hashtable grabbers = new Hashtable();
	private Hashtable imageCache = new Hashtable();
	private boolean async;
	private boolean cacheImages;
	private int renderMode;
	private long lastTime;
	private boolean dirtyScene = true;
	private Vector pendingFields;
	private bob1 activeNode;
	private Rectangle lastBounds;
	private boolean mouseOver;
	private boolean dragging;
	
	//*****************************
	public void rd(DataInputStream dis)
	{
		try
		{
			// The read order must match the written order: scene url, then async, then
			// cacheImages.
			sceneUrl = dis.readUTF();
			async = dis.readBoolean();
			cacheImages = dis.readBoolean();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//------------------------------
	public void initScene()
	{
		host.getCmp().addMouseListener(this);
		host.getCmp().addMouseMotionListener(this);
		enableSysEv(3);
		enableSysEv(2);
		enableSysEv(0);
		
		dc = false;
		alwaysDirty = false;
		
		// Store default cursor type, cursor 14 becomes 0
		defaultCursor = _c;
		if (defaultCursor == 14) defaultCursor = 0;
		parser = new WF3DParser(this);
		renderer = new WF3DRender();
		eventProcessor = new WF3DEventProcessor(this);
		try
		{
			scene = parser.parse(new URL(manager.rURL, sceneUrl), async, cacheImages);
		}
		catch (Exception e)
		{
			System.err.println(sceneUrl + " not found.");
			// Nothing here runs without the scene: hand the cause to the runtime
			throw new RuntimeException(sceneUrl + " not found.", e);
		}
		
		indexFields(scene);	
		renderMode = scene.getNode(5).getIntValue(9) == 1 ? 2 : 0;
		
		// Store in the instances table. The key is the filename
		// with its numeric prefix stripped
		if (manager.tryout || manager.lType == 21) instances.put(stripPrefix(sceneUrl), this);

		// manager.ft is in milliseconds (ap compares it with 400), so the processor is advanced in
		// seconds.
		eventProcessor.advance(scene, manager.ft * .001);
	}
	
	//------------------------------
	private static String stripPrefix(String url)
	{
		// Strip a numeric prefix ending in '-' from the url
		try
		{
			// "12-room.wrl" gives "room.wrl". With no dash, substring(0, -1) throws; with a
			// non-numeric or empty prefix, parseLong throws; either way the url is returned
			// unchanged.
			int dashPos = url.indexOf('-');
			Long.parseLong(url.substring(0, dashPos));
			return url.substring(dashPos+1, url.length());
		}
		catch (Exception e)
		{
		}
		// No numeric prefix
		return(url);
	}
	
	//****************************
	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}
	
	public void mousePressed(MouseEvent e)
	{
		if (mouseOver)
		{
			eventProcessor.processMouse(e);
			dragging = true;
			makeDirty();
		}
	}
	
	public void mouseReleased(MouseEvent e)
	{
		// A drag that began inside ends here, even outside. Outside this view, the popup is
		// re-enabled only when no registered instance still has the pointer over it.
		if (mouseOver | dragging) eventProcessor.processMouse(e);
		if (!mouseOver && !anyMouseOver()) host.getPopup().setEnabled(true);
		dragging = false;
		makeDirty();
	}

	public void mouseMoved(MouseEvent e)
	{
		if (mouseOver)
		{
			eventProcessor.processMouse(e);
			makeDirty();
		}
	}

	public void mouseDragged(MouseEvent e)
	{
		// Non-short-circuit or: a drag that began inside keeps reaching the processor after the
		// pointer leaves.
		if (mouseOver | dragging)
		{
			eventProcessor.processMouse(e);
			makeDirty();
		}
	}
	
	public void mouseEvent(Event e)
	{
		if (e.id == Event.MOUSE_ENTER)
		{
			mouseOver = true;
			//Disable the popup-menu
			//so it doesn't handle mouse release events.
			//That is handled here.
			host.getPopup().setEnabled(false);
		}	
		if (e.id == Event.MOUSE_EXIT)
		{
			mouseOver = false;

			if (!dragging && !anyMouseOver())
				host.getPopup().setEnabled(true);
		}	
		
		super.mouseEvent(e);
	}
	
	//------------------------------
	private boolean anyMouseOver()
	{
		Enumeration e = instances.elements();
		while (e.hasMoreElements())
		{
			if (((bob1000) e.nextElement()).mouseOver) return(true);
		}
		return(false);
	}
	
	//****************************
	public boolean isDirty()
	{
		boolean nodesDirty = false;
		int i = nodePairs.size();
		// nodePairs and boundFields grow in step (see handleEv), so index i refers to the same
		// binding in both.
		while (--i >= 0)
		{
			bob1001 pair = (bob1001) nodePairs.elementAt(i);
			nodesDirty |= ((bob1) pair.gd(0))._m 
				| ((bob1) pair.gd(1))._m;	
		}
		if (super.isDirty() || nodesDirty || 
			scene.getNode(5).getIntValue(9) == 2 && renderMode <= 2 ||
			eventProcessor.isActive())
		{
			return(true);
		}
		return(false);
	}
	
	//****************************
	public Rectangle gr()
	{
		return(tr());
	}
	
	//------------------------------
	private void indexFields(WF3DScene scene)
	{
		fieldList.removeAllElements();
		indexNodeFields(scene);
	}
	
	//------------------------------
	private void indexNodeFields(WF3DNode node)
	{
		if (node == null) return;
		for (int i = 0; i < node.fieldCount; i++)
		{
			WF3DField f = node.getField(i);
			fieldList.addElement(f);
			// Boolean fields are listed twice: the first event index
			// sets the field to true, the second one to false
			if (f.type == 0) fieldList.addElement(f);
			if (f.type == 3 ||
				f.type == 14)
			{
				for (int j = 0; j < node.getNodes(i).length; j++)
					indexNodeFields(node.getNodes(i)[j]);
			}
		}
	}
	
	//****************************
	public void renderPrep()
	{
		for (int i = 0; i < nodePairs.size(); i++)
		{
			bob1001 pair = (bob1001) nodePairs.elementAt(i);
			((bob1) pair.gd(0)).render();
			((bob1) pair.gd(1)).render();
		}
	}
	
	//------------------------------
	public void ap()
	{
		// Bound nodes whose _m flag is set push their state into the matching field of
		// boundFields.
		eventProcessor.advance(scene, manager.ft * .001);
		boolean nodesDirty = false;
		for (int i = 0; i < nodePairs.size(); i++)
		{
			bob1001 pair = (bob1001) nodePairs.elementAt(i);
			if (((bob1) pair.gd(0))._m 
				| ((bob1) pair.gd(1))._m)
			{
				((WF3DField) boundFields.elementAt(i)).set(pair);
				nodesDirty = true;
			}
		}
		// Field 9 of node 5 selects the count-up mode; 0 leaves renderMode untouched. On a change,
		// renderMode restarts at 2 for value 1 and at 0 otherwise.
		if (scene.getNode(5).getIntValue(9) != 0)
		{
			if (nodesDirty | eventProcessor.isActive() |
				dirtyScene | !(tr().equals(lastBounds)))
			{
				renderMode = scene.getNode(5).getIntValue(9) == 1 ? 2 : 0;
				if (scene.throttle)
				{
					try
					{
						Thread.sleep(20);
					}
					catch (Exception e)
					{
					}
				}
				dirtyScene = false;
			}
			else
			{
				// Nothing changed: count the render mode up, once more after 400ms
				if (renderMode == 0 || (scene.getNode(5).getIntValue(9) == 1 && renderMode == 2))
				{
					lastTime = manager.ft;
					++renderMode;
				}
				if (manager.ft - lastTime > 400) ++renderMode;
			}
		}

		// Copied so the next frame compares against this frame's bounds.
		lastBounds = new Rectangle(tr());
		renderer.render(scene, targetPixels(), tsr.width, 
			tsr.height, tr(), renderMode >= 2, 
			renderMode > 2, eventProcessor.lastEvent.x, eventProcessor.lastEvent.y);

		apply(-1);
	}
	
	//****************************
	public void openLink(String[] locations, String[] parameters)
	{
		String frame = "_self";
		int i = parameters.length;
		while (--i >= 0)
			if (parameters[i].startsWith("target=")) frame = parameters[i].substring(7);

		// Display in help window?
		if (frame.equals("__WF"))
			manager.showTxt(locations[0], 1000);
		else
		{
			try
			{
				host.showDocument(new URL(host.getDocumentBase(), locations[0]), frame);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	//------------------------------
	public void showStatus(String status)
	{
		host.showStatus(status);
	}
	
	//----------------------------
	// Image load Thread body
	public void run()
	{
		try
		{
			// Grab threads are named with the image url, which is also the grabbers key.
			String name = Thread.currentThread().getName();
			((PixelGrabber) grabbers.get(name)).grabPixels();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//*****************************
	// async is true if image should be grabbed asynchronously
	public synchronized WF3DImg loadImage(String url, boolean async, int flags)
	{
		WF3DImg img = new WF3DImg();
		// Return empty image for unfilled url
		if (url == null || url.length() == 0) return img;
		
		// Retrieve cached image if available
		if (imageCache.get(url) != null)
			img = (WF3DImg) imageCache.get(url);
		else 
		{
			// Fall through if not .png, .gif or .jpg
			try
			{
				// Supported internal image formats take care of themselves
				if (url.toLowerCase().endsWith("png") || url.toLowerCase().endsWith("gif"))
				{
					// As used here, pix[0] holds the width and height, pix[1] the pixels and
					// pix[2] the alpha.
					int[][] pix = gid(url, true);
					img.setPixels(pix[0][0], pix[0][1], pix[1]);
					img.setAlpha(pix[0][0], pix[0][1], pix[2]);
				}
				else if (url.toLowerCase().endsWith("jpg"))
				{
					Image image = null;
					// Attempt to load from packaged content
					byte[] data = async ? null : get(url).getData();
					if (data != null)
					{
						image = Toolkit.getDefaultToolkit().createImage(data);
						MediaTracker tracker = new MediaTracker(host.getCmp());
						tracker.addImage(image, 0);
						tracker.waitForID(0);
					}
					if (image == null)		
					{
						URL imageUrl = new URL(manager.rURL, url);
						image = host.getImage(imageUrl);
					}
					
					// Allocate cache buffer space
					int width, height;
					// Polls every 40 ms until the size is known or the picture fails, with this
					// object's monitor held the whole time.
					while ((width = image.getWidth(null)) == -1 ||
						(height = image.getHeight(null)) == -1)
					{
						if ((Toolkit.getDefaultToolkit().checkImage(image, -1, -1, null) &
							ImageObserver.ERROR) != 0)
							throw new Exception(url);
						Thread.sleep(40);
					}
					img.setPixels(width, height, WF3DM.allocate(null, 
						width*height, flags));
					// Create pixelgrabber that will grab image pixels, but 
					// don't start it yet
					grabbers.put(url, new PixelGrabber(image, 0, 0, width, height, 
						img.getPixels(), 0, width));
					
					// Add to cache
					imageCache.put(url, img);
					
					if (async)
					{
						// Start a grab thread
						new Thread(this, url).start();
					}
					else
					{
						// Grab right away
						((PixelGrabber) grabbers.get(url)).grabPixels();
					}
				}
			}
			catch (Exception e)
			{
				System.err.println("Image not found: " + url);
			}
		}
		return(img);
	}

	//------------------------------	
	// Return an inputstream to a url
	public synchronized InputStream openStream(URL url)
	{
		// Return a stream from the package if it holds a file with the
		// url's filename, otherwise use the url
		try
		{
			// A url ending in "/models/tex.jpg" is looked up in the package as "tex.jpg". Returns
			// null when both sources fail.
			InputStream is = get(url.getFile().substring(
				url.getFile().lastIndexOf('/')+1)).is();
			if (is != null) return is;	
		}
		catch (Exception e)
		{
		}
		
		try
		{
			return(url.openStream());
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	//----------------------------
	public static WF3DScene loadScene(String url)
	{
		try
		{
			// Uses the parser and base url of any registered instance. With an empty table,
			// nextElement throws and null is returned.
			bob1000 instance = (bob1000) instances.elements().nextElement();
			return instance.parser.parse(new URL(instance.manager.rURL, url), false, false);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	//----------------------------
	public void notifyChanged(Object o)
	{
		makeDirty();
		// A changed node forces a redraw
		if (o instanceof WF3DNode) dirtyScene = true;
	
		// A vector holds fields changed by the scene; events for them
		// are created in handleSysEv()
		if (o instanceof Vector) pendingFields = (Vector) o;
	}
	
	//****************************
	public void handleSysEv(Event event)
	{
		if (event.id == Event.KEY_PRESS || event.id == Event.KEY_RELEASE)
		{
			makeDirty();
			dirtyScene = true;
			eventProcessor.processKey((KeyEvent) event.target);
		}

		// Stop the parser and drop this instance from the table
		if (event.id == 2)
		{
			// Id 2 is one of the system events enabled in initScene.
			parser.stopped = true;
			instances.remove(stripPrefix(sceneUrl));
		}

		// Change cursor to the one present in the active node
		if (event.id == 0)
		{
			// -1 marks "no cursor chosen yet" until the default is applied below.
			_c = -1;
			bob1 node = null;
			if (scene.pickResult != null)
			{
				// Attempt to find node that owns current image
				WF3DImg img = scene.pickResult.getNode(0).getNode(1).getImage(0);
				for (int n = 0; n < nodePairs.size(); n++)
				{
					node = (bob1) ((bob1001) nodePairs.elementAt(n)).gd(1);
					// A node is matched to the picked image by comparing its first pixel buffer
					// with the image's pixel array.
					if (node.fp[0] == null || !node.fp[0].equals(img.getPixels())) 
					{
						node = null;
						continue;
					}

					// Adjust cursor pos if grabbed
					if (eventProcessor.grabbed &&	eventProcessor.lastEvent.id != -1)
					{
						// The pick data is scaled by the image size: 0.25 on a 256 pixel wide
						// image gives x 64.
						node.dm(new Event(null, 0, eventProcessor.lastEvent.id,
							(int) (scene.pickData[6] * img.getWidth()), 
							(int) (scene.pickData[7] * img.getHeight()), -1, 0));
					}
					_c = node.cd == null ? defaultCursor : node.cd._c;
					break;
				}
			}
			
			// Deactivate old active node if we have changed active node
			if (activeNode != null && activeNode != node)
				activeNode.dm(new Event(null, 0, Event.MOUSE_MOVE, -1, -1, -1, 0));
			activeNode = node;
			
			if (_c == -1)
			{
				// No active node, use the default cursor
				_c = defaultCursor;
				if (eventProcessor.isNavigating())
					_c = scene.cursor == -1 ? Cursor.HAND_CURSOR : scene.cursor;
			}
			
			if (pendingFields != null)
			{
				for (int n = 0; n < pendingFields.size(); n++)
				{
					WF3DField changedField = (WF3DField) pendingFields.elementAt(n);
					// Find update-index of change and create event
					if (changedField.type >= 11 || changedField.type == 3) continue;
					// A field missing from fieldList gives -1 + 50 = 49, which the next check
					// skips.
					int eventType = fieldList.indexOf(changedField) + 50;
					if (eventType < 50) continue;
					if (changedField.parent.type == 49)
					{
						if (changedField.index == 4 || changedField.index == 5)
							createEv(null, eventType + (changedField.getBoolean() ? 0 : 1));
					}
					else if (changedField.parent.type == 51)
					{
						// Use the field's next occurrence in the list
						if (eventType <= 80) eventType = fieldList.indexOf(changedField, 
							eventType - 50 + 1) + 50;
						// No event for field 6 while it is true
						if (changedField.index != 6 || !changedField.getBoolean())
							createEv(null, eventType);
					}
					else
					{
						if (changedField.type == 2)
						{
							createNumberEv(changedField.getInt(), eventType);
						}
						if (changedField.type == 6)
						{
							createColorEv(changedField.getInt(), eventType);
						}
						if (changedField.type == 7)
						{
							createNumberEv(changedField.getFloat(), eventType);
						}
					}
				}
				pendingFields = null;
			}
		}
	}
	
	//****************************
	public void handleEv(bob sender, int id)
	{
		super.handleEv(sender, id);
		try
		{
		if (id > 0 && id < 50)
		{
			// Set navigation modes
			if (id < 18)
			{
				// Ids 1 to 17 select navigation modes 3 to 19.
				eventProcessor.setNavigation(id + 2, 1f);
			}
			else
			{
				WF3DField f = scene.getNode(5).getField(10);
				if (id == 18) f.set(5);
				if (id == 19) f.set(1);
				if (id == 20) f.set(2);
				if (id == 21) f.set(3);
				if (id == 22) f.set(4);
				if (id == 31) f.set(6);
				if (id == 32) f.set(7);	
				f = scene.getNode(5).getField(11);
				if (id == 33) f.set(0);
				if (id == 34) f.set(5);
				if (id == 35) f.set(1);
				if (id == 36) f.set(2);
				if (id == 37) f.set(3);
				if (id == 38) f.set(4);
				if (id == 39) f.set(6);
				if (id == 40) f.set(7);
				
				f = scene.getNode(5).getField(9);
				if (id == 23) f.set(1);
				if (id == 24) f.set(0);
				if (id == 25) f.set(2);
				f = scene.getNode(5).getField(5);
				if (id == 26) f.set(true);
				if (id == 27) f.set(false);
				f = scene.getNode(5).getField(8);
				if (id == 28) f.set(true);
				if (id == 29) f.set(false);
				// Walkspeed
				if (id == 30) scene.walkSpeed = (float) ((bob10) sender).value / 100f;
				// View
				f = scene.getNode(2).getField(0);
				if (id == 41 || id == 42 || id == 43)
				{
					float move = 0;
					float view = f.getFloatArray()[1];
					// The array stores x * view, view, y * view. From {2, 4, 1}, x = 0.5 and y =
					// 0.25; setting the view to 8 gives {4, 8, 2}, and the viewpoint moves down by
					// 4.
					float x = f.getFloatArray()[0]/view;
					float y = f.getFloatArray()[2]/view;
					if (id == 42)
					{
						// The view is kept at 0.001 or above, so the divisions above stay finite
						// next time. Only growth moves the viewpoint.
						view = Math.max(.001f, (float) ((bob10) sender).value);
						move = view - f.getFloatArray()[1];
						if (move < 0) move = 0;
					}
					if (id == 41) x = (float) ((bob10) sender).value / 100f;
					if (id == 43) y = (float) ((bob10) sender).value / 100f;
					// Move the viewpoint if necessary
					if (move != 0) scene.viewpointMove(0, -move, 0);
					f.getFloatArray()[1] = view;
					f.getFloatArray()[0] = x * view;
					f.getFloatArray()[2] = y * view;
					// Float.MIN_VALUE is the smallest positive float, so the position barely
					// changes.
					scene.viewpointMove(0, 0, Float.MIN_VALUE);
					f.set();
				}
			}
			// Any handled event restarts the render mode count-up.
			renderMode = 0;
		}
		else if (id < 29000)
		{
			renderMode = 0;
			// Event ids from 50 up index fieldList, as built in indexNodeFields.
			WF3DField f = (WF3DField) fieldList.elementAt(id - 50);

			if (f.type == 0)
			{
				// Boolean fields are listed twice: the first index
				// sets true, the second one sets false
				f.set(!f.equals(fieldList.elementAt(id - 1 - 50)));
			}
			else if (f.type == 2)
			{
				f.set((int) ((bob10) sender).value);
			}
			else if (f.type == 4)
			{
				if (manager.lType != 19)
				{
					// Only type 4 fields add a binding, and both vectors always grow together.
					nodePairs.addElement(sender);
					boundFields.addElement(f);
					f.set(sender);
				}
			}
			else if (f.type == 6)
			{
				f.set(((bob14) sender).color);
			}
			else if (f.type == 7)
			{	
				boolean fraction = 
					(f.parent.type == 14 && 
					(f.index == 0 || f.index==3))
					|
					(f.parent.type == 33 &&
					(f.index == 0 || f.index==3))
					|
					(f.parent.type == 25 &&
					(f.index == 0 || f.index==4 || f.index==5))
					|
					(f.parent.type == 48 &&
					f.index == 6);
				float percent = (float) ((bob10) sender).value;
				if ((f.parent.type == 25) &&
					f.index == 5) percent = 100 - percent;
				// Slider values 0 to 100 are clamped and scaled to 0 to 1; field 5 of parent type
				// 25 is inverted first, so 70 gives 0.3.
				if (fraction)
					f.set(percent < 0 ? 0 : 
						(percent > 100 ? 1 : percent / 100f));
				else if (f.parent.type == 21 &&
					f.index == 9)
					f.set((float) ((bob10) sender).value * .017453292f);
				else
					f.set((float) ((bob10) sender).value);
			}
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
