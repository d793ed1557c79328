package com.elterel.packageview.qiniu.io;

import java.util.HashMap;

public class PutExtra {
	public HashMap<String, String> params = new HashMap<String, String>();
	public String mimeType;//可缺省
	/**
	 * Takes one of the constants below; the default is UNUSE_CRC32.
	 */
	public int checkCrc = UNUSE_CRC32;//是否自动验证 crc32
	public static final int UNUSE_CRC32 = 0;
	public static final int AUTO_CRC32 = 1;
	//注，当选择使用用户指定的crc32时，请一定制定crc32的值。
	public static final int SPECIFY_CRC32 = 2;
	/**
	 * Only used when checkCrc is SPECIFY_CRC32.
	 */
	public long crc32;
}
