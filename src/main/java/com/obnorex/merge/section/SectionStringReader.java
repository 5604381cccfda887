/*
 * Reads one ID-keyed entry from an APK's signing block as UTF-8 text. readStringSection gets an
 * ID-to-buffer map from readSectionMap, takes the entry under a fixed ID and copies its bytes; a
 * missing map or entry gives an empty string.
 */
package com.obnorex.merge.section;

import com.obnorex.merge.apk.ApkBlockReader;
import com.obnorex.merge.apk.ReadException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

public final class SectionStringReader {

	public static String readStringSection(File apk) {
		byte[] section = null;
		Map<Integer, ByteBuffer> map = readSectionMap(apk);
		if (map != null) {
			// ID of the string entry inside the signing block
			ByteBuffer buffer = map.get(1903654775);
			if (buffer != null) {
				section = buffer.array();
				int offset = buffer.arrayOffset();
				// Copies from position to limit, shifted by the backing array's offset, so a
				// buffer that slices a larger array yields only this entry's bytes.
				section = Arrays.copyOfRange(section, offset + buffer.position(), offset + buffer.limit());
			}
		}
		String str = "";
		if (section != null) {
			try {
				str = new String(section, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return str;
	}

	private static Map<Integer, ByteBuffer> readSectionMap(File apk) {
		FileChannel fc = null;
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(apk, "r");
			fc = randomAccessFile.getChannel();
			// A ReadException or IOException falls through to the null return below.
			return ApkBlockReader.parseIdValues(ApkBlockReader.findSigningBlock(fc).first);
		}catch (ReadException e) {
		}catch (IOException e) {
		}finally {
			// Channel and file are both closed whether parsing returned or threw.
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
}
