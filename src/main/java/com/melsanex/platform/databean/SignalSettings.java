/*
 * Holds one signal's alert options: whether it is enabled, which bar sizes and interval it applies
 * to, and how it notifies through an alert, a sound and email. Several defaults come from
 * AppSettings when an object is constructed; getNVPs and fromJSON write and read the same keys,
 * and update copies another instance's options in place. fromJSON also turns useDefaultEmail off
 * when a stored address differs from the application's default address.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.MWJsonUtil;
import com.melsanex.platform.sdk.common.BarSize;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import app.util.JsonPersistable;

public class SignalSettings implements MWJsonUtil,JsonPersistable
{
	public SignalSettings() { }
	public SignalSettings(JSONObject jo) { fromJSON(jo); }

	public String getKey()
	{
	  return key;
	}
	public void setKey(String key)
	{
	  this.key = key;
	}

	public boolean isEnabled()
	{
	  return enabled;
	}
	public void setEnabled(boolean enabled)
	{
	  this.enabled = enabled;
	}

	public boolean isAllBarSizes()
	{
	  return allBarSizes;
	}
	public void setAllBarSizes(boolean one)
	{
	  this.allBarSizes = one;
	}

	public void setBarSize(BarSize barSize)
	{
	  this.barSize = barSize;
	}
	public BarSize getBarSize()
	{
	  return barSize;
	}
	
	public void setInterval(int interval) { this.interval=interval; }
	public int getInterval() { return interval; }
	
	public boolean isShowAlert()
	{
	  return showAlert;
	}
	public void setShowAlert(boolean showAlert)
	{
	  this.showAlert = showAlert;
	}
	
	public boolean isPlaySound()
	{
	  return playSound;
	}
	public void setPlaySound(boolean playSound)
	{
	  this.playSound = playSound;
	}
	public boolean isUsePresetSound()
	{
	  return usePresetSound;
	}
	public void setUsePresetSound(boolean usePresetSound)
	{
	  this.usePresetSound = usePresetSound;
	}

	public File getSoundFile()
	{
	  return this.soundFile;
	}
	public void setSoundFile(File file)
	{
	  this.soundFile = file;
	}

	public boolean isSendEmail()
	{
	  return sendEmail;
	}
	public void setSendEmail(boolean sendEmail)
	{
	  this.sendEmail = sendEmail;
	}
	
	public boolean isAttachImage()
	{
	  return attachImage;
	}
	public void setAttachImage(boolean attachImage)
	{
	  this.attachImage = attachImage;
	}

	public String getEmailAddress()
	{
	  return emailAddress;
	}
	public void setEmailAddress(String emailAddress)
	{
	  this.emailAddress = emailAddress;
	}

	public boolean isUseDefaultEmail()
	{
	  return useDefaultEmail;
	}
	public void setUseDefaultEmail(boolean useDefaultEmail)
	{
	  this.useDefaultEmail = useDefaultEmail;
	}

	@Override
	public List getNVPs()
	{
		return CollectionUtil.asList(
			nvpString("key",key),
			nvp("enabled",enabled,true),
			nvp("allBarSizes",allBarSizes,true),
			nvp("barSize",barSize),
			nvp("interval",interval,0),
			nvp("showAlert",showAlert,true),
			nvp("playSound",playSound,true),
			nvp("usePresetSound",usePresetSound,true),
			nvp("soundFile",soundFile),
			nvp("sendEmail",sendEmail,false),
			nvp("attachImage",attachImage,false),
			nvpString("emailAddress",emailAddress),
			nvp("useDefaultEmail",useDefaultEmail));
	}

	@Override
	public void fromJSON(JSONObject jo)
	{
		key = jo.str("key");
		enabled = jo.is("enabled",true);
		allBarSizes = jo.is("allBarSizes",true);
		// Bar size is read through readBarSize, which this class gets from MWJsonUtil.
		barSize = readBarSize(jo,"barSize");
		interval = jo.getInt("interval",0);
		showAlert = jo.is("showAlert",true);
		playSound = jo.is("playSound",true);
		usePresetSound = jo.is("usePresetSound",true);
		soundFile = jo.getFile("soundFile");
		sendEmail = jo.is("sendEmail",false);
		attachImage = jo.is("attachImage",false);
		emailAddress = jo.str("emailAddress");
		useDefaultEmail = jo.is("useDefaultEmail");
		// A non-empty address that differs from the default forces the flag off, e.g. with default
		// A and stored address B the flag becomes false; an empty address, or one equal to the
		// default, keeps the stored flag.
		if (!CollectionUtil.isEmpty(emailAddress) && !CollectionUtil.isEqual(emailAddress,AppSettings.getDefaultEmail())) {
			this.useDefaultEmail = false;
		}
	}
  
  /**
   * Object.clone is shallow, so the copy shares the key, sound file and address references with
   * the original.
   */
  @Override
  public SignalSettings clone()
  {
    try { return (SignalSettings)super.clone(); } catch (Exception e) { return null; }
  }
  
  /**
   * useDefaultEmail is not part of this comparison.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o == null) return false;
    if (o == this) return true;
    if (!(o instanceof SignalSettings)) return false;
    SignalSettings b = (SignalSettings)o;
    return (enabled == b.enabled && allBarSizes == b.allBarSizes && 
    showAlert == b.showAlert && playSound == b.playSound && usePresetSound == b.usePresetSound && sendEmail == b.sendEmail && attachImage == b.attachImage &&
    barSize == b.barSize && interval == b.interval &&
    CollectionUtil.isEqual(emailAddress, b.emailAddress) &&
    CollectionUtil.isEqual(key,b.key) &&
    CollectionUtil.isEqual(soundFile, b.soundFile));
  }
  
  /**
   * Copies every option except useDefaultEmail from signal into this object in place, so holders
   * of this reference see the change; a null argument leaves everything as it was. The sound file
   * and email address references are shared, not copied.
   */
  public void update(SignalSettings signal)
  {
    if (signal == null) return;
    this.key = signal.key;
    this.enabled = signal.enabled;
    this.allBarSizes = signal.allBarSizes;
    this.showAlert = signal.showAlert;
    this.playSound = signal.playSound;
    this.usePresetSound = signal.usePresetSound;
    this.sendEmail = signal.sendEmail;
    this.emailAddress = signal.emailAddress;
    this.attachImage = signal.attachImage;
    this.barSize = signal.barSize;
    this.interval = signal.interval;
    this.soundFile = signal.soundFile;
  }
    
  private String key;
  private boolean enabled=false;
  private boolean allBarSizes=true;
  /**
   * These defaults and the email address below are read from AppSettings each time an instance is
   * created, so a later change to the application defaults affects only new objects.
   */
  private boolean showAlert=AppSettings.getDefaultShowAlert();
  private boolean playSound=AppSettings.getDefaultPlaySound();
  private boolean usePresetSound=true;
  private boolean sendEmail=AppSettings.getDefaultSendEmail();
  private boolean attachImage=AppSettings.getDefaultAttachImage();
  private String emailAddress=AppSettings.getDefaultEmail();
  /**
   * Starts false; fromJSON reads it from storage and may then force it back to false.
   */
  private boolean useDefaultEmail=false;
  private BarSize barSize=null;
  /**
   * Read and written with 0 as the fallback when absent.
   */
  private int interval=0;
  private File soundFile;
}
