package com.melsanex.platform.service;

import com.melsanex.common.MWException;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Asks for the user name and password of a service's connection (the API key and secret of a
 * service whose login is one) and logs in with them. The dialog
 * stays open until the login succeeds or the user cancels or quits the workspace; it is shown, and
 * waited for, by the constructor.
 */
class ConnectDialog extends Stage
{
  ConnectDialog(Stage owner, BrokerService service, boolean switchAccount)
  {
    this.service=service;
    this.switchAccount=switchAccount;
    if (owner!=null) initOwner(owner);
    initModality(Modality.APPLICATION_MODAL);
    setTitle(service.getSettings().getDisplayName());

    ConnectionInfo info=service.getConnectionInfo();
    if (info!=null && info.getUsername()!=null) userField.setText(info.getUsername());
    Button connect=new Button("Connect");
    connect.setDefaultButton(true);
    connect.setOnAction(e -> connect());
    Button cancel=new Button("Cancel");
    cancel.setCancelButton(true);
    cancel.setOnAction(e -> { cancelled=true; close(); });
    Button quitButton=new Button("Quit");
    quitButton.setOnAction(e -> { quit=true; close(); });

    GridPane grid=new GridPane();
    grid.setHgap(8);
    grid.setVgap(8);
    grid.setPadding(new Insets(12));
    boolean apiKey=service.getSettings().isApiKeyLogin();
    grid.addRow(0, new Label(apiKey ? "API Key" : "User"), userField);
    grid.addRow(1, new Label(apiKey ? "API Secret" : "Password"), passwordField);
    grid.add(messageLabel, 0, 2, 2, 1);
    grid.add(new HBox(8, connect, cancel, quitButton), 0, 3, 2, 1);
    setScene(new Scene(grid));
    setOnCloseRequest(e -> cancelled=!connected);
    showAndWait();
  }

  private void connect()
  {
    ConnectionInfo info=service.getConnectionInfo();
    Credentials c=info==null ? new Credentials() : info.toCredentials();
    c.setUsername(userField.getText());
    c.setPassword(passwordField.getText());
    c.setLoginName(userField.getText());
    try
    {
      connected=service.connectWith(c, switchAccount);
    }
    catch (MWException ex)
    {
      failed=true;
      messageLabel.setText(ex.getMessage());
      return;
    }
    if (!connected)
    {
      failed=true;
      return;
    }
    failed=false;
    loginName=c.getLoginName();
    // the connection keeps the login for reconnects; the workspace keeps the user name for the next start
    if (info!=null)
    {
      info.setUsername(c.getUsername());
      info.setPassword(c.getPassword());
    }
    if (ServiceHome.getWorkspace()!=null)
    {
      ServiceHome.getWorkspace().setUserName(c.getUsername());
      ServiceHome.getWorkspace().save();
    }
    close();
  }

  boolean isConnected() { return connected; }
  boolean isCancelled() { return cancelled; }
  boolean isQuit() { return quit; }
  boolean isFailed() { return failed && !connected; }
  String getLoginName() { return loginName; }

  private final BrokerService service;
  private final boolean switchAccount;
  private final TextField userField=new TextField();
  private final PasswordField passwordField=new PasswordField();
  private final Label messageLabel=new Label();
  private boolean connected, cancelled, quit, failed;
  private String loginName;
}
