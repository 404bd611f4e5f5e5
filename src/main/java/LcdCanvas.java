import com.jblend.graphics.m2d.Graphics2D;
import com.jblend.graphics.m2d.RenderContext2D;
import com.jblend.graphics.m2d.Sprite2D;
import com.jblend.graphics.m2d.SpriteImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LcdCanvas extends Canvas {
    public byte[] frameBuffer;
    private RenderContext2D renderContext=new RenderContext2D();
    private long lastFrameTime=System.currentTimeMillis();
    private Sprite2D sprite;
    private Runtime runtime=Runtime.getRuntime();

    public int screenWidth;
    public int screenHeight;

    private void initBitmap(int shade){
        try{
            frameBuffer=new byte[0x8546];

            // BMP file header
            frameBuffer[0x0000]='B';
            frameBuffer[0x0001]='M';
            frameBuffer[0x0002]=0x36;frameBuffer[0x0003]=0x5E;
            frameBuffer[0x000A]=54;
            frameBuffer[0x000B]=0x04;
            frameBuffer[0x000E]=0x28;
            frameBuffer[0x0012]=(byte)0xA0;
            frameBuffer[0x0016]=(byte)0x90;
            frameBuffer[0x001A]=1;
            frameBuffer[0x001C]=8;
            frameBuffer[0x0023]=0x5A;
            frameBuffer[0x0026]=(byte)0xC4;frameBuffer[0x002A]=(byte)0xC4;
            frameBuffer[0x0027]=0x0E;frameBuffer[0x002B]=0x0E;

            // grayscale palette
            int i=54;
            for(int n=0;n<256;n++){
                frameBuffer[i++]=(byte)n;
                frameBuffer[i++]=(byte)n;
                frameBuffer[i++]=(byte)n;
                i++;
            }

            i=0x436;
            for(int n=23040;n>0;n--) frameBuffer[i++]=(byte)shade;
        }catch (Exception e){

        }
    }

    // Override Key Functions
    public void keyPressed(int keycode) {
        int action = getGameAction(keycode);
        switch (action != 0 ? action : keycode) {
            case 0:
            case '0':
                EmulatorMidlet.emulator.buttons[4] = true;
                break;
            case FIRE:
            case '5':
                EmulatorMidlet.emulator.buttons[5] = true;
                break;
            case KEY_POUND:
                EmulatorMidlet.emulator.buttons[7] = true;
                break;
            case KEY_STAR:
                EmulatorMidlet.emulator.buttons[6] = true;
                break;
            case UP:
            case '2':
                EmulatorMidlet.emulator.buttons[0] = true;
                break;
            case DOWN:
            case '8':
                EmulatorMidlet.emulator.buttons[1] = true;
                break;
            case LEFT:
            case '4':
                EmulatorMidlet.emulator.buttons[2] = true;
                break;
            case RIGHT:
            case '6':
                EmulatorMidlet.emulator.buttons[3] = true;
                break;
        }
    }

    public void keyReleased(int keycode) {
        int action = getGameAction(keycode);
        switch (action != 0 ? action : keycode) {
            case 0:
            case '0':
                EmulatorMidlet.emulator.buttons[4] = false;
                break;
            case FIRE:
            case '5':
                EmulatorMidlet.emulator.buttons[5] = false;
                break;
            case KEY_POUND:
                EmulatorMidlet.emulator.buttons[7] = false;
                break;
            case KEY_STAR:
                EmulatorMidlet.emulator.buttons[6] = false;
                break;
            case UP:
            case '2':
                EmulatorMidlet.emulator.buttons[0] = false;
                break;
            case DOWN:
            case '8':
                EmulatorMidlet.emulator.buttons[1] = false;
                break;
            case LEFT:
            case '4':
                EmulatorMidlet.emulator.buttons[2] = false;
                break;
            case RIGHT:
            case '6':
                EmulatorMidlet.emulator.buttons[3] = false;
                break;
        }
    }

    public LcdCanvas(int width, int height){
        screenWidth=width;
        screenHeight=height;
        initBitmap(0);
    }

    public LcdCanvas(int width, int height, int shade){
        screenWidth=width;
        screenHeight=height;
        initBitmap(shade);
    }

    public void paint(Graphics g){
        g.setColor(0x000000);
        g.fillRect(0,0,getWidth(),getHeight());

        try{
            ((Graphics2D)g).setRenderContext(renderContext);

            sprite=new Sprite2D(new SpriteImage(frameBuffer),0,0,160,144);
            sprite.setPosition(120,140);
            sprite.setRevers(false,true);

            ((Graphics2D)g).drawSprite2D(sprite);

            g.setColor(0xFFFFFF);
            g.drawString(System.currentTimeMillis()-lastFrameTime+"",2,2,Graphics.TOP|Graphics.LEFT);
            g.drawString(runtime.freeMemory()/1024+" KB free",2,getHeight()-2,Graphics.BOTTOM|Graphics.LEFT);
            lastFrameTime=System.currentTimeMillis();
        }catch (Exception e){
            g.setColor(0xFFFFFF);
            g.drawString(e.toString(),2,2,Graphics.TOP|Graphics.LEFT);
        }
    }
}
