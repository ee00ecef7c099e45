/*
 * Shows a modal, undecorated confirmation dialog and returns whether the check box with id "value"
 * was ticked when it closed. main stores the owner and runs start. start loads and themes the
 * view, keeps the check box, and blocks in showAndWait, so main reads the box only after the user
 * is done. Without an owner the dialog is kept always on top instead, and no events are forwarded.
 */
package POS;

import HELPERS.MyPreferences;

import com.jfoenix.controls.JFXCheckBox;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class authorize extends Application {
    
    private Window parentStage;
    private JFXCheckBox cb;

    @Override
    public void start(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("VIEWS/Authorize.fxml"));
         Scene scene=new Scene(root);
            MyPreferences.getInstance().changeTheme(root, scene);
        stage.setScene(scene);
        // Kept so main can read its state after the stage has closed; if the view has no node with
        // this id, cb is null and main throws.
        cb=(JFXCheckBox) root.lookup("#value");
           stage.setResizable(false);
            stage.setIconified(false);
            // With no owner, the modal dialog is pinned above other windows so it is not lost
            // behind them.
            if(parentStage!=null) stage.initOwner(parentStage);
            else stage.setAlwaysOnTop(true);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initStyle(StageStyle.UNDECORATED);
            
   stage.addEventFilter(javafx.event.Event.ANY, e->{
            // The null check matters here because, unlike the sibling dialogs, this one is allowed
            // to open without an owner.
            if(parentStage!=null && !e.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST))
                parentStage.fireEvent(e);
        });
        stage.showAndWait();
    }
   public boolean main(Window parent) throws Exception{
       parentStage=parent;
       this.start(new Stage());
       // Valid only after start returns, since start is what assigns cb.
       return cb.isSelected();
   }
    
}
