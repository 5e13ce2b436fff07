package unnamed;

/**
 * A recolouring that BinArchive.getImage applies: kind 1 swaps each key colour for its value,
 * kind 2 paints every pixel in the one colour intValue. kind is 0 when the no-argument
 * constructor is used.
 */
public final class ColourTable{
	
	public int kind;
	public int keys [];
	public int values[];
	public  int intValue;
	
	public ColourTable(){
	}	

	public ColourTable(int key[], int value[])
	{
		kind = -1;
		kind = 1;
		keys = key;
		values = value;
	}
	
	public ColourTable(int value){
		kind = -1;
		kind = 2;
		intValue = value;
	}
}
