// Stand-in for the 3D engine's image.
//##################################
public class WF3DImg
{
	public int width, height;
	public int[] pixels, alpha;

	//------------------------------
	public void setPixels(int width, int height, int[] pixels)
	{
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	//------------------------------
	public void setAlpha(int width, int height, int[] alpha)
	{
		this.alpha = alpha;
	}

	//------------------------------
	public int[] getPixels()
	{
		return(pixels);
	}

	//------------------------------
	public int getWidth()
	{
		return(width);
	}

	//------------------------------
	public int getHeight()
	{
		return(height);
	}
}
