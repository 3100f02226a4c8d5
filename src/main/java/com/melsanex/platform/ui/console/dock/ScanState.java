/*
 * States a scan passes through from start, through pausing, to completion.
 */
package com.melsanex.platform.ui.console.dock;

enum ScanState {
  NOT_STARTED, IN_PROGRESS, PAUSE_IN_PROGRESS, PAUSED, COMPLETE
}
