/*
 * Wraps JavaFX dialogs to show a message, ask yes or no, or read a whole number. Each method
 * blocks in showAndWait until the dialog closes, so it must run on the JavaFX application thread.
 */
package HELPERS;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class CreateAlert {

    /**
     * The message goes into the header text, and the method returns once the user closes the
     * alert.
     */
    public void CreateAlert(String message, String title, Alert.AlertType type) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(message);
        alert.showAndWait();
    }

    public boolean CreateConfirmDialog(String message, String title) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(message);
        // True only for OK; Cancel or closing the window yields false.
        return alert.showAndWait().filter(button -> button == ButtonType.OK).isPresent();
    }

    public boolean materialAlertConfirm(StackPane stackPane, String message, String title) {
        // The pane must already be in a scene whose window is a Stage.
        JFXAlert<Boolean> alert = new JFXAlert<>((Stage) stackPane.getScene().getWindow());
        JFXDialogLayout layout = new JFXDialogLayout();
        layout.setHeading(new Label(title));
        layout.setBody(new Label(message));
        JFXButton yes = new JFXButton("Yes");
        JFXButton no = new JFXButton("No");
        yes.setOnAction(e -> {
            alert.setResult(true);
            alert.hideWithAnimation();
        });
        no.setOnAction(e -> {
            alert.setResult(false);
            alert.hideWithAnimation();
        });
        layout.setActions(no, yes);
        alert.setContent(layout);
        // Closing the dialog without pressing either button leaves no result, which becomes false.
        return alert.showAndWait().orElse(false);
    }

    public int CreateColdQuantity(String currentQty) {
        return askQuantity(currentQty, "Cold Quantity", "Enter the quantity to serve cold");
    }

    public int CreateInputDialogue(String currentQty, boolean integersOnly) {
        return askQuantity(currentQty, "Quantity", "Enter the new quantity");
    }

    private int askQuantity(String currentQty, String title, String message) {
        TextInputDialog dialog = new TextInputDialog(currentQty);
        dialog.setTitle(title);
        dialog.setHeaderText(message);
        try {
            // Cancel yields "0", and " 12 " parses as 12 after trimming; blank or non-numeric text
            // returns 0, so callers cannot tell a cancel from a typed zero.
            return Integer.parseInt(dialog.showAndWait().orElse("0").trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
