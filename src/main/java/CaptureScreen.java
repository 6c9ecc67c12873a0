/*
 * Shows the camera viewfinder inside a one-pixel border. The fire key or any digit key turns the
 * border red, paints "Capture ...", hides the video and asks JMS_Snow to capture a photo.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class CaptureScreen
        extends Canvas {

    private JMS_Snow snow;
    int width;
    int height;
    int borderColor = 0x00FF00;
    Font font;

    public CaptureScreen(JMS_Snow snow, VideoControl videoControl) {
        // Initialize screen dimensions
        width = getWidth();
        height = getHeight();

        this.snow = snow;

        // Create bold font
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        // Initialize video display
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

        try {
            // Try to set custom display location and size
            videoControl.setDisplayLocation(1, 1);
            // Keeps the video inside the one-pixel border that paint draws; if the device rejects
            // this, full screen is tried and any failure there is ignored.
            videoControl.setDisplaySize(width - 2, height - 2);
        } catch (MediaException msun) {
            // Try full screen if custom size fails
            try {
                videoControl.setDisplayFullScreen(true);
            } catch (MediaException mfull) { }
        }
        videoControl.setVisible(true);
    }

    public final void paint(Graphics g) {
        // Clear screen
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);

        // Draw border
        g.setColor(borderColor);
        g.drawRect(0, 0, width - 1, height - 1);

        // Red is set only by keyPressed, so the text appears only once a capture has been
        // requested.
        if (borderColor == 0xFF0000) {
            // Show "Capture..." text when capturing
            g.setColor(0xFFFFFF);
            // Centered by hand with the string width and font height, since the anchor is LEFT |
            // TOP.
            g.drawString("Capture ...", (width >> 1) - (font.stringWidth("Capture ...") >> 1),
                    (height >> 1) - (font.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void keyPressed(int keyCode) {
        // Capture photo on fire key or number keys 0-9
        if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM0 || keyCode == KEY_NUM1
                || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4
                || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM7
                || keyCode == KEY_NUM8 || keyCode == KEY_NUM9) {
            borderColor = 0xFF0000;
            repaint();
            // Forces the red frame and text onto the screen before the video is hidden and
            // capturePhoto runs.
            serviceRepaints();
            JMS_Snow.videoControl.setVisible(false);
            snow.capturePhoto();
        }
    }
}
