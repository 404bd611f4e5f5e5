public class ScanlineRenderer {
	private LcdCanvas screen = new LcdCanvas(160, 144);
	private byte[] screenBuffer = screen.frameBuffer;
	private char[] memory;
	private int destIndex, tempRow, bgOffset;
	private int tileAddress, bitCount, tileRowOffset, tileDataAddress, tileColumn;
	public GameBoy emulator;
	public int backgroundMap = 0, windowMap = 0, tileDataBase = 0;
	public int[] colorPalette = new int[4];
	public int[][] spritePalette = new int[4][2];
	private byte[][][] bitLookup;
	private int lowByte, highByte;

	////////////////////////////////////////
	// Register definitions for clarity
	private static final int INTERRUPT_FLAG = 0xFF0F;
	private static final int LCDC = 0xFF40; // LCD Control
	private static final int STAT = 0xFF41; // LCDC Status
	private static final int SCROLL_Y = 0xFF42; // Scroll Y
	private static final int SCROLL_X = 0xFF43; // Scroll X
	private static final int LY = 0xFF44; // LCDC Y-coordinate
	private static final int LYC = 0xFF45; // LY Compare
	private static final int BG_PALETTE = 0xFF47; // BG Palette Data
	private static final int OBJ_PALETTE_0 = 0xFF48; // Object Palette 0 Data
	private static final int OBJ_PALETTE_1 = 0xFF49; // Object Palette 1 Data
	private static final int WINDOW_Y = 0xFF4A; // Window Y
	private static final int WINDOW_X = 0xFF4B; // Window X
	private static final int INTERRUPT_ENABLE = 0xFFFF;
	////////////////////////////////////////

	static final char[][] SPRITE_PIXEL_OFFSETS = {{0, 1, 2, 3, 4, 5, 6, 7}, {7, 6, 5, 4, 3, 2, 1, 0}};

	// Constructor
	public ScanlineRenderer(GameBoy emulator) {
		colorPalette[0] = 0x000000;
		colorPalette[1] = 0xC0C0C0;
		colorPalette[2] = 0xA0A0A0;
		colorPalette[3] = 0x808080;

		// bitLookup[n][low][high] is the 2-bit color of bit n-1 of a tile row
		bitLookup = new byte[9][256][256];
		for (int i = 0; i < 256; i++)
			for (int j = 0; j < 256; j++)
				for (int k = 0; k < 8; k++)
					bitLookup[k+1][i][j] = (byte)((i >> k & 1) | (j >> k & 1) << 1);


		this.emulator = emulator;
		this.memory = emulator.memory;
	}

	public LcdCanvas getScreen() {
		return screen;
	}

	void renderLine() {
		if (memory[LY] < 144) {

			// Background rendering
			if ((memory[LCDC] & 1) > 0) {
				int pixelX = 0;
				destIndex = 0x436 + screen.screenWidth * memory[LY];

				bgOffset = (memory[SCROLL_Y] + memory[LY]) & 0xFF;

				// one tile happens to be 16 bytes, rows are 2 bytes long
				tileRowOffset = (bgOffset & 7) << 1;

				bitCount = 8 - (memory[SCROLL_X] & 7);
				tileColumn = memory[SCROLL_X] >> 3;
				tileAddress = ((bgOffset >> 3) << 5);

				tileAddress += backgroundMap;
				tileAddress += tileColumn;

				if (tileDataBase == 0x8800) {
					while (pixelX < 160) {
						tileDataAddress = 0x8800 + ((memory[tileAddress] ^ 0x80) << 4) + tileRowOffset;
						lowByte = memory[tileDataAddress++];
						highByte = memory[tileDataAddress];
						while (bitCount > 0 && pixelX < 160) {
							screenBuffer[destIndex++] = (byte) colorPalette[bitLookup[bitCount][lowByte][highByte]&0xff];
							bitCount--;
							pixelX++;
						}
						bitCount = 8;
						tileAddress++;
						tileColumn++;

						if ((tileColumn & 0x20) > 0) {
							tileColumn = 0;
							tileAddress -= 32;
						}
					}
				} else {
					while (pixelX < 160) {
						tileDataAddress = memory[tileAddress];
						tileDataAddress = tileDataBase + (tileDataAddress << 4) + tileRowOffset;
						lowByte = memory[tileDataAddress++];
						highByte = memory[tileDataAddress];
						while (bitCount > 0 && pixelX < 160) {
							screenBuffer[destIndex++] = (byte) colorPalette[bitLookup[bitCount][lowByte][highByte]&0xff];
							bitCount--;
							pixelX++;
						}
						bitCount = 8;
						tileAddress++;
						tileColumn++;

						if ((tileColumn & 0x20) > 0) {
							tileColumn = 0;
							tileAddress -= 32;
						}
					}
				}
			}

			// Window rendering
			if ((memory[LCDC] & 0x20) > 0 && memory[WINDOW_Y] <= memory[LY]) {
				int pixelX = memory[WINDOW_X] - 7;
				destIndex = 0x436 + screen.screenWidth * memory[LY] + pixelX;
				bgOffset = (memory[LY] - memory[WINDOW_Y]) & 0xFF;
				bitCount = 8;
				tileRowOffset = (bgOffset & 7) << 1;
				tileAddress = ((bgOffset >> 3) << 5) + windowMap;
				while (pixelX < 160) {
					tileDataAddress = memory[tileAddress];

					if (tileDataBase == 0x8800)
						tileDataAddress ^= 0x80;

					tileDataAddress = tileDataBase + (tileDataAddress << 4) + tileRowOffset;
					lowByte = memory[tileDataAddress++];
					highByte = memory[tileDataAddress];
					while (bitCount > 0 && pixelX < 160) {
						screenBuffer[destIndex++] = (byte) colorPalette[bitLookup[bitCount][lowByte][highByte]&0xff];
						bitCount--;
						pixelX++;
					}
					bitCount = 8;
					tileAddress++;
				}
			}
		}

		memory[LY]++;

		// V-Blank
		if (memory[LY] == 144) {
			// INTERRUPT 0 : V-Blank
			memory[INTERRUPT_FLAG] |= 0x1;
		}

		if (memory[LY] > 153)
			memory[LY] = 0;

		if (memory[LY] == memory[LYC]) {
			memory[STAT] |= 0x4;
		} else {
			memory[STAT] &= 0xFB;
		}

		if (memory[LY] > 143) { // V-Blank
			memory[STAT] &= 0xFC;
			memory[STAT] |= 0x01;
		} else if ((memory[LY] & 0x1F) == 29) { // Reading OAM
			memory[STAT] &= 0xFC;
			memory[STAT] |= 0x02;
		} else if ((memory[LY] & 0x1F) == 30) { //Transfer to LCDC
			memory[STAT] &= 0xFC;
			memory[STAT] |= 0x03;
		} else if ((memory[LY] & 0x1F) == 31) {
			memory[STAT] &= 0xFC;
			memory[STAT] |= 0x03;
		} else // other (0)
			memory[STAT] &= 0xFC;

		if ((memory[STAT] & 0x40) > 0) {
			if ((memory[STAT] & 0x04) > 0)
				memory[INTERRUPT_FLAG] |= 0x02;
		}
		if ((memory[STAT] & 0x10) > 0) {
			if ((memory[STAT] & 0x03) == 0x01)
				memory[INTERRUPT_FLAG] |= 0x02;
		}
		if ((memory[STAT] & 0x20) > 0) {
			if ((memory[STAT] & 0x03) == 0x02)
				memory[INTERRUPT_FLAG] |= 0x02;
		}
		if ((memory[STAT] & 0x08) > 0) {
			if ((memory[STAT] & 0x03) == 0x00)
				memory[INTERRUPT_FLAG] |= 0x02;
		}

		if (memory[LY] == 0) { //NEW FRAME!
			memory[STAT] |= 0x1;

			// Sprite rendering
			if ((memory[LCDC] & 0x80) > 0 && (memory[LCDC] & 0x02) > 0) {
				for (char spriteIndex = 0; spriteIndex < 40; spriteIndex++)
					if (memory[0xFE00 + 1 + (spriteIndex << 2)] < 168 && memory[0xFE00 + (spriteIndex << 2)] < 160) {
						tileDataAddress = 0x8000 + (memory[0xFE00 + 2 + (spriteIndex << 2)] << 4);
						tempRow = memory[0xFE00 + 1 + (spriteIndex << 2)] - 8;
						bgOffset = memory[0xFE00 + (spriteIndex << 2)] - 16;
						int facing = (memory[0xFE00 + 3 + (spriteIndex << 2)] >> 5) & 0x1;
						int upsideDown = (memory[0xFE00 + 3 + (spriteIndex << 2)] >> 6) & 0x1;
						int paletteNum = (memory[0xFE00 + 3 + (spriteIndex << 2)] >> 4) & 0x01;

						if (upsideDown > 0)
							tileAddress = 0x436 + (screen.screenWidth * (bgOffset + (((memory[LCDC] >> 2) & 1) << 3) + 8)) + tempRow;
						else
							tileAddress = 0x436 + (bgOffset * screen.screenWidth) + tempRow;

						if ((memory[LCDC] & 0x2) > 0) {
							int spriteBytes = (((memory[LCDC] >> 2) & 0x01) << 4) + 15;
							for (int p = 0; p < spriteBytes; p += 2) {
								if (tileAddress >= 1078) {
									char low = memory[tileDataAddress + p];
									char high = memory[tileDataAddress + p + 1];
									tempRow = bitLookup[8][low][high]&0xff;
									if (tempRow > 0) screenBuffer[tileAddress + SPRITE_PIXEL_OFFSETS[facing][0]] = (byte) spritePalette[tempRow][paletteNum];
									tempRow = bitLookup[7][low][high]&0xff;
									if (tempRow > 0) screenBuffer[tileAddress + SPRITE_PIXEL_OFFSETS[facing][1]] = (byte) spritePalette[tempRow][paletteNum];
									tempRow = bitLookup[6][low][high]&0xff;
									if (tempRow > 0) screenBuffer[tileAddress + SPRITE_PIXEL_OFFSETS[facing][2]] = (byte) spritePalette[tempRow][paletteNum];
									tempRow = bitLookup[5][low][high]&0xff;
									if (tempRow > 0) screenBuffer[tileAddress + SPRITE_PIXEL_OFFSETS[facing][3]] = (byte) spritePalette[tempRow][paletteNum];
									tempRow = bitLookup[4][low][high]&0xff;
									if (tempRow > 0) screenBuffer[tileAddress + SPRITE_PIXEL_OFFSETS[facing][4]] = (byte) spritePalette[tempRow][paletteNum];
									tempRow = bitLookup[3][low][high]&0xff;
									if (tempRow > 0) screenBuffer[tileAddress + SPRITE_PIXEL_OFFSETS[facing][5]] = (byte) spritePalette[tempRow][paletteNum];
									tempRow = bitLookup[2][low][high]&0xff;
									if (tempRow > 0) screenBuffer[tileAddress + SPRITE_PIXEL_OFFSETS[facing][6]] = (byte) spritePalette[tempRow][paletteNum];
									tempRow = bitLookup[1][low][high]&0xff;
									if (tempRow > 0) screenBuffer[tileAddress + SPRITE_PIXEL_OFFSETS[facing][7]] = (byte) spritePalette[tempRow][paletteNum];
								}
								if (upsideDown > 0)
									tileAddress -= screen.screenWidth;
								else
									tileAddress += screen.screenWidth;
							}
						} else {
							int spriteBytes = (((memory[LCDC] >> 2) & 0x01) << 4) + 15;
							for (int p = 0; p < spriteBytes; p += 2) {
								if (tileAddress >= 1078) {
									char low = memory[tileDataAddress + p];
									char high = memory[tileDataAddress + p + 1];
									screenBuffer[tileAddress++] = (byte) spritePalette[bitLookup[8][low][high]&0xff][paletteNum];
									screenBuffer[tileAddress++] = (byte) spritePalette[bitLookup[7][low][high]&0xff][paletteNum];
									screenBuffer[tileAddress++] = (byte) spritePalette[bitLookup[6][low][high]&0xff][paletteNum];
									screenBuffer[tileAddress++] = (byte) spritePalette[bitLookup[5][low][high]&0xff][paletteNum];
									screenBuffer[tileAddress++] = (byte) spritePalette[bitLookup[4][low][high]&0xff][paletteNum];
									screenBuffer[tileAddress++] = (byte) spritePalette[bitLookup[3][low][high]&0xff][paletteNum];
									screenBuffer[tileAddress++] = (byte) spritePalette[bitLookup[2][low][high]&0xff][paletteNum];
									screenBuffer[tileAddress++] = (byte) spritePalette[bitLookup[1][low][high]&0xff][paletteNum];
								}else
									tileAddress+=8;

								if (upsideDown > 0)
									tileAddress -= 168;
								else
									tileAddress += 152;
								tileAddress+=152;
							}
						}
					}
			}

			screen.repaint();
			screen.serviceRepaints();
		}
	}
}
