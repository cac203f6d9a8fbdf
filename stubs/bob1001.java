// Stand-in for the runtime's object that holds two others.
public class bob1001 extends bob
{
	private bob first, second;

	//------------------------------
	public bob1001(bob first, bob second)
	{
		this.first = first;
		this.second = second;
	}

	//------------------------------
	public bob gd(int i)
	{
		return(i == 0 ? first : second);
	}
}
