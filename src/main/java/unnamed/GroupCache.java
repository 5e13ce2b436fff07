/*
 * Caches parsed Group records from one BinArchive in a pool of 50 slots. getGroup tries the last
 * group it returned, then any pooled group with the id, then parses into the first free slot; once
 * the pool is full it evicts slots in round-robin order. current holds the last group returned,
 * and the getters read from it.
 */
package unnamed;

public class GroupCache{
	public Group current;
	private int capacity = 0;
	private int nextSlot = 0;
	private BinArchive binData;
		
	
	private Group[] pool;

	
	
	
	public GroupCache(String fileName, int maxCount) {
		try {
			binData = new BinArchive(fileName);
			binData.closeStream();
		}
		catch (Exception e) {
			// A failed archive load is fatal: no sprite could be drawn without it.
			throw new RuntimeException(new StringBuffer().append("error when new SimpleGroups's binData!").append(e.getMessage()).toString());
		}

		capacity = 50;
		pool = new Group[capacity];
		current = null;
	}

	/**
	 * Returns -1 before any group has been fetched; the anchor getters return 0 in that case.
	 */
	public final int getFrameWidth()
	{
		if (current != null) {
			return current.frameWidth;
		}
		
		return -1;
	}
	public final int getAnchorX() {
		if (current != null) {
			return current.anchorX;
		}
		
		return 0;
	}
	public final int getAnchorY() {
		if (current != null) {
			return current.anchorY;
		}
		
		return 0;
	}

	public final Group getGroup(int groupId) {

		if(current!=null && current.groupId==groupId)
			return current;
		
		for (int i = 0; i < capacity; i++) {
			if (pool[i] != null && pool[i].groupId == groupId) {
				current = pool[i];
				return current;
			}
		}

		for (int i = 0; i < capacity; i++)
		{
			if (pool[i] == null) {
				pool[i] = new Group(groupId);
				pool[i].parse(binData.getData(), binData.getOffset(groupId));
				current = pool[i];
				return current;
			}
		}

		current = null;

		current = new Group(groupId);
		current.parse(binData.getData(), binData.getOffset(groupId));

		// With all 50 slots full, the first new id replaces slot 0, the next one slot 1, and so
		// on, wrapping after slot 49.
		pool[nextSlot].reset();
		pool[nextSlot] = null;

		pool[nextSlot] = current;
		
		nextSlot++;
		nextSlot %= capacity;

		return current;

	}
}
