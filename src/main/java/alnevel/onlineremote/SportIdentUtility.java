/*
 * Builds framed SportIdent extended commands and computes their 16-bit CRC. getSIExtendedCommand
 * lays out the frame and passes the command, length and argument bytes to the byte-array CRC. That
 * method masks them to 0..255 and hands them to the int-array routine.
 */
package alnevel.onlineremote;

public class SportIdentUtility {
	/**
	 * Creates Extended command.
	 */
	public static byte[] getSIExtendedCommand(byte aCommand, byte[] aArgument, boolean aUseCompleteSequence) {
		int length;
		int startOfIndex;
		int argumentLength = (aArgument == null) ? 0 : aArgument.length;
		// With the full sequence and a 2-byte argument, the frame is 10 bytes: 0xFF 0x02 0x02,
		// then the command at 3, the length at 4, the arguments at 5-6, the CRC at 7-8 and 0x03 at
		// 9. Without it, the frame starts with a single 0x02 and is 2 bytes shorter.
		if (aUseCompleteSequence) {
			length = argumentLength + 8;
			startOfIndex = 3;
		}
		else {
			length = argumentLength + 6;
			startOfIndex = 1;
		}
		byte[] sendBuffer = new byte[length];
		int ptr = startOfIndex;
		
		if (aUseCompleteSequence) {
			sendBuffer[0] = (byte) 0xff;
			sendBuffer[1] = (byte) 0x02;
			sendBuffer[2] = (byte) 0x02;
		}
		else {
			sendBuffer[0] =(byte) 0x02;
		}
		sendBuffer[ptr++] = aCommand;
		// Only the low 8 bits of the length fit here, so a 256-byte argument is written as 0.
		sendBuffer[ptr] = (byte) argumentLength;
		++ptr;
		if (aArgument != null) {
			for (int i = 0; i < aArgument.length; ++i) {
				sendBuffer[ptr + i] = aArgument[i];
			}
		}
		// CRC covers the command, the length byte and the arguments.
		byte[] crc = getSICommandCrc(sendBuffer, startOfIndex, ptr + argumentLength - 1);
		ptr += argumentLength;
		sendBuffer[ptr++] = crc[0];
		sendBuffer[ptr++] = crc[1];
		sendBuffer[ptr++] = (byte) 0x03;

		return sendBuffer;
	}
	
	/**
	 * CRC of the bytes from aStartPos to aEndPos (both inclusive).
	 */
	public static byte[] getSICommandCrc(byte[] aSendBuffer, int aStartPos, int aEndPos) {
		int[] intArray = new int[aEndPos - aStartPos + 1];
		for (int i = 0; i < intArray.length; ++i) {
			// Masking turns signed bytes into 0..255, so (byte) 0xFF becomes 255, not -1.
			intArray[i] = aSendBuffer[aStartPos + i] & 0xFF;
		}
		int[] ret = getSICommandCrc(intArray);
		return new byte[] { (byte) ret[0], (byte) ret[1] };
	}
	/**
	 * Calculate CRC.
	 */
	public static int[] getSICommandCrc(int[] aIntArray) {
		int ptr = 0;
		int i;
		// The first two values form the starting register, so an array shorter than two throws.
		// With exactly two values, they are returned unchanged.
		int data = aIntArray[ptr++];
		data *= 256;
		data += aIntArray[ptr++];
		if (2 < aIntArray.length) {
			int rec0 = (int) Math.floor(aIntArray.length / 2.0);
			for (int rec = rec0; 1 <= rec; --rec) {
				int temp = 0;
				if (1 < rec) {
					temp = aIntArray[ptr++];
					temp *= 256;
					temp += aIntArray[ptr++];
				}
				else {
					// An odd length feeds its last byte as a high byte padded with zero; an even
					// length feeds a final word of zeros.
					if (aIntArray.length % 2 == 1) {
						temp = aIntArray[ptr++];
						temp *= 256;
					}
				}
				for (i = 0; i < 16; ++i) {
					if ((data & 0x8000) != 0) {
						data += data;
						data &= 0xffff;
						if ((temp & 0x8000) != 0) {
							data += 1;
							data &= 0xffff;
						}
						// 0x8005 is applied after the shift whenever the top bit was set before
						// it.
						data ^= 0x08005;
						data &= 0xffff;
					}
					else {
						data += data;
						data &= 0xffff;
						if ((temp & 0x8000) != 0) {
							data += 1;
							data &= 0xffff;
						}
					}
					temp += temp;
					temp &= 0xffff;
				}
			}
		}
		// The result comes back as the high byte then the low byte, the order in which it is
		// written into the frame.
		return new int[] { (data & 0xFFFF) >> 8, data % 256 };
	}
}
