// Stand-in for the 3D engine's scene parser: reads the stand-in scene format (see README).
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

//##################################
public class WF3DParser
{
	public boolean stopped;
	private Browser browser;
	private StringTokenizer tokens;
	private boolean async, cache;

	//------------------------------
	public WF3DParser(Browser browser)
	{
		this.browser = browser;
	}

	//------------------------------
	public WF3DScene parse(URL url, boolean async, boolean cache) throws Exception
	{
		InputStream in = browser.openStream(url);
		if (in == null) throw new Exception(url + " not found");
		String text = new String(in.readAllBytes(), "UTF-8").replaceAll("#.*", "");
		in.close();
		tokens = new StringTokenizer(text);
		this.async = async;
		this.cache = cache;
		WF3DScene scene = new WF3DScene();
		node(scene, scene, next());
		return(scene);
	}

	//------------------------------
	private String next() throws Exception
	{
		if (stopped) throw new Exception("stopped");
		return(tokens.nextToken());
	}

	//------------------------------
	// NODE := TYPE { FIELD* }, the type already read
	private WF3DNode node(WF3DNode node, WF3DScene scene, String type) throws Exception
	{
		node.type = Integer.parseInt(type);
		node.scene = scene;
		next();
		String t;
		while (!(t = next()).equals("}"))
		{
			int fieldType = Integer.parseInt(t);
			Object value = null;
			if (fieldType == 0) value = Boolean.valueOf(next());
			if (fieldType == 2) value = Integer.valueOf(next());
			if (fieldType == 6) value = Integer.valueOf(next(), 16);
			if (fieldType == 7) value = Float.valueOf(next());
			if (fieldType == 4) value = browser.loadImage(next(), async, cache ? 1 : 0);
			if (fieldType == 3) value = new WF3DNode[] { node(new WF3DNode(), scene, next()) };
			if (fieldType == 8 || fieldType == 11 || fieldType == 14)
			{
				Vector v = new Vector();
				next();
				while (!(t = next()).equals("]"))
					v.addElement(fieldType == 14 ? node(new WF3DNode(), scene, t) : (Object) t);
				Object[] a = fieldType == 14 ? new WF3DNode[v.size()] : new String[v.size()];
				v.copyInto(a);
				value = a;
				if (fieldType == 8)
				{
					float[] f = new float[a.length];
					for (int i = 0; i < f.length; i++) f[i] = Float.parseFloat((String) a[i]);
					value = f;
				}
			}
			node.add(fieldType, value);
		}
		return(node);
	}
}
