package app.window;

public class CursorDataWindow extends DecoratedStage {
}
