package app.settings.ui;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.TimeFrame;

import callback.ChangeCallback;

/**
 * Edits one trading session of a study (a TimeFrame). The session itself changes only on
 * applyChanges; each edit is told to the change callback.
 */
class SessionPanel extends SessionControl {

  private final TimeFrame session;
  private ChangeCallback onChange;

  SessionPanel(TimeFrame session, Defaults defaults) {
    super(session.getStartTime(), session.getEndTime(), session.isEnabled());
    this.session=session;
    addEditListener(() -> {
      if (onChange!=null) onChange.onChange(this);
    });
  }

  void setOnChange(ChangeCallback onChange) {
    this.onChange=onChange;
  }

  /** Whether the controls hold something other than the session. */
  boolean isDirty() {
    return isSessionEnabled()!=session.isEnabled() || getSessionStart()!=session.getStartTime() || getSessionEnd()!=session.getEndTime();
  }

  void applyChanges() {
    session.setEnabled(isSessionEnabled());
    session.setStartTime(getSessionStart());
    session.setEndTime(getSessionEnd());
  }

  /** Whether the session is used at all: a session left off is as a study has it by default. */
  boolean differsFromDefaults() {
    return isSessionEnabled();
  }
}
