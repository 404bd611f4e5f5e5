/*
 * Starts EmulatorMidlet once in a headless MicroEmulator on PhoneDevice and checks it from
 * outside. It looks at the running emulator through the static EmulatorMidlet.emulator, the
 * LcdCanvas frame buffer, what the device display paints, key handling, and the home and exit
 * commands. Every test except statInterruptsFireInOamAndHBlankModes uses that one running MIDlet,
 * and the exit command ends it.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// The MIDlet as the phone runs it: MicroEmulator (headless) starts EmulatorMidlet on PhoneDevice.
public class MidletTest {
	static EmulatorMidlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "--device", "PhoneDevice", "EmulatorMidlet"});
		// Taken right after startup; the sleep then gives the cartridge time to run before any
		// test reads its state.
		midlet = (EmulatorMidlet) MIDletBridge.getCurrentMIDlet();
		Thread.sleep(1500);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * Reads the named field by reflection; setAccessible allows non-public fields too.
	 */
	static Command command(String name) throws Exception {
		java.lang.reflect.Field field = EmulatorMidlet.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Command) field.get(midlet);
	}

	@Test
	public void startsRunsAndDrawsTheCartridge() {
		assertTrue(display().getCurrent() instanceof LcdCanvas);
		GameBoy gb = EmulatorMidlet.emulator;
		assertEquals(0xF3, gb.memory[0xFF40]); // the cartridge's own LCDC value
		assertEquals(0x18, gb.memory[0x8020]); // the arrow tile, copied by bank-2 code
		byte[] bitmap = ((LcdCanvas) display().getCurrent()).frameBuffer;
		assertEquals((byte) 0x55, bitmap[0x436 + 160 * 130 + 9]); // window frame, dark gray, line 130
	}

	@Test
	public void statInterruptsFireInOamAndHBlankModes() {
		GameBoy gb = new GameBoy("resource:///rom.gb");
		ScanlineRenderer renderer = new ScanlineRenderer(gb);
		gb.memory[0xFF41] = 0x20; // OAM: line 29 is in mode 2
		gb.memory[0xFF44] = 28;
		renderer.renderLine();
		// IF bit 1 is the LCD STAT request.
		assertEquals(2, gb.memory[0xFF0F]);
		// Cleared so that the second check sees only the H-Blank request.
		gb.memory[0xFF0F] = 0;
		gb.memory[0xFF41] = 0x08; // H-Blank: line 2 is in mode 0
		gb.memory[0xFF44] = 1;
		renderer.renderLine();
		assertEquals(2, gb.memory[0xFF0F]);
	}

	@Test
	public void paintShowsThePictureUprightAndCentred() {
		BufferedImage image = new BufferedImage(240, 302, BufferedImage.TYPE_INT_RGB);
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(image.createGraphics(), 0, 0, 240, 280);
		// the picture's top left at (40,68) below a 22-pixel status bar: window frame gray on line 130, black around
		assertEquals(0x555555, image.getRGB(41, 22 + 68 + 130) & 0xFFFFFF);
		// Two rows above the picture's top row (68) lies the black border.
		assertEquals(0x000000, image.getRGB(41, 22 + 66) & 0xFFFFFF);
	}

	@Test
	public void keysMoveTheSprite() throws Exception {
		GameBoy gb = EmulatorMidlet.emulator;
		int x = gb.memory[0xFE01];
		LcdCanvas canvas = (LcdCanvas) display().getCurrent();
		// Key '6' maps to the right button, buttons index 3.
		canvas.keyPressed('6');
		assertTrue(gb.buttons[3]);
		long end = System.currentTimeMillis() + 1000;
		// Polls for up to a second for the game to move the sprite.
		while (gb.memory[0xFE01] == x && System.currentTimeMillis() < end)
			Thread.yield();
		canvas.keyReleased('6');
		assertFalse(gb.buttons[3]);
		// E.g. X going from 250 to 2 gives (2 - 250) & 0xFF = 8.
		int moved = (gb.memory[0xFE01] - x) & 0xFF; // the sprite's X wraps at 256
		assertTrue(moved > 0 && moved < 128);
		// The LEFT game action maps to buttons index 2.
		canvas.keyPressed(canvas.getKeyCode(LcdCanvas.LEFT));
		assertTrue(gb.buttons[2]);
		canvas.keyReleased(canvas.getKeyCode(LcdCanvas.LEFT));
		assertFalse(gb.buttons[2]);
	}

	@Test
	public void homeKeepsRunningAndExitEnds() throws Exception {
		display().commandAction(command("homeCommand"), display().getCurrent());
		// SCX; a change after the home command shows the emulation still runs.
		int scroll = EmulatorMidlet.emulator.memory[0xFF43];
		Thread.sleep(300);
		assertNotEquals(scroll, EmulatorMidlet.emulator.memory[0xFF43]);
		display().commandAction(command("exitCommand"), display().getCurrent());
		// After exit, the bridge no longer reports this MIDlet as current.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
