package config;

/**
 * What shows the settings pages: it finds a page by its title key (so one page can read the
 * unsaved edits of another) and is told when the user edits a page.
 */
public interface ConfigHost {
  /** The page with the given title key, or null when the host has no such page */
  SettingsPage get(String titleKey);

  /** Called after an edit on the page, so the host can enable its apply and OK buttons */
  void onChanged(SettingsPage page);
}
