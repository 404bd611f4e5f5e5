/*
 * Emulates a Game Boy CPU with its memory map, timer, joypad register and ROM bank switching, and
 * passes LCDC and palette changes to a ScanlineRenderer. The constructor loads the cartridge from
 * the classpath and maps its first 32 KiB; reset then sets the registers, and callers drive time
 * by calling step repeatedly. Each step dispatches an interrupt, idles in HALT, or fetches and
 * executes one instruction. The instruction's cycle count goes to tick, which advances DIV and
 * TIMA and may request the timer interrupt. Every CPU store goes through write, so register side
 * effects happen there.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameBoy {
	public char[] memory = new char[0x10000];
	/**
	 * True means pressed; read turns these into the active-low bits of P1.
	 */
	public boolean[] buttons = new boolean[8]; // up, down, left, right, A, B, select, start
	public int cycles;

	private char[] rom;
	private ScanlineRenderer renderer;
	/**
	 * get and set send index 6 to memory at HL rather than to this array.
	 */
	private int[] r = new int[8]; // B, C, D, E, H, L, (HL), A
	/**
	 * f keeps the flags in its top nibble; div is a 16-bit counter whose high byte is DIV;
	 * timerCycles collects cycles toward the next TIMA increment.
	 */
	private int f, sp, pc, div, timerCycles;
	private boolean ime, eiPending, halted;

	private static final int Z = 0x80, N = 0x40, H = 0x20, C = 0x10;
	private static final int[] GRAY = {0xFF, 0xAA, 0x55, 0x00}; // shades white ... black
	private static final int[] TIMER_PERIODS = {1024, 16, 64, 256};
	/**
	 * Maps P1 bit i to a buttons index, e.g. bit 2 (up) to index 0.
	 */
	private static final int[] DIRECTION_BUTTONS = {3, 2, 0, 1}; // P1 bits 0-3: right, left, up, down

	// romPath "resource:///rom.gb" names the jar's /rom.gb
	public GameBoy(String romPath) {
		try {
			InputStream in = getClass().getResourceAsStream(romPath.substring("resource://".length()));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			byte[] bytes = out.toByteArray();
			// At least 32 KiB, so the copy into memory below never runs past the array; shorter
			// images are padded with zeros.
			rom = new char[Math.max(bytes.length, 0x8000)];
			for (int i = 0; i < bytes.length; i++)
				rom[i] = (char) (bytes[i] & 0xFF);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		System.arraycopy(rom, 0, memory, 0, 0x8000);
	}

	/**
	 * Call before reset: LCDC and palette writes reach the renderer only while it is set, and are
	 * otherwise just stored in memory.
	 */
	public void setRenderer(ScanlineRenderer renderer) {
		this.renderer = renderer;
	}

	// the state the boot ROM leaves
	public void reset(int pc) {
		// A=0x01, F=0xB0 (Z, H and C set), BC=0x0013, DE=0x00D8, HL=0x014D.
		r[7] = 0x01; f = 0xB0;
		r[0] = 0x00; r[1] = 0x13;
		r[2] = 0x00; r[3] = 0xD8;
		r[4] = 0x01; r[5] = 0x4D;
		sp = 0xFFFE;
		this.pc = pc;
		ime = eiPending = halted = false;
		// These go through write so the renderer gets the tile maps and palettes; BGP 0xFC maps
		// color 0 to white (0xFF) and colors 1-3 to black.
		write(0xFF00, 0x30);
		write(0xFF40, 0x91);
		write(0xFF47, 0xFC);
		write(0xFF48, 0xFF);
		write(0xFF49, 0xFF);
	}

	// one interrupt dispatch, one HALT tick or one instruction
	public void step() {
		int pending = memory[0xFF0F] & memory[0xFFFF] & 0x1F;
		// A pending interrupt ends HALT even while IME is off; execution then simply resumes.
		if (pending != 0)
			halted = false;
		if (ime && pending != 0) {
			// The lowest set bit wins, so V-Blank (bit 0) goes before the timer (bit 2); the
			// vector is 0x40 + 8*bit, e.g. 0x50 for the timer.
			int bit = 0;
			while ((pending >> bit & 1) == 0)
				bit++;
			memory[0xFF0F] &= ~(1 << bit);
			ime = false;
			push(pc);
			pc = 0x40 + 8 * bit;
			tick(20);
			return;
		}
		if (halted) {
			tick(4);
			return;
		}
		if (eiPending) { // EI takes effect after the next instruction
			eiPending = false;
			ime = true;
		}
		tick(execute(fetch()));
	}

	private void tick(int n) {
		cycles += n;
		// DIV is the high byte, so it rises once every 256 cycles.
		div = (div + n) & 0xFFFF;
		memory[0xFF04] = (char) (div >> 8);
		int tac = memory[0xFF07];
		// TAC bit 2 enables TIMA. The loop may step TIMA several times in one call; e.g. period 16
		// with n=24 gives one increment and carries 8 cycles over.
		if ((tac & 4) != 0)
			for (timerCycles += n; timerCycles >= TIMER_PERIODS[tac & 3]; timerCycles -= TIMER_PERIODS[tac & 3])
				if (++memory[0xFF05] > 0xFF) {
					memory[0xFF05] = memory[0xFF06];
					memory[0xFF0F] |= 4;
				}
	}

	private int read(int address) {
		if (address != 0xFF00)
			return memory[address];
		// Clearing P1 bit 4 selects the directions and clearing bit 5 the action buttons; a
		// pressed button clears its bit. With select 0x20 and right held, bit 0 clears and the
		// read gives 0xC0|0x20|0x0E = 0xEE.
		int select = memory[0xFF00], bits = 0x0F;
		for (int i = 0; i < 4; i++) {
			if ((select & 0x10) == 0 && buttons[DIRECTION_BUTTONS[i]])
				bits &= ~(1 << i);
			if ((select & 0x20) == 0 && buttons[4 + i])
				bits &= ~(1 << i);
		}
		return 0xC0 | select | bits;
	}

	private void write(int address, int value) {
		if (address < 0x8000) { // ROM: only the bank at 0x4000 changes
			if (address >= 0x2000 && address < 0x4000) {
				// The bank number comes from the low 5 bits, with 0 treated as 1, and wraps by the
				// count of 16 KiB banks; with a 64 KiB ROM (4 banks), value 5 selects bank 1.
				int bank = (value & 0x1F) == 0 ? 1 : value & 0x1F;
				System.arraycopy(rom, (bank % (rom.length >> 14)) << 14, memory, 0x4000, 0x4000);
			}
			return;
		}
		switch (address) {
		case 0xFF00: value &= 0x30; break;
		// Any write clears both DIV and the internal counter.
		case 0xFF04: value = div = 0; break;
		// OAM DMA copies 160 bytes from value*0x100 to 0xFE00 at once.
		case 0xFF46: System.arraycopy(memory, value << 8, memory, 0xFE00, 160); break;
		case 0xFF40:
			if (renderer != null) {
				// LCDC bit 4 picks tile data at 0x8000 or 0x8800, bit 3 the background map and bit
				// 6 the window map.
				renderer.tileDataBase = (value & 0x10) != 0 ? 0x8000 : 0x8800;
				renderer.backgroundMap = (value & 0x08) != 0 ? 0x9C00 : 0x9800;
				renderer.windowMap = (value & 0x40) != 0 ? 0x9C00 : 0x9800;
			}
			break;
		case 0xFF47: case 0xFF48: case 0xFF49:
			if (renderer != null)
				for (int n = 0; n < 4; n++) {
					// Two bits per color n select a gray; 0xFF48 fills sprite palette 0 and 0xFF49
					// palette 1.
					int gray = GRAY[value >> 2 * n & 3];
					if (address == 0xFF47)
						renderer.colorPalette[n] = gray;
					else
						renderer.spritePalette[n][address - 0xFF48] = gray;
				}
		}
		memory[address] = (char) value;
	}

	private int fetch() {
		int value = read(pc);
		pc = (pc + 1) & 0xFFFF;
		return value;
	}

	private int fetch16() {
		// Java evaluates the left fetch first, so the low byte is read first.
		return fetch() | fetch() << 8;
	}

	private void push(int value) {
		sp = (sp - 2) & 0xFFFF;
		write(sp, value & 0xFF);
		write((sp + 1) & 0xFFFF, value >> 8 & 0xFF);
	}

	private int pop() {
		int value = read(sp) | read((sp + 1) & 0xFFFF) << 8;
		sp = (sp + 2) & 0xFFFF;
		return value;
	}

	private int hl() {
		return r[4] << 8 | r[5];
	}

	private int get(int i) {
		return i == 6 ? read(hl()) : r[i];
	}

	private void set(int i, int value) {
		if (i == 6)
			write(hl(), value & 0xFF);
		else
			r[i] = value & 0xFF;
	}

	// BC, DE, HL, SP
	private int pair(int p) {
		// Pair p is r[2p] (high byte) and r[2p+1] (low byte), e.g. p=1 gives D and E.
		return p == 3 ? sp : r[2 * p] << 8 | r[2 * p + 1];
	}

	private void setPair(int p, int value) {
		if (p == 3) {
			sp = value & 0xFFFF;
		} else {
			r[2 * p] = value >> 8 & 0xFF;
			r[2 * p + 1] = value & 0xFF;
		}
	}

	// NZ, Z, NC, C
	private boolean condition(int c) {
		// c values 0-1 test Z and 2-3 test C; an odd c needs the flag set. For NZ (c=0) with Z
		// clear, false == false gives true.
		return ((f & (c < 2 ? Z : C)) != 0) == ((c & 1) != 0);
	}

	// ADD, ADC, SUB, SBC, AND, XOR, OR, CP
	private void alu(int op, int value) {
		// Carry is added in only for ADC (1) and SBC (3); CP (7) later sets flags without storing
		// A.
		int a = r[7], carry = (op == 1 || op == 3) && (f & C) != 0 ? 1 : 0, result;
		switch (op) {
		case 0: case 1:
			result = a + value + carry;
			f = ((a & 0xF) + (value & 0xF) + carry > 0xF ? H : 0) | (result > 0xFF ? C : 0);
			break;
		case 4: result = a & value; f = H; break;
		case 5: result = a ^ value; f = 0; break;
		case 6: result = a | value; f = 0; break;
		default:
			result = a - value - carry;
			// E.g. 0x10 - 0x20 has no nibble borrow and a negative result, so F = N|C = 0x50.
			f = N | ((a & 0xF) - (value & 0xF) - carry < 0 ? H : 0) | (result < 0 ? C : 0);
		}
		if ((result & 0xFF) == 0)
			f |= Z;
		if (op != 7)
			r[7] = result & 0xFF;
	}

	// RLC, RRC, RL, RR, SLA, SRA, SWAP, SRL
	private int rotate(int op, int value) {
		// out is the bit shifted out: bit 7 for the left ops (even op) and bit 0 for the right
		// ones; SWAP shifts nothing out, so it clears C.
		int carry = (f & C) != 0 ? 1 : 0, out = op == 6 ? 0 : (op & 1) == 0 ? value >> 7 : value & 1, result;
		switch (op) {
		case 0: result = value << 1 | out; break;
		case 1: result = value >> 1 | out << 7; break;
		case 2: result = value << 1 | carry; break;
		case 3: result = value >> 1 | carry << 7; break;
		case 4: result = value << 1; break;
		case 5: result = value >> 1 | value & 0x80; break;
		case 6: result = value >> 4 | value << 4; break;
		default: result = value >> 1;
		}
		result &= 0xFF;
		f = (result == 0 ? Z : 0) | (out != 0 ? C : 0);
		return result;
	}

	/**
	 * Corrects A after a BCD add or subtract, using N, H and C from that operation. For 0x19 +
	 * 0x28 = 0x41 with H set, it adds 6 to give 0x47 and leaves C clear.
	 */
	private void daa() {
		int a = r[7];
		if ((f & N) == 0) {
			if ((f & C) != 0 || a > 0x99) {
				a += 0x60;
				f |= C;
			}
			if ((f & H) != 0 || (a & 0xF) > 9)
				a += 6;
		} else {
			if ((f & C) != 0)
				a -= 0x60;
			if ((f & H) != 0)
				a -= 6;
		}
		r[7] = a & 0xFF;
		f = f & (N | C) | (r[7] == 0 ? Z : 0);
	}

	// decodes the opcode's fields x (bits 7-6), y (5-3), z (2-0), p (5-4), q (3); returns its clock cycles
	private int execute(int op) {
		int x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1, v;
		if (x == 1) {
			// 0x76 sits where LD (HL),(HL) would be, but is HALT.
			if (op == 0x76) {
				halted = true;
				return 4;
			}
			set(y, get(z));
			return y == 6 || z == 6 ? 8 : 4;
		}
		if (x == 2) {
			alu(y, get(z));
			return z == 6 ? 8 : 4;
		}
		if (x == 0) {
			switch (z) {
			case 0:
				if (y == 0) // NOP
					return 4;
				if (y == 1) { // LD (nn),SP
					v = fetch16();
					write(v, sp & 0xFF);
					write((v + 1) & 0xFFFF, sp >> 8);
					return 20;
				}
				if (y == 2) { // STOP
					fetch();
					return 4;
				}
				// The offset is signed and counts from pc after the operand; y=3 is the plain JR,
				// and y 4-7 test NZ, Z, NC and C.
				v = (byte) fetch(); // JR, JR cc
				if (y > 3 && !condition(y - 4))
					return 8;
				pc = (pc + v) & 0xFFFF;
				return 12;
			case 1:
				if (q == 0) {
					setPair(p, fetch16());
					return 12;
				}
				v = hl() + pair(p); // ADD HL,rr
				// Z is kept and N cleared; H comes from a carry out of bit 11 and C from a carry
				// out of bit 15.
				f = f & Z | ((hl() & 0xFFF) + (pair(p) & 0xFFF) > 0xFFF ? H : 0) | (v > 0xFFFF ? C : 0);
				setPair(2, v);
				return 8;
			case 2: // LD (BC)/(DE)/(HL+)/(HL-) and A
				// p=3 also uses HL; the address is taken before HL+ or HL- changes HL.
				v = pair(p == 3 ? 2 : p);
				if (p >= 2)
					setPair(2, v + (p == 2 ? 1 : -1));
				if (q == 0)
					write(v, r[7]);
				else
					r[7] = read(v);
				return 8;
			case 3:
				setPair(p, pair(p) + (q == 0 ? 1 : -1));
				return 8;
			case 4: case 5: // INC r, DEC r
				v = (get(y) + (z == 4 ? 1 : -1)) & 0xFF;
				set(y, v);
				// C is kept; H is set when INC wraps the low nibble to 0 or DEC leaves it at 0xF,
				// e.g. 0x0F + 1 = 0x10 sets H.
				f = f & C | (v == 0 ? Z : 0) | (z == 5 ? N : 0) | ((v & 0xF) == (z == 4 ? 0 : 0xF) ? H : 0);
				return y == 6 ? 12 : 4;
			case 6:
				set(y, fetch());
				return y == 6 ? 12 : 8;
			default:
				if (y < 4) { // RLCA, RRCA, RLA, RRA
					r[7] = rotate(y, r[7]);
					// Unlike the CB forms, these always clear Z.
					f &= C;
				} else if (y == 4) {
					daa();
				} else if (y == 5) { // CPL
					r[7] ^= 0xFF;
					f |= N | H;
				} else { // SCF, CCF
					f = f & Z | (y == 6 ? C : (f & C) ^ C);
				}
				return 4;
			}
		}
		switch (z) {
		case 0:
			if (y < 4) { // RET cc
				if (!condition(y))
					return 8;
				pc = pop();
				return 20;
			}
			if (y == 4) {
				write(0xFF00 | fetch(), r[7]);
				return 12;
			}
			if (y == 6) {
				r[7] = read(0xFF00 | fetch());
				return 12;
			}
			v = (byte) fetch(); // ADD SP,d and LD HL,SP+d
			// Flags come from the low nibble and low byte of the unsigned sum; Z and N end up
			// cleared.
			f = ((sp & 0xF) + (v & 0xF) > 0xF ? H : 0) | ((sp & 0xFF) + (v & 0xFF) > 0xFF ? C : 0);
			if (y == 5) {
				sp = (sp + v) & 0xFFFF;
				return 16;
			}
			setPair(2, sp + v);
			return 12;
		case 1:
			if (q == 0) { // POP
				v = pop();
				if (p == 3) {
					r[7] = v >> 8;
					// F's low nibble always ends up 0, so popping 0x12FF gives F = 0xF0.
					f = v & 0xF0;
				} else {
					setPair(p, v);
				}
				return 12;
			}
			if (p == 2) { // JP HL
				pc = hl();
				return 4;
			}
			if (p == 3) { // LD SP,HL
				sp = hl();
				return 8;
			}
			pc = pop(); // RET, RETI
			// RETI enables interrupts at once, without the eiPending delay.
			if (p == 1)
				ime = true;
			return 16;
		case 2:
			if (y < 4) { // JP cc,nn
				v = fetch16();
				if (!condition(y))
					return 12;
				pc = v;
				return 16;
			}
			// q=0 addresses 0xFF00 + C; y 4-5 store A and y 6-7 load it.
			v = q == 0 ? 0xFF00 | r[1] : fetch16(); // (C) or (nn)
			if (y < 6)
				write(v, r[7]);
			else
				r[7] = read(v);
			return q == 0 ? 8 : 16;
		case 3:
			if (y == 0) {
				pc = fetch16();
				return 16;
			}
			if (y == 1)
				return prefixed(fetch());
			// DI takes effect at once, while EI only sets eiPending for step to apply.
			if (y == 6)
				ime = false;
			else if (y == 7)
				eiPending = true;
			return 4;
		case 4: case 5:
			if (z == 5 && q == 0) { // PUSH
				push(p == 3 ? r[7] << 8 | f : pair(p));
				return 16;
			}
			v = fetch16(); // CALL, CALL cc
			if (z == 4 && !condition(y))
				return 12;
			push(pc);
			pc = v;
			return 24;
		case 6:
			alu(y, fetch());
			return 8;
		default: // RST
			push(pc);
			pc = y << 3;
			return 16;
		}
	}

	// CB prefix: rotates and shifts, BIT, RES, SET
	private int prefixed(int op) {
		int x = op >> 6, y = op >> 3 & 7, z = op & 7, v = get(z);
		// x=1 is BIT; x=0 passes y to rotate as the operation, x=2 clears bit y and x=3 sets it,
		// each writing back through set.
		if (x == 1) {
			f = f & C | H | ((v >> y & 1) == 0 ? Z : 0);
			return z == 6 ? 12 : 8;
		}
		set(z, x == 0 ? rotate(y, v) : x == 2 ? v & ~(1 << y) : v | 1 << y);
		return z == 6 ? 16 : 8;
	}
}
