// Stand-in for the 3D engine's scene node.
import java.util.Vector;

//##################################
public class WF3DNode
{
	public int type, fieldCount;
	public WF3DScene scene;
	private Vector fields = new Vector();

	//------------------------------
	public void add(int type, Object value)
	{
		fields.addElement(new WF3DField(this, fieldCount++, type, value));
	}

	//------------------------------
	public WF3DField getField(int i)
	{
		return((WF3DField) fields.elementAt(i));
	}

	//------------------------------
	// The nodes of a node field, type 3 (one) or 14
	public WF3DNode[] getNodes(int i)
	{
		return((WF3DNode[]) getField(i).value);
	}

	//------------------------------
	public WF3DNode getNode(int i)
	{
		return(getNodes(i)[0]);
	}

	//------------------------------
	public int getIntValue(int i)
	{
		return(getField(i).getInt());
	}

	//------------------------------
	public WF3DImg getImage(int i)
	{
		return((WF3DImg) getField(i).value);
	}
}
