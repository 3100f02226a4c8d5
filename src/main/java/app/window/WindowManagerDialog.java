package app.window;

public class WindowManagerDialog extends BaseDialog {
}
