/*
 * Checks the HClust, KMeans and PCA processors on inputs small enough to work by hand. KMeans and
 * PCA take a ToxData built from a CSV with one column per slice, so their points are the
 * chemicals' slice scores. The KMeans test calls run several times on one object to check progress
 * reporting, seed replay and interruption.
 */
package org.belterio.ncsu.toxpi.processors;

import java.io.File;
import java.util.Arrays;

import org.belterio.ncsu.toxpi.data.ToxData;
import org.junit.jupiter.api.Test;

import static org.belterio.ncsu.toxpi.TestUtils.csv;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProcessorsTest
{

    @Test
    void hClustMergesByCompleteLinkageOnEuclideanDistances()
    {
        // a-b at 1; c to {a, b} at max(3, sqrt(10)); d to {a, b, c} at max(10, 9.43, 7.81).
        HClust hClust = new HClust(new double[][] {{0, 0}, {1, 0}, {0, 3}, {6, 8}});
        // A merge of n inputs numbers each new cluster n plus its merge index, so with 4 points
        // {4, 2} joins the cluster from merge 0 with point c.
        assertArrayEquals(new int[][] {{0, 1}, {4, 2}, {5, 3}}, hClust.getMerges());
        assertArrayEquals(new double[] {1, Math.sqrt(10), 10}, hClust.getHeights(), 1e-9);
        assertArrayEquals(new int[] {0, 1, 2, 3}, hClust.getOrder());
    }



    @Test
    void kMeansFindsTwoSeparatedGroupsAndRepeatsItsSeed() throws Exception
    {
        KMeans kmeans = new KMeans(new ToxData(csv("# X!1!!,x,", "# Y!1!!,,x", "Name,X,Y",
                                                   "a,0,0", "b,1,0", "c,0,1", "d,10,10", "e,9,10", "f,10,9")));
        // The callback keeps only the latest pair, so after the run it holds the final report.
        int[] progress = new int[2];
        kmeans.setProgressUpdate((workDone, totalWork) ->
        {
            progress[0] = workDone;
            progress[1] = totalWork;
        });
        kmeans.run(2);
        int[] cluster = kmeans.getCluster();
        assertEquals(2, kmeans.getK());
        // The final report has work done equal to total work, 10 of 10.
        assertArrayEquals(new int[] {10, 10}, progress);
        // The rows near the origin, a to c, and those near (10, 10), d to f, must each share a
        // label, and the two labels must differ.
        assertTrue(cluster[0] == cluster[1] && cluster[1] == cluster[2] && cluster[3] == cluster[4] && cluster[4] == cluster[5]);
        assertNotEquals(cluster[0], cluster[3]);

        // One start from the seed that a run drew gives its clusters again.
        kmeans.setNStart(1);
        kmeans.run(3);
        int[] drawn = kmeans.getCluster().clone();
        kmeans.setUseSeed(true);
        kmeans.setSeed(kmeans.getSeed());
        kmeans.run(3);
        assertArrayEquals(drawn, kmeans.getCluster());

        // An interrupted run stops and keeps the last result.
        Thread.currentThread().interrupt();
        kmeans.run(1);
        // Thread.interrupted both shows the flag survived the run and clears it, so later code on
        // this thread is not interrupted.
        assertTrue(Thread.interrupted());
        // K and clusters stay those of the earlier run with 3.
        assertEquals(3, kmeans.getK());
        assertArrayEquals(drawn, kmeans.getCluster());
    }



    @Test
    void kMeansClampsKToTheDistinctRows() throws Exception
    {
        // Ethanol and Glyphosate have the same slice scores.
        KMeans kmeans = new KMeans(new ToxData(new File("data/example.csv")));
        kmeans.run(64);
        // A request for 64 clusters is cut to the 9 distinct score rows among the 10 chemicals.
        assertEquals(9, kmeans.getK());
        assertEquals(9, Arrays.stream(kmeans.getCluster()).distinct().count());
        // The largest label equals K.
        assertEquals(9, Arrays.stream(kmeans.getCluster()).max().getAsInt());
    }



    @Test
    void pcaPutsPointsOnALineIntoPC1() throws Exception
    {
        double[][] pcs = new PCA(new ToxData(csv("# X!1!!,x,", "# Y!1!!,,x", "Name,X,Y",
                                                 "a,0,0", "b,1,2", "c,2,4", "d,3,6"))).getPCs();
        // After scaling, the points lie on the diagonal at 0, 1/3, 2/3 and 1, so the ends are
        // sqrt(2) apart along PC1; abs allows either sign of the component.
        assertEquals(Math.sqrt(2), Math.abs(pcs[3][0] - pcs[0][0]), 1e-9);
        assertEquals(Math.sqrt(2) / 3, Math.abs(pcs[1][0] - pcs[0][0]), 1e-9);
        for (double[] pc : pcs)
        {
            assertEquals(0, pc[1], 1e-9);
        }
        // One slice still gives two columns.
        pcs = new PCA(new ToxData(csv("# X!1!!,x", "Name,X", "a,0", "b,1"))).getPCs();
        // Scores 0 and 1 centre to ±0.5 on PC1, and the second column is 0.
        assertArrayEquals(new double[] {0.5, 0}, new double[] {Math.abs(pcs[1][0]), pcs[1][1]}, 1e-9);
    }

}
