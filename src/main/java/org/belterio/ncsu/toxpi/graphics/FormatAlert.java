package org.belterio.ncsu.toxpi.graphics;

import javafx.scene.control.Alert;
import javafx.stage.Window;

/**
 * An Alert owned by a window. With header set, the message's first line is the header text and
 * the rest is the content; otherwise all of it is the content.
 */
public class FormatAlert
{

    private final Alert alert;



    /**
     * Only the first newline splits the message, and any further lines stay in the content. A
     * header with no newline leaves the content empty.
     */
    public FormatAlert(Window owner, String message, boolean header, Alert.AlertType type)
    {
        alert = new Alert(type);
        alert.initOwner(owner);
        int newline = message.indexOf('\n');
        if (header && newline >= 0)
        {
            alert.setHeaderText(message.substring(0, newline));
            alert.setContentText(message.substring(newline + 1));
        }
        else if (header)
        {
            alert.setHeaderText(message);
            alert.setContentText("");
        }
        else
        {
            // A null header text leaves the dialog with no header area.
            alert.setHeaderText(null);
            alert.setContentText(message);
        }
    }



    public Alert getAlert()
    {
        return alert;
    }

}
