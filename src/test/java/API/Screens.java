/*
 * Drives JavaFX views from tests. open loads an FXML view onto a new shown Stage on the FX thread,
 * after watchDialogs has put one listener on the global window list. Each window added later is
 * passed to reply, which records the dialog's text in shown and presses a button chosen from the
 * queued answers. fire and keys run their work through onFx, which blocks the calling thread until
 * the FX thread has finished it. Because open clears both lists, answers must be queued after open
 * and before the action that raises the dialog.
 */
package API;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

// Opens views as their launchers do and answers the dialogs that their handlers show.
public class Screens {

    // the header texts of the dialogs shown, in order
    public static final List<String> shown = new CopyOnWriteArrayList<>();
    /**
     * Filled by the test thread and polled by reply on the FX thread, one reply per dialog, hence
     * a concurrent queue.
     */
    private static final Queue<Object> answers = new ConcurrentLinkedQueue<>();
    /**
     * Read and set only inside watchDialogs, which runs on the FX thread, so the window listener
     * is added once for the whole run.
     */
    private static boolean watching;

    // the replies to the next dialogs: true (OK, Yes), false (Cancel, No) or a text to type; OK when none is left
    public static void answer(Object... replies) {
        // List.of rejects null elements, so a null reply throws NullPointerException here.
        answers.addAll(List.of(replies));
    }

    /**
     * Waits at most 60 seconds for the result. A failure inside work comes back wrapped in an
     * ExecutionException. Calling this from the FX thread itself would only end in a timeout,
     * because the queued task cannot start before the current one returns.
     */
    public static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    public static FXMLLoader open(String view) throws Exception {
        Backend.start();
        shown.clear();
        // Replies and texts left over from an earlier view would otherwise be used for this view's
        // dialogs.
        answers.clear();
        return onFx(() -> {
            watchDialogs();
            // The path is resolved relative to the package of POS.Login.
            FXMLLoader loader = new FXMLLoader(POS.Login.class.getResource("VIEWS/" + view + ".fxml"));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return loader;
        });
    }

    // calls a controller's handler, private ones too, on the JavaFX thread
    public static Object fire(Object controller, String handler, Object... args) throws Exception {
        // Only methods declared by the controller's own class are searched. The first one with a
        // matching name and parameter count is invoked, and argument types are not compared.
        for (Method method : controller.getClass().getDeclaredMethods()) {
            if (method.getName().equals(handler) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // A lone null argument has to be passed as (Object) null so that args has length
                // one. Exceptions thrown by the handler arrive as an ExecutionException wrapping
                // an InvocationTargetException.
                return onFx(() -> method.invoke(controller, args));
            }
        }
        throw new NoSuchMethodException(handler);
    }

    // types into a field as the keyboard does, a KEY_TYPED event a character
    public static void keys(TextInputControl field, String... typed) throws Exception {
        onFx(() -> {
            for (String key : typed) {
                // Key events are sent instead of setText, so any filter or handler the field has
                // sees each character and may reject it.
                field.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, key, "", KeyCode.UNDEFINED, false, false, false, false));
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object controller, String name) throws Exception {
        // A field declared in a superclass is not found and throws NoSuchFieldException. A wrong T
        // shows up as a ClassCastException at the caller's assignment.
        Field field = controller.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(controller);
    }

    private static void watchDialogs() {
        if (watching) {
            return;
        }
        watching = true;
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                for (Window window : change.getAddedSubList()) {
                    // The reply is deferred with runLater. A dialog opened with showAndWait still
                    // receives it, because its nested event loop keeps running queued tasks.
                    Platform.runLater(() -> reply(window));
                }
            }
        });
    }

    private static void reply(Window window) {
        Parent root = window.getScene().getRoot();
        boolean material = root.lookup(".jfx-dialog-layout") != null;
        // Ordinary stages, such as the ones open creates, are skipped and consume no reply.
        if (!material && !(root instanceof DialogPane)) {
            return;
        }
        // When the queue is empty the reply is true, so dialogs nobody planned for are confirmed.
        Object answer = answers.isEmpty() ? true : answers.poll();
        if (material) {
            // Every label's text is recorded, so one dialog of this kind can add several entries
            // to shown.
            for (Node node : root.lookupAll(".label")) {
                shown.add(((Labeled) node).getText());
            }
            // Only false picks No; true or a text picks Yes. Each button whose text matches
            // exactly is fired, and none is fired if no text matches.
            String pick = Boolean.FALSE.equals(answer) ? "No" : "Yes";
            for (Node node : root.lookupAll(".button")) {
                if (pick.equals(((Button) node).getText())) {
                    ((Button) node).fire();
                }
            }
        } else {
            DialogPane pane = (DialogPane) root;
            shown.add(pane.getHeaderText());
            // A text reply is typed into the first text field of the pane, then OK is pressed. For
            // example, answer("300") fills in 300 and confirms.
            if (answer instanceof String) {
                ((TextField) pane.lookup(".text-field")).setText((String) answer);
            }
            ((Button) pane.lookupButton(Boolean.FALSE.equals(answer) ? ButtonType.CANCEL : ButtonType.OK)).fire();
        }
    }
}
