/*
 * Projects the latest point cloud in perspective, after turning each point about a pivot on the
 * sensor's z axis by the set view angles. Points are read from the public xyz field at paint time
 * and drawn as 3-pixel squares, brighter when nearer.
 */
package zenvovex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

// draws a point cloud in perspective as seen from the sensor's place, shaded by distance
public class KoDepthPanel extends JPanel {
    public int[][] xyz;
    private double angleX;
    private double angleY;
    /**
     * Pivot distance in mm; at 0 the view turns about the sensor itself.
     */
    private double center;

    public KoDepthPanel(int width, int height) {
        setPreferredSize(new Dimension(width, height));
        setBackground(Color.BLACK);
    }

    // turn the view about the horizontal and the vertical axis (degrees) around the point distance mm ahead
    public void setViewParameters(int angleX, int angleY, int distance) {
        this.angleX = Math.toRadians(angleX);
        this.angleY = Math.toRadians(angleY);
        this.center = distance;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int[][] pts = xyz;
        if (pts == null)
            return;
        // Focal length in pixels, scaled from 285 at width 320, which gives 570 at width 640.
        double f = 285.0 * getWidth() / 320.0;
        double csx = Math.cos(angleX);
        double snx = Math.sin(angleX);
        double csy = Math.cos(angleY);
        double sny = Math.sin(angleY);
        for (int[] p : pts) {
            // Rows with z 0 carry no measurement and are skipped.
            if (p[2] == 0)
                continue;
            // Shifts the pivot to the origin, turns about the y axis and then the x axis, and adds
            // the pivot back.
            double z = p[2] - center;
            double x = p[0] * csy + z * sny;
            z = -p[0] * sny + z * csy;
            double y = p[1] * csx - z * snx;
            z = p[1] * snx + z * csx + center;
            // Points at or behind the eye are dropped, which also keeps z off zero for the
            // division.
            if (z <= 0)
                continue;
            // The shade runs from 255 at 0 mm down to 55 at 4000 mm and beyond, so z 2000 gives
            // 155.
            int shade = (int) (255 - 200 * Math.min(z, 4000) / 4000);
            g.setColor(new Color(shade, shade, shade));
            g.fillRect((int) (getWidth() / 2 + x * f / z), (int) (getHeight() / 2 + y * f / z), 3, 3);
        }
    }
}
