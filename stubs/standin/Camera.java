/*
 * Stand-in camera (a device, not rebuilt): the Player that Manager gives for "capture://video",
 * and its VideoControl. It shows no live video; its snapshot is a JPEG of the picture file it sees.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class Camera implements Player, VideoControl {

    private final File picture;
    private int state = UNREALIZED;

    public Camera(String picture) {
        this.picture = new File(picture);
    }

    /**
     * imageType is ignored and the snapshot is always JPEG, whereas MMAPI's getSnapshot uses the
     * requested format, with null meaning the default.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        try {
            BufferedImage seen = ImageIO.read(picture);
            if (seen == null) {
                throw new MediaException("Not a picture: " + picture);
            }
            BufferedImage rgb = new BufferedImage(seen.getWidth(), seen.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(seen, 0, 0, null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(rgb, "jpeg", jpeg);
            return jpeg.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    public Control getControl(String controlType) {
        return controlType.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-raw";
    }

    public void setLoopCount(int count) {
    }

    /**
     * The listener is dropped, so no PlayerListener events follow start, stop or close, which a
     * real MMAPI Player reports.
     */
    public void addPlayerListener(PlayerListener playerListener) {
    }

    public void removePlayerListener(PlayerListener playerListener) {
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public void setVisible(boolean visible) {
    }
}
