package org.belterio.ncsu.toxpi.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.paint.Color;

import static org.belterio.ncsu.toxpi.utils.ToxPiConfig.MODENA_COLORS;

/**
 * The chemicals and slices of one data file, with each chemical's slice scores, missing fractions,
 * score and rank. The README describes the file format.
 */
public class ToxData
{

    private final List<Chemical> chemicals = new ArrayList<>();
    private final List<Slice> slices = new ArrayList<>();
    private final double[][] sliceScores;
    private final double[][] missing;
    private final double[] scores;
    private final int[] ranks;



    /**
     * Reads the file. An IOException gives a one-line reason when the file cannot be read or does
     * not follow the format.
     */
    public ToxData(File file) throws IOException
    {
        // Blank lines are dropped before anything is counted, so they may sit anywhere, even
        // between slice lines.
        List<List<String>> lines = Files.readAllLines(file.toPath()).stream()
            .filter((line) -> !line.isBlank())
            .map(ToxData::split)
            .collect(Collectors.toList());
        int nSlices = 0;
        // The slice lines are the leading lines whose first field starts with #. The first line
        // that does not is the header.
        while (nSlices < lines.size() && lines.get(nSlices).get(0).trim().startsWith("#"))
        {
            nSlices++;
        }
        if (nSlices == 0)
        {
            throw new IOException("No slice line: the first line must define a slice as # name!weight!colour!transform");
        }
        if (nSlices == lines.size())
        {
            throw new IOException("No header line after the slice lines");
        }
        List<String> header = lines.get(nSlices);
        List<List<Integer>> sliceColumns = new ArrayList<>();
        for (int i = 0; i < nSlices; i++)
        {
            // parseSlice appends to slices, so slice i, sliceColumns i and slice line i all match.
            sliceColumns.add(parseSlice(lines.get(i), header, i));
        }
        if (lines.size() == nSlices + 1)
        {
            throw new IOException("No chemical line after the header");
        }
        // The Name column is the first header equal to Name in any case. Without one, column 0
        // holds the names.
        int nameColumn = IntStream.range(0, header.size())
            .filter((j) -> header.get(j).trim().equalsIgnoreCase("Name")).findFirst().orElse(0);

        int n = lines.size() - nSlices - 1;
        double[][] raw = new double[n][nSlices];
        missing = new double[n][nSlices];
        for (int c = 0; c < n; c++)
        {
            List<String> fields = lines.get(nSlices + 1 + c);
            chemicals.add(new Chemical(field(fields, nameColumn)));
            for (int s = 0; s < nSlices; s++)
            {
                int nMissing = 0;
                // NaN marks a slice with no usable value yet, so the first finite value replaces
                // it instead of being added to it.
                raw[c][s] = Double.NaN;
                for (int column : sliceColumns.get(s))
                {
                    double x = value(field(fields, column));
                    // Missing values skip the transform, so hit count does not count them as hits.
                    x = Double.isNaN(x) ? x : slices.get(s).transform(x);
                    // A value the transform makes infinite or NaN, such as log10(0), counts as
                    // missing.
                    if (Double.isFinite(x))
                    {
                        raw[c][s] = Double.isNaN(raw[c][s]) ? x : raw[c][s] + x;
                    }
                    else
                    {
                        nMissing++;
                    }
                }
                // For example, 1 missing of 4 marked columns gives 0.25. A slice with every value
                // missing keeps a NaN raw sum.
                missing[c][s] = nMissing / (double)sliceColumns.get(s).size();
            }
        }

        // Each slice's raw sums are scaled to 0..1 over the chemicals that have one.
        sliceScores = new double[n][nSlices];
        for (int s = 0; s < nSlices; s++)
        {
            final int ss = s;
            // Chemicals with a NaN raw sum take no part in min and max. When none are left, both
            // are 0.
            double min = Arrays.stream(raw).mapToDouble((row) -> row[ss]).filter((x) -> !Double.isNaN(x)).min().orElse(0);
            double max = Arrays.stream(raw).mapToDouble((row) -> row[ss]).filter((x) -> !Double.isNaN(x)).max().orElse(0);
            for (int c = 0; c < n; c++)
            {
                // For example, raw 2, 5 and 8 give 0, 0.5 and 1. A missing raw sum, and any slice
                // whose sums are all equal, score 0.
                sliceScores[c][s] = Double.isNaN(raw[c][s]) || max == min ? 0 : (raw[c][s] - min) / (max - min);
            }
        }
        scores = new double[n];
        ranks = new int[n];
        // calculate needs scores, ranks and slices in place, so it runs last.
        calculate();
    }



