package dialogs;

import app.license.AppSettings;
import app.window.BaseDialog;

import com.melsanex.common.StringResolver;

import java.util.Locale;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * The language of the program's texts. The choice is kept in the machine settings and applied at
 * once to texts made from now on; windows already open keep theirs until they are opened again.
 */
public class LanguageDialog extends BaseDialog
{
  static final Locale[] LANGUAGES = { Locale.ENGLISH, Locale.GERMAN, Locale.FRENCH, new Locale("es"), Locale.ITALIAN,
      Locale.JAPANESE, Locale.CHINESE };

  final ComboBox<Locale> languageBox;

  public LanguageDialog()
  {
    super(false);
    setTitle(getString("TITLE_CHOOSE_LANGUAGE"));
    languageBox = createComboBox(LANGUAGES, StringResolver.getLocale().getLanguage().isEmpty() ? Locale.ENGLISH : new Locale(StringResolver.getLocale().getLanguage()));
    languageBox.setConverter(new StringConverter<Locale>()
    {
      @Override public String toString(Locale l) { return l == null ? "" : l.getDisplayLanguage(l); }
      @Override public Locale fromString(String s) { return null; }
    });
    getGridPane().addRow(0, createLabel("LBL_LANGUAGE"), languageBox);
    setContent(getGridPane());
    setButtons(new ButtonBase[] { createOkButton(e ->
    {
      Locale l = languageBox.getValue();
      if (l != null)
      {
        AppSettings.setLanguage(l.toLanguageTag());
        AppSettings.saveSettings();
        StringResolver.setLocale(l);
      }
      closeDialog(false);
    }), createCancelButton() });
  }
}
