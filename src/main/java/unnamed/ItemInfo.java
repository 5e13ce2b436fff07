/*
 * Holds the per-item tables that the rest of the code looks up by item id 0 to 63: display names,
 * descriptions, buy and sell prices, a stackable flag and a type code. The string and price arrays
 * are literal, each 64 long, and must stay in the same id order; the static initializer derives
 * the stackable flags and the types from id ranges alone. InventoryStore reads stackable for a
 * slot's maximum count and typeOf to group wood tiers, while PlayerUnit uses typeOf to pick
 * gathering tools, amounts and effect tints.
 */
package unnamed;

/**
 * The item table, indexed by item id. Ids 1..8 are dishes, 9..16 their recipes, 17..28 herbs,
 * 29..34 fruits, 35..50 four wood tiers of four, and 51..63 the main-quest items (one per main
 * quest, dropped by field bosses). The type decides icons, gathering tools and menu entries.
 */
public final class ItemInfo {

	/**
	 * Index i names item i; entry 0 is item 0 and the other 63 follow in id order, so adding an
	 * item means extending every table here, the 64-entry arrays and the ranges in the static
	 * block together.
	 */
	public static final String[] itemNames = {
		"B\u00f9a h\u1ed9 th\u00e2n",
		"Ch\u00e1o rau", "B\u00e1nh bao", "Canh c\u00e1", "L\u1ea9u n\u1ea5m",
		"Ch\u00e8 \u0111\u1eadu", "X\u00f4i g\u1ea5c", "G\u00e0 h\u1ea7m", "C\u01a1m g\u00e0 s\u00e2m",
		"C\u00e1ch n\u1ea5u ch\u00e1o rau", "C\u00e1ch l\u00e0m b\u00e1nh bao", "C\u00e1ch n\u1ea5u canh c\u00e1", "C\u00e1ch n\u1ea5u l\u1ea9u n\u1ea5m",
		"C\u00e1ch n\u1ea5u ch\u00e8 \u0111\u1eadu", "C\u00e1ch \u0111\u1ed3 x\u00f4i g\u1ea5c", "C\u00e1ch l\u00e0m g\u00e0 h\u1ea7m", "C\u00e1ch n\u1ea5u c\u01a1m g\u00e0 s\u00e2m",
		"Ng\u1ea3i c\u1ee9u", "B\u1ea1c h\u00e0", "T\u00eda t\u00f4", "Di\u1ebfp c\u00e1", "S\u1ea3", "G\u1eebng",
		"Ngh\u1ec7", "Cam th\u1ea3o", "Kim ng\u00e2n", "Nh\u00e2n s\u00e2m", "Linh chi", "H\u00e0 th\u1ee7 \u00f4",
		"Chu\u1ed1i", "\u1ed4i", "Cam", "Xo\u00e0i", "\u0110\u00e0o", "L\u1ef1u",
		"C\u1ee7i kh\u00f4", "G\u1ed7 tre", "G\u1ed7 th\u00f4ng", "G\u1ed7 keo",
		"G\u1ed7 xoan", "G\u1ed7 m\u00edt", "G\u1ed7 s\u1ed3i", "G\u1ed7 d\u1ebb",
		"G\u1ed7 lim", "G\u1ed7 t\u00e1u", "G\u1ed7 s\u1ebfn", "G\u1ed7 \u0111inh",
		"G\u1ed7 tr\u1eafc", "G\u1ed7 mun", "G\u1ed7 h\u01b0\u01a1ng", "G\u1ed7 tr\u1ea7m",
		"L\u1ec7nh b\u00e0i \u0111\u1ed3ng", "Ng\u1ecdc b\u00edch", "S\u1eebng qu\u00e1i th\u00fa", "Nanh s\u00f3i", "V\u1ea3y r\u1ed3ng", "L\u00f4ng ph\u01b0\u1ee3ng",
		"H\u1ed3 l\u00f4 c\u1ed5", "Th\u01b0 tay", "Ch\u00eca kh\u00f3a s\u1eaft", "\u1ea4n \u0111\u00e1", "\u0110\u00e8n l\u1ed3ng c\u1ed5", "Ki\u1ebfm g\u00e3y", "B\u1ea3o ch\u00e2u"
	};

