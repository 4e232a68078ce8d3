/*
 * Clusters the rows of the slice-score array that ToxData returns into k groups. Each of nStart
 * starts shuffles the distinct rows with a Random seeded from seed, takes the first k as centers
 * and refines them with lloyd. The start with the least within-cluster sum of squared distances
 * wins. Its groups go into cluster, numbered from 1, and k is stored only when all starts finish.
 */
package org.belterio.ncsu.toxpi.processors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.belterio.ncsu.toxpi.data.ToxData;

/**
 * K-means clustering of the chemicals' slice scores: several starts of Lloyd's algorithm, keeping
 * the one with the least within-cluster sum of squares.
 */
public class KMeans
{

    private final double[][] x;
    private int nStart = 10;
    private boolean useSeed;
    private long seed;
    private BiConsumer<Integer, Integer> progressUpdate = (workDone, totalWork) -> {};
    private Consumer<String> statusMessage = (status) -> {};
    private int k = 1;
    /**
     * Starts as all 1s, so getCluster and getK (1) agree before any run.
     */
    private int[] cluster;



    public KMeans(ToxData toxData)
    {
        x = toxData.getSliceScores();
        cluster = new int[x.length];
        Arrays.fill(cluster, 1);
    }



    /**
     * Clusters into k groups, k clamped to the number of distinct rows. Without useSeed a new seed
     * is drawn and kept. When the thread is interrupted, it stops and keeps its last result. Runs
     * take turns, and the callbacks change only between them.
     */
    public synchronized void run(int k)
    {
        // Centers are drawn from distinct rows, so no two start at the same point; with 3 rows of
        // which 2 are equal, k = 5 becomes 2.
        List<double[]> distinct = new ArrayList<>();
        for (double[] row : x)
        {
            if (distinct.stream().noneMatch((d) -> Arrays.equals(d, row)))
            {
                distinct.add(row);
            }
        }
        k = Math.max(1, Math.min(k, distinct.size()));
        if (!useSeed)
        {
            // The drawn seed is kept in seed, so getSeed can report it, and setSeed plus
            // setUseSeed(true) repeats the run.
            seed = new Random().nextLong();
        }
        // One Random drives every start's shuffle, so the same seed, data, k and nStart give the
        // same starts.
        Random random = new Random(seed);
        int[] best = null;
        double bestWss = Double.POSITIVE_INFINITY;
        for (int start = 0; start < nStart; start++)
        {
            // Checked before each start; the early return leaves cluster and k as the previous run
            // left them.
            if (Thread.currentThread().isInterrupted())
            {
                statusMessage.accept("Stopped after " + start + " of " + nStart + " starts");
                return;
            }
            Collections.shuffle(distinct, random);
            double[][] centers = new double[k][];
            for (int c = 0; c < k; c++)
            {
                // Cloned because lloyd moves the centers in place, and distinct holds the very
                // rows of x.
                centers[c] = distinct.get(c).clone();
            }
            int[] assigned = lloyd(centers);
            double wss = 0;
            for (int i = 0; i < x.length; i++)
            {
                // Uses the centers as lloyd left them, after its last update.
                wss += distance2(x[i], centers[assigned[i]]);
            }
            // Strict comparison, so a tie keeps the earlier start.
            if (wss < bestWss)
            {
                bestWss = wss;
                best = assigned;
            }
            progressUpdate.accept(start + 1, nStart);
            // bestWss is the best so far, giving for example Start 3 of 10: least within-cluster
            // sum of squares 0.1234.
            statusMessage.accept(String.format("Start %d of %d: least within-cluster sum of squares %.4f", start + 1, nStart, bestWss));
        }
        for (int i = 0; i < x.length; i++)
        {
            // lloyd numbers clusters from 0; the public numbering starts at 1.
            cluster[i] = best[i] + 1;
        }
        this.k = k;
    }



    /**
     * Moves the centers until no row changes cluster, and gives each row's cluster from 0.
     */
    private int[] lloyd(double[][] centers)
    {
        int[] assigned = new int[x.length];
        boolean changed = true;
        for (int iteration = 0; changed && iteration < 1000; iteration++)
        {
            changed = false;
            for (int i = 0; i < x.length; i++)
            {
                int nearest = 0;
                for (int c = 1; c < centers.length; c++)
                {
                    // Strict <, so a tie goes to the lower center index.
                    if (distance2(x[i], centers[c]) < distance2(x[i], centers[nearest]))
                    {
                        nearest = c;
                    }
                }
                // assigned starts as all 0, so the first pass counts as changed even for rows that
                // land in cluster 0.
                changed |= iteration == 0 || nearest != assigned[i];
                assigned[i] = nearest;
            }
            for (int c = 0; c < centers.length; c++)
            {
                double[] sum = new double[centers[c].length];
                int count = 0;
                for (int i = 0; i < x.length; i++)
                {
                    if (assigned[i] == c)
                    {
                        count++;
                        for (int s = 0; s < sum.length; s++)
                        {
                            sum[s] += x[i][s];
                        }
                    }
                }
                // A cluster left empty keeps its center.
                for (int s = 0; count > 0 && s < sum.length; s++)
                {
                    centers[c][s] = sum[s] / count;
                }
            }
        }
        return assigned;
    }



    private static double distance2(double[] a, double[] b)
    {
        double d = 0;
        for (int s = 0; s < a.length; s++)
        {
            d += (a[s] - b[s]) * (a[s] - b[s]);
        }
        return d;
    }



    public int getNStart()
    {
        return nStart;
    }



    public void setNStart(int nStart)
    {
        this.nStart = nStart;
    }



    public void setUseSeed(boolean useSeed)
    {
        this.useSeed = useSeed;
    }



    public long getSeed()
    {
        return seed;
    }



    public void setSeed(long seed)
    {
        this.seed = seed;
    }



    public synchronized void setProgressUpdate(BiConsumer<Integer, Integer> progressUpdate)
    {
        this.progressUpdate = progressUpdate;
    }



    public synchronized void setStatusMessage(Consumer<String> statusMessage)
    {
        this.statusMessage = statusMessage;
    }



    public int getK()
    {
        return k;
    }



    /**
     * Each chemical's cluster, numbered from 1 to getK().
     */
    public int[] getCluster()
    {
        return cluster;
    }

}
