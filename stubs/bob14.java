// Stand-in for the runtime's colour object.
public class bob14 extends bob
{
	public int color;
}
