/*
 * Opens a modal, undecorated payment dialog whose heading names the payment type, and can return
 * the mpesa_vcard its controller produced. The six-argument main sets the owner, type, order and
 * modal flag, stores the two text fields in static fields, runs start and returns mv. start passes
 * the order and modal flag to the controller, forwards events to the owner, blocks until the
 * dialog closes and reads the controller's pay. The shorter overloads set only some fields and
 * return nothing; the four-argument one sets the order and then delegates to the three-argument
 * one.
 */
package POS;

import CONTROLLERS.Mpesa_VcardController;

import HELPERS.MyPreferences;

import MODELS.Order;
import MODELS.mpesa_vcard;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class payment extends Application{
    public Window parent;
    public String Payment="";
    private mpesa_vcard mv;
    /**
     * Static, so each main call replaces these fields for every instance; the three-argument
     * overloads leave name_lbl as the previous call set it.
     */
    public static TextField amt_lbl;
      public static TextField name_lbl;
    public Order trans;
    public double points=0;
    public boolean isFromPaymentModal = false;
    
      @Override
    public void start(Stage primaryStage) throws IOException {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("VIEWS/Mpesa_Vcard.fxml"));
            Parent root=fxmlLoader.load();
            Scene scene=new Scene(root);
            primaryStage.setScene(scene);
                primaryStage.initStyle(StageStyle.UNDECORATED);
                 primaryStage.setResizable(false);
                primaryStage.setResizable(false);
                primaryStage.setIconified(false);
                primaryStage.initOwner(parent);
                ((Label)root.lookup("#type")).setText(Payment+" Payment");
                primaryStage.initModality(Modality.APPLICATION_MODAL);
            primaryStage.addEventFilter(javafx.event.Event.ANY, e->{
                // Events go to the owner while the modal is up, except close requests, so closing
                // the payment dialog leaves the owner open.
                if(!e.getEventType().equals(javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST))
                    parent.fireEvent(e);
            }); 
            MyPreferences.getInstance().changeTheme(root, scene);
            ((Mpesa_VcardController)fxmlLoader.getController()).openedFromModal = isFromPaymentModal;
            ((Mpesa_VcardController)fxmlLoader.getController()).trans = trans;

            primaryStage.showAndWait();
            // Read only after showAndWait returns; mv is whatever the controller left in pay, null
            // if it set nothing.
            mv=((Mpesa_VcardController)fxmlLoader.getController()).pay;
            
            
   }
    public mpesa_vcard main(Window parent, String payment,javafx.scene.control.TextField amt,javafx.scene.control.TextField name,Order transac,Boolean fromPaymentModal) throws IOException{
            // The Boolean is unboxed into a boolean field, so passing null throws here before
            // anything is shown.
            isFromPaymentModal = fromPaymentModal;
          trans=transac;
            Payment=payment;
              this.parent=parent;
              amt_lbl=amt;
              name_lbl=name;
              
            this.start(new Stage());
            return mv;
    }
    /**
     * Resets neither trans nor isFromPaymentModal, so on a reused instance values from an earlier
     * call still reach the controller.
     */
    public void main(Window parent, String payment,javafx.scene.control.TextField amt) throws IOException{
            Payment=payment;
              this.parent=parent;
              amt_lbl=amt;

            this.start(new Stage());
    }
    public void main(Window parent, String payment,javafx.scene.control.TextField amt,Order transac) throws IOException{
        trans=transac;
        // trans is set first because the three-argument main does not touch it and start hands it
        // to the controller.
        this.main(parent, payment, amt);
    }
}
