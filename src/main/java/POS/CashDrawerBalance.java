/*
 * Shows the cash drawer balance view as an undecorated, non-resizable modal window owned by the
 * window passed to main, applying the current theme before showing. main stores the parent and the
 * two strings, then start blocks in showAndWait until the window closes.
 */
package POS;

import HELPERS.MyPreferences;

import javafx.application.Application;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class CashDrawerBalance extends Application {

    private Window parentStage;
    private String header;
    private String action;

    @Override
    public void start(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("VIEWS/CashDrawerBalance.fxml"));
        Scene scene = new Scene(root);
        stage.setScene(scene);

        stage.setResizable(false);
        stage.setIconified(false);
        // initOwner, initModality and initStyle must be called before the stage is shown, or
        // JavaFX throws IllegalStateException.
        stage.initOwner(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setOnCloseRequest((WindowEvent event) -> {
            // Hands focus back to the owner when a close is requested.
            parentStage.requestFocus();
        });
        //forward every event except close requests to the parent stage
        stage.addEventFilter(Event.ANY, (t) -> {
            if (!t.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST)) {
                parentStage.fireEvent(t);
            }

        });
        // set theme use
        MyPreferences.getInstance().changeTheme(root, scene);
        stage.showAndWait();
    }

    public void main(Window parent, String head, String action) throws Exception {
        this.parentStage = parent;
        this.action = action;
        this.header = head;
        start(new Stage());
    }

}
