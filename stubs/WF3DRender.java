// Stand-in for the 3D engine's renderer: the background, and each textured shape as a flat picture.
import java.awt.Rectangle;

//##################################
public class WF3DRender implements Renderer
{
	//------------------------------
	// Picks the front-most shape drawn at (x, y); hq and last go unused here
	public void render(WF3DScene scene, int[] pixels, int w, int h, Rectangle rect, boolean hq, boolean last, int x, int y)
	{
		Rectangle r = rect.intersection(new Rectangle(w, h));
		for (int j = r.y; j < r.y + r.height; j++)
			for (int i = r.x; i < r.x + r.width; i++) pixels[j * w + i] = scene.getIntValue(1);
		scene.pickResult = null;
		float[] v = scene.viewpoint;
		WF3DNode[] shapes = (WF3DNode[]) scene.getNodes(0).clone();
		// Far to near
		for (int i = 1; i < shapes.length; i++)
			for (int j = i; j > 0 && depth(shapes[j], v) > depth(shapes[j - 1], v); j--)
			{
				WF3DNode s = shapes[j];
				shapes[j] = shapes[j - 1];
				shapes[j - 1] = s;
			}
		for (int n = 0; n < shapes.length; n++)
		{
			float[] p = shapes[n].getField(1).getFloatArray();
			float d = depth(shapes[n], v);
			WF3DImg img = shapes[n].getNode(0).getNode(1).getImage(0);
			if (d <= 0 || img == null || img.pixels == null) continue;
			float sw = img.width / d, sh = img.height / d;
			float left = rect.x + rect.width / 2 + (p[0] - v[0]) / d - sw / 2;
			float top = rect.y + rect.height / 2 - (p[1] - v[1]) / d - sh / 2;
			for (int j = Math.max(r.y, (int) Math.ceil(top)); j < Math.min(r.y + r.height, top + sh); j++)
				for (int i = Math.max(r.x, (int) Math.ceil(left)); i < Math.min(r.x + r.width, left + sw); i++)
				{
					float u = (i - left) / sw, t = (j - top) / sh;
					int s = Math.min(img.height - 1, (int) (t * img.height)) * img.width
						+ Math.min(img.width - 1, (int) (u * img.width));
					if (img.alpha != null && img.alpha[s] < 128) continue;
					pixels[j * w + i] = img.pixels[s];
					if (i != x || j != y) continue;
					scene.pickResult = shapes[n];
					scene.pickData[6] = u;
					scene.pickData[7] = t;
				}
		}
	}

	//------------------------------
	private static float depth(WF3DNode shape, float[] viewpoint)
	{
		return(shape.getField(1).getFloatArray()[2] - viewpoint[2]);
	}
}
