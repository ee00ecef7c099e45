/*
 * Controls a cash drawer deposit or withdrawal dialog that needs supervisor credentials, an amount
 * and a note. execute checks the fields and builds the JSON on the JavaFX thread. It then calls
 * Api.cashDrawer on a new thread. On success it closes the dialog and logs the action; on failure
 * it restores the button and hides the spinner. The transaction type sent is the execute button's
 * text, while the logged verb comes from the header text.
 */
package CONTROLLERS;

import API.Api;

import HELPERS.Logging;
import HELPERS.MyPreferences;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;

import java.awt.Toolkit;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.json.simple.JSONObject;

public class CashDrawerController implements Initializable {

    @FXML
    private JFXButton close, execute;
    @FXML
    private Label header;
    @FXML
    private Label loginStatusLabel;
    @FXML
    private JFXTextField username;
    @FXML
    private TextField amount;
    @FXML
    private JFXPasswordField password;
    @FXML
    private ImageView loading;
    @FXML
    private JFXTextArea note;

    LoginController loginController = new LoginController();

    Logging logger = new Logging();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        amount.addEventFilter(KeyEvent.KEY_TYPED, this::NumberOnly);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                loading.setVisible(false);
                loginStatusLabel.setVisible(false);

            }
        });

    }

    @FXML
    private void close() {
        ((Stage) close.getScene().getWindow()).close();
    }

    @FXML
    private void NumberOnly(KeyEvent e) {
        String value = e.getCharacter();
        if (!value.matches("[0-9.]")) {
            e.consume();
            java.awt.Toolkit.getDefaultToolkit().beep();
        } else if (e.getCharacter().equalsIgnoreCase("0") || e.getCharacter().equalsIgnoreCase(".")) {
            if (amount.getText().length() == 0) {
                e.consume();
            }
        }
        if (e.getCharacter().equalsIgnoreCase(".")) {
            if (amount.getText().contains(".")) {
                e.consume();
            }
        }
    }

    @FXML
    private void execute() {
        if (!username.getText().trim().isEmpty() && !password.getText().trim().isEmpty()) {
            if (!amount.getText().trim().isEmpty() && !note.getText().trim().isEmpty()) {
                loginController.statusLabelFadeInAction(loginStatusLabel, false);

                Platform.runLater(() -> {
                    loading.setVisible(true);
                    execute.setDisable(true);
                });

                // The JSON is built before the thread starts so the controls are read on the
                // JavaFX thread.
                String data = getData().toJSONString();
                new Thread(() -> {
                    Boolean authorized = new Api(loginStatusLabel, loading).cashDrawer(data, loginStatusLabel);
                    if (authorized) {
                        // The window is closed on the JavaFX thread. The log line below is written
                        // at once from the background thread.
                        Platform.runLater(() -> ((Stage) close.getScene().getWindow()).close());
                        if (header.getText().toLowerCase().contains("deposit")) {
                            //deposit cash
                            logger.info(username.getText() + " deposited " + amount.getText());
                        } else {
                        //withdraw cash
                            logger.info(username.getText() + " withdrew " + amount.getText());
                        }
                    } else {
                        Platform.runLater(() -> {

                            loading.setVisible(false);
                            execute.setDisable(false);

                        });
                    }
                }).start();
            } else {
                // When the note is empty, the note message wins, even if the amount is also
                // missing.
                String errorMsg = "Please enter a not and an amount";

                if (note.getText().trim().isEmpty()) {
                    errorMsg = "Please enter a note";
                } else {
                    errorMsg = "Please enter the amount";
                }

                loginController.setstatusLabelandFadeIn(errorMsg, loginStatusLabel);
            }
        } else {
            loginController.setstatusLabelandFadeIn("Fill in the required fields", loginStatusLabel);
        }
    }

    private JSONObject getData() {
        JSONObject data = new JSONObject();
        data.put("email", username.getText());
        data.put("password", password.getText());
        data.put("amount", amount.getText());
        data.put("terminal", new MyPreferences().getTerminal().getId());
        // Parsed as an int, so a non-numeric user id throws NumberFormatException and execute
        // fails before any request is made.
        data.put("User", Integer.parseInt(new MyPreferences().getUser().getUser_id()));
        // Sends the lowercased execute button label as the transaction type.
        data.put("trans_type", execute.getText().toLowerCase());
        data.put("manager", null);
        data.put("note", note.getText());

        return data;
    }

}
