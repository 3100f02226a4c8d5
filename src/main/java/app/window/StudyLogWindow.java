package app.window;

public class StudyLogWindow extends DecoratedStage {
}
