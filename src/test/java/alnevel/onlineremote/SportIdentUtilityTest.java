package alnevel.onlineremote;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SportIdentUtilityTest {
	static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	@Test
	public void completeAndShortFramesCarryTheCrcOfCommandLengthAndArguments() {
		// SetMsMode 'M' and GetProtocolConfig as stations take them.
		assertArrayEquals(bytes(0xFF, 0x02, 0x02, 0xF0, 0x01, 0x4D, 0x6D, 0x0A, 0x03),
				SportIdentUtility.getSIExtendedCommand((byte) 0xF0, bytes('M'), true));
		assertArrayEquals(bytes(0x02, 0x83, 0x02, 0x74, 0x01, 0x04, 0x14, 0x03),
				SportIdentUtility.getSIExtendedCommand((byte) 0x83, bytes('t', 1), false));
	}

	@Test
	public void crcOfTwoValuesIsTheValues() {
		assertArrayEquals(new int[] { 0x12, 0x34 }, SportIdentUtility.getSICommandCrc(new int[] { 0x12, 0x34 }));
	}
}
