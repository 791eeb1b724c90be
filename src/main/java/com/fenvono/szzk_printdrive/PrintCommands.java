/*
 * Holds raw ESC/POS-style printer command byte arrays as public static fields that any caller can
 * read or overwrite. The static block fills the fields that have no initializer when the class
 * loads.
 */
package com.fenvono.szzk_printdrive;

/**
 * 指令集合
 * 
 */
public final class PrintCommands {

	/**
	 * ESC $ nL nH sets the horizontal print position to nL + 256*nH, which is zero here.
	 */
	public static byte[] absolutePositionCommand;
	/**
	 * GS H n sets where the human-readable text goes relative to a barcode; GS f n on the next
	 * field picks its font.
	 */
	public static byte[] hriPositionCommand;
	public static byte[] hriFontCommand;
	/**
	 * Zero-length arrays, so writing one sends nothing.
	 */
	public static byte[] emptyCommandD0;
	public static byte[] emptyCommandE0;
	public static byte[] emptyCommandF0;
	/**
	 * Starts with GS k, the barcode print command, followed by fixed parameter bytes.
	 */
	public static byte[] barcodeCommand;
	// GS w n (module width), GS h n (bar height), GS k m n (symbol type and length)
	public static byte[] barcodeWidth = new byte[] { 0x1d, 0x77, 0x00 };
	public static byte[] barcodeHeight = new byte[] { 0x1d, 0x68, 0x00 };
	public static byte[] barcodePrint = new byte[] { 0x1d, 0x6b, 0x00, 0x00 };

	static {
		byte[] emptyCommandA = new byte[] { 0x1f, 0x1f, 0x00, 0x08, 0x00,
				0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01 };
		byte[] emptyCommandD = new byte[] {};
		// ESC @ initializes the printer; the next array, ESC L, selects page mode.
		byte[] emptyCommandE = new byte[] { 0x1b, 0x40 };
		byte[] emptyCommandF = new byte[] { 0x1b, 0x4c };
		byte[] emptyCommandGX = new byte[] { 0x18 };
		byte[] emptyCommandGY = new byte[] { 0x0c };
		byte[] emptyCommandH = new byte[] { 0x1b, 0x0c };
		byte[] emptyCommandI = new byte[] { 0x1b, 0x53 };
		byte[] emptyCommandJ = new byte[] { 0x1d, 0x50, 0x00, 0x00 };
		byte[] emptyCommandK = new byte[] { 0x1b, 0x52, 0x00 };
		byte[] emptyCommandL = new byte[] { 0x1b, 0x74, 0x00 };
		byte[] emptyCommandLX = new byte[] { 0x0a };
		byte[] emptyCommandLY = new byte[] { 0x0d };
		byte[] emptyCommandN = new byte[] { 0x1b, 0x33, 0x00 };
		byte[] emptyCommandO = new byte[] { 0x1b, 0x20, 0x00 };

		byte[] emptyCommandP = new byte[] { 0x10, 0x14, 0x01, 0x00, 0x01 };

		// GS V is the paper cut command.
		byte[] emptyCommandQ = new byte[] { 0x1d, 0x56, 0x00 };
		byte[] emptyCommandR = new byte[] { 0x1d, 0x56, 0x42, 0x00 };
		byte[] emptyCommandS = new byte[] {};
		absolutePositionCommand = new byte[] { 0x1b, 0x24, 0x00, 0x00 };
		byte[] emptyCommandT = new byte[] { 0x1b, 0x61, 0x00 };
		byte[] emptyCommandU = new byte[] { 0x1d, 0x21, 0x00 };
		byte[] emptyCommandV = new byte[] { 0x1b, 0x4d, 0x00 };
		byte[] emptyCommandW = new byte[] { 0x1b, 0x45, 0x00 };
		byte[] emptyCommandX = new byte[] { 0x1b, 0x2d, 0x00 };
		byte[] emptyCommandY = new byte[] { 0x1b, 0x7b, 0x00 };
		byte[] emptyCommandZ = new byte[] { 0x1d, 0x42, 0x00 };
		byte[] emptyCommandMediaLeft = new byte[] { 0x1b, 0x56, 0x00 };
		byte[] emptyCommandMediaRight = new byte[] { 0x1d, 0x2f, 0x00 };

		byte[] emptyCommandMediaCenter = new byte[] { 0x1c, 0x70, 0x01, 0x00 };

		hriPositionCommand = new byte[] { 0x1d, 0x48, 0x00 };
		hriFontCommand = new byte[] { 0x1d, 0x66, 0x00 };
		emptyCommandD0 = new byte[] {};
		emptyCommandE0 = new byte[] {};
		emptyCommandF0 = new byte[] {};
		barcodeCommand = new byte[] { 0x1d, 0x6b, 0x61, 0x00, 0x02, 0x00,
				0x00 };
		byte[] emptyCommand60 = new byte[] { 0x1b, 0x57, 0x00, 0x00, 0x00,
				0x00, 0x48, 0x02, (byte) 0xb0, 0x04 };
		byte[] emptyCommand61 = new byte[] { 0x1b, 0x54, 0x00 };

		byte[] emptyCommand62 = new byte[] { 0x1d, 0x24, 0x00, 0x00 };
		byte[] emptyCommand63 = new byte[] { 0x1d, 0x5c, 0x00, 0x00 };

		byte[] emptyCommand71 = new byte[] { 0x1c, 0x2d, 0x00 };

		// GS ( k with cn 0x31 is the QR code function: fn 0x43 sets the module size, 0x45 the
		// error correction level, 0x50 stores data and 0x51 prints it.
		byte[] emptyCommand81 = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00,
				0x31, 0x43, 0x03 };
		/** 纠错等级 */
		byte[] emptyCommand82 = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00,
				0x31, 0x45, 0x30 };
		byte[] emptyCommand83 = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00,
				0x31, 0x50, 0x30 };
		byte[] emptyCommand84 = new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00,
				0x31, 0x51, 0x30 };
	}
}
