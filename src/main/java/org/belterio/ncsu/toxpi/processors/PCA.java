package org.belterio.ncsu.toxpi.processors;

import java.util.Comparator;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.descriptive.moment.Mean;

import org.belterio.ncsu.toxpi.data.ToxData;

/**
 * Principal components of the chemicals' slice scores, centred, from the eigenvectors of their
 * covariance, largest eigenvalue first.
 */
public class PCA
{

    private final double[][] pcs;



    public PCA(ToxData toxData)
    {
        double[][] x = toxData.getSliceScores();
        int n = x.length;
        // At least one chemical is needed, because x[0] gives the slice count.
        int nSlices = x[0].length;
        RealMatrix centred = MatrixUtils.createRealMatrix(x);
        for (int s = 0; s < nSlices; s++)
        {
            // Each slice's mean is subtracted, so the components describe spread around the mean.
            double mean = new Mean().evaluate(centred.getColumn(s));
            for (int c = 0; c < n; c++)
            {
                centred.addToEntry(c, s, -mean);
            }
        }
        // This is the sample covariance, divided by n - 1. The Math.max keeps a single chemical
        // from dividing by zero.
        RealMatrix covariance = centred.transpose().multiply(centred).scalarMultiply(1.0 / Math.max(1, n - 1));
        EigenDecomposition eigen = new EigenDecomposition(covariance);
        double[] values = eigen.getRealEigenvalues();
        // The eigenvalue indices run from largest to smallest, and column p of pcs uses the p-th.
        int[] byValue = IntStream.range(0, nSlices).boxed()
            .sorted(Comparator.comparingDouble((Integer s) -> values[s]).reversed()).mapToInt((s) -> s).toArray();
        // A zero column is added where there is only one slice, so that the chart has a PC2.
        pcs = new double[n][Math.max(2, nSlices)];
        for (int p = 0; p < nSlices; p++)
        {
            // Each component is the centred rows projected on its eigenvector. An eigenvector's
            // sign is not fixed, so a component may come out mirrored.
            double[] scores = centred.operate(eigen.getEigenvector(byValue[p])).toArray();
            for (int c = 0; c < n; c++)
            {
                pcs[c][p] = scores[c];
            }
        }
    }



    /**
     * Chemicals x components, with at least two columns.
     */
    public double[][] getPCs()
    {
        return pcs;
    }

}
