import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class EmulatorMidlet extends MIDlet implements Runnable, CommandListener{
    private Command exitCommand;
    private Command homeCommand;
    private Thread thread;
	public static GameBoy emulator;
	private ScanlineRenderer renderer;

	public EmulatorMidlet() {
        emulator = new GameBoy("resource:///rom.gb");

		renderer = new ScanlineRenderer(emulator);

		emulator.setRenderer(renderer);
		LcdCanvas canvas=renderer.getScreen();

        exitCommand=new Command("EXIT",Command.SCREEN,0);
        canvas.addCommand(exitCommand);

        homeCommand=new Command("HOME",Command.SCREEN,1);
        canvas.addCommand(homeCommand);

        canvas.setCommandListener(this);

        Display.getDisplay(this).setCurrent(canvas);
		thread=new Thread(this);
        thread.start();
	}

	public void commandAction(Command c, Displayable s) {
		if (c == exitCommand)
			notifyDestroyed();
		else if(c == homeCommand)
			try {
				Connector.open("").close();
			} catch (Exception e) {

			}
	}

	public void startApp() {}
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {}

	public void run() {
		emulator.reset(0x100);
		thread.setPriority(Thread.MAX_PRIORITY);
		while (true) {
			emulator.step();

			// a scanline is drawn every 456 cycles
			if (emulator.cycles > 456) {
				renderer.renderLine();
				emulator.cycles -= 456;
			}
		}
	}
}
