// Stand-in for the 3D engine's renderer interface.
import java.awt.Rectangle;

public interface Renderer
{
	public void render(WF3DScene scene, int[] pixels, int w, int h, Rectangle rect, boolean hq, boolean last, int x, int y);
}
