package POS;

import CONTROLLERS.Visa_VcardController;

import HELPERS.MyPreferences;

import MODELS.Order;
import MODELS.visa_vcard;

import java.io.IOException;

import javafx.application.Application;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Visa/Vcard POS
 * 
 */
public class visaPayment extends Application{
    
    public Window parent;
    public String Payment = "";
    private visa_vcard mv;
    /**
     * Static, so every instance shares the fields last assigned by main.
     */
    public static TextField amt_lbl;
    public static TextField name_lbl;
    public Order trans;
    public double points = 0;
    public boolean isFromPaymentModal = false;
    
    /**
     * Start/Initialization of Visa/Vcard View
     * @param primaryStage
     * @throws IOException
     */
    @Override
    public void start(Stage primaryStage) throws IOException {
        
        FXMLLoader fXMLLoader = new FXMLLoader(getClass().getResource("VIEWS/Visa_Vcard.fxml"));

        Parent root = fXMLLoader.load();
        Scene scene = new Scene(root);
        
        primaryStage.setScene(scene);
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setResizable(false);
        primaryStage.setResizable(false);
        primaryStage.setIconified(false);

        primaryStage.initOwner(parent);

        ((Label)root.lookup("#type")).setText(Payment + " Payment");
        primaryStage.initModality(Modality.APPLICATION_MODAL);
        
        // Every event except a close request is forwarded to the parent, so parent must be
        // non-null; closing this dialog never closes the parent.
        primaryStage.addEventFilter(Event.ANY, (e) -> {
            if (!e.getEventType().equals(WindowEvent.WINDOW_CLOSE_REQUEST)) {
                parent.fireEvent(e);
            }
        });   
        
        MyPreferences.getInstance().changeTheme(root, scene);
        ((Visa_VcardController)fXMLLoader.getController()).openedFromModal = isFromPaymentModal;
        ((Visa_VcardController)fXMLLoader.getController()).trans = trans;
        
        // Controller fields are set before showing; showAndWait blocks until the dialog closes,
        // and only then is pay read.
        primaryStage.showAndWait();
        mv = ((Visa_VcardController)fXMLLoader.getController()).pay;
    }
    
    /**
     * Get the data passed on Visa/Vcard View
     * @param parent
     * @param payment
     * @param amt
     * @param name
     * @param transac
     * @param fromPaymentModal
     * @return the payment entered in the view
     * @throws IOException
     */
    public visa_vcard main(Window parent, String payment, TextField amt, TextField name, Order transac, Boolean fromPaymentModal) throws IOException
    {   
        // A null fromPaymentModal throws NullPointerException on unboxing.
        isFromPaymentModal = fromPaymentModal;
        trans = transac;
        Payment = payment;
        this.parent = parent;
        amt_lbl = amt;
        name_lbl = name;
        start(new Stage());
        return mv;   
    }
    
    /**
     * Get the data passed on Visa/Vcard View
     * @param parent
     * @param payment
     * @param amt
     * @throws IOException
     */
    public void main(Window parent, String payment, TextField amt) throws IOException
    {   
        // This overload discards the result and keeps trans and isFromPaymentModal from any
        // earlier call on this instance.
        Payment = payment;
        this.parent = parent;
        amt_lbl = amt;
        start(new Stage());
    }
    
    /**
     * Get the data passed on Visa/Vcard View
     * @param parent
     * @param payment
     * @param amt
     * @param transac
     * @throws IOException
     */
    public void main(Window parent, String payment, TextField amt,Order transac) throws IOException
    {
        // Set here because the three-argument overload leaves trans untouched; from there it
        // reaches the controller.
        this.trans = transac;
        this.main(parent, payment, amt);
    }
    
}
