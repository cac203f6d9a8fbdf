// Stand-in for the 3D engine's memory allocator.
public class WF3DM
{
	public static int[] allocate(Object owner, int n, int flags)
	{
		return(new int[n]);
	}
}
