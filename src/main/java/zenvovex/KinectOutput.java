/*
 * Shows one Swing window with the depth panel on the left and a 640x480 picture of joint dots on
 * the right. Each display call swaps in new data and asks Swing to repaint, and closing the window
 * exits the program.
 */
package zenvovex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

// one window with the depth view and a 640x480 picture of the user's skeleton
public class KinectOutput {
    public KoDepthPanel depthXYZ = new KoDepthPanel(640, 480);
    private BufferedImage skeleton = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
    private JLabel skeletonLabel = new JLabel(new ImageIcon(skeleton));

    public KinectOutput() {
        JFrame f = new JFrame("Kinect");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setLayout(new GridLayout(1, 2));
        f.add(depthXYZ);
        f.add(skeletonLabel);
        f.pack();
        f.setVisible(true);
    }

    public void displayDepthXYZ(int[][] xyz) {
        depthXYZ.xyz = xyz;
        depthXYZ.repaint();
    }

    // one dot a joint of the stream x0, y0, x1, y1, ...
    public void displaySkeleton(int[] skeletonStream) {
        Graphics g = skeleton.getGraphics();
        g.setColor(Color.BLACK);
        // Clearing to black first removes the previous frame's dots.
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.GREEN);
        // A trailing odd value is skipped, so a stream of length 5 draws two dots.
        for (int i = 0; i + 1 < skeletonStream.length; i += 2) {
            // The offset of 5 centres each 10-pixel dot on its joint.
            g.fillOval(skeletonStream[i] - 5, skeletonStream[i + 1] - 5, 10, 10);
        }
        g.dispose();
        skeletonLabel.repaint();
    }
}
