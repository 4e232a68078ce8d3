package org.belterio.ncsu.toxpi.data;

/**
 * One chemical of a data file, known by its name. ToxData holds its values by its position in
 * getChemicals().
 */
public class Chemical
{

    /**
     * There is no equals override, so indexOf matches this object and not its name.
     */
    private final String name;



    public Chemical(String name)
    {
        this.name = name;
    }



    @Override
    public String toString()
    {
        return name;
    }

}
