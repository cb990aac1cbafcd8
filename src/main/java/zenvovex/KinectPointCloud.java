/*
 * Turns depth frames read from a ZenvoVex connection into a 3D point cloud and finds the nearest
 * object of graspable size. findClosestGrabbableObject runs the steps in order. readDepth fills
 * the shared depthData array. alignFloor rotates it by the reported camera angle, then by a
 * RANSAC-fitted floor plane. removeFloor and filterBB drop points. labelData groups the remaining
 * points into distance-connected clusters, and each cluster's bounding box is checked against size
 * limits. Every step reads and replaces depthData, so the order matters; label, maxLabel and
 * neighbors only match the depthData that existed when labelData ran.
 */
package zenvovex;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JFrame;

public class KinectPointCloud {
    ZenvoVex kinect;
    /**
     * Current cloud, one {x, y, z} row per point; replaced wholesale by readDepth, alignFloor,
     * removeFloor and filterBB.
     */
    private double[][] depthData;
    /**
     * Parallel to depthData by index: the cluster number of each point, counting from 1; 0 means
     * not yet visited during labeling.
     */
    private int[] label;
    /**
     * Highest label assigned by labelData, so valid labels run 1..maxLabel and 0 means no
     * clusters.
     */
    private int maxLabel;
    /**
     * Per-point index lists of points within the labeling distance; an entry is null when a point
     * has no neighbor.
     */
    private int[][] neighbors;
        
    KoDepthPanel panel;

    public KinectPointCloud() {
        this("127.0.0.1", 8001);
    }

    public KinectPointCloud(String address, int port) {
        kinect = new ZenvoVex(address, port);
    }

    /**
     * The command sent first selects the full or reduced point set. computeNormals only accepts
     * 320x240 or 640x480 points, so alignFloor only works after a read with fullpointset true.
     */
    public double[][] readDepth(boolean fullpointset) {
        if (fullpointset) {
            kinect.sendCommand(ZenvoVex.CMD_ENABLEDEPTHXYZFULL);
        }
        else {
            kinect.sendCommand(ZenvoVex.CMD_DISABLEDEPTHXYZFULL);
        }
        depthData = intToDouble(kinect.readDepthXYZIndex());
        return depthData;
    }

    /**
     * The first rotation applies the camera angle (in degrees) about the x axis. Points whose
     * normal lies within 15 degrees of the y axis then become floor candidates. RANSAC fits a
     * plane to a sample of them, and if a plane is found the cloud is rotated and shifted so that
     * plane becomes y = 0.
     */
    public void alignFloor() {
        double angle = kinect.readCameraAngle();
        depthData = rotateX(depthData, angle);

        // find floor candidates: normals within +/- 15 degrees from vertical
        double[][] normals = computeNormals(depthData, 1);
                
        LinkedList<double[]> floorCandidates = new LinkedList<double[]>();
        
        // cos(pi/12) is about 0.966. A unit normal (0, 0.97, 0.24) passes, while (0, 0.9, 0.44)
        // does not.
        double thresh = Math.cos(Math.PI / 12.0);
        for (int i = 0; i < normals.length; i++) {
            double angCos = normals[i][1];                  // -1 .. 1
            // Both signs are tested because the eigenvector direction from computeNormals is
            // arbitrary, so a floor normal can come out as (0, -1, 0).
            if (angCos > thresh || angCos < -thresh)
                floorCandidates.addLast(depthData[i]);
        }

        // Compute Hesse floor plane with RANSAC on a random subset of the candidates
        double fcp[][] = floorCandidates.toArray(new double[0][0]);
        if (fcp.length == 0) return; // no floor in sight: stay unaligned, as when RANSAC finds no plane
         
        int subSetSize = 1000;
        int setSize = fcp.length;
        double[][] floorSubset = new double[subSetSize][3];
        for (int i = 0; i < subSetSize; i++) {
            // Sampling is with replacement, so the subset always has 1000 rows, even from a
            // handful of candidates, and may repeat points.
            int index = (int)(Math.random() * setSize);
            floorSubset[i] = fcp[index];
        }

        double[] hesseFloorPlane = floorPlaneRansac(floorSubset);
        if (hesseFloorPlane != null) {
            depthData = transformFloorToXZ(hesseFloorPlane, depthData);
        }
        
    }

