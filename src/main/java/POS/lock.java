/*
 * Covers the screen with a modal, undecorated, full-screen lock view owned by the caller's window.
 * The constructor takes a Timeline, and the window's close-request handler restarts that timeline
 * from zero. main records the owner and opens the view with show, so it returns as soon as the
 * window appears rather than when the lock ends.
 */
package POS;

import java.awt.Toolkit;
import java.io.IOException;

import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

public class lock extends Application {
    private Window parent;
    /**
     * Supplied by the caller, which decides what the timeline does; this class only restarts it.
     */
    private Timeline timeline;
    @Override
    public void start(Stage primaryStage) throws IOException {
             Parent root = FXMLLoader.load(getClass().getResource("VIEWS/Lock.fxml"));
             Scene scene=new Scene(root, Toolkit.getDefaultToolkit().getScreenSize().width, Toolkit.getDefaultToolkit().getScreenSize().height);
             primaryStage.setScene(scene);
                primaryStage.initStyle(StageStyle.UNDECORATED);
                primaryStage.setResizable(false);
                primaryStage.setResizable(false);
                primaryStage.setIconified(false);
                primaryStage.initOwner(parent);
                primaryStage.initModality(Modality.APPLICATION_MODAL);
                primaryStage.setFullScreen(true);
                // Runs only when closing is requested on the lock window itself, and
                // playFrom(Duration.ZERO) restarts the timeline from the start wherever it had
                // stopped.
                primaryStage.setOnCloseRequest(event -> {
                    timeline.playFrom(Duration.ZERO);
                });  
            primaryStage.show();     
   }
    /**
     * The owner is set before start because initOwner reads it and cannot be changed once the
     * stage is shown.
     */
    public void main(Window parent) throws IOException{
        this.parent=parent;
        this.start(new Stage());
    }

    /**
     * Stores the timeline that the close handler uses; a null here makes that handler throw when a
     * close is requested.
     */
    public lock(Timeline timeline) {
        this.timeline = timeline;
    }
    
}