	/**
	 * Parallel to itemNames, one description per id; the thirteen quest items 51 to 63 share one
	 * text.
	 */
	public static final String[] itemDescs = {
		"L\u00e1 b\u00f9a c\u1ee7a l\u00e0ng, mang theo ng\u01b0\u1eddi khi ra tr\u1eadn.",
		"H\u1ed3i 50 sinh l\u1ef1c.", "H\u1ed3i 100 sinh l\u1ef1c.", "H\u1ed3i 200 sinh l\u1ef1c.", "H\u1ed3i 300 sinh l\u1ef1c.",
		"H\u1ed3i 25 th\u1ec3 l\u1ef1c.", "H\u1ed3i 50 th\u1ec3 l\u1ef1c.", "H\u1ed3i 100 th\u1ec3 l\u1ef1c.", "H\u1ed3i 150 th\u1ec3 l\u1ef1c.",
		"D\u00f9ng \u0111\u1ec3 h\u1ecdc c\u00e1ch n\u1ea5u ch\u00e1o rau.", "D\u00f9ng \u0111\u1ec3 h\u1ecdc c\u00e1ch l\u00e0m b\u00e1nh bao.",
		"D\u00f9ng \u0111\u1ec3 h\u1ecdc c\u00e1ch n\u1ea5u canh c\u00e1.", "D\u00f9ng \u0111\u1ec3 h\u1ecdc c\u00e1ch n\u1ea5u l\u1ea9u n\u1ea5m.",
		"D\u00f9ng \u0111\u1ec3 h\u1ecdc c\u00e1ch n\u1ea5u ch\u00e8 \u0111\u1eadu.", "D\u00f9ng \u0111\u1ec3 h\u1ecdc c\u00e1ch \u0111\u1ed3 x\u00f4i g\u1ea5c.",
		"D\u00f9ng \u0111\u1ec3 h\u1ecdc c\u00e1ch l\u00e0m g\u00e0 h\u1ea7m.", "D\u00f9ng \u0111\u1ec3 h\u1ecdc c\u00e1ch n\u1ea5u c\u01a1m g\u00e0 s\u00e2m.",
		"Th\u1ea3o d\u01b0\u1ee3c m\u1ecdc ven \u0111\u01b0\u1eddng.", "L\u00e1 th\u01a1m m\u00e1t, d\u1ec5 t\u00ecm.", "L\u00e1 t\u00edm, h\u00e1i \u1edf b\u1edd ru\u1ed9ng.",
		"M\u1ecdc n\u01a1i \u1ea9m \u01b0\u1edbt.", "C\u00e2y th\u01a1m, d\u00f9ng n\u1ea5u \u0103n.", "C\u1ee7 cay, gi\u1eef \u1ea5m c\u01a1 th\u1ec3.",
		"C\u1ee7 v\u00e0ng, b\u1ed3i b\u1ed5.", "R\u1ec5 ng\u1ecdt, hi\u1ebfm g\u1eb7p.", "Hoa leo tr\u00ean h\u00e0ng r\u00e0o.",
		"R\u1ec5 qu\u00fd tr\u00ean n\u00fai cao.", "N\u1ea5m qu\u00fd trong r\u1eebng s\u00e2u.", "R\u1ec5 qu\u00fd, r\u1ea5t hi\u1ebfm.",
		"Qu\u1ea3 ng\u1ecdt c\u1ee7a v\u01b0\u1eddn l\u00e0ng.", "Qu\u1ea3 gi\u00f2n, h\u01a1i ch\u00e1t.", "Qu\u1ea3 m\u1ecdng n\u01b0\u1edbc.",
		"Qu\u1ea3 ch\u00edn v\u00e0ng, th\u01a1m.", "Qu\u1ea3 qu\u00fd tr\u00ean n\u00fai.", "Qu\u1ea3 nhi\u1ec1u h\u1ea1t \u0111\u1ecf.",
		"C\u1ee7i nh\u1eb7t trong r\u1eebng.", "Tre \u0111\u1ed3ng b\u1eb1ng, nh\u1eb9.", "G\u1ed7 th\u00f4ng tr\u00ean \u0111\u1ed3i.", "G\u1ed7 keo th\u01b0\u1eddng.",
		"G\u1ed7 xoan b\u1ec1n.", "G\u1ed7 m\u00edt v\u00e0ng.", "G\u1ed7 s\u1ed3i ch\u1eafc.", "G\u1ed7 d\u1ebb c\u1ee9ng.",
		"G\u1ed7 lim qu\u00fd.", "G\u1ed7 t\u00e1u n\u1eb7ng.", "G\u1ed7 s\u1ebfn \u0111\u1ecf.", "G\u1ed7 \u0111inh r\u1ea5t c\u1ee9ng.",
		"G\u1ed7 tr\u1eafc hi\u1ebfm.", "G\u1ed7 mun \u0111en.", "G\u1ed7 h\u01b0\u01a1ng th\u01a1m.", "G\u1ed7 tr\u1ea7m c\u1ef1c qu\u00fd.",
		"V\u1eadt nhi\u1ec7m v\u1ee5.", "V\u1eadt nhi\u1ec7m v\u1ee5.", "V\u1eadt nhi\u1ec7m v\u1ee5.", "V\u1eadt nhi\u1ec7m v\u1ee5.", "V\u1eadt nhi\u1ec7m v\u1ee5.",
		"V\u1eadt nhi\u1ec7m v\u1ee5.", "V\u1eadt nhi\u1ec7m v\u1ee5.", "V\u1eadt nhi\u1ec7m v\u1ee5.", "V\u1eadt nhi\u1ec7m v\u1ee5.", "V\u1eadt nhi\u1ec7m v\u1ee5.",
		"V\u1eadt nhi\u1ec7m v\u1ee5.", "V\u1eadt nhi\u1ec7m v\u1ee5.", "V\u1eadt nhi\u1ec7m v\u1ee5."
	};

