/*
 * Loads a table of UTF-8 strings from a stream and splits text into display lines. The stream
 * holds an unsigned-short count, one length per string, then an int byte total and the bytes; the
 * lengths become running offsets that slice the byte buffer. breakLines measures text with
 * GameCanvas.font and returns the character count of each line.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TextTable {
	public int count;
	private String[] strings;


	public TextTable(DataInputStream in) throws IOException {
		readStrings(in);
	}

	private void readStrings(DataInputStream in) throws IOException {
		count = in.readUnsignedShort();

		short[] offsets = new short[count + 1];
		
		for (int i = 1; i <= count; i++) {

			int len = in.readUnsignedByte();

			// 0xFF is an escape: the length follows as a signed short, so a length of 255 or more
			// needs it.
			if (len == 0xFF)
				len = in.readShort();

			// offsets[i] ends string i-1 and starts string i: lengths 3 and 5 give offsets 0, 3,
			// 8. Being shorts, the offsets need a total below 32768.
			offsets[i] = (short) (len + offsets[i - 1]);
		}
		byte[] values = new byte[in.readInt()];
		
		in.readFully(values, 0, values.length);
		
		strings = new String[count];

		for (int i = 0; i < count; i++) {

			strings[i] = new String(values, offsets[i], offsets[i + 1]
					- offsets[i], "UTF-8");
		}

		System.gc();
	}

	public final void clear() {
		for (int i = 0; i < count; i++) {
			strings[i] = null;
		}
		strings = null;
	}

	public final String getString(int index) {
		// An out-of-range index yields the empty string instead of throwing.
		return (index >= 0 && index < count) ? strings[index] : "";
	}
	
	
	
	
	private static String punctuation = ".,;.，；?!?! )]}>)'`”";
		
	/**
	 * Result: data[0] is the line count n, data[1..n] hold the low bytes and data[n+1..2n] the
	 * high bytes of each line's character count. Each line starts len characters long (len must be
	 * positive) and grows by one until it would pass totalWidth, or reaches a space while wider
	 * than totalWidth minus the width of "nhung2". A punctuation character at the break joins the
	 * line.
	 */
	public static byte[] breakLines(String text, int totalWidth, int len){
		int nLines=0;
		int i=0;
		int slen = text.length();
		int n = len;
		int pos = 0;

		byte data[]= new byte[2*(slen/len+2)];
		byte highBytes[]= new byte[(slen/len+2)];
		int spaceBreakWidth = totalWidth-GameCanvas.font.stringWidth("nhung2");
		while(true){

			// The rest fits within n characters and becomes the last line, unless nothing is left.
			if(slen <= pos + n){
				if((slen-pos) != 0){
					nLines++;
					data[nLines] = ((byte)(slen-pos));
					highBytes[nLines] = ((byte)((slen-pos)>>8));
				}
				break;
			}
	
			
			int w;
			w = GameCanvas.font.substringWidth(text, pos, n+1);
			char c = text.charAt(pos+n);


			if(w>totalWidth || ( c == ' ' && w > spaceBreakWidth)){
				if(pos + n < slen && punctuation.indexOf(c)>=0){
					n++;
				}
				nLines++;
				data[nLines] = ((byte)(n));
				highBytes[nLines] = ((byte)(n>>8));
				
				pos+=n;
				n=len;	
			}else {
				n++;
			}
		}
		
		data[0] = (byte)nLines;

		for(i=1;i<=nLines;i++){
			data[i+nLines] = highBytes[i];
		}
		return data;
	
	}
}
