package unnamed;

import game.Engine;

/**
 * The backpack: 35 slots shown as a 5 by 7 grid. Used slots are packed in [0, slotCount); an empty
 * slot has type -1. Each item takes one slot, holding up to 99 of a stackable item and 1 of any
 * other.
 */
public final class InventoryStore {

	private static final int SLOTS = 35;

	public static byte[] slotTypes = new byte[SLOTS];
	public static int[] slotCounts = new int[SLOTS];
	public static int slotCount;

	// the last checkAdd result, kept by the caller to show its message once
	public static byte lastResult;

	public static void reset() {
		for (int i = 0; i < SLOTS; i++) {
			slotTypes[i] = -1;
			slotCounts[i] = 0;
		}
		slotCount = 0;
	}

	private static int maxCount(byte item) {
		return ItemInfo.stackable[item] ? 99 : 1;
	}

	private static int indexOf(byte item) {
		for (int i = 0; i < slotCount; i++)
			if (slotTypes[i] == item)
				return i;
		return -1;
	}

	public static int getCount(byte item) {
		int i = indexOf(item);
		return i < 0 ? 0 : slotCounts[i];
	}

	public static boolean contains(byte item) {
		return getCount(item) > 0;
	}

	/**
	 * -1 when the amount fits; -3 when the item needs a new slot and the bag is full; the item id
	 * when its maximum count would be passed.
	 */
	public static byte checkAdd(byte item, int amount) {
		int i = indexOf(item);
		if (i < 0 && slotCount >= SLOTS)
			return -3;
		if ((i < 0 ? 0 : slotCounts[i]) + amount > maxCount(item))
			return item;
		return -1;
	}

	/**
	 * Adds to the item's slot, or opens a new one at slotCount; the count stops at the item's
	 * maximum, and nothing is added when the bag is full.
	 */
	public static void add(byte item, int amount) {
		int i = indexOf(item);
		if (i < 0) {
			if (slotCount >= SLOTS)
				return;
			i = slotCount++;
			slotTypes[i] = item;
			slotCounts[i] = 0;
		}
		slotCounts[i] += amount;
		if (slotCounts[i] > maxCount(item))
			slotCounts[i] = maxCount(item);
	}

	public static void consume(byte item, int amount) {
		int i = indexOf(item);
		if (i < 0)
			return;
		slotCounts[i] -= amount;
		if (slotCounts[i] <= 0)
			removeAt(i);
	}

	/**
	 * Takes amount from the items of one type (a wood tier), in slot order.
	 */
	public static void consumeGroup(byte type, int amount) {
		for (int i = 0; i < slotCount && amount > 0;) {
			if (ItemInfo.typeOf(slotTypes[i]) != type) {
				i++;
				continue;
			}
			int taken = slotCounts[i] < amount ? slotCounts[i] : amount;
			amount -= taken;
			slotCounts[i] -= taken;
			// a removed slot pulls the next one into i
			if (slotCounts[i] <= 0)
				removeAt(i);
			else
				i++;
		}
	}

	public static int getGroupTotal(byte type) {
		int total = 0;
		for (int i = 0; i < slotCount; i++)
			if (ItemInfo.typeOf(slotTypes[i]) == type)
				total += slotCounts[i];
		return total;
	}

	/**
	 * Drops the whole slot and moves the later ones down.
	 */
	public static void removeAt(int slot) {
		for (int i = slot; i < slotCount - 1; i++) {
			slotTypes[i] = slotTypes[i + 1];
			slotCounts[i] = slotCounts[i + 1];
		}
		slotCount--;
		slotTypes[slotCount] = -1;
		slotCounts[slotCount] = 0;
	}

	// types: 1 byte from byte 1; counts: 2 bytes from byte 106; 35 of each per save slot
	public static void save() {
		for (int n = 0; n < SLOTS; n++) {
			GameCanvas.writePacked(slotTypes[n], 17, n + Engine.slot * SLOTS);
			GameCanvas.writePacked(slotCounts[n], 1698, n + Engine.slot * SLOTS);
		}
	}

	public static void load() {
		slotCount = 0;
		for (int n = 0; n < SLOTS; n++) {
			// -1 comes back as 255
			slotTypes[n] = (byte) GameCanvas.readPacked(17, n + Engine.slot * SLOTS);
			slotCounts[n] = GameCanvas.readPacked(1698, n + Engine.slot * SLOTS);
			if (slotTypes[n] >= 0)
				slotCount = n + 1;
		}
	}
}
