/*
 * Checks that ToxData reads a CSV of slice header lines and chemical rows into chemicals, slices,
 * slice scores, missing fractions, tox scores and ranks. One test works through the bundled
 * example file by hand; the others use small CSVs written by TestUtils.csv. A load that fails must
 * throw an IOException whose message names the problem.
 */
package org.belterio.ncsu.toxpi.data;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

import static org.belterio.ncsu.toxpi.TestUtils.csv;
import static org.belterio.ncsu.toxpi.utils.ToxPiConfig.MODENA_COLORS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ToxDataTest
{

    @Test
    void exampleLoadsWithItsScoresRanksAndMissingFractions() throws IOException
    {
        ToxData toxData = new ToxData(new File("data/example.csv"));
        List<Chemical> chemicals = toxData.getChemicals();
        List<Slice> slices = toxData.getSlices();
        // The example has 10 chemical rows and four slices, which the expected arrays below follow
        // in file order.
        assertEquals(10, chemicals.size());
        assertEquals("Phenol, 2-chloro-", chemicals.get(2).toString());
        assertEquals(List.of("Exposure", "Hazard", "Persistence", "Bioactivity"),
                     slices.stream().map(Slice::getName).collect(Collectors.toList()));
        assertEquals(List.of("Exp1", "Exp2"), slices.get(0).getColumns());
        assertEquals(Color.web("0x4258c9"), slices.get(0).getColor());
        assertEquals(MODENA_COLORS[1], slices.get(1).getColor());

        // Exposure sums run from 0 to 4 and -log10(AC50) from -3 to 3.
        // Bisphenol A: exposure 4 with its empty Exp2 missing; hazard 2; no hit; sqrt(0).
        assertArrayEquals(new double[] {1, 5 / 6., 0, 0}, toxData.getSliceScores()[4], 1e-9);
        // The missing fraction is the share of a slice's columns that are missing: one of
        // Exposure's two columns gives 0.5.
        assertArrayEquals(new double[] {0.5, 0, 0, 0}, toxData.getMissing()[4], 1e-9);
        // Caffeine: exposure NA, NA is absent; hazard -3; sqrt(1) of 0..4.
        assertArrayEquals(new double[] {0, 0, 0, 0.25}, toxData.getSliceScores()[5], 1e-9);
        assertArrayEquals(new double[] {1, 0, 0, 0}, toxData.getMissing()[5], 1e-9);
        // Triclosan: its negative AC50 is missing.
        assertArrayEquals(new double[] {1, 0, 1, 0.5}, toxData.getSliceScores()[6], 1e-9);
        assertArrayEquals(new double[] {0, 1, 0, 0}, toxData.getMissing()[6], 1e-9);

        // Weights 2, 1, 1, 1; Ethanol and Glyphosate tie and keep their file order.
        double[] scores = {23 / 30., 17 / 60., 0.85, 8 / 15., 17 / 30., 0.05, 0.7, 0.25, 0.8, 0.25};
        // Rank 1 is the highest score; rows 7 and 9 both score 0.25 and get ranks 8 and 9 by row
        // order.
        int[] ranks = {3, 7, 1, 6, 5, 10, 4, 8, 2, 9};
        for (int c = 0; c < 10; c++)
        {
            assertEquals(scores[c], toxData.getToxScore(chemicals.get(c)), 1e-9, chemicals.get(c).toString());
            assertEquals(ranks[c], toxData.getToxScoreRank(chemicals.get(c)), chemicals.get(c).toString());
        }
    }



    @Test
    void nameColumnAndMissingValuesBeforeAndAfterTheTransform() throws IOException
    {
        ToxData toxData = new ToxData(csv("# L!1!!log10(x),,x,", "# H!1!!hit count,,,x", "ID,NAME,A,B",
                                          "1,a,0,NA", "2,b,10,0", "3,c,100,5"));
        // Chemicals are named from the NAME column, not ID.
        assertEquals("[a, b, c]", toxData.getChemicals().toString());
        // For a, log10(0) is -Infinity and so counts as missing, just like the NA in B.
        assertArrayEquals(new double[] {1, 1}, toxData.getMissing()[0]);
        // Missing values score 0; b and c take log10 values of 1 and 2, which scale to 0 and 1,
        // and for H, b and c scale to 0 and 1.
        assertArrayEquals(new double[][] {{0, 0}, {0, 0}, {1, 1}}, toxData.getSliceScores());
    }



    @Test
    void badFilesGiveTheirReason()
    {
        // Each case is a file with a single defect: no slice line, an unknown transform, weight 0,
        // a slice with no marked column, and no chemical row.
        assertReason("No slice line", "Name,A", "a,1");
        assertReason("unknown transform cube(x)", "# S!1!!cube(x),x", "Name,A", "a,1");
        assertReason("weight 0 is not a number > 0", "# S!0!!,x", "Name,A", "a,1");
        assertReason("no column is marked", "# S!1!!,", "Name,A", "a,1");
        assertReason("No chemical line", "# S!1!!,x", "Name,A");
    }



    private static void assertReason(String reason, String... lines)
    {
        // The assertion only checks that the message contains the reason, so it may carry more
        // text, and a failure prints the full message.
        IOException ex = assertThrows(IOException.class, () -> new ToxData(csv(lines)));
        assertTrue(ex.getMessage().contains(reason), ex.getMessage());
    }

}