    /**
     * Tries at most 20 random planes and stops early once the best one is supported by 80% of the
     * sample (800 of 1000 points). Points within 10 units of the plane count as support. Returns
     * null when every candidate scored 0, for example when all were tilted more than 20 degrees.
     */
    private double[] floorPlaneRansac(double[][] p) {
        // RANSAC Floor Plane Extraction
        int numPoints = p.length;
        double[] maxPlane = null; // HessePlane
        int maxSupport = 0;
        int iterationCount=0;
        double supportPercentage=0;
        do {
            iterationCount++;
            double[] plane = ransac_createCandidateModel(p);
            int support = ransac_computePointSupport(p, plane, 10);
            if (support > maxSupport) {
                maxSupport = support;
                maxPlane = plane;
            }
            supportPercentage = (double) maxSupport/numPoints;

        } while (iterationCount < 20 && supportPercentage < 0.8);
        return maxPlane;
    }
    
    /**
     * Builds a Hesse plane n.p = d through three randomly picked points. If two picks coincide,
     * the cross product is zero and the normal becomes NaN; such a plane then scores 0 support,
     * because comparisons with NaN are false.
     */
    private double[] ransac_createCandidateModel(double[][] p) {
        int numPoints = p.length;

        double[][] cand = new double[3][3];
        for (int i = 0; i < 3; i++) {
            int index = (int) (Math.random() * numPoints);
            cand[i] = p[index];
        }

        double[] edgeA = { cand[1][0] - cand[0][0], cand[1][1] - cand[0][1], cand[1][2] - cand[0][2] };
        double[] edgeB = { cand[2][0] - cand[0][0], cand[2][1] - cand[0][1], cand[2][2] - cand[0][2] };
        double[] cross = { edgeA[1] * edgeB[2] - edgeA[2] * edgeB[1],
                           edgeA[2] * edgeB[0] - edgeA[0] * edgeB[2],
                           edgeA[0] * edgeB[1] - edgeA[1] * edgeB[0] };
        double length = Math.sqrt( cross[0]*cross[0] + cross[1]*cross[1] + cross[2]*cross[2]);
        double[] normal = {cross[0]/length, cross[1]/length, cross[2]/length};
        // Since the normal has unit length, d is the signed distance of the plane from the origin
        // along it.
        double d = normal[0]*cand[0][0] + normal[1]*cand[0][1] + normal[2]*cand[0][2];

        double[] hesse = { normal[0], normal[1], normal[2], d };
        // orient the normal so that it points upwards
        if (hesse[1] < 0) {
            hesse[0] = -hesse[0];
            hesse[1] = -hesse[1];
            hesse[2] = -hesse[2];
            hesse[3] = -hesse[3];
        }
        return hesse;
    }

    private int ransac_computePointSupport(double[][] points, double[] plane, double thresh) {
        // Rejects planes whose normal is more than pi/9 (20 degrees) from the y axis, since cos 20
        // degrees is about 0.940.
        if (plane[1] < Math.cos(Math.PI/9))
            return 0;
        int support = 0;
        for (double[] p : points) {
            double dp = plane[0] * p[0] + plane[1] * p[1] + plane[2] * p[2];
            // With a unit normal, |n.p - d| is the point's distance to the plane.
            if (Math.abs(dp - plane[3]) < thresh) {
                support++;
            }
        }
        return support;
    }

