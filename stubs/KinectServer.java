// STAND-IN for the Kinect sensor and its TCP server, which this machine lacks: not the real device.
// It computes depth frames by casting rays against a scene file (a floor and upright boxes) and
// projects the scene's joints as the tracked user's skeleton. Serves one connection after another.
// Start: java stubs/KinectServer.java [scene] [port]    (defaults stubs/scene.txt, 8001)
// Scene lines, # for comments, mm in the level frame (x right, y down, z ahead, origin at the sensor):
//   sensor <height> <tilt degrees, negative looking down>
//   box <centre x> <centre z> <width> <height> <depth>    standing on the floor
//   joint <x> <y> <z>

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class KinectServer {
    static final int WIDTH = 320, HEIGHT = 240, MAXDEPTH = 4000;
    static final double FOCAL = 285, SKELETON_FOCAL = 570;

    double height, tilt;
    List<double[]> boxes = new ArrayList<>();
    List<double[]> joints = new ArrayList<>();

    public KinectServer(List<String> scene) {
        for (String line : scene) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            double[] v = new double[w.length - 1];
            for (int i = 1; i < w.length; i++)
                v[i - 1] = Double.parseDouble(w[i]);
            switch (w[0]) {
                case "sensor": height = v[0]; tilt = v[1]; break;
                case "box": boxes.add(v); break;
                case "joint": joints.add(v); break;
                case "": break;
                default: throw new IllegalArgumentException("scene line: " + line);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        String scene = args.length > 0 ? args[0] : "stubs/scene.txt";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8001;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Kinect stand-in: " + scene + " on port " + server.getLocalPort());
        new KinectServer(Files.readAllLines(Path.of(scene))).serve(server);
    }

    public void serve(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                talk(new DataInputStream(new BufferedInputStream(s.getInputStream())),
                     new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
            } catch (IOException e) {
                // client gone: wait for the next one
            }
        }
    }

    void talk(DataInputStream in, DataOutputStream out) throws IOException {
        boolean full = false, tracking = false;
        while (true) {
            // commands as zenvovex.ZenvoVex sends them: 1 hello, 2 start (+ tracking flag),
            // 3 / 4 full depth frame on / off, 5 depth frame, 6 skeleton, 7 camera angle
            int cmd = in.readInt();
            if (cmd == 1) out.writeUTF("Hello from the Kinect stand-in");
            else if (cmd == 2) tracking = in.readInt() != 0;
            else if (cmd == 3 || cmd == 4) full = cmd == 3;
            else if (cmd == 5) writeRows(out, depthFrame(full));
            else if (cmd == 6) writeInts(out, tracking ? skeleton() : new int[0]);
            else if (cmd == 7) out.writeInt((int) Math.round(tilt));
            else throw new IOException("unknown command " + cmd);
            out.flush();
        }
    }

    static void writeRows(DataOutputStream out, List<int[]> rows) throws IOException {
        out.writeInt(rows.size());
        for (int[] r : rows)
            for (int x : r)
                out.writeInt(x);
    }

    static void writeInts(DataOutputStream out, int[] a) throws IOException {
        out.writeInt(a.length);
        for (int x : a)
            out.writeInt(x);
    }

    // rows {x, y, z, index} in the sensor frame; without full only the measured pixels
    List<int[]> depthFrame(boolean full) {
        double cs = Math.cos(Math.toRadians(tilt)), sn = Math.sin(Math.toRadians(tilt));
        List<int[]> rows = new ArrayList<>(WIDTH * HEIGHT);
        for (int v = 0; v < HEIGHT; v++) {
            for (int u = 0; u < WIDTH; u++) {
                double dx = (u - WIDTH / 2) / FOCAL, dy = (v - HEIGHT / 2) / FOCAL;
                // ray (dx, dy, 1) turned into the level frame; t is the depth along the sensor's z
                double t = hit(dx, dy * cs - sn, dy * sn + cs);
                int index = u + WIDTH * v;
                if (t <= MAXDEPTH)
                    rows.add(new int[] { (int) Math.round(t * dx), (int) Math.round(t * dy), (int) Math.round(t), index });
                else if (full)
                    rows.add(new int[] { 0, 0, 0, index });
            }
        }
        return rows;
    }

    // nearest hit of the ray from the sensor along (x, y, z) on the floor or a box, infinity if none
    double hit(double x, double y, double z) {
        double near = y > 0 ? height / y : Double.POSITIVE_INFINITY;
        for (double[] b : boxes) {
            double[] lo = { b[0] - b[2] / 2, height - b[3], b[1] - b[4] / 2 };
            double[] hi = { b[0] + b[2] / 2, height, b[1] + b[4] / 2 };
            double[] dir = { x, y, z };
            double enter = 0, leave = Double.POSITIVE_INFINITY;
            for (int i = 0; i < 3; i++) {
                double t1 = lo[i] / dir[i], t2 = hi[i] / dir[i];
                enter = Math.max(enter, Math.min(t1, t2));
                leave = Math.min(leave, Math.max(t1, t2));
            }
            if (enter <= leave && enter < near)
                near = enter;
        }
        return near;
    }

    // joints turned into the sensor frame and projected to the 640x480 picture
    int[] skeleton() {
        double cs = Math.cos(Math.toRadians(tilt)), sn = Math.sin(Math.toRadians(tilt));
        int[] s = new int[joints.size() * 2];
        for (int i = 0; i < joints.size(); i++) {
            double[] j = joints.get(i);
            double y = j[1] * cs + j[2] * sn, z = -j[1] * sn + j[2] * cs;
            s[2 * i] = (int) Math.round(320 + SKELETON_FOCAL * j[0] / z);
            s[2 * i + 1] = (int) Math.round(240 + SKELETON_FOCAL * y / z);
        }
        return s;
    }
}
