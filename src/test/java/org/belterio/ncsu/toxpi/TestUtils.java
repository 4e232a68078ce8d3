package org.belterio.ncsu.toxpi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

public class TestUtils
{

    /**
     * This flag is read and set only inside the synchronized fx, because Platform.startup throws
     * if the toolkit is already running.
     */
    private static boolean started;



    /**
     * A CSV file holding these lines, deleted when the tests end.
     */
    public static File csv(String... lines) throws IOException
    {
        File file = File.createTempFile("test", ".csv");
        file.deleteOnExit();
        Files.write(file.toPath(), List.of(lines));
        return file;
    }



    /**
     * Runs the call on the JavaFX thread, starting the toolkit the first time, and waits for its
     * result.
     */
    public static synchronized <T> T fx(Callable<T> call) throws Exception
    {
        if (!started)
        {
            Platform.startup(() -> {});
            // Without this, hiding the last window would end the toolkit, and later tests would
            // have no JavaFX thread.
            Platform.setImplicitExit(false);
            started = true;
        }
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // get rethrows a failure of the call wrapped in an ExecutionException. It blocks, so it
        // must not be called from the JavaFX thread.
        return task.get();
    }

}
