/*
 * Exercises the client classes end to end against KinectServer, which renders depth frames and
 * skeletons from scene lines on a loopback port opened for each scene. Tests cover the object
 * finder's choice and its empty result, full versus measured depth frames, a refused connection,
 * and the viewer's drawing. The drawing is checked by painting the window into an image and
 * counting pixel colours.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zenvovex.KinectOutput;
import zenvovex.KinectPointCloud;
import zenvovex.ZenvoVex;

// runs the project's code against the Kinect stand-in (stubs/KinectServer.java) on a free port
class KinectTest {

    static int serve(String... scene) throws IOException {
        // Port 0 asks the system for a free port, and the socket is bound before serve returns, so
        // a client can connect even before the thread reaches accept.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> new KinectServer(List.of(scene)).serve(socket));
        // The thread is a daemon, so the endless serve loop does not keep the JVM alive after the
        // tests.
        server.setDaemon(true);
        server.start();
        return socket.getLocalPort();
    }

    @Test
    void finderPicksTheNearestGrabbableBox() throws IOException {
        // first, while the labelling still runs interpreted: a wall is one cluster of some 20000 points
        KinectPointCloud walled = new KinectPointCloud("127.0.0.1", serve("sensor 700 -25",
                "box -300 750 100 120 100",
                "box 0 1100 2000 480 100"));
        // The expected point is the box centre with x mirrored (-300 becomes 300) together with
        // its z, within 15 mm.
        assertArrayEquals(new double[] { 300, 750 }, walled.findClosestGrabbableObject(), 15);

        KinectPointCloud k = new KinectPointCloud("127.0.0.1", serve("sensor 700 -25",
                "box 0 1100 300 150 300",       // too large to grab, nearest
                "box -300 1400 100 120 100",
                "box 350 1800 150 80 120"));
        // The nearer box at z 1100 is passed over, so the one at z 1400 is expected.
        assertArrayEquals(new double[] { 300, 1400 }, k.findClosestGrabbableObject(), 10);
        assertEquals(0, k.filterLabel(0).length);

        // Tilt 30 looks up: the lowest ray has level y = 0.42 · cos 30° − sin 30° ≈ −0.14, so no
        // ray reaches the floor and the finder returns its infinite pair.
        KinectPointCloud noFloor = new KinectPointCloud("127.0.0.1", serve("sensor 600 30"));
        assertArrayEquals(new double[] { Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY },
                noFloor.findClosestGrabbableObject());

        KinectPointCloud empty = new KinectPointCloud("127.0.0.1", serve("sensor 600 -20"));
        assertArrayEquals(new double[] { Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY },
                empty.findClosestGrabbableObject());
    }

    @Test
    void readDepthFullOrMeasuredOnly() throws IOException {
        KinectPointCloud k = new KinectPointCloud("127.0.0.1", serve("sensor 600 -20", "box 0 1500 100 100 100"));
        double[][] full = k.readDepth(true);
        assertEquals(320 * 240, full.length);
        // Full frames keep one row per pixel in index order, so row 1000 has index 1000.
        assertEquals(1000, full[1000][3]);
        double[][] measured = k.readDepth(false);
        assertTrue(Arrays.stream(measured).allMatch(p -> p[2] != 0));
        // The measured frame holds exactly the full frame's rows with nonzero depth.
        assertEquals(Arrays.stream(full).filter(p -> p[2] != 0).count(), measured.length);
    }

    @Test
    void refusedConnectionIsUnchecked() throws IOException {
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        closed.close();
        assertThrows(UncheckedIOException.class, () -> new KinectPointCloud("127.0.0.1", closed.getLocalPort()));
    }

    @Test
    void viewerShowsDepthAndSkeleton() throws IOException {
        ZenvoVex cl = new ZenvoVex("127.0.0.1", serve("sensor 600 -20", "box 0 1500 100 100 100",
                "joint 0 300 2000", "joint 100 500 2000"));
        KinectOutput ko = new KinectOutput();
        ko.depthXYZ.setViewParameters(25, 45, 2000);
        cl.sayHello();
        // Tracking must be on, or the server answers the skeleton request with no joints.
        cl.startKinect(true);
        cl.sendCommand(ZenvoVex.CMD_ENABLEDEPTHXYZFULL);
        ko.displayDepthXYZ(cl.readDepthXYZIndex());
        int[] skeleton = cl.readSkeleton();
        ko.displaySkeleton(skeleton);
        assertEquals(4, skeleton.length);

        JFrame f = (JFrame) SwingUtilities.getWindowAncestor(ko.depthXYZ);
        Container c = f.getContentPane();
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.paint(img.getGraphics());
        int cloud = 0;
        int joints = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                int rgb = img.getRGB(x, y) & 0xffffff;
                // Cloud shades are grey from 55 to 255, so they are never black nor pure green,
                // which keeps the two counts apart.
                if (rgb == 0x00ff00)
                    joints++;
                else if (rgb != 0 && x < ko.depthXYZ.getWidth())
                    cloud++;
            }
        }
        f.dispose();
        assertTrue(cloud > 1000, "depth view draws the cloud");
        assertTrue(joints > 0, "skeleton picture shows the joints");
    }
}
