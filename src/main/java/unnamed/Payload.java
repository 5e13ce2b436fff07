package unnamed;

/**
 * kind is 0 when the no-argument constructor is used, 1 for key and value arrays, and 2 for a
 * single int.
 */
public final class Payload{
	
	public int kind;
	public int keys [];
	public int values[];
	public  int intValue;
	
	public Payload(){
	}	

	public Payload(int key[], int value[])
	{
		kind = -1;
		kind = 1;
		keys = key;
		values = value;
	}
	
	public Payload(int value){
		kind = -1;
		kind = 2;
		intValue = value;
	}
}
