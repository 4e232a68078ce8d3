/*
 * Launches JavaFX; start loads view/TabWindow.fxml, found relative to this class's package, as the
 * root of the stage's scene and shows the stage.
 */
package org.belterio.ncsu.toxpi;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class MainApp extends Application
{

    @Override
    public void start(Stage stage) throws Exception
    {
        Parent root = FXMLLoader.load(getClass().getResource("view/TabWindow.fxml"));
        stage.setScene(new Scene(root));
        stage.show();
    }



    public static void main(String[] args)
    {
        launch(args);
    }

}
