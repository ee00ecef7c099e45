/*
 * Runs a product search dialog. Each key typed in the search field calls Api.advancedSearch to
 * refill the result list and the result label. Choosing a row with Enter or the context menu's
 * Select Item stores that product in the static item_ and closes the window. item_ is reset to
 * null in initialize(), so after the window closes a null value means nothing was chosen in this
 * dialog.
 */
package CONTROLLERS;

import API.Api;

import MODELS.Product;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * FXML Controller class
 *
 */
public class SearchItemController implements Initializable {

    /**
     * Right-click menu whose single entry, item1, selects the highlighted row through result().
     */
    final ContextMenu contextMenu = new ContextMenu();
    MenuItem item1 = new MenuItem("Select Item");
    private ObservableList<Product> search_Results = FXCollections.observableArrayList();
    @FXML
    TextField searccTF;
    @FXML
    TableView search_tb;
    @FXML
    private Label resLabel;
    /**
     * Read after the dialog closes; this class sets it only in result() and clears it in
     * initialize().
     */
    public static Product item_;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        search_tb.setItems(search_Results);
        item_ = null;
        item1.setOnAction((event) -> {
            result();
        });
        contextMenu.getItems().addAll(item1);
        search_tb.setContextMenu(contextMenu);
    }

    private void result() {
        // The selected index is -1 with no selection; an error alert is then shown and the window
        // stays open.
        if (search_tb.getSelectionModel().getSelectedIndex() >= 0) {
            item_ = search_Results.get(search_tb.getSelectionModel().getSelectedIndex());
            close(null);
        } else {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("No selection");
            alert.setHeaderText("Nothing selected");
            alert.showAndWait();
        }
    }

    @FXML
    private void close(ActionEvent event) {

        // runLater fires the close request after the current key or menu event has finished.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                ((Stage) search_tb.getScene().getWindow())
                        .fireEvent(
                                new WindowEvent(
                                        null,
                                        WindowEvent.WINDOW_CLOSE_REQUEST));
            }
        });

    }

    @FXML
    private void search() {
        String needle = searccTF.getText();
        new Api().advancedSearch(needle, search_Results, resLabel);
    }

    @FXML
    private void search_OnTyped(KeyEvent evt) {
        // Down or Page Down does not search; the key is consumed and a synthetic Tab press is
        // fired on the field instead.
        if (evt.getCode().equals(KeyCode.DOWN) || evt.getCode().equals(KeyCode.PAGE_DOWN)) {
            evt.consume();
            KeyEvent ke = new KeyEvent(KeyEvent.KEY_PRESSED, KeyCode.TAB.toString(),
                    KeyCode.TAB.toString(), KeyCode.TAB,
                    false, false, false, false);
            KeyEvent.fireEvent(searccTF, ke);
        } else {
            // Any other key reruns the search with the current text, so results follow each
            // keystroke.
            String needle = searccTF.getText();
            new Api().advancedSearch(needle, search_Results, resLabel);
        }
    }

    @FXML
    private void EnterKey(KeyEvent e) {
        if (e.getCode().equals(KeyCode.ENTER)) {
            result();
        }
    }

    @FXML
    private void showContextMenu(MouseEvent event) {
        // The menu opens at the click position only when a row is selected.
        if (search_tb.getSelectionModel().getSelectedIndex() >= 0) {
            contextMenu.show(search_tb, event.getScreenX(), event.getScreenY());
        }
    }
}