	// buy price; only the dishes and recipes (1..16) are sold in shops
	public static final int[] itemPrices = {
		0,
		20, 40, 80, 120, 30, 60, 120, 180,
		100, 150, 200, 300, 150, 250, 350, 500,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	// 0 = cannot be sold
	public static final int[] sellPrices = {
		0,
		10, 20, 40, 60, 15, 30, 60, 90,
		0, 0, 0, 0, 0, 0, 0, 0,
		3, 3, 4, 4, 5, 5, 6, 8, 8, 15, 20, 25,
		4, 4, 5, 6, 10, 12,
		2, 3, 3, 4, 6, 6, 7, 7, 10, 10, 12, 12, 15, 18, 20, 25,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	// the count is shown (and more than one can be held) only for stackable items
	public static final boolean[] stackable = new boolean[64];

	/**
	 * Type code per id, read only through typeOf. Item 0 is 1, ids 1..4 are 2, 5..8 are 3, 9..12
	 * are 4, 13..16 are 5, herbs are 6, fruits 7, the wood tiers 8 to 11 and the quest items 13,
	 * so no id gets type 12.
	 */
	private static final byte[] types = new byte[64];

	static {
		// 64 matches the length of the literal tables, so every id 0..63 gets a flag and a type.
		for (int i = 0; i < 64; i++) {
			// item 0, the recipes and the quest items are held one at a time
			stackable[i] = i != 0 && (i < 9 || i > 16) && i < 51;
			// Each test checks only an upper bound, so the order of the chain is what keeps the
			// ranges apart. Example for wood: id 42 gives 8 + (42 - 35) / 4 = 8 + 1 = 9, the
			// second tier.
			if (i == 0) types[i] = 1;
			else if (i <= 4) types[i] = 2;
			else if (i <= 8) types[i] = 3;
			else if (i <= 12) types[i] = 4;
			else if (i <= 16) types[i] = 5;
			else if (i <= 28) types[i] = 6;
			else if (i <= 34) types[i] = 7;
			else if (i <= 50) types[i] = (byte) (8 + (i - 35) / 4);
			else types[i] = 13;
		}
	}

	/**
	 * id must be 0..63; a negative id such as the -1 of an empty inventory slot throws
	 * ArrayIndexOutOfBoundsException, and InventoryStore only passes slots below slotCount.
	 */
	public static byte typeOf(byte id) {
		return types[id];
	}
}
