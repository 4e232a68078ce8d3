package org.belterio.ncsu.toxpi.data;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * A slice of the pie: a weighted group of columns whose values go through one transform.
 */
public class Slice
{

    /**
     * These are the names a slice line may give as its transform, and transform(x) matches them
     * exactly.
     */
    private static final List<String> TRANSFORMS = List.of("linear(x)", "hit count", "log10(x)", "-log10(x)",
                                                          "-log10(x)+6", "-ln(x)", "sqrt(x)");

    private final String name;
    private double weight;
    private final Color color;
    private final String transform;
    private final List<String> columns;



    /**
     * An empty transform is linear(x). Any other name that is not in TRANSFORMS throws
     * IllegalArgumentException.
     */
    public Slice(String name, double weight, Color color, String transform, List<String> columns)
    {
        this.name = name;
        this.weight = weight;
        this.color = color;
        // An empty transform becomes linear(x) before the check, so it passes.
        this.transform = transform.isEmpty() ? "linear(x)" : transform;
        this.columns = columns;
        if (!TRANSFORMS.contains(this.transform))
        {
            throw new IllegalArgumentException("unknown transform " + transform);
        }
    }



    /**
     * The value after the slice's transform. A value that the transform cannot take, such as
     * log10(0), gives a result that is not finite.
     */
    public double transform(double x)
    {
        switch (transform)
        {
            case "hit count":
                // Any nonzero value counts as one hit, so a sum over columns counts the hits: 0, 3
                // and 0.5 give 2.
                return x != 0 ? 1 : 0;
            case "log10(x)":
                return Math.log10(x);
            case "-log10(x)":
                return -Math.log10(x);
            case "-log10(x)+6":
                // For example, x = 1e-6 gives 6 + 6 = 12.
                return -Math.log10(x) + 6;
            case "-ln(x)":
                return -Math.log(x);
            case "sqrt(x)":
                return Math.sqrt(x);
            // linear(x) lands here.
            default:
                return x;
        }
    }



    public String getName()
    {
        return name;
    }



    public double getWeight()
    {
        return weight;
    }



    /**
     * Scores follow a new weight only after ToxData.calculate() runs again.
     */
    public void setWeight(double weight)
    {
        this.weight = weight;
    }



    public Color getColor()
    {
        return color;
    }



    public List<String> getColumns()
    {
        return columns;
    }

}
