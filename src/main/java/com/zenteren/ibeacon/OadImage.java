/*
 * Builds the 16-byte configuration frames of an over-the-air image update: a connection-parameter
 * request, a flash-check request carrying the password, and an image-header request with CRC,
 * version, length and type. The image constructor derives the length in 4-byte words from the file
 * size and computes the CRC with calcImageCRC and crc16. reset then sizes the block count from
 * that length. The password constructor sets only the password and uid, leaving the image fields
 * zero.
 */
package com.zenteren.ibeacon;

import com.dalbelor.util.FormatUtil;
import com.dalbelor.util.Log;

public class OadImage {

	public static final Byte OAD_IMG_TYPE_APP = 0x01;
	public static final Byte OAD_IMG_TYPE_STACK = 0x02;
	public static final Byte OAD_IMG_TYPE_APP_STATCK = 0x03;
	public static final Byte OAD_IMG_TYPE_BIM = 0x04;

	public static final int OAD_IMG_APP_LEN = 0xE000;
	public static final int OAD_IMG_APP_OFFSET = 4096;

	public static final Byte OAD_ERROR_SUCCESS = 0x00;
	public static final Byte OAD_ERROR_IMG_LENGTH = 0x01;
	public static final Byte OAD_ERROR_IMG_VERSION = 0x02;
	public static final Byte OAD_ERROR_BLOCK = 0x03;
	public static final Byte OAD_ERROR_CHECK_CRC = 0x04;
	public static final Byte OAD_ERROR_SAVE_HEAD = 0x05;
	public static final Byte OAD_ERROR_CHECK_FLASH_OK = 0x06;
	public static final Byte OAD_ERROR_CHECK_FLASH_ERROR = 0x07;
	public static final Byte OAD_ERROR_CHECK_PASSCODE_ERROR = 0x08;

	public static final int OAD_BLOCK_SIZE = 16;
	public static final int HAL_FLASH_WORD_SIZE = 4;
    public static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
    public static final int OAD_IMG_HDR_SIZE = 8;
    public static final int FILE_BUFFER_SIZE = (1024*128);
    
    public static final int OAD_CONFIG_CONNECTE_PARM = 0x01;
    public static final int OAD_CONFIG_CHECK_FLASH = 0x02;
    public static final int OAD_CONFIG_IMAGE_HEAD = 0x03;
    
    short crc0;
    short crc1;
    byte[] uid;
    short addr;
    byte imgType;
    
    int len;
    short ver;
    
    String passwrod;
    
    int iBytes = 0; // Number of image bytes transferred
    short iBlocks = 0; // Number of OAD blocks transferred
    short nBlocks = 0;
    int iTimeElapsed = 0; // Time elapsed
    
    void reset() {
        iBytes = 0; // Number of image bytes transferred
        iBlocks = 0; // Number of OAD blocks transferred
        iTimeElapsed = 0; // Time elapsed
        // len counts 4-byte words and a 16-byte block is 4 words, so len 28 gives 7 blocks.
        this.nBlocks = (short) (len / 4);
    }

	OadImage(String passwrod){
		this.uid = new byte[4];
	    this.passwrod = passwrod;
	}
	
	OadImage(byte[] buf,int fileLen,byte imgType){
		
		// Rounds up to whole 16-byte blocks at 4 words each: a 100-byte file gives (99/16+1)×4 =
		// 28 words.
		this.len = ((fileLen - 1) / OAD_BLOCK_SIZE + 1) * HAL_FLASH_WORD_SIZE;
		this.ver = 0x0000;
		this.uid = new byte[4];
		
		this.uid[0] = this.uid[1] = this.uid[2] = this.uid[3] = 'E';
		this.addr = OAD_IMG_APP_OFFSET;
		this.imgType = imgType;
		// len must be set first because calcImageCRC reads it to find the image end; addr/4096
		// starts the CRC at page 1.
		this.crc0 = calcImageCRC(addr / OAD_IMG_APP_OFFSET, buf);
		this.crc1 = (short) 0xFFFF;
		
		Log.i("OadImage.len = "+len);
		Log.i("OadImage.ver = "+ver);
		Log.i("OadImage.imgType = "+imgType);
		Log.i(String.format("%s%04x","OadImage.crc0 = ",crc0));
		
        reset();
	}
	
