/*
 * Shows a server chooser with connect, offline or cancel, and sometimes quit buttons; the choice
 * is read afterwards through isLoggedIn, isWorkOffline and isQuit. Connect runs the service login
 * on a background task and returns to the JavaFX thread to restore the controls, closing only on
 * success. Offline and quit notify the shared lock before closing, so a thread waiting on it can
 * read the flags.
 */
package app.ralnobex;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums;
import com.melsanex.common.MWException;
import com.melsanex.common.NameValuePair;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ServiceDefinition;
import com.melsanex.platform.ui.console.Console;

import app.ui.fonts.UIUtil;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LoginDialog extends BaseDialog {

   public LoginDialog(Stage stage, RalnoBexService service, Object lock, boolean cancelable) {
      super(stage, false);
      this.cancelable = cancelable;
      this.service = service;
      
      setTitle(translate("TITLE_LOGIN", service.getSettings().getTitleName()));
      applyIcon(Enums.Icon.KEY);
      setMessage("MSG_TS_LOGIN", 450);
      
      ServiceDefinition session = this.service.getSettings();
      
      // server
      int index = 0;
      // Preselects the server whose value matches the saved server, ignoring case. The last match
      // wins, and index 0 is used when none match. An empty list makes servers.get(0) throw.
      List servers = session.getServers();
      for (int i = 0; i < servers.size(); i++) {
         NameValuePair nvp = (NameValuePair)servers.get(i);
         if (nvp.getValue().toString().equalsIgnoreCase(this.service.getConnectionSettings().getServer())) index = i;
      }
      this.serverBox = createComboBox(servers, servers.get(index));

      // server row
      HBox server = createRow(8, createLabel(session.getServerLabelText()), this.serverBox);
      VBox.setMargin(server, makeInsets(0, 0, 0, 15));
      
      VBox box = new VBox(spacing(5), server);
      setContent(wrapInCenter(box));
      
      // The demo link is added only when a demo login is configured.
      if (!CollectionUtil.isBlank(this.service.getSettings().getDemoLogin())) {
         Hyperlink link = new Hyperlink(translate("MSG_NEED_DEMO_LOGIN_FX", session.getDemoLogin()));
         link.setOnAction(e -> {
            UIUtil.openUrl(session.getDemoLogin());
         });
         link.setAlignment(Pos.CENTER);
         box.getChildren().add(link);
      }
      
      // Buttons
      this.connectButton = createButton("BTN_CONNECT", e -> {
         connect();
      });
      
      // When cancelable, this button is relabelled Cancel but still sets workOffline.
      Button offlineButton = createButton("BTN_WORK_OFFLINE", e-> {
         this.workOffline = true;
         synchronized (lock) {
            lock.notifyAll();
         }
         closeWithState(false);
      });

      Button quitButton = createButton("BTN_QUIT", e-> {
         this.quit = true;
         synchronized (lock) {
            lock.notifyAll();
         }
         closeWithState(false);
      });
      
      addButtons(connectButton, offlineButton); 

      // Quit is offered only when the dialog is not cancelable and there is no Console instance.
      if (cancelable) {
         offlineButton.setText(translate("BTN_CANCEL"));
      }
      else {
         if (Console.getInstance()==null)
            addButton(quitButton);
      }
   }

   private void connect() {
      showWaitCursor();
      // Disabling both controls stops a second connect from starting while one is running.
      this.connectButton.setDisable(true);
      this.serverBox.setDisable(true);

      CommonContext.addTask(() -> {
         try {
            // Reset so that a failed retry does not leave an earlier true value.
            this.loggedIn = false;
            ConnectionInfo connectionInfo = new ConnectionInfo();
            connectionInfo.setServer(getSelectedServer());
            this.loggedIn = this.service.connectWith(connectionInfo, this.cancelable);
            // The chosen server is saved whenever connectWith returns without throwing, even when
            // it returned false.
            service.getConnectionSettings().setServer(getSelectedServer());
         }
         catch (MWException e) {
            // On MWException, loggedIn stays false, so the dialog remains open for another try.
            UIUtil.showErrorDialog(translate("TITLE_LOGIN_ERROR"), e.getMessage());
         }
         // UI changes are sent back to the JavaFX thread; the dialog closes only after a
         // successful login.
         Platform.runLater(() -> {
            showDefaultCursor();
            this.connectButton.setDisable(false);
            this.serverBox.setDisable(false);
            if (this.loggedIn) {
               closeWithState(false);
            }
         });
      });
   }
   
   public String getSelectedServer() {
      return CollectionUtil.toServerName(((NameValuePair)this.serverBox.getSelectionModel().getSelectedItem()).getValue());
   }
   
   public boolean isWorkOffline() {
      return workOffline;
   }

   public boolean isQuit() {
      return quit;
   }
   
   public boolean isLoggedIn() {
      return loggedIn;
   }

   private RalnoBexService service;
   private boolean cancelable;
   private boolean workOffline = false;
   private boolean quit = false;
   private boolean loggedIn = false;
   private ComboBox serverBox;
   private Button connectButton;
}
