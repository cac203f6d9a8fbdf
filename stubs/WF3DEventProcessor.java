// Stand-in for the 3D engine's event processor: navigation, touch sensors and links.
import java.awt.Event;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

//##################################
public class WF3DEventProcessor
{
	public Event lastEvent = new Event(null, 0, -1, 0, 0, 0, 0);
	// A button went down on a shape and is held
	public boolean grabbed;
	private Browser browser;
	private WF3DScene scene;
	private WF3DNode over, down;
	private int mode = 3, pressX, pressY;
	private float speed = 1;
	private boolean navigating;
	private double time;

	//------------------------------
	public WF3DEventProcessor(Browser browser)
	{
		this.browser = browser;
	}

	//------------------------------
	public void setNavigation(int mode, float speed)
	{
		this.mode = mode;
		this.speed = speed;
	}

	//------------------------------
	// A button went down off every shape and is held
	public boolean isNavigating()
	{
		return(navigating);
	}

	//------------------------------
	public boolean isActive()
	{
		return(navigating && (lastEvent.x != pressX || lastEvent.y != pressY));
	}

	//------------------------------
	public void processMouse(MouseEvent e)
	{
		lastEvent = new Event(null, e.getWhen(), e.getID(), e.getX(), e.getY(), 0, 0);
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
		{
			down = scene.pickResult;
			grabbed = down != null;
			navigating = !grabbed;
			pressX = e.getX();
			pressY = e.getY();
			sensor(down, 5, true);
		}
		if (e.getID() == MouseEvent.MOUSE_RELEASED)
		{
			sensor(down, 5, false);
			WF3DNode link = part(scene.pickResult, 1);
			if (link != null) browser.openLink((String[]) link.getField(0).value, (String[]) link.getField(1).value);
			grabbed = navigating = false;
			down = null;
		}
	}

	//------------------------------
	// Arrow keys move the viewpoint by the walk speed
	public void processKey(KeyEvent e)
	{
		if (e.getID() != KeyEvent.KEY_PRESSED) return;
		float s = scene.walkSpeed;
		int k = e.getKeyCode();
		if (k == KeyEvent.VK_LEFT) scene.viewpointMove(-s, 0, 0);
		if (k == KeyEvent.VK_RIGHT) scene.viewpointMove(s, 0, 0);
		if (k == KeyEvent.VK_UP) scene.viewpointMove(0, 0, s);
		if (k == KeyEvent.VK_DOWN) scene.viewpointMove(0, 0, -s);
	}

	//------------------------------
	public void advance(WF3DScene scene, double seconds)
	{
		this.scene = scene;
		if (navigating)
		{
			// The vertical drag offset moves z in odd modes, y in even ones
			float k = (float) (seconds - time) * speed * scene.walkSpeed;
			float dy = (pressY - lastEvent.y) * k;
			scene.viewpointMove((lastEvent.x - pressX) * k, mode % 2 == 0 ? dy : 0, mode % 2 == 1 ? dy : 0);
		}
		time = seconds;
		if (scene.pickResult != over)
		{
			sensor(over, 4, false);
			sensor(scene.pickResult, 4, true);
			WF3DNode link = part(scene.pickResult, 1);
			if (link != null) browser.showStatus(((String[]) link.getField(0).value)[0]);
			over = scene.pickResult;
		}
		if (scene.changed.size() > 0)
		{
			browser.notifyChanged(scene);
			browser.notifyChanged(scene.changed);
			scene.changed = new Vector();
		}
	}

	//------------------------------
	// The shape's field 2 when it is a node of that type
	private WF3DNode part(WF3DNode shape, int type)
	{
		if (shape == null || shape.fieldCount < 3 || shape.getNode(2).type != type) return(null);
		return(shape.getNode(2));
	}

	//------------------------------
	private void sensor(WF3DNode shape, int field, boolean value)
	{
		WF3DNode sensor = part(shape, 49);
		if (sensor != null) sensor.getField(field).set(value);
	}
}
