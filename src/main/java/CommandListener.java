/** Receives the choice of a DialogBox modal dialog. */
public interface CommandListener {
    /**
     * dialogId is the id given to showDialog; choice is the selected option index, and an info box
     * always reports 0.
     */
    void onDialogResult(int dialogId, int choice);
}
