/*
 * Decodes a 22-byte packet in place and reports whether its checksum matches. decode first undoes
 * a chained XOR, then uses byte 0 to pick a row in each table. unshuffle1 and then unshuffle2
 * reorder bytes 1 to 21. The fields are then copied into the static fields and uuid, which keep
 * the last call's values even when the check fails. Finally, a 16-bit sum built from those fields
 * is compared with bytes 3 and 4.
 */
package com.dalbelor.util;

public class Algorithm {
	
	 /**
	  * Row length of each table and number of bytes each unshuffle reorders.
	  */
	 static int COUNT = 21;
	 static int BASE = 8567;
	 static int SEED = 29011;
	 /**
	  * Overwritten on each decode call.
	  */
	 public static byte[] uuid= new byte[12];
	 public static int x_out,y_out,z_out,battery,txPower;
	 /* 每行 21 项, 对应一种乱序模板 */
	 static byte lowShuffle[]= {
			1, 7, 20, 9, 14, 10, 8, 15, 0, 2, 6, 3, 11, 18, 16, 12, 17, 13, 5, 19, 4,
			3, 16, 14, 5, 20, 11, 8, 4, 6, 0, 9, 10, 18, 1, 7, 17, 15, 2, 12, 13, 19,
			11, 15, 2, 13, 7, 8, 12, 17, 9, 3, 14, 19, 5, 0, 6, 18, 10, 20, 16, 1, 4,
			18, 10, 20, 15, 7, 11, 3, 4, 17, 9, 8, 19, 12, 0, 2, 5, 1, 16, 14, 13, 6,
			19, 3, 11, 5, 8, 16, 9, 7, 1, 18, 0, 20, 15, 17, 12, 14, 6, 13, 4, 2, 10,
			6, 10, 14, 4, 3, 8, 1, 2, 11, 20, 18, 12, 9, 19, 7, 0, 16, 15, 17, 5, 13,
			6, 9, 13, 20, 12, 2, 7, 19, 16, 15, 0, 3, 4, 1, 5, 14, 8, 18, 11, 17, 10,
			1, 13, 9, 11, 7, 17, 14, 15, 6, 12, 10, 19, 2, 18, 8, 3, 5, 4, 20, 16, 0,
			20, 19, 3, 8, 17, 6, 10, 2, 13, 1, 7, 15, 0, 4, 14, 9, 18, 12, 11, 5, 16,
			16, 8, 7, 13, 11, 9, 14, 0, 2, 12, 6, 18, 5, 19, 20, 10, 3, 4, 1, 15, 17,
			8, 18, 15, 9, 10, 1, 20, 6, 17, 19, 14, 3, 12, 5, 2, 4, 11, 0, 7, 16, 13,
			2, 4, 8, 7, 14, 20, 5, 9, 13, 12, 0, 10, 3, 15, 1, 19, 11, 17, 6, 18, 16,
			11, 4, 18, 12, 7, 5, 15, 9, 20, 3, 6, 10, 8, 13, 14, 17, 1, 19, 0, 16, 2,
			0, 15, 12, 1, 6, 11, 2, 13, 8, 18, 20, 9, 17, 14, 10, 3, 7, 16, 4, 19, 5,
			1, 20, 18, 7, 4, 16, 9, 6, 3, 11, 12, 17, 2, 0, 15, 5, 19, 13, 14, 8, 10,
			15, 2, 14, 16, 4, 0, 8, 3, 18, 1, 10, 20, 13, 5, 6, 9, 12, 17, 7, 19, 11};
	 static byte highShuffle[]={
			17, 19, 14, 6, 2, 18, 3, 16, 13, 7, 15, 9, 1, 20, 11, 12, 0, 10, 4, 8, 5,
			7, 2, 13, 5, 3, 6, 17, 0, 19, 9, 12, 20, 4, 8, 15, 18, 10, 16, 1, 11, 14,
			10, 8, 20, 18, 0, 6, 17, 11, 16, 3, 14, 12, 15, 13, 19, 2, 1, 7, 9, 5, 4,
			6, 20, 15, 9, 10, 1, 14, 19, 16, 13, 3, 11, 8, 17, 2, 18, 7, 5, 0, 4, 12,
			10, 15, 3, 5, 16, 0, 8, 1, 12, 11, 9, 20, 4, 18, 14, 19, 13, 7, 17, 6, 2,
			8, 0, 16, 7, 5, 2, 18, 14, 13, 6, 19, 17, 1, 15, 4, 12, 3, 20, 10, 11, 9,
			8, 12, 4, 6, 1, 16, 20, 10, 17, 19, 9, 3, 7, 15, 2, 14, 11, 0, 5, 13, 18,
			1, 16, 5, 19, 13, 9, 7, 3, 11, 17, 2, 4, 14, 12, 18, 15, 8, 0, 6, 20, 10,
			17, 16, 15, 4, 5, 13, 7, 8, 0, 1, 2, 20, 12, 10, 11, 19, 9, 6, 14, 3, 18,
			2, 3, 13, 9, 5, 7, 17, 10, 12, 15, 4, 1, 20, 18, 8, 19, 16, 0, 14, 11, 6,
			15, 3, 0, 12, 19, 4, 20, 18, 13, 14, 17, 7, 1, 8, 6, 2, 5, 9, 16, 11, 10,
			11, 17, 10, 15, 19, 2, 12, 6, 9, 13, 8, 14, 7, 5, 1, 18, 20, 0, 3, 4, 16,
			3, 1, 17, 7, 18, 20, 2, 8, 5, 12, 19, 9, 10, 14, 0, 6, 13, 16, 15, 11, 4,
			12, 7, 1, 14, 16, 11, 6, 15, 9, 17, 13, 19, 3, 5, 18, 8, 0, 2, 20, 4, 10,
			16, 3, 15, 0, 2, 8, 18, 10, 17, 14, 1, 12, 9, 4, 5, 7, 19, 20, 13, 6, 11,
			17, 8, 18, 11, 12, 20, 16, 13, 0, 7, 3, 6, 15, 9, 1, 5, 2, 14, 19, 10, 4};

