// Stand-in for the player runtime's object base class: only what bob1000 uses of it.
import java.awt.Event;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;
import javax.imageio.ImageIO;

//##################################
public class bob
{
	public Player host, manager;
	public int _c;
	public boolean dc, alwaysDirty = true;
	public Rectangle tsr;
	// Kinds of system event wanted, one bit a kind
	public int sysEv;
	private Rectangle rect = new Rectangle();
	private boolean dirty;

	//------------------------------
	public void enableSysEv(int kind)
	{
		sysEv |= 1 << kind;
	}

	//------------------------------
	public void makeDirty()
	{
		dirty = true;
	}

	//------------------------------
	public boolean isDirty()
	{
		return(alwaysDirty || dirty);
	}

	//------------------------------
	// Ends a frame
	public void apply(int i)
	{
		dirty = false;
		host.repaint();
	}

	//------------------------------
	public Rectangle tr()
	{
		return(rect);
	}

	//------------------------------
	public int[] targetPixels()
	{
		return(host.pixels);
	}

	//------------------------------
	public void mouseEvent(Event e)
	{
	}

	//------------------------------
	public void handleEv(bob sender, int id)
	{
	}

	//------------------------------
	// A file of the package: the folder of the scene
	public Res get(String name)
	{
		try
		{
			return(new Res(new URL(manager.rURL, name)));
		}
		catch (Exception e)
		{
			return(new Res(null));
		}
	}

	//------------------------------
	// A png or gif of the package as { { width, height }, rgb, alpha }
	public int[][] gid(String name, boolean alpha)
	{
		try
		{
			BufferedImage image = ImageIO.read(get(name).is());
			int w = image.getWidth(), h = image.getHeight();
			int[] rgb = image.getRGB(0, 0, w, h, null, 0, w), a = new int[w * h];
			for (int i = 0; i < a.length; i++) a[i] = rgb[i] >>> 24;
			return(new int[][] { { w, h }, rgb, alpha ? a : null });
		}
		catch (Exception e)
		{
			return(null);
		}
	}

	//------------------------------
	public void createEv(Object arg, int id)
	{
		System.out.println("event " + id);
	}

	//------------------------------
	public void createNumberEv(int value, int id)
	{
		System.out.println("event " + id + " " + value);
	}

	//------------------------------
	public void createNumberEv(float value, int id)
	{
		System.out.println("event " + id + " " + value);
	}

	//------------------------------
	public void createColorEv(int rgb, int id)
	{
		System.out.println("event " + id + " #" + Integer.toHexString(0x1000000 | rgb & 0xffffff).substring(1));
	}
}
