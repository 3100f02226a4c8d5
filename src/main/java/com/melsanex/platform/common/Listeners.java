package com.melsanex.platform.common;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ServiceListener;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.json.JSONObject;

/**
 * The program's own listeners: the default service listener, which plays the configured sound
 * when a connection comes up or goes down, and the sound settings it reads.
 */
public class Listeners
{
  private static final SoundSettings soundSettings = new SoundSettings();

  private static final ServiceListener defaultListener = new ServiceListener() {
    private final Map<AbstractService, Boolean> connected = new IdentityHashMap<>();

    @Override
    public synchronized void serviceChanged(AbstractService service)
    {
      boolean now = service.isConnected();
      Boolean before = connected.put(service, now);
      if (before == null || before != now) soundSettings.play(now ? soundSettings.getConnectedSound() : soundSettings.getDisconnectedSound());
    }
  };

  public static ServiceListener getDefault() { return defaultListener; }
  public static SoundSettings getSoundSettings() { return soundSettings; }
  /** The sound settings as they are saved with the configuration. */
  public static SoundSettings sounds() { return soundSettings; }

  /** The sound file for each event; none plays while the sounds are disabled. */
  public static class SoundSettings implements JsonPersistable, JsonText
  {
    private boolean disabled;
    private File orderCreatedSound;
    private File orderModifiedSound;
    private File orderRejectedSound;
    private File orderCancelledSound;
    private File orderFilledSound;
    private File orderPartiallyFilledSound;
    private File connectedSound;
    private File disconnectedSound;
    private File alertActivatedSound;

    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean b) { disabled = b; }
    public File getOrderCreatedSound() { return orderCreatedSound; }
    public void setOrderCreatedSound(File f) { orderCreatedSound = f; }
    public File getOrderModifiedSound() { return orderModifiedSound; }
    public void setOrderModifiedSound(File f) { orderModifiedSound = f; }
    public File getOrderRejectedSound() { return orderRejectedSound; }
    public void setOrderRejectedSound(File f) { orderRejectedSound = f; }
    public File getOrderCancelledSound() { return orderCancelledSound; }
    public void setOrderCancelledSound(File f) { orderCancelledSound = f; }
    public File getOrderFilledSound() { return orderFilledSound; }
    public void setOrderFilledSound(File f) { orderFilledSound = f; }
    public File getOrderPartiallyFilledSound() { return orderPartiallyFilledSound; }
    public void setOrderPartiallyFilledSound(File f) { orderPartiallyFilledSound = f; }
    public File getConnectedSound() { return connectedSound; }
    public void setConnectedSound(File f) { connectedSound = f; }
    public File getDisconnectedSound() { return disconnectedSound; }
    public void setDisconnectedSound(File f) { disconnectedSound = f; }
    public File getAlertActivatedSound() { return alertActivatedSound; }
    public void setAlertActivatedSound(File f) { alertActivatedSound = f; }

    /** Plays the file in the background; a missing file, or disabled sounds, play nothing. */
    public void play(File file)
    {
      if (disabled || file == null || !file.exists()) return;
      Thread t = new Thread(() -> {
        try {
          Clip clip = AudioSystem.getClip();
          clip.open(AudioSystem.getAudioInputStream(file));
          clip.start();
        }
        catch (Exception e) { CollectionUtil.logger.warning("Listeners::play() " + file + ": " + e); }
      }, "sound");
      t.setDaemon(true);
      t.start();
    }

    @Override
    public List getNVPs()
    {
      return CollectionUtil.newList(nvp("disableAll", disabled, false),
          nvp("orderCreated", orderCreatedSound),
          nvp("orderModified", orderModifiedSound),
          nvp("orderRejected", orderRejectedSound),
          nvp("orderCancelled", orderCancelledSound),
          nvp("orderFilled", orderFilledSound),
          nvp("orderPartiallyFilled", orderPartiallyFilledSound),
          nvp("connected", connectedSound),
          nvp("disconnected", disconnectedSound),
          nvp("alertActivated", alertActivatedSound));
    }

    @Override
    public void fromJSON(JSONObject o)
    {
      if (o == null) return;
      disabled = o.is("disableAll", false);
      orderCreatedSound = o.getFile("orderCreated");
      orderModifiedSound = o.getFile("orderModified");
      orderRejectedSound = o.getFile("orderRejected");
      orderCancelledSound = o.getFile("orderCancelled");
      orderFilledSound = o.getFile("orderFilled");
      orderPartiallyFilledSound = o.getFile("orderPartiallyFilled");
      connectedSound = o.getFile("connected");
      disconnectedSound = o.getFile("disconnected");
      alertActivatedSound = o.getFile("alertActivated");
    }
  }
}