	public static boolean decode(byte recBuffer[]) {
			// Shorter buffers are rejected before any byte changes; bytes past index 21 are
			// ignored.
			if (recBuffer == null || recBuffer.length < 22) {
				return false;
			}
			byte h2 = 21;
			int rawhash1;
			int rawhash2;
			int hash1;
			int hash2;
			int temp=0;
		    //解码
			for (int i = 0; i < 22; i++) {
				recBuffer[i] = (byte) ((recBuffer[i] ^ h2) & 0xff);
				h2 = recBuffer[i];
			}
			/// 解乱序
			int p1 = ((recBuffer[0]) & 0x3);
			int p2 = ((recBuffer[0]) >> 4) & 0xf;
			// The low table runs before the high one; swapping them changes the result.
			unshuffle1(recBuffer, p1 * COUNT, COUNT);
			unshuffle2(recBuffer, p2 * COUNT, COUNT);
	             
            //解析数据
			txPower = recBuffer[21];
			battery = recBuffer[20];
            z_out = recBuffer[19];
            y_out = recBuffer[18];
            x_out = recBuffer[17];

			for (int i = 0; i < 12; i++) {
				uuid[i] = recBuffer[5+i];
			}
	
			
		
			///CalculateCheckSum
			 rawhash1=(((recBuffer[3] & 0xff)
		                + ((recBuffer[4] << 8) & 0xffff)));
			 rawhash2=(((recBuffer[1] & 0xff)
		                + ((recBuffer[2] << 8) & 0xffff)
		                ));
			// BASE plus bytes 1 and 2 is added to the weighted field sum and to each signed uuid
			// byte.
			temp=(BASE & 0xffff) + (rawhash2 & 0xffff);
			hash1=(((x_out & 0x2fd))
		                + y_out * 5
		                + z_out * 7
		                + battery * 11
		                + txPower * 13)+temp;
			for(int i=0;i<12;i++){
				hash1=hash1+uuid[i];
			}
		
			Log.e("hash="+rawhash1+" hash1"+(hash1&0xffff));
            // Only the low 16 bits count; a sum ending in 0x1234 XOR SEED (0x7153) gives 0x6367,
            // which must equal rawhash1.
            hash2=((hash1&0xffff)^SEED)  & 0xffff;
            if(rawhash1==hash2){
			    return true;
            }else{
            	return false;
            }
          
		
		}
	
	
	  /**
	   * Output position i+1 takes input position highShuffle[offset+i]+1 from the copy; count may
	   * be at most 21.
	   */
	  static void unshuffle2(byte[] data, int offset, int count) {
	        /// skip first byte
		  	byte[] buffer = new byte[21];
	        for (int i = 0; i < count; ++i) {
	            buffer[i] = data[i + 1];
	        }

	        for (int i = 0; i < count; ++i) {
	            data[i + 1] = buffer[highShuffle[offset + i]];
	        }
	    }

	    /**
	     * Same reordering as unshuffle2, using lowShuffle.
	     */
	    static void unshuffle1(byte[] data, int offset, int count) {
	        /// skip first byte
	    	byte[] buffer = new byte[21];
	        for (int i = 0; i < count; ++i) {
	            buffer[i] = data[i + 1];
	        }

	        for (int i = 0; i < count; ++i) {
	            data[i + 1] = buffer[lowShuffle[offset + i]];
	        }
	    }	
}