    private double[][] transformFloorToXZ(double[] hessePlane, double[][] points) {
        // The rotation about x by -xAngle, with xAngle = atan2(nz, ny), zeroes the normal's z
        // component. normRXY is the normal's y after that rotation, and the rotation about z by
        // pi/2 - atan2(normRXY, nx) then turns it onto (0, 1, 0). For n = (0, 1, 0), both angles
        // are 0 and the matrices are the identity.
        double xAngle = Math.atan2(hessePlane[2], hessePlane[1]);
        double csx = Math.cos(-xAngle);
        double snx = Math.sin(-xAngle);

        double normRXY = hessePlane[1] * csx - hessePlane[2] * snx;
        double zAngle = Math.PI / 2 - Math.atan2(normRXY, hessePlane[0]);
        double csz = Math.cos(zAngle);
        double snz = Math.sin(zAngle);

        double[][] mx = { { 1, 0, 0 }, { 0, csx, -snx }, { 0, snx, csx } };
        double[][] mz = { { csz, -snz, 0 }, { snz, csz, 0 }, { 0, 0, 1 } };

        // The product is mz times mx, so the x rotation is applied to points first.
        double[][] rotZX = multiplyMatrices(mz, mx);

        points[0][0] = hessePlane[0];
        points[0][1] = hessePlane[1];
        points[0][2] = hessePlane[2];
        double[][] newPoints = multiplyMatrixPoints(rotZX, points);
        // Y-axis translation
        for (double[] p : newPoints) {
            // Rotation keeps n.p = d, and the normal now maps to (0, 1, 0), so floor points have y
            // = d; subtracting d moves the floor to y = 0.
            p[1] -= hessePlane[3];
        }
        return newPoints;
    }

