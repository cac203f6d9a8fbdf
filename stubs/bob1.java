// Stand-in for the runtime's picture object: white, a black dot where it is pressed or dragged.
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Rectangle;
import java.util.Arrays;

//##################################
public class bob1 extends bob
{
	public boolean _m;
	public int[][] fp;
	// The object whose cursor the picture shows
	public bob cd = this;
	private int x = -1, y;

	//------------------------------
	public bob1(int width, int height)
	{
		tr().setSize(width, height);
		fp = new int[1][width * height];
		Arrays.fill(fp[0], 0xffffff);
		_c = Cursor.CROSSHAIR_CURSOR;
	}

	//------------------------------
	public void dm(Event e)
	{
		if ((e.id == Event.MOUSE_DOWN || e.id == Event.MOUSE_DRAG) && tr().contains(e.x, e.y))
		{
			x = e.x;
			y = e.y;
			_m = true;
		}
	}

	//------------------------------
	public void render()
	{
		Rectangle r = tr();
		for (int i = x - 1; x >= 0 && i <= x + 1; i++)
			for (int j = y - 1; j <= y + 1; j++)
				if (r.contains(i, j)) fp[0][j * r.width + i] = 0;
	}
}
