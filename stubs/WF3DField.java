// Stand-in for the 3D engine's node field.
import java.awt.Rectangle;

//##################################
public class WF3DField
{
	public int type, index;
	public WF3DNode parent;
	public Object value;

	//------------------------------
	public WF3DField(WF3DNode parent, int index, int type, Object value)
	{
		this.parent = parent;
		this.index = index;
		this.type = type;
		this.value = value;
	}

	//------------------------------
	public void set(int i)
	{
		set(Integer.valueOf(i));
	}

	//------------------------------
	public void set(float f)
	{
		set(Float.valueOf(f));
	}

	//------------------------------
	public void set(boolean b)
	{
		set(Boolean.valueOf(b));
	}

	//------------------------------
	// A picture pair gives an image on the very pixels of its second picture
	public void set(Object o)
	{
		if (o instanceof bob1001)
		{
			bob1 picture = (bob1) ((bob1001) o).gd(1);
			Rectangle r = picture.tr();
			WF3DImg img = new WF3DImg();
			img.setPixels(r.width, r.height, picture.fp[0]);
			o = img;
		}
		value = o;
		set();
	}

	//------------------------------
	// Lists the field once among its scene's changed fields
	public void set()
	{
		if (!parent.scene.changed.contains(this)) parent.scene.changed.addElement(this);
	}

	//------------------------------
	public int getInt()
	{
		return(((Number) value).intValue());
	}

	//------------------------------
	public float getFloat()
	{
		return(((Number) value).floatValue());
	}

	//------------------------------
	public boolean getBoolean()
	{
		return(((Boolean) value).booleanValue());
	}

	//------------------------------
	public float[] getFloatArray()
	{
		return((float[]) value);
	}
}
