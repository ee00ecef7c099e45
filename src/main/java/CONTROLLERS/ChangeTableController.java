/*
 * Lets the user pick a table from a list. The opener assigns tables after loading and reads table
 * once the window closes; table stays unset if the user cancels.
 */
package CONTROLLERS;

import HELPERS.CreateAlert;

import MODELS.Table;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

public class ChangeTableController implements Initializable {

    @FXML
    ListView<Table> list;
    public ObservableList<Table> tables;
    public Table table;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Deferred so the list the opener assigns after FXML loading is bound, not a null one.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                list.setItems(tables);
            }
        });
    }

    @FXML
    private void close() {
        Stage s = (Stage) list.getScene().getWindow();
        s.close();
    }

    @FXML
    private void select() {
        // A negative index means nothing is selected, so the dialog stays open with an error.
        // Otherwise table is taken from the backing list at the same index before closing.
        int selectedIndex = list.getSelectionModel().getSelectedIndex();
        if (selectedIndex < 0) {
            new CreateAlert().CreateAlert("Select a table or cancel", "ERROR", Alert.AlertType.ERROR);
            return;
        }
        table = tables.get(selectedIndex);
        close();
    }
}
