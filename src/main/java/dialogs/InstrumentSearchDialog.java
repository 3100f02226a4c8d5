package dialogs;

import app.export.ManageInstrumentsDialog;

/** The instruments of the workspace, as the console's Instruments action opens them. */
public class InstrumentSearchDialog extends ManageInstrumentsDialog
{
}
