// Stand-in for the 3D engine's scene: the root node.
import java.util.Vector;

//##################################
public class WF3DScene extends WF3DNode
{
	// The shape under the last mouse point; [6] and [7] its texture u and v there
	public WF3DNode pickResult;
	public float[] pickData = new float[8];
	public boolean throttle;
	public float walkSpeed = 1;
	public int cursor = -1;
	public float[] viewpoint = new float[3];
	public Vector changed = new Vector();

	//------------------------------
	public void viewpointMove(float dx, float dy, float dz)
	{
		viewpoint[0] += dx;
		viewpoint[1] += dy;
		viewpoint[2] += dz;
	}
}
