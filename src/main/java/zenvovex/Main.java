package zenvovex;

public class Main {
    public static void main(String[] args) throws InterruptedException {
        String ipaddress = "127.0.0.1";
        int port = 8001;
        ZenvoVex cl = new ZenvoVex(ipaddress, port);
        KinectOutput ko = new KinectOutput();
        ko.depthXYZ.setViewParameters(25, 45, 2000);

        cl.sayHello();

        cl.startKinect(true);

        // Demo Loop
        // read camera and skeleton output from server and visualize

        while (true) {
            // The loop has no exit. The full-depth command is resent on every pass before the
            // read, so each frame is requested as a full stream.
            cl.sendCommand(ZenvoVex.CMD_ENABLEDEPTHXYZFULL); // read/display the full depth stream
                                  
            // read and display the depth data
            int[][] depthXYZ = cl.readDepthXYZIndex();
            ko.displayDepthXYZ(depthXYZ);

            // read the user skeleton positions map projection to output picture frame
            int[] skeletonStream = cl.readSkeleton();

            ko.displaySkeleton(skeletonStream);
        }

    }

}
