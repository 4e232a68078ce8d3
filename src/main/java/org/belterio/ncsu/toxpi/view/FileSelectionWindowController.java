/*
 * Lets the user pick a CSV file and loads it into ToxData. On success the Slices tab gets a fresh
 * Slices view and is selected, while the Results, HClust and KMeans tabs are disabled; on failure
 * an error alert gives the reason. initFileSelectionWindow must run before a file is opened, since
 * loadFile calls the tab controller.
 */
package org.belterio.ncsu.toxpi.view;

import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;

import org.belterio.ncsu.toxpi.data.ToxData;
import org.belterio.ncsu.toxpi.graphics.FormatAlert;
import org.belterio.ncsu.toxpi.utils.ToxPiConfig;

/**
 * FXML Controller class
 *
 */
public class FileSelectionWindowController
{

    @FXML
    private AnchorPane mainPane;

    @FXML
    private Label fileLabel;

    private TabWindowController tabController;



    public void initFileSelectionWindow(TabWindowController tabController)
    {
        this.tabController = tabController;
    }



    @FXML
    private void open(ActionEvent event)
    {
        FileChooser fileChooser = new FileChooser();
        // Starts in the last chosen file's folder, which open stores back in ToxPiConfig.
        fileChooser.setInitialDirectory(ToxPiConfig.TOXPI_DIR);
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        File file = fileChooser.showOpenDialog(mainPane.getScene().getWindow());
        // showOpenDialog gives null when the dialog is cancelled; nothing changes then.
        if (file != null)
        {
            ToxPiConfig.TOXPI_DIR = file.getParentFile();
            loadFile(file);
        }
    }



    /**
     * Loads the file and puts its Slices view into the Slices tab. The later tabs belong to an
     * earlier file, so they are disabled until the next Run. A file that does not load shows its
     * reason and changes no tab.
     */
    public void loadFile(File file)
    {
        try
        {
            // Everything that can throw comes before the first tab change, so a failed load leaves
            // the tabs as they were.
            ToxData toxData = new ToxData(file);
            FXMLLoader loader = new FXMLLoader(getClass().getResource("SlicesWindow.fxml"));
            AnchorPane content = loader.load();
            ((SlicesWindowController)loader.getController()).init(tabController, toxData);
            fileLabel.setText(file.getName() + ": " + toxData.getChemicals().size() + " chemicals, "
                              + toxData.getSlices().size() + " slices");
            tabController.setSlicesTabContent(content);
            tabController.setSlicesTabDisable(false);
            tabController.setResultsTabDisable(true);
            tabController.setHClustTabDisable(true);
            tabController.setKMeansTabDisable(true);
            tabController.setSlicesTabSelect();
        }
        catch (IOException ex)
        {
            // The first line becomes the alert's header and the IOException's one-line reason its
            // content.
            new FormatAlert(mainPane.getScene().getWindow(), "Could not load " + file.getName() + "\n" + ex.getMessage(),
                            true, Alert.AlertType.ERROR).getAlert().show();
        }
    }

}
