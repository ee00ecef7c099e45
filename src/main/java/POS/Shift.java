/*
 * Opens a full-screen, undecorated, modal shift screen where either the start-shift or the
 * end-shift button is disabled. launch(Boolean) records the wanted mode. start then finds both
 * buttons by id in the loaded view and disables endShiftBtn when starting a shift, otherwise
 * startShiftBtn. The window opens with show rather than showAndWait, so callers carry on
 * immediately. The launch overloads log load failures to both java.util.logging and POSLOGGER,
 * while main passes the IOException on to its caller.
 */
package POS;

import HELPERS.POSLOGGER;

import com.jfoenix.controls.JFXButton;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.log4j.Priority;

public class Shift extends Application {
    private Window parent;
    private Timeline timeline;
    /**
     * Boxed Boolean, default false, so main and launch() open with the start button disabled; a
     * null passed to launch(Boolean) throws when start unboxes it in the if.
     */
    private Boolean isStartShift=false;
    
    @Override
    public void start(Stage primaryStage) throws IOException {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("VIEWS/Shift.fxml"));
                Parent root = loader.load();
                // The scene is sized to the primary screen as reported by the AWT Toolkit, before
                // the stage also switches to full screen.
                Scene scene = new Scene(root, Toolkit.getDefaultToolkit().getScreenSize().width, Toolkit.getDefaultToolkit().getScreenSize().height);
                // lookup returns null when the view has no node with that id, and the cast fails
                // if the node is not a JFXButton.
                if(isStartShift)
                    ((JFXButton)root.lookup("#endShiftBtn")).setDisable(true);
                else ((JFXButton)root.lookup("#startShiftBtn")).setDisable(true);
                primaryStage.setScene(scene);
                primaryStage.initStyle(StageStyle.UNDECORATED);
                primaryStage.setResizable(false);
                primaryStage.setResizable(false);
                primaryStage.setIconified(false);
                // Only main sets parent, so a window opened through either launch has no owner;
                // initOwner accepts null for that.
                primaryStage.initOwner(parent);
                primaryStage.initModality(Modality.APPLICATION_MODAL);
                primaryStage.setFullScreen(true);
                // show returns at once, so nothing here waits for or reads the result of the shift
                // screen.
                primaryStage.show();
    }
    
    /**
     * Opens the screen in the default mode under the given owner; an IOException from loading
     * reaches the caller.
     */
    public void main(Window parent) throws IOException {
        this.parent=parent;
        this.start(new Stage());
    }
    
public void launch(){
        try {
            this.start(new Stage());
        } catch (IOException ex) {
            Logger.getLogger(Shift.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(Shift.class, ex.getMessage(),Priority.ERROR,ex);
        }
    }    

/**
 * The mode must be set before start, which reads it when choosing which button to disable.
 */
public void launch(Boolean startShift){
        try {
            this.isStartShift = startShift;
            this.start(new Stage());
        } catch (IOException ex) {
            Logger.getLogger(Shift.class.getName()).log(Level.SEVERE, null, ex);
            POSLOGGER.getInstance().log(Shift.class, ex.getMessage(),Priority.ERROR,ex);
        }
    }  

}
