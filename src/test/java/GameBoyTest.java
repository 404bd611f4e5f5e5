import static org.junit.Assert.*;

import org.junit.Test;

// Small programs poked at 0xC000 and run with reset(0xC000) and step(); results stored at 0xFF80-0xFF83.
public class GameBoyTest {
	GameBoy gb = new GameBoy("resource:///rom.gb");

	void run(String hex, int steps) {
		for (int i = 0; i < hex.length() / 2; i++)
			gb.memory[0xC000 + i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		gb.reset(0xC000);
		for (int i = 0; i < steps; i++)
			gb.step();
	}

	void assertResults(int... expected) {
		for (int i = 0; i < expected.length; i++)
			assertEquals("0xFF8" + i, expected[i], gb.memory[0xFF80 + i]);
	}

	@Test
	public void aluFlagsDaaAndPopAf() {
		// 0x19 + 0x28, DAA -> 0x47, flags 0; 0x10 - 0x20 -> N|C; POP AF of 0x12FF keeps F's low nibble 0
		run("3E19C62827E080F5E17DE0813E10D620F5E17DE08301FF12C5F1F5D17BE082", 21);
		assertResults(0x47, 0x00, 0xF0, 0x50);
	}

	@Test
	public void rotatesShiftsAndBits() {
		// RLCA 0x81 -> 0x03; SRA, SET 0, RES 7, SWAP of 0x80 -> 0x14; BIT 0 -> Z|H
		run("3E8107E0800680CB28CBC0CBB8CB3078E081CB47F5E17DE082", 15);
		assertResults(0x03, 0x14, 0xA0);
	}

	@Test
	public void conditionalJumpsCallsAndReturnsWithTheirCycles() {
		// LD A,1; CP 1; JR NZ (not taken); CALL 0xC00E: INC A; RET Z (not taken); RET; LDH (0x80),A
		run("3E01FE012002CD0EC0E080760000" + "3CC8C9", 8);
		assertResults(2);
		assertEquals(8 + 8 + 8 + 24 + 4 + 8 + 16 + 12, gb.cycles);
	}

	@Test
	public void interruptsDispatchByPriorityAfterEi() {
		// IE = IF = V-Blank | timer; EI; NOP; then V-Blank is dispatched first
		run("3E05E0FFE00FFB00", 6);
		assertEquals(0x04, gb.memory[0xFF0F]);
		assertEquals(0xC008, gb.memory[0xFFFC] | gb.memory[0xFFFD] << 8);
		gb.step(); // IME is off in the handler: no second dispatch
		assertEquals(0x04, gb.memory[0xFF0F]);
	}

	@Test
	public void haltWaitsForTheTimerOverflow() {
		// TAC on at 1024 cycles, TIMA 0xFF, TMA 0x42, IE timer, EI, HALT
		run("3E04E0073EFFE0053E42E0063E04E0FFFB76", 10);
		while (gb.cycles < 1200)
			gb.step();
		assertEquals(0x42, gb.memory[0xFF05]);
		assertEquals(0, gb.memory[0xFF0F] & 4);
		assertEquals(0xC012, gb.memory[0xFFFC] | gb.memory[0xFFFD] << 8);
	}

	@Test
	public void dmaBankSwitchRomProtectionAndJoypad() {
		gb.memory[0xC100] = 0x58;
		gb.memory[0xC19F] = 0x99;
		gb.buttons[3] = true; // right
		// DMA from 0xC100; bank 2 at 0x4000; write to 0x0100 ignored; P1 with the pad selected
		run("3EC1E0463E02EA0020FA0040E080EA00013E20E000F000E081", 11);
		assertEquals(0x58, gb.memory[0xFE00]);
		assertEquals(0x99, gb.memory[0xFE9F]);
		assertEquals(0x00, gb.memory[0x0100]);
		assertResults(0x21, 0xEE);
	}
}
