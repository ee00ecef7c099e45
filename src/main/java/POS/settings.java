/*
 * Opens the modal, undecorated settings dialog over an owner window, optionally with four fields
 * disabled, and can report whether the controller asked for a relaunch. main(owner, disable)
 * stores both and runs start. start disables title_tf, address, terminal and sale_point when
 * asked, forwards events to the owner, blocks until the dialog closes, and copies the controller's
 * relaunchStatus. main(owner) and relaunch both open with every field enabled, and relaunch also
 * returns the copied flag. A load failure is logged to both java.util.logging and POSLOGGER.
 */
package POS;

import CONTROLLERS.Settings_UIController;

import HELPERS.MyPreferences;
import HELPERS.POSLOGGER;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.log4j.Priority;

public class settings extends Application{
    /**
     * Static, so although main assigns it through this, every settings instance shares the same
     * owner.
     */
    public static Window parent;
    private boolean disable;
    private boolean relaunchStatus;
            
    @Override
    public void start(Stage primaryStage) throws IOException {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("VIEWS/Settings.fxml"));
            Parent root=fxmlLoader.load();
             Scene scene=new Scene(root);
            MyPreferences.getInstance().changeTheme(root, scene);
            primaryStage.setTitle("Settings");
            primaryStage.setScene(scene);
            primaryStage.setResizable(false);
            primaryStage.setIconified(false);
            primaryStage.initOwner(parent);
            // Each lookup must find a node of the cast type; a missing id gives null and throws
            // here before the dialog is shown.
            if(disable){
                ((JFXTextField)root.lookup("#title_tf")).setDisable(true);
                ((JFXTextArea)root.lookup("#address")).setDisable(true);
                ((JFXComboBox)root.lookup("#terminal")).setDisable(true);
                ((JFXComboBox)root.lookup("#sale_point")).setDisable(true);
            }
            primaryStage.initModality(Modality.APPLICATION_MODAL);
            primaryStage.initStyle(StageStyle.UNDECORATED);
            primaryStage.addEventFilter(javafx.event.Event.ANY, e->{
                // Forwarding skips close requests, so closing settings does not also close the
                // owner.
                if(!e.getEventType().equals(javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST))
                    parent.fireEvent(e);
            });
            primaryStage.showAndWait();
            // Read after showAndWait returns, so it holds the controller's final choice for the
            // closed dialog.
            relaunchStatus=((Settings_UIController)fxmlLoader.getController()).relaunchStatus;
    }
    /**
     * IOException from loading is logged here rather than thrown, so callers cannot tell a failed
     * load from a dialog closed unchanged.
     */
    public void main(Window owner,boolean disable){
        this.parent=owner;
        this.disable=disable;
        try {
            this.start(new Stage());
        } catch (IOException ex) {
            Logger.getLogger(settings.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(settings.class, ex.getMessage(),Priority.ERROR,ex);
        }
    }
    public void main(Window owner){
        this.main(owner, false);
    }

    /**
     * If loading fails, this returns the earlier relaunchStatus, false on a new instance.
     */
    public boolean relaunch(Window owner){
        this.main(owner,false);
        return relaunchStatus;
    }
}
