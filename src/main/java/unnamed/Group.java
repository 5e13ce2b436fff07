/*
 * Describes one sprite group's frame layout decoded from bytes, and keeps a static table of 23
 * archive slots loaded by id. parse reads a small header and then a fixed-size record per frame
 * into parallel arrays; reset empties them again. load creates BinArchive "rp"+id with a fixed
 * image count for that id and closes its stream, and unloadAll releases every loaded archive
 * except ids 5, 8 and 22.
 */
package unnamed;

import java.io.IOException;

public final class Group{

	
	/**
	 * Clears the counts and four of the per-frame arrays; kinds and the anchor are left as they
	 * were.
	 */
	protected void reset() {
		frameCount = frameWidth = frameHeight = 0;

		xOffsets = 
		yOffsets = 
		widths = 
		heights = null;
	}
	/**
	 * Big-endian layout from offset: an unsigned count byte and four signed shorts (width, height,
	 * anchorX, anchorY), 9 bytes in all; then 8 bytes per frame: x short, unsigned height byte,
	 * signed kind byte, y short, width short. Three frames span 9 + 24 = 33 bytes. A read past the
	 * end of b is caught and leaves the fields filled so far.
	 */
	protected void parse(byte b[], int offset) {
		try {
			frameCount = b[offset++] & 0xff;

			frameWidth = readShort(b, offset);			
			offset += 2;
			frameHeight = readShort(b, offset);
			offset += 2;
			
			anchorX = readShort(b, offset);
			offset += 2;
			anchorY = readShort(b, offset);
			offset += 2; // anchor X Y

			xOffsets = new int[frameCount];
			yOffsets = new int[frameCount];
			widths = new int[frameCount];
			heights = new int[frameCount];
			kinds = new int[frameCount];
			
			for(int i=0;i<frameCount;i++){
				xOffsets[i] = readShort(b, offset);
				offset += 2;

				heights[i] = b[offset]& 0xff;
				offset++;
				
				kinds[i] = b[offset];
				offset++;
				
				yOffsets[i] = readShort(b, offset);
				offset += 2;
				
				widths[i] = readShort(b, offset);
				offset += 2;
			}
			

		} catch (Exception e) {
			e.getMessage();
		}

		

	}
	
	/**
	 * Signed high byte joined to an unsigned low byte: 0xFF 0xFE gives -2.
	 */
	private static short readShort(byte[] b, int offset) {
		return (short) (((b[offset]) << 8) | (b[offset + 1] & 0xff));
	}

	private static int readShortValue(byte[] b, int offset) {
		return readShort(b, offset);
	}

	/**
	 * Set by load when archive 22 has image 11 or 12 empty; unloadAll does not clear it.
	 */
	public static boolean needsExtra = false;
	public int[] kinds;
	public int frameCount;
	public int frameWidth;
	public int frameHeight;
	protected int anchorX;
	protected int anchorY;
	public int[] xOffsets;
	public int[] yOffsets;
	public int[] widths;
	public int[] heights;
	protected int groupId = 0;

	
	
	public static final int NUM_GROUPNUM = 23;
	public static BinArchive[] groups = new BinArchive[NUM_GROUPNUM];
	/**
	 * groupId must be 0 to 22, because the array is indexed before the switch; an archive that is
	 * already loaded is kept as it is.
	 */
	public static void load(int groupId) throws IOException{
		if(groups[groupId] != null)
			return;
		int imageCount = -1;
		switch(groupId)
		{
			case 0:{
				imageCount = 31;
			}break;
			case 1: {
				imageCount = 6;
			} break;
			case 2: {				
				imageCount = 24;
			} break;
			case 3: {
				imageCount = 13;
			} break;
			case 4: {			
				imageCount = 29;
			}break;
			case 5: {			
				imageCount = 85;
			} break;
			case 6: {
				imageCount = 24;
			} break;
			case 7: { 
				imageCount = 22;
			} break;
			case 8: { 
				imageCount = 60;
			} break;
			case 9: {
				imageCount = 14;
			} break;
			case 10: {
				imageCount = 32;
			} break;
			case 11: {
				imageCount = 11;
			} break;
			case 12:{
				imageCount = 19;
			}break;
			case 13:{
				imageCount = 19;
			}break;
			case 14:{
				imageCount = 78;
			}break;
			case 15:{
				imageCount = 12;
			}break;
			case 16:{
				imageCount = 67;
			}break;
			case 17:{
				imageCount = 6;
			}break;
			case 18:{
				imageCount = 13;
			}break;
			case 19:{
				imageCount = 24;
			}break;
			case 20:{
				imageCount = 17;
			}break;
			case 21:{
				imageCount = 40;
			}break;
			case 22:{
				imageCount = 28;
			}break;
		}
		if(imageCount==-1){
			return;
		}
		groups[groupId] = new BinArchive("rp"+groupId, imageCount, 99);
		if(groupId == 22 && !needsExtra && (groups[groupId].isEmpty(11) || groups[groupId].isEmpty(12)))
			needsExtra = true;
		if(groups[groupId] != null)
			groups[groupId].closeStream();
	}
	/**
	 * Cases 5 and 8 fall through to the continue of case 22, so those three archives stay loaded.
	 */
	public static void unloadAll(){
		for(int i=0;i<groups.length;++i){
			if(groups[i] != null){
				switch(i)
				{
				case 5:
					
				case 8:
					
				case 22:
					continue;
				}
				groups[i].release();
				groups[i] = null;
			}
		}
	}
	
	/**
	 * Records the id only; the fields stay empty until parse.
	 */
	protected Group(int id) {
		groupId = id;
	}
}
