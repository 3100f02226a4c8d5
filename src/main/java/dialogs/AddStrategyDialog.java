package dialogs;

import app.selsarix.StudyFactory;

/** Picks strategies to add: the same as AddStudyDialog over the supported strategies. */
public class AddStrategyDialog extends AddStudyDialog
{
  public AddStrategyDialog(boolean multiple)
  {
    super(multiple, StudyFactory.getStrategies(), "TITLE_ADD_STRATEGY");
  }
}
