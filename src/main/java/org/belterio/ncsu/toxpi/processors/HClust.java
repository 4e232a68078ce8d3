package org.belterio.ncsu.toxpi.processors;

import java.util.ArrayList;
import java.util.List;

/**
 * Hierarchical clustering of the rows of a matrix by complete linkage on Euclidean distances.
 * Node ids 0 to n-1 are the rows; merge m makes node n + m.
 */
public class HClust
{

    private final int[][] merges;
    private final double[] heights;
    private final int[] order;



    public HClust(double[][] x)
    {
        int n = x.length;
        merges = new int[Math.max(0, n - 1)][];
        heights = new double[merges.length];
        List<Integer> nodes = new ArrayList<>();
        double[][] d = new double[2 * n][2 * n];
        for (int i = 0; i < n; i++)
        {
            nodes.add(i);
            for (int j = 0; j < n; j++)
            {
                for (int s = 0; s < x[i].length; s++)
                {
                    d[i][j] += (x[i][s] - x[j][s]) * (x[i][s] - x[j][s]);
                }
                d[i][j] = Math.sqrt(d[i][j]);
            }
        }
        for (int m = 0; m < merges.length; m++)
        {
            // The closest pair of clusters; a tie goes to the pair found first.
            int a = 0;
            int b = 1;
            for (int i = 0; i < nodes.size(); i++)
            {
                for (int j = i + 1; j < nodes.size(); j++)
                {
                    if (d[nodes.get(i)][nodes.get(j)] < d[nodes.get(a)][nodes.get(b)])
                    {
                        a = i;
                        b = j;
                    }
                }
            }
            int na = nodes.get(a);
            int nb = nodes.get(b);
            merges[m] = new int[] {na, nb};
            heights[m] = d[na][nb];
            nodes.remove(b);
            nodes.remove(a);
            // Complete linkage: the new cluster is as far from each other cluster as the farther
            // of its two parts.
            for (int k : nodes)
            {
                d[n + m][k] = d[k][n + m] = Math.max(d[na][k], d[nb][k]);
            }
            nodes.add(n + m);
        }
        order = new int[n];
        if (n > 0)
        {
            addLeaves(nodes.get(0), new int[1]);
        }
    }



    private void addLeaves(int node, int[] next)
    {
        int n = order.length;
        if (node < n)
        {
            order[next[0]++] = node;
        }
        else
        {
            addLeaves(merges[node - n][0], next);
            addLeaves(merges[node - n][1], next);
        }
    }



    /**
     * For each merge, the ids of the two nodes that it joins.
     */
    public int[][] getMerges()
    {
        return merges;
    }



    /**
     * For each merge, the distance at which it joins its two nodes.
     */
    public double[] getHeights()
    {
        return heights;
    }



    /**
     * The rows in the order of the leaves, so that no lines of the tree cross.
     */
    public int[] getOrder()
    {
        return order;
    }

}
