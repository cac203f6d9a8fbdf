// Stand-in for the 3D engine's callback interface, which bob1000 implements.
import java.io.InputStream;
import java.net.URL;

public interface Browser
{
	public void openLink(String[] urls, String[] parameters);
	public void showStatus(String status);
	public WF3DImg loadImage(String name, boolean async, int flags);
	public InputStream openStream(URL url);
	public void notifyChanged(Object o);
}
