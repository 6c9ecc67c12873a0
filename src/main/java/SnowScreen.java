/*
 * Runs a full-screen snow animation. A background thread calls tick, which draws into an
 * off-screen buffer, and paint copies that buffer to the screen. tick switches on a static state:
 * 0 draws the background, falling flakes and a shadowed scrolling text line; 1 shows a loading
 * notice and then fetches a photo; 2 shows an error notice for a while. The constructor reads
 * settings from bundled resources, and reset turns them into speeds, colors, positions and flake
 * counts. Most state is static, so the constructor must run before reset, initFlakes or drawSnow,
 * which use its arrays, size and font.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SnowScreen
        extends Canvas
        implements Runnable {

    Display display;

    // Screen dimensions
    static int screenWidth, screenHeight;
    static Font font;
    /**
     * Off-screen image that tick draws every frame; paint only copies it, so the screen never
     * shows a half-drawn frame.
     */
    Image buffer;
    Graphics bufferGraphics;
    static Random random = new Random();
    static boolean stopped = false;
    Thread thread;
    int centerX, centerY;
    /**
     * background is what state 0 draws each frame, already scaled to the screen; loadedImage holds
     * the unscaled result of the last load attempt.
     */
    static Image background, loadedImage;
    static JMS_Snow snow;
    int sleepDelay;
    /**
     * state is 0 for animation, 1 for loading and 2 for the error notice; frameCounter counts
     * ticks spent in states 1 and 2 and is zeroed by startLoading and reset.
     */
    static int state = 0, frameCounter = 0;
    /**
     * Set by loadImage when the reported content length is over its limit, so the error screen can
     * add a second line.
     */
    static boolean imageTooBig = false;

    // Scrolling text variables
    static int textX, textSpeed, textColor, textY;

    // Snowflake arrays
    static int FLAKE_TOTAL = 200;
    /**
     * Number of leading flake slots allowed to become visible; drawSnow grows it by snowSpeed per
     * frame up to snowCount, so snowfall builds up gradually.
     */
    static int activeFlakes;
    static int snowSpeed;
    static int snowCount;
    static int[] snowX;
    static int[] snowY;
    static int[] snowVelocity;
    static int[] snowShade;
    /**
     * A flake is drawn only while its flag is set, and the flag changes only when the flake wraps
     * from the bottom back to the top.
     */
    static boolean[] snowVisible;

    public SnowScreen(Display display, JMS_Snow snow) {
        // Set up display
        this.display = display;
        SnowScreen.snow = snow;
        // Stored in static fields because the static reset and initFlakes use them for text
        // wrap-around and flake placement.
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Create buffer image
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();

        // Calculate center coordinates
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        // Create bold font
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

        // Load settings from resources
        InputStream is;
        StringBuffer sb;
        byte[] chunk;
        try {
            is = getClass().getResourceAsStream("/ps1");
            sb = new StringBuffer();
            chunk = new byte[1];
            while (is.read(chunk) != -1) {
                sb.append(new String(chunk));
            }
            JMS_Snow.scrollText = sb + "";
            is.close();
        } catch (IOException e) {
            JMS_Snow.scrollText = "www.snowscene.example";
        }
        try {
            is = getClass().getResourceAsStream("/ps2");
            sb = new StringBuffer();
            chunk = new byte[1];
            while (is.read(chunk) != -1) {
                sb.append(new String(chunk));
            }
            // The resource text must be a bare decimal number, such as "2", for Integer.valueOf to
            // accept it.
            JMS_Snow.scrollSpeedIndex = Integer.valueOf(sb + "").intValue();
            is.close();
        } catch (IOException e) {
            JMS_Snow.scrollSpeedIndex = 1;
        }
        try {
            is = getClass().getResourceAsStream("/ps3");
            sb = new StringBuffer();
            chunk = new byte[1];
            while (is.read(chunk) != -1) {
                sb.append(new String(chunk));
            }
            JMS_Snow.scrollColorIndex = Integer.valueOf(sb + "").intValue();
            is.close();
        } catch (IOException e) {
            JMS_Snow.scrollColorIndex = 3;
        }
        try {
            is = getClass().getResourceAsStream("/ps4");
            sb = new StringBuffer();
            chunk = new byte[1];
            while (is.read(chunk) != -1) {
                sb.append(new String(chunk));
            }
            JMS_Snow.scrollPositionIndex = Integer.valueOf(sb + "").intValue();
            is.close();
        } catch (IOException e) {
            JMS_Snow.scrollPositionIndex = 0;
        }
        try {
            is = getClass().getResourceAsStream("/p1");
            sb = new StringBuffer();
            chunk = new byte[1];
            while (is.read(chunk) != -1) {
                sb.append(new String(chunk));
            }
            JMS_Snow.snowSpeedIndex = Integer.valueOf(sb + "").intValue();
            is.close();
        } catch (IOException e) {
            JMS_Snow.snowSpeedIndex = 1;
        }
        try {
            is = getClass().getResourceAsStream("/p2");
            sb = new StringBuffer();
            chunk = new byte[1];
            while (is.read(chunk) != -1) {
                sb.append(new String(chunk));
            }
            JMS_Snow.snowFlakesIndex = Integer.valueOf(sb + "").intValue();
            is.close();
        } catch (IOException e) {
            JMS_Snow.snowFlakesIndex = 1;
        }

        // Animation timing
        sleepDelay = 20;

        // Initialize snowflake arrays
        snowX = new int[FLAKE_TOTAL];
        snowVelocity = new int[FLAKE_TOTAL];
        snowY = new int[FLAKE_TOTAL];
        snowShade = new int[FLAKE_TOTAL];
        snowVisible = new boolean[FLAKE_TOTAL];
    }

    protected final void paint(Graphics g) {
        // Guards against a repaint arriving before the buffer exists.
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    final void stopAnimation() {
        stopped = true;
    }

    /**
     * Clears the stop flag, and starts a new Thread unless the last one is still running.
     */
    final void start() {
        try {
            display.setCurrent(this);
            stopped = false;
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(this);
                thread.start();
            }
        } catch (Exception e) { }
    }

    final void tick() {
        if (state == 0) {
            // Main animation state - draw background and effects
            bufferGraphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            // Flakes are drawn after the background and before the text, so the text stays on top
            // of the snow.
            drawSnow();

            // Update scrolling text position
            textX -= textSpeed;
            // Text wraps only once it has left the left edge entirely. For example, a
            // 120-pixel-wide string on a 240-pixel screen moves from x = 240 down to x = -121
            // before it restarts at 240.
            if (textX < -font.stringWidth(JMS_Snow.scrollText)) {
                textX = screenWidth;
            }

            // Draw shadow then text
            bufferGraphics.setFont(font);
            // The black copy is drawn one pixel down and right first, so the colored copy drawn
            // after it appears to have a drop shadow.
            bufferGraphics.setColor(0x000000);
            bufferGraphics.drawString(JMS_Snow.scrollText, textX + 1, textY + 1,
                    Graphics.LEFT | Graphics.TOP);
            bufferGraphics.setColor(textColor);
            bufferGraphics.drawString(JMS_Snow.scrollText, textX, textY,
                    Graphics.LEFT | Graphics.TOP);
        } else if (state == 1) {
            // Loading state
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0xFFFFFF);
            bufferGraphics.drawString("Loading", centerX,
                    centerY - (font.getHeight() >> 1),
                    Graphics.HCENTER | Graphics.TOP);

            // The "Loading" notice is drawn on the first tick after startLoading. The blocking
            // load runs only on the second tick, after run has repainted that notice.
            loadedImage = null;
            if (++frameCounter == 2) {
                byte[] photoData = JMS_Snow.photoData;
                try {
                    // The URL comes from the text field in JMS_Snow. Any exception from
                    // connecting, reading or decoding skips to the error state, and background
                    // and the photo data that goes with it are left unchanged.
                    loadedImage = loadImage(JMS_Snow.photoUrlField.getString());
                    // A null result means the length was unknown or too large. The error notice is
                    // still shown, but background is replaced by the bundled image "/b", so
                    // animation resumes with it after reset.
                    if (loadedImage == null) {
                        // Use default image
                        state = 2;
                        try {
                            loadedImage = Image.createImage("/b");
                        } catch (Exception e) { }
                        background = scaleImage(loadedImage, screenWidth, screenHeight, 1);
                    } else {
                        // Scale and save loaded image
                        background = scaleImage(loadedImage, screenWidth, screenHeight, 1);
                        // Only a successful download marks the photo status, saves it through
                        // JMS_Snow and goes straight back to animation.
                        JMS_Snow.photoStatus = 2;
                        snow.savePhoto();
                        reset();
                    }
                } catch (Exception e) {
                    JMS_Snow.photoData = photoData;
                    state = 2;
                }
            }
        } else if (state == 2) {
            // Error state
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0xFFFF00);
            bufferGraphics.drawString("LOAD ERROR", centerX,
                    centerY - (font.getHeight() >> 1),
                    Graphics.HCENTER | Graphics.TOP);
            if (imageTooBig) {
                bufferGraphics.setColor(0xFF0000);
                bufferGraphics.drawString("Image too big", centerX,
                        centerY + (font.getHeight() >> 1),
                        Graphics.HCENTER | Graphics.TOP);
            }
            // frameCounter continues from the loading state's value of 2, so the notice stays up
            // for about 99 ticks (about two seconds at 20 ms per tick, plus drawing time) before
            // reset returns to animation.
            if (++frameCounter > 100) {
                reset();
            }
        }
    }

    final void destroy() {
        stopped = true;
    }

    public final void run() {
        Runtime r;
        while (!stopped) {
            // Perform garbage collection if memory is low
            if ((r = Runtime.getRuntime()).freeMemory() < 5000L) {
                r.gc();
            }
            tick();
            // serviceRepaints blocks until paint has copied the buffer, so tick never draws into
            // the buffer while it is being shown.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(sleepDelay);
            } catch (InterruptedException e) { }
        }
    }

    /**
     * Scales with 13-bit fixed-point ratios, so 8192 stands for one source pixel per destination
     * pixel. Quality 0 picks the nearest source pixel. Any other quality averages source pixels,
     * first across each row and then down each column. Returns an opaque image, or null if
     * anything throws, including a null source image.
     */
    static final Image scaleImage(Image sourceImage, int destWidth, int destHeight, int quality) {
        try {
            int srcWidth = sourceImage.getWidth();
            int srcHeight = sourceImage.getHeight();
            int[] scanline = new int[srcWidth];
            int[] destPixels = new int[destWidth * destHeight];

            byte[] greenValues;
            byte[] blueValues;
            byte[] redValues;
            // For example, 320 to 240 wide gives xRatio = 2621440 / 240 = 10922, which is about
            // 1.33 source pixels per destination pixel.
            int xRatio = (srcWidth << 13) / destWidth;
            int yRatio = (srcHeight << 13) / destHeight;

            int srcY;
            int pixel, red, green, blue;
            int srcX, srcEnd, sampleCount, srcIdx, destIdx, destY;

            if (quality == 0) {
                // Fast scaling - simple nearest neighbor
                destIdx = 0;
                for (int y = 0; y < destHeight; ++y) {
                    sourceImage.getRGB(scanline, 0, srcWidth, 0,
                            (y * yRatio) >> 13, srcWidth, 1);
                    for (int x = 0; x < destWidth; ++x) {
                        destPixels[destIdx++] = scanline[(x * xRatio) >> 13];
                    }
                }
            } else {
                // Better quality scaling - area average
                redValues = new byte[destWidth * srcHeight];
                greenValues = new byte[redValues.length];
                blueValues = new byte[greenValues.length];
                destIdx = 0;

                // Horizontal scaling pass
                for (int y = 0; y < srcHeight; ++y) {
                    sourceImage.getRGB(scanline, 0, srcWidth, 0, y, srcWidth, 1);
                    for (int x = 0; x < destWidth; ++x) {
                        srcX = (x * xRatio) >> 13;
                        // With xRatio 10922, destination x = 0 covers source columns 0 to 10922 >>
                        // 13 = 1, so two pixels are averaged. The end column is inclusive, so
                        // neighbouring outputs can share a boundary pixel.
                        srcEnd = ((x + 1) * xRatio) >> 13;
                        // The last output's end can reach srcWidth, so it is clamped to the last
                        // valid column.
                        if (srcEnd >= srcWidth) {
                            srcEnd = srcWidth - 1;
                        }
                        sampleCount = srcEnd - srcX + 1;
                        green = 0;
                        blue = 0;
                        red = 0;
                        while (srcX <= srcEnd) {
                            pixel = scanline[srcX];
                            red += pixel >> 16 & 0xFF;
                            green += pixel >> 8 & 0xFF;
                            blue += pixel & 0xFF;
                            ++srcX;
                        }
                        redValues[destIdx] = (byte) (red / sampleCount);
                        greenValues[destIdx] = (byte) (green / sampleCount);
                        blueValues[destIdx] = (byte) (blue / sampleCount);
                        ++destIdx;
                    }
                }

                // Vertical scaling pass
                for (int x = 0; x < destWidth; ++x) {
                    destY = 0;
                    destIdx = x;
                    while (destY < destHeight) {
                        srcY = (destY * yRatio) >> 13;
                        srcEnd = ((destY + 1) * yRatio) >> 13;
                        if (srcEnd >= srcHeight) {
                            srcEnd = srcHeight - 1;
                        }
                        sampleCount = srcEnd - srcY + 1;
                        // Walks one intermediate column, stepping by destWidth to move down one
                        // row at a time.
                        srcIdx = x + srcY * destWidth;
                        red = 0;
                        green = 0;
                        for (blue = 0; srcY <= srcEnd; srcIdx += destWidth) {
                            red += redValues[srcIdx] & 0xFF;
                            green += greenValues[srcIdx] & 0xFF;
                            blue += blueValues[srcIdx] & 0xFF;
                            ++srcY;
                        }
                        // destIdx is the output index x + destY * destWidth; it advances by
                        // destWidth per row.
                        destPixels[destIdx] = (red / sampleCount << 16)
                                | (green / sampleCount << 8)
                                | (blue / sampleCount);
                        ++destY;
                        destIdx += destWidth;
                    }
                }
            }
            return Image.createRGBImage(destPixels, destWidth, destHeight, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Zeroing frameCounter makes the next tick show "Loading" and the tick after that perform the
     * fetch.
     */
    static final void startLoading() {
        state = 1;
        frameCounter = 0;
    }

    /**
     * Returns null without reading when the server reports no length or more than 40960 bytes;
     * only the second case sets imageTooBig. Otherwise it reads exactly the reported number of
     * bytes into JMS_Snow.photoData and decodes them. Its finally closes the streams either way.
     */
    static final Image loadImage(String url) throws IOException {
        imageTooBig = false;
        ContentConnection connection = (ContentConnection)
                Connector.open(url);
        DataInputStream in = connection.openDataInputStream();

        ByteArrayOutputStream bos = null;
        Image img = null;
        try {
            // Both checks return before reading, so only lengths from 0 to 40960 are read.
            if (connection.getLength() == -1L) {
                return img;
            }
            if (connection.getLength() > 40960L) {
                imageTooBig = true;
                return img;
            }
            int imgSize;
            JMS_Snow.photoData = null;
            if ((imgSize = (int) connection.getLength()) == -1) {
                int x;
                // Read image data until end of stream
                bos = new ByteArrayOutputStream();
                while ((x = in.read()) != -1) {
                    bos.write(x);
                }
                JMS_Snow.photoData = bos.toByteArray();
                bos.close();
            } else {
                // Read exact size image
                JMS_Snow.photoData = new byte[imgSize];
                // readFully blocks until the whole reported length has arrived, or throws if the
                // stream ends early.
                in.readFully(JMS_Snow.photoData);
            }
            img = Image.createImage(JMS_Snow.photoData, 0,
                    JMS_Snow.photoData.length);
        } finally {
            if (in != null) in.close();
            if (connection != null) connection.close();
            if (bos != null) bos.close();
        }
        return img;
    }

    /**
     * Starts the animation state and maps each stored setting to a concrete value, with unlisted
     * codes falling to the default branch. It also re-seeds every flake and clears the stop flag.
     * It needs the constructor's font, screen size and arrays.
     */
    static final void reset() {
        state = 0;
        frameCounter = 0;
        textX = screenWidth;

        // Set text scrolling speed
        switch (JMS_Snow.scrollSpeedIndex) {
            case 1:
                textSpeed = 2;
                break;
            case 2:
                textSpeed = 4;
                break;
            default:
                textSpeed = 1;
        }

        // Set text color
        switch (JMS_Snow.scrollColorIndex) {
            case 1:
                textColor = 0xFF0000;
                break;
            case 2:
                textColor = 0xFFFFFF;
                break;
            case 3:
                textColor = 0xFFFF00;
                break;
            case 4:
                textColor = 0x00FF00;
                break;
            default:
                textColor = 0x0000FF;
        }

        // Set text vertical position
        if (JMS_Snow.scrollPositionIndex == 0) {
            // Centers the text line on a quarter, half or three quarters of the height. For a
            // 320-pixel screen and a 20-pixel font, that gives 70, 150 or 230.
            textY = (screenHeight >> 2) - (font.getHeight() >> 1);
        } else if (JMS_Snow.scrollPositionIndex == 1) {
            textY = (screenHeight >> 1) - (font.getHeight() >> 1);
        } else {
            textY = (screenHeight >> 2) + (screenHeight >> 1) - (font.getHeight() >> 1);
        }

        // Set snow speed
        switch (JMS_Snow.snowSpeedIndex) {
            case 1:
                snowSpeed = 2;
                break;
            case 2:
                snowSpeed = 3;
                break;
            default:
                snowSpeed = 1;
        }

        // Set snow flake count
        switch (JMS_Snow.snowFlakesIndex) {
            case 1:
                snowCount = 150;
                break;
            case 2:
                snowCount = 200;
                break;
            default:
                snowCount = 100;
        }

        initFlakes();
        stopped = false;
    }

    /**
     * Called from reset after snowSpeed is set, because velocities depend on it. Every flake
     * starts invisible and becomes visible only after its first wrap in drawSnow.
     */
    static final void initFlakes() {
        activeFlakes = 0;
        for (int i = 0; i < FLAKE_TOTAL; i++) {
            // Initialize each snowflake with random properties
            snowVelocity[i] = Math.abs(random.nextInt() % ((snowSpeed << 1) + 1)) - snowSpeed;
            snowX[i] = Math.abs(random.nextInt() % screenWidth);
            snowY[i] = Math.abs(random.nextInt() % screenHeight);
            // 65793 is 0x010101, so a level of 154 to 253 is copied into red, green and blue,
            // giving a light grey. For example, 200 gives 0xC8C8C8 with full alpha.
            snowShade[i] = (0xFF << 24) | ((154 + Math.abs(random.nextInt() % 100)) * 65793);
            snowVisible[i] = false;
        }
    }

    final void drawSnow() {
        // For example, with snowSpeed 2 and snowCount 150, all 150 slots are eligible after 75
        // frames.
        activeFlakes += snowSpeed;
        if (activeFlakes > snowCount) {
            activeFlakes = snowCount;
        }

        // Even indices
        for (int i = 0; i < snowCount; i += 2) {
            // The remainder is -3 to 3, so each frame nudges the drift. The clamp that follows
            // keeps it within plus or minus snowSpeed.
            snowVelocity[i] += random.nextInt() % 4;
            if (snowVelocity[i] > snowSpeed) {
                snowVelocity[i] = snowSpeed;
            } else if (snowVelocity[i] < -snowSpeed) {
                snowVelocity[i] = -snowSpeed;
            }
            if (snowX != null) {
                snowX[i] += snowVelocity[i];
            }
            // Falls 1 to snowSpeed pixels per frame; with snowSpeed 1 the remainder is always 0,
            // so the step is 1.
            snowY[i] += 1 + Math.abs(random.nextInt() % snowSpeed);
            if (snowY[i] >= screenHeight) {
                // A flake that wraps becomes visible only if its index is below activeFlakes. It
                // restarts 20 pixels above the top with its drift reversed.
                snowVisible[i] = i < activeFlakes;
                snowY[i] = -20;
                snowVelocity[i] *= -1;
            }
            if (snowVisible[i]) {
                bufferGraphics.setColor(snowShade[i]);
                bufferGraphics.drawLine(snowX[i], snowY[i], snowX[i], snowY[i]);
            }
        }

        // Odd indices
        for (int i = 1; i < snowCount; i += 2) {
            snowVelocity[i] += random.nextInt() % 4;
            if (snowVelocity[i] > snowSpeed) {
                snowVelocity[i] = snowSpeed;
            } else if (snowVelocity[i] < -snowSpeed) {
                snowVelocity[i] = -snowSpeed;
            }
            if (snowX != null) {
                snowX[i] += snowVelocity[i];
            }
            snowY[i] += 1 + Math.abs(random.nextInt() % snowSpeed);
            if (snowY[i] >= screenHeight) {
                snowVisible[i] = i < activeFlakes;
                snowY[i] = -20;
                snowVelocity[i] *= -1;
            }
            if (snowVisible[i]) {
                bufferGraphics.setColor(snowShade[i]);
                bufferGraphics.fillRect(snowX[i], snowY[i], 2, 2);
            }
        }
    }
}
