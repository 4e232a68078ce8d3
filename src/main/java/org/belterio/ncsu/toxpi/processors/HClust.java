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
        // n rows need n - 1 merges, so zero rows or one row give none.
        merges = new int[Math.max(0, n - 1)][];
        heights = new double[merges.length];
        // The rows of d that are still clusters, and the node id of each row's cluster.
        List<Integer> rows = new ArrayList<>();
        int[] ids = new int[n];
        double[][] d = new double[n][n];
        for (int i = 0; i < n; i++)
        {
            rows.add(i);
            ids[i] = i;
            for (int j = 0; j < n; j++)
            {
                for (int s = 0; s < x[i].length; s++)
                {
                    // d is symmetric with a zero diagonal. Only pairs of distinct live rows are
                    // ever compared.
                    d[i][j] += (x[i][s] - x[j][s]) * (x[i][s] - x[j][s]);
                }
                d[i][j] = Math.sqrt(d[i][j]);
            }
        }
        for (int m = 0; m < merges.length; m++)
        {
            // The closest pair of clusters; a tie goes to the pair found first.
            int a = rows.get(0);
            // Two live rows always exist here, because each of the n - 1 merges removes exactly
            // one.
            int b = rows.get(1);
            for (int i = 0; i < rows.size(); i++)
            {
                for (int j = i + 1; j < rows.size(); j++)
                {
                    if (d[rows.get(i)][rows.get(j)] < d[a][b])
                    {
                        a = rows.get(i);
                        b = rows.get(j);
                    }
                }
            }
            merges[m] = new int[] {ids[a], ids[b]};
            heights[m] = d[a][b];
            // Complete linkage: the new cluster, in row a, is as far from each other cluster as
            // the farther of its two parts.
            for (int k : rows)
            {
                // k also runs over a and b. Those entries are never read again, since only
                // distinct live rows are compared and b is removed next.
                d[a][k] = d[k][a] = Math.max(d[a][k], d[b][k]);
            }
            // The cast makes remove take the value b, not the index b.
            rows.remove((Integer)b);
            // Row a now stands for the merged node, so later merges name it by id n + m.
            ids[a] = n + m;
        }
        order = new int[n];
        if (n > 0)
        {
            // The one live row left holds the root, and the walk fills order with the first part
            // of each merge before the second.
            addLeaves(ids[rows.get(0)], new int[1]);
        }
    }



    private void addLeaves(int node, int[] next)
    {
        int n = order.length;
        if (node < n)
        {
            // next is a one-element array so that all recursive calls share one counter.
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