    /**
     * Adds the slice from the slice line at index i and returns the indices of its columns.
     */
    private List<Integer> parseSlice(List<String> fields, List<String> header, int i) throws IOException
    {
        // The first field loses its # and splits into name, weight, colour and transform. The -1
        // keeps trailing empty parts, and copyOf pads with null up to four parts and drops any
        // extra.
        String[] parts = Arrays.copyOf(fields.get(0).trim().substring(1).split("!", -1), 4);
        for (int p = 0; p < parts.length; p++)
        {
            parts[p] = parts[p] == null ? "" : parts[p].trim();
        }
        // Column 0 is never a slice column, and marks beyond the header's width are ignored.
        List<Integer> columns = IntStream.range(1, Math.min(fields.size(), header.size()))
            .filter((j) -> fields.get(j).trim().equalsIgnoreCase("x")).boxed().collect(Collectors.toList());
        double weight;
        try
        {
            weight = Double.parseDouble(parts[1]);
        }
        catch (NumberFormatException ex)
        {
            weight = Double.NaN;
        }
        // The negated test also rejects NaN, which fails every comparison.
        if (!(weight > 0))
        {
            throw new IOException("Slice " + parts[0] + ": the weight " + parts[1] + " is not a number > 0");
        }
        if (columns.isEmpty())
        {
            throw new IOException("Slice " + parts[0] + ": no column is marked with x");
        }
        try
        {
            // An empty colour cycles through the Modena colours by slice index, so the ninth slice
            // reuses the first. Color.web and the Slice constructor both throw
            // IllegalArgumentException, which becomes a one-line IOException.
            Color color = parts[2].isEmpty() ? MODENA_COLORS[i % MODENA_COLORS.length] : Color.web(parts[2]);
            slices.add(new Slice(parts[0], weight, color, parts[3],
                                 columns.stream().map(header::get).collect(Collectors.toList())));
        }
        catch (IllegalArgumentException ex)
        {
            throw new IOException("Slice " + parts[0] + ": " + ex.getMessage());
        }
        return columns;
    }



    private static String field(List<String> fields, int j)
    {
        // A short row reads as empty fields, which value() turns into missing values.
        return j < fields.size() ? fields.get(j).trim() : "";
    }



    /**
     * A number >= 0, or NaN for a missing value: an empty field, NA, other text or a negative
     * number.
     */
    private static double value(String field)
    {
        try
        {
            double x = Double.parseDouble(field);
            return x >= 0 ? x : Double.NaN;
        }
        catch (NumberFormatException ex)
        {
            return Double.NaN;
        }
    }



    /**
     * Splits a CSV line at its commas. A field in double quotes may hold commas, and "" inside it
     * is a quote.
     */
    private static List<String> split(String line)
    {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            // Inside quotes a doubled quote is one literal quote. The quotes that open and close a
            // field are not kept.
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"')
            {
                field.append(c);
                i++;
            }
            else if (c == '"')
            {
                // A quote toggles quoting wherever it appears, not only at the start of a field.
                quoted = !quoted;
            }
            else if (c == ',' && !quoted)
            {
                fields.add(field.toString());
                field.setLength(0);
            }
            else
            {
                field.append(c);
            }
        }
        // The last field is added after the loop, so a trailing comma gives an empty last field.
        fields.add(field.toString());
        return fields;
    }



    /**
     * Recomputes the scores and ranks from the slice scores and the current weights. A score is
     * the sum of weight x slice score over the sum of the weights; rank 1 is the highest score,
     * and ties keep the file order.
     */
    public void calculate()
    {
        // Weights are read on each call, so a setWeight change takes effect on the next
        // calculate().
        double totalWeight = slices.stream().mapToDouble(Slice::getWeight).sum();
        for (int c = 0; c < scores.length; c++)
        {
            scores[c] = 0;
            for (int s = 0; s < slices.size(); s++)
            {
                // For example, weights 1 and 3 with slice scores 0.4 and 0.8 give (0.4 + 2.4) / 4
                // = 0.7.
                scores[c] += slices.get(s).getWeight() * sliceScores[c][s] / totalWeight;
            }
        }
        List<Integer> order = IntStream.range(0, scores.length).boxed()
            .sorted(Comparator.comparingDouble((Integer c) -> scores[c]).reversed()).collect(Collectors.toList());
        for (int r = 0; r < order.size(); r++)
        {
            // order is by rank and ranks is by chemical: the chemical at position r gets rank r +
            // 1.
            ranks[order.get(r)] = r + 1;
        }
    }



    public List<Chemical> getChemicals()
    {
        return chemicals;
    }



    public List<Slice> getSlices()
    {
        return slices;
    }



    /**
     * Chemicals x slices, each from 0 to 1.
     */
    public double[][] getSliceScores()
    {
        return sliceScores;
    }



    /**
     * Chemicals x slices: the fraction of the slice's values that are missing.
     */
    public double[][] getMissing()
    {
        return missing;
    }



    public double getToxScore(Chemical chemical)
    {
        // The chemical must be an object from getChemicals(), since indexOf matches by identity.
        return scores[chemicals.indexOf(chemical)];
    }



    public int getToxScoreRank(Chemical chemical)
    {
        return ranks[chemicals.indexOf(chemical)];
    }

}
