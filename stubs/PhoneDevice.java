// Stand-in for the JBlend phone: a MicroEmulator device (phone/device.xml) whose Canvas.paint gets JBlend's Graphics2D.
import java.awt.Graphics;
import java.awt.Shape;

import com.jblend.graphics.m2d.PhoneGraphics;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class PhoneDevice extends J2SEDevice {
    private J2SEDeviceDisplay display;

    public void init(EmulatorContext context) {
        init(context, "phone/device.xml");
    }

    public DeviceDisplay getDeviceDisplay() {
        if (display == null)
            display = new J2SEDeviceDisplay(getEmulatorContext()) {
                public void paintDisplayable(Graphics g, int x, int y, int width, int height) {
                    MIDletAccess midlet = MIDletBridge.getMIDletAccess();
                    DisplayAccess access = midlet == null ? null : midlet.getDisplayAccess();
                    if (access == null || access.getCurrent() == null)
                        return;
                    Shape clip = g.getClip();
                    g.translate(getDisplayPaintable().x, getDisplayPaintable().y);
                    g.setClip(x, y, width, height);
                    access.paint(new PhoneGraphics((java.awt.Graphics2D) g, getDisplayImage()));
                    g.translate(-getDisplayPaintable().x, -getDisplayPaintable().y);
                    g.setClip(clip);
                }
            };
        return display;
    }
}
