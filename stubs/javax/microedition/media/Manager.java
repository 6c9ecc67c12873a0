/*
 * Stand-in for the phone's camera access: MicroEmulator's Manager answers createPlayer(String)
 * with null. This one goes ahead of the emulator's on the class path and holds createPlayer(String)
 * only. "capture://video" opens a standin.Camera that sees the picture file named by the system
 * property camera.picture; with no picture set the phone has no camera.
 */
package javax.microedition.media;

import java.io.IOException;

import standin.Camera;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        String picture = System.getProperty("camera.picture");
        if (picture == null || !locator.equals("capture://video")) {
            throw new MediaException("No player for " + locator);
        }
        return new Camera(picture);
    }
}
