/*
 * Talks to the Kinect server over one TCP connection opened in the constructor. Each public call
 * writes command ints, flushes them, and reads any reply from the same input stream. Replies to
 * data requests start with a count, followed by that many items. Requests and replies are matched
 * only by their order on the stream, and every IOException reaches callers as
 * UncheckedIOException.
 */
package zenvovex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;

// Client of the Kinect server: sends command ints, reads int data back
public class ZenvoVex {
    /**
     * sendCommand reads no reply, so it suits only commands that get no answer, such as these two.
     */
    public static final int CMD_ENABLEDEPTHXYZFULL = 3;
    public static final int CMD_DISABLEDEPTHXYZFULL = 4;
    private static final int CMD_HELLO = 1;
    private static final int CMD_START = 2;
    private static final int CMD_DEPTHXYZ = 5;
    private static final int CMD_SKELETON = 6;
    private static final int CMD_CAMERAANGLE = 7;

    private DataInputStream in;
    private DataOutputStream out;

    /**
     * Lets the lambdas below throw IOException, so exchange can wrap it in one place.
     */
    private interface Exchange<T> {
        T run() throws IOException;
    }

    public ZenvoVex(String address, int port) {
        exchange(() -> {
            Socket socket = new Socket(address, port);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            return null;
        });
    }

    public void sayHello() {
        System.out.println(exchange(() -> send(CMD_HELLO).readUTF()));
    }

    public void startKinect(boolean skeletonTracking) {
        exchange(() -> send(CMD_START, skeletonTracking ? 1 : 0));
    }

    public void sendCommand(int command) {
        exchange(() -> send(command));
    }

    // rows {x, y, z, index} in mm, index = u + 320 * v
    public int[][] readDepthXYZIndex() {
        return exchange(() -> {
            // The first int of the reply is the row count, and each row is then four ints.
            int[][] rows = new int[send(CMD_DEPTHXYZ).readInt()][4];
            for (int[] row : rows) {
                for (int j = 0; j < 4; j++) {
                    row[j] = in.readInt();
                }
            }
            return rows;
        });
    }

    // joints projected to the 640x480 picture: x0, y0, x1, y1, ...
    public int[] readSkeleton() {
        return exchange(() -> {
            // The count is the number of ints, which is two for each joint.
            int[] joints = new int[send(CMD_SKELETON).readInt()];
            for (int i = 0; i < joints.length; i++) {
                joints[i] = in.readInt();
            }
            return joints;
        });
    }

    // tilt in degrees, negative when the sensor looks down
    public int readCameraAngle() {
        return exchange(() -> send(CMD_CAMERAANGLE).readInt());
    }

    /**
     * The flush is needed because the buffered stream would otherwise hold the command, and the
     * read that follows would wait for an answer that never comes.
     */
    private DataInputStream send(int... ints) throws IOException {
        for (int i : ints) {
            out.writeInt(i);
        }
        out.flush();
        return in;
    }

    private <T> T exchange(Exchange<T> e) {
        try {
            return e.run();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