	byte[] getHeadRequest(){
		// Bytes 11 to 15 stay zero.
		byte[] tmp = new byte[16];
		tmp[0] = OAD_CONFIG_IMAGE_HEAD;
		tmp[1] = FormatUtil.loUint16(this.crc0); // CRC must not be 0xFFFF
		tmp[2] = FormatUtil.hiUint16(this.crc0);
		tmp[3] = FormatUtil.loUint16(this.crc1);
		tmp[4] = FormatUtil.hiUint16(this.crc1);
		tmp[5] = FormatUtil.loUint16(this.ver);
		tmp[6] = FormatUtil.hiUint16(this.ver);

		tmp[7] = FormatUtil.loUint16((short) this.len);
		tmp[8] = FormatUtil.hiUint16((short) this.len);
		
		tmp[9] = this.imgType; // Chip ID
		tmp[10] = (byte) 0xFF; // User Set ID
		
		Log.i("this.crc0="+this.crc0);
		return tmp;
	}
	
	public byte[] getOADCheckRequest(){
		byte[] tmp = new byte[16];
        tmp[0] = OAD_CONFIG_CHECK_FLASH;
        // Password bytes start at index 2, so at most 14 fit; a longer one overruns tmp and
        // throws.
        byte[] tmp2 = FormatUtil.hexString2ByteArray(this.passwrod);
        tmp[1] = (byte) tmp2.length;
        for(int i=0; i<tmp2.length; i++){
        	tmp[2+i] = tmp2[i];
        }
		return tmp;
	}
	
	public static byte[] getConnectParmRequest(){
		byte[] tmp = new byte[16];
        // Only the command byte is set; the other 15 bytes are zero.
        tmp[0] = OAD_CONFIG_CONNECTE_PARM;
		return tmp;
	}
	
	// CRC over the image pages; the first 4 bytes (crc shadow) are skipped and two zero bytes close the image
	short calcImageCRC(int page, byte[] buf )
	{
	  short crc = 0x0000;
	  // buf is indexed by absolute position, so with page 1 the image must start at buf[4096].
	  long addr = page * OAD_IMG_APP_OFFSET;
	  byte pageBeg = (byte) page;
	  // A 4096-byte page holds 1024 words, and osetEnd is the byte offset where the image ends in
	  // its last page. For len 28 from page 1, pageEnd becomes 1 and osetEnd 112, so bytes 4 to
	  // 111 are summed.
	  byte pageEnd = (byte) (this.len/(OAD_IMG_APP_OFFSET/4));
	  int osetEnd = (len-pageEnd*(OAD_IMG_APP_OFFSET/4)) * 4; // each word is 4-bytes
	  pageEnd += pageBeg;
	  while (true)
	  {
		for ( int oset=0; oset<OAD_IMG_APP_OFFSET; oset++)
		{
		  if ( page==pageBeg && oset==0 )
		  {
			oset += 3;                      // skip crc shadow
		  }
		  else
		  {
			if ( page==pageEnd && oset==osetEnd )
			{
			  crc = crc16(crc, (byte) 0);
			  crc = crc16(crc, (byte) 0);
			  return crc;
			}
			crc = crc16(crc, buf[(int) (addr+oset)]);
		  }
		}
		page++;
		addr = page * OAD_IMG_APP_OFFSET;
	  }
	}
    // 16-bit CRC calculator
    short crc16( short crc,  byte val )
    {
      // Data bits enter the low end of the register, so the result is complete only after 16 more
      // zero bits, which calcImageCRC's two zero bytes supply.
      final int POLY = 0x1021;
      byte cnt = 0;

      for (cnt = 0; cnt < 8; cnt++, val <<= 1)
      {
        byte msb = 0;
        if ( (crc & 0x8000) == 0x8000 ) msb = 1;
        crc <<= 1;
        if ( (val & 0x80) == 0x80 ) crc |= 0x0001;
        if ( msb!=0 ) crc ^= POLY;
      }

      return( crc );
    }
}