    /**
     * Plain 3x3 product l times r.
     */
    private double[][] multiplyMatrices(double[][] l, double[][] r) {
        double[][] m = new double[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                m[row][col] = l[row][0] * r[0][col] + l[row][1] * r[1][col] + l[row][2] * r[2][col];
            }
        }
        return m;
    }

    /**
     * Applies m to every point into a newly allocated array, leaving pts unchanged.
     */
    private double[][] multiplyMatrixPoints(double[][] m, double[][] pts) {
        double[][] newPoints = new double[pts.length][3];
        for (int p = 0; p < pts.length; p++) {
            newPoints[p][0] = m[0][0] * pts[p][0] + m[0][1] * pts[p][1] + m[0][2] * pts[p][2];
            newPoints[p][1] = m[1][0] * pts[p][0] + m[1][1] * pts[p][1] + m[1][2] * pts[p][2];
            newPoints[p][2] = m[2][0] * pts[p][0] + m[2][1] * pts[p][1] + m[2][2] * pts[p][2];
        }
        return newPoints;
    }

    /**
     * Keeps only points with |y| > thresh. After alignment this removes a band of total height
     * 2*thresh centred on the floor; points far on either side stay.
     */
    public void removeFloor(double thresh) {
        ArrayList<double[]> filtered = new ArrayList<>(depthData.length);
        for (double[] p : depthData) {
            if (Math.abs(p[1]) > thresh) {
                filtered.add(p);
            }
        }
        depthData = filtered.toArray(new double[0][]);
    }

    /**
     * Copies element by element, keeping each row's length.
     */
    private double[][] intToDouble(int[][] a) {
        double[][] d = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            d[i] = new double[a[i].length];
            for (int j = 0; j < a[i].length; j++) {
                d[i][j] = a[i][j];
            }
        }
        return d;
    }

    /**
     * Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
     */
    private int[][] doubleToInt(double[][] d) {
        int[][] a = new int[d.length][];
        for (int i = 0; i < d.length; i++) {
            a[i] = new int[d[i].length];
            for (int j = 0; j < d[i].length; j++) {
                a[i][j] = (int) Math.round(d[i][j]);
            }
        }
        return a;
    }

    /**
     * Rotates the given points in place about the x axis by an angle in degrees and returns the
     * same array. At 90 degrees, (y, z) = (1, 0) becomes (0, 1).
     */
    private double[][] rotateX(double[][] d, double angle) {
        angle = angle / 180.0 * Math.PI;
        double cs = Math.cos(angle);
        double sn = Math.sin(angle);
        for (double[] p : d) {
            double y = p[1];
            double z = p[2];
            p[1] = y * cs - z * sn;
            p[2] = y * sn + z * cs;
        }
        return d;
    }
        
    // normals from the eigenvector of the smallest eigenvalue of each neighborhood's covariance
    public static double[][] computeNormals(final double[][] sourcePoints, final int radius) {
        int resX;
        int resY;
        // Neighbors are found by pixel offsets in the organized depth grid, so only the two full
        // frame sizes are accepted; anything else prints a warning and returns null. With radius 1
        // each window holds up to 9 points, clipped at borders to 6 on an edge and 4 in a corner,
        // and always including the point itself.
        if (sourcePoints.length == 320 * 240) {
            resX = 320;
            resY = 240;
        } else if (sourcePoints.length == 640 * 480) {
            resX = 640;
            resY = 480;
        } else {
            System.out.println("Warning: pointCloud.computeNormals needs full scan. No normals computed.");
            return null;
        }

        final double normals[][] = new double[resX * resY][3];
        // neighbor buffer holds at most (2 * radius + 1)^2 points
        final double[][] nbg = new double[(radius * 2 + 1) * (radius * 2 + 1)][3];
        
        for (int y = 0; y < resY; y++) {
            for (int x = 0; x < resX; x++) {
                int pointIndex = x + resX * y;

                int neighborIndex = 0;
                for (int offY = -radius; offY <= radius; offY++) {
                    for (int offX = -radius; offX <= radius; offX++) {
                        int px = x + offX;
                        int py = y + offY;
                        if (px >= 0 && px < resX && py >= 0 && py < resY) {
                            // Stores row references, not copies. nbg is reused for every pixel, so
                            // the filled part is copied into an exact-size array so covariance
                            // divides by the real count.
                            nbg[neighborIndex] = sourcePoints[px + resX * py];
                            neighborIndex++;
                        }

                    }
                }
                double[][] neighbors = new double[neighborIndex][3];
                System.arraycopy(nbg, 0, neighbors, 0, neighborIndex);

                double covN[][] = KinectPointCloud.covariance(neighbors);
     
                Matrix K = new Matrix(covN, 3, 3);
                EigenvalueDecomposition evd = new EigenvalueDecomposition(K);
                Matrix V = evd.getV();
                Matrix D1 = evd.getD();
                // find index of smallest value
                int smallestIndex = 2;
                // D from a symmetric matrix is diagonal. The smallest of its three entries marks
                // the direction of least spread, and the matching column of V is used as the unit
                // normal. On ties the higher index is kept.
                double smallestEV = D1.get(2, 2);
                if (D1.get(1, 1) < smallestEV) {
                    smallestEV = D1.get(1, 1);
                    smallestIndex = 1;
                }
                if (D1.get(0, 0) < smallestEV) {
                    smallestEV = D1.get(0, 0);
                    smallestIndex = 0;
                }
                normals[pointIndex][0] = V.get(0, smallestIndex);
                normals[pointIndex][1] = V.get(1, smallestIndex);
                normals[pointIndex][2] = V.get(2, smallestIndex);
            }
        }
        return normals;
    }
        
    /**
     * Copies the first three coordinates so the caller's points are not changed, centres them on
     * their mean, and returns X^T X divided by n. This is the 3x3 population covariance, divided
     * by n rather than n - 1.
     */
    public static double[][] covariance(double p[][]) {
        double[][] cpy = new double[p.length][3];
        for (int i = 0; i < p.length; i++) {
            for (int j = 0; j < 3; j++) {
                cpy[i][j] = p[i][j];
            }
        }
        sub(cpy, mean(cpy));
        // K = X^T X of the centered points
        double cov[][] = multiply(cpy, cpy);
        divide(cov, cpy.length);
        return cov;
    }

    /**
     * Divides in place, taking the column count from the first row.
     */
    public static void divide(double[][] m, double s) {
        for (int i = 0; i < m.length; i++)
            for (int j = 0; j < m[0].length; j++)
                m[i][j] /= s;
    }

    /**
     * Averages only the first three columns; an empty array gives NaN through 0/0.
     */
    public static double[] mean(double[][] pts) {
        double[] m = new double[3];
        for (int i = 0; i < pts.length; i++) {
            m[0] += pts[i][0];
            m[1] += pts[i][1];
            m[2] += pts[i][2];
        }
        m[0] /= pts.length;
        m[1] /= pts.length;
        m[2] /= pts.length;
        return m;
    }

    /**
     * Subtracts t from every point in place.
     */
    public static void sub(double pc[][], double t[]) {
        for (int i = 0; i < pc.length; i++) {
            pc[i][0] -= t[0];
            pc[i][1] -= t[1];
            pc[i][2] -= t[2];
        }
    }

    /**
     * Sums over rows to form pc1^T times pc2 as a 3x3 matrix; pc2 needs at least as many rows as
     * pc1.
     */
    public static double[][] multiply(double pc1[][], double pc2[][]) {

        double[][] K = new double[3][3];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                for (int i = 0; i < pc1.length; i++) {
                    K[r][c] += pc1[i][r] * pc2[i][c];
                }
            }
        }
        return K;
    }
    
    /**
     * bb is {minX, minY, minZ, sizeX, sizeY, sizeZ}, the layout createBB produces. Bounds are
     * strict, so points exactly on a face are dropped. The box used in findClosestGrabbableObject
     * keeps x in (-1000, 1000), y in (-500, 0) and z in (0, 2000).
     */
    public void filterBB(double[] bb) {
        LinkedList<double[]> filtered = new LinkedList<double[]>();
        for (double[] p : depthData) {
            if (p[0] > bb[0] && p[0] < (bb[0] + bb[3])
                    && p[1] > bb[1] && p[1] < (bb[1] + bb[4])
                    && p[2] > bb[2] && p[2] < (bb[2] + bb[5])) {
                filtered.add(p);
            }
        }
        depthData = filtered.toArray(new double[0][0]);
    }
    
    /**
     * Returns the points with the given label in index order. Indexing label by depthData position
     * assumes labelData ran on the current depthData.
     */
    public double[][] filterLabel(int targetLabel) {
        LinkedList<double[]> filtered = new LinkedList<double[]>();
        for (int i = 0; i < depthData.length; i++) {
            if (label[i] == targetLabel) filtered.add(depthData[i]);
        }
        return filtered.toArray(new double[0][0]);
    }
    
    // label the points into clusters: clusters have a point-to-point distance of less than MAXDIST
    public void labelData(double MAXDIST) {
        // Labels are consecutive from 1, one per connected component. A point with no neighbor
        // within MAXDIST (strictly less) gets a label of its own. On an empty cloud label has
        // length 0 and maxLabel stays 0.
        neighbors = label_defineNeighbors(MAXDIST);
        label = new int[depthData.length];
        int currentLabel = 0;
        maxLabel = 0;
        for (int i=0; i < label.length; i++) {
            if (label[i] == 0) {
                currentLabel++;
                maxLabel = currentLabel;
                recursiveLabel(i, currentLabel);
            }
        }
    }
    
    public void recursiveLabel(int ptIndex, int l) {
        // depth-first with an explicit stack: a large cluster would overflow the call stack
        LinkedList<Integer> stack = new LinkedList<Integer>();
        // Points are labeled when pushed rather than when popped, so each one enters the stack at
        // most once.
        label[ptIndex] = l;
        stack.push(ptIndex);
        while (!stack.isEmpty()) {
            ptIndex = stack.pop();
            if (neighbors[ptIndex] == null) continue;
            for (int i = 0; i < neighbors[ptIndex].length; i++) {
                if (label[neighbors[ptIndex][i]] == 0) {
                    label[neighbors[ptIndex][i]] = l;
                    stack.push(neighbors[ptIndex][i]);
                }
            }
        }
    }
    
    private int[][] label_defineNeighbors(double dThresh) {
        // for every point, collect the indices of all points closer than dThresh;
        // points without neighbors keep a null entry
        int numpoints = depthData.length;
        // An empty cloud yields null; labelData then never reads it, because its loop has no
        // points.
        if (numpoints == 0)
            return null;
        
        int[][] neighbors = new int[numpoints][];
        @SuppressWarnings("unchecked")
        LinkedList<Integer>[] nb = new LinkedList[numpoints];
        for (int i = 0; i < numpoints; i++)
            nb[i] = new LinkedList<Integer>();
        dThresh *= dThresh; // dThresh is now maximal squared distance for potential neighbors
        // Compares every unordered pair once, which is O(n^2), and records each hit in both lists,
        // so the neighbor relation is symmetric.
        for (int i = 0; i < numpoints - 1; i++) {
            for (int j = i + 1; j < numpoints; j++) {
                double dx = depthData[i][0] - depthData[j][0];
                double dy = depthData[i][1] - depthData[j][1];
                double dz = depthData[i][2] - depthData[j][2];
                double d = dx * dx + dy * dy + dz * dz;

                if (d < dThresh) {
                    nb[i].add(j);
                    nb[j].add(i);
                }
            }
        }
                
        for (int i = 0; i < numpoints; i++) {
            if (nb[i].size() > 0) {
                neighbors[i] = new int[nb[i].size()];
                int j = 0;
                for (Integer x : nb[i]) {
                    neighbors[i][j] = x;
                    j++;
                }
            }
        }
        return neighbors;
    }
    
    /**
     * Returns {minX, minY, minZ, sizeX, sizeY, sizeZ}. For points (0,0,0) and (10,5,-2) this gives
     * {0, 0, -2, 10, 5, 2}.
     */
    public double[] createBB(double[][] pts) {
        if (pts == null) return null;
        double[] bb = null;
        for (double[] p : pts) {
            if (bb == null) {
                bb = new double[] {p[0],p[1],p[2], p[0], p[1], p[2] };
            }
            else {
                if (p[0] < bb[0]) bb[0] = p[0];
                if (p[0] > bb[3]) bb[3] = p[0];
                if (p[1] < bb[1]) bb[1] = p[1];
                if (p[1] > bb[4]) bb[4] = p[1];
                if (p[2] < bb[2]) bb[2] = p[2];
                if (p[2] > bb[5]) bb[5] = p[2];
            }
        }
        // Converts the stored maxima into extents, matching what filterBB expects.
        bb[3] -= bb[0];
        bb[4] -= bb[1];
        bb[5] -= bb[2];
        return bb;
    }

    /**
     * Size limits and box bounds are in the depth data's own units, and clusters join points
     * closer than 30. It returns {-cx, cz} for the centre of the qualifying box nearest the
     * origin; if no box qualifies, it returns {-Infinity, +Infinity}.
     */
    public double[] findClosestGrabbableObject() {
        double MINSIZEX = 20;
        double MINSIZEY = 30;
        double MINSIZEZ = 10;
        double MAXSIZEX = 200;
        double MAXSIZEY = 200;
        double MAXSIZEZ = 200;
        
        double[][] pts = readDepth(true); // read complete depth stream
        alignFloor();
        removeFloor(20); // remove points close to floor
        double[] bb = { -1000, -500, 0, 2000, 500, 2000 };
        filterBB(bb);
        labelData(30);
        int l;
        LinkedList<double[]> boxes = new LinkedList<double[]>();
        
        // A cluster is kept only if each extent is strictly between its limits. A 50 x 40 x 30 box
        // passes, while one 15 wide fails MINSIZEX.
        for (l = 1; l <= maxLabel; l++) {
            pts = filterLabel(l);
            bb = createBB(pts);
            if (bb[3] > MINSIZEX && bb[3] < MAXSIZEX
                    && bb[4] > MINSIZEY && bb[4] < MAXSIZEY
                    && bb[5] > MINSIZEZ && bb[5] < MAXSIZEZ)
                boxes.add(bb);
        }
        // find closest
        double minDist = Double.POSITIVE_INFINITY;
        double[] minBox = null;
        for (double[] b : boxes) {
            double cx = b[0] + b[3] / 2;
            double cy = b[1] + b[4] / 2;
            double cz = b[2] + b[5] / 2;
            // Distance is measured from the box centre to the origin in all three axes, although
            // only x and z are returned.
            double dist = Math.sqrt(cx * cx + cy * cy + cz * cz);
            if (dist < minDist) {
                minDist = dist;
                minBox = b;

            }
        }
        double cx = Double.POSITIVE_INFINITY;
        double cz = Double.POSITIVE_INFINITY;
        if (minBox != null) {
            cx = minBox[0] + minBox[3] / 2;
            cz = minBox[2] + minBox[5] / 2;
        }
        return new double[] {-cx, cz};
    }
        
    /**
     * Loops forever. Each search is followed by a redraw of the aligned, filtered cloud, rounded
     * to ints for the panel.
     */
    public static void main(String args[]) {
        KinectPointCloud k = new KinectPointCloud();
               
        JFrame f = new JFrame();
        KoDepthPanel ko = new KoDepthPanel(700, 700);
        f.add(ko);
        f.pack();
        f.setVisible(true);
        double[] dd;
        while (true) {
            dd = k.findClosestGrabbableObject();
            System.out.println("dist / dir:" + dd[0] + " " + dd[1]);
            ko.xyz = k.doubleToInt(k.depthData);
            ko.repaint();            
        }
    }
}
