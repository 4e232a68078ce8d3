package org.belterio.ncsu.toxpi.utils;

import java.io.File;

import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Settings shared by the views.
 */
public class ToxPiConfig
{

    /**
     * The folder where the file choosers start. It begins as the user's home, and the views store
     * the folder of each chosen file back here.
     */
    public static File TOXPI_DIR = new File(System.getProperty("user.home"));

    /**
     * The eight default chart colours of JavaFX's Modena theme.
     */
    public static final Color[] MODENA_COLORS =
    {
        Color.web("#f3622d"), Color.web("#fba71b"), Color.web("#57b757"), Color.web("#41a9c9"),
        Color.web("#4258c9"), Color.web("#9a42c8"), Color.web("#c84164"), Color.web("#888888")
    };

    /**
     * How long a pie takes to grow.
     */
    public static final Duration PIE_DURATION = Duration.seconds(1);

}
