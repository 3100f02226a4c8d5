package app.window;

public class ToolBarView extends javafx.scene.control.ToolBar {
}
