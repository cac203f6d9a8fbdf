// Stand-in for the runtime's slider object.
public class bob10 extends bob
{
	public double value;
}
