package analysis;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CompoundEdit;

/** Several chart edits made by one action, undone and redone together. */
public class EditGroup extends CompoundEdit
{
  /** The edits of the group, in the order they were made. */
  public List getEdits() { return new ArrayList(edits); }
}
