// Stand-in for the runtime's packaged file: one file of the project's package.
import java.io.InputStream;
import java.net.URL;

//##################################
public class Res
{
	private URL url;

	//------------------------------
	public Res(URL url)
	{
		this.url = url;
	}

	//------------------------------
	// null when the file is missing
	public InputStream is()
	{
		try
		{
			return(url.openStream());
		}
		catch (Exception e)
		{
			return(null);
		}
	}

	//------------------------------
	public byte[] getData()
	{
		try
		{
			InputStream in = is();
			byte[] data = in.readAllBytes();
			in.close();
			return(data);
		}
		catch (Exception e)
		{
			return(null);
		}
	}
}
