package com.melsanex.platform.ui.scanner;

/** Makes a new scan: its settings are asked for, and OK keeps it with the other scans. */
public class ScannerWizard extends ScanEditDialog
{
  public ScannerWizard()
  {
    super(null);
  }
}
