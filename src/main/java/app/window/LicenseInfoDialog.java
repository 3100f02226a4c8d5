package app.window;

public class LicenseInfoDialog extends BaseDialog {
}
