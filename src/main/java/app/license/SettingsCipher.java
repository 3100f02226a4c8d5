package app.license;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signatures and secrets of the settings: checks the licence server's signature on a licence or
 * an answer (SHA256withRSA against the vendor's public key in license.pub beside the program;
 * without that key nothing verifies), and keeps passwords in the settings encrypted with a key
 * made from this machine's id.
 */
public class SettingsCipher
{
  private static final int IV = 12;

  public static boolean verify(String payload, String signature)
  {
    if (CollectionUtil.isBlank(payload) || CollectionUtil.isBlank(signature)) return false;
    try
    {
      File f = new File(Workspace.getInstallDir(), "license.pub");
      if (!f.exists()) return false;
      String text = CollectionUtil.readText(f).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(text)));
      Signature s = Signature.getInstance("SHA256withRSA");
      s.initVerify(key);
      s.update(payload.getBytes(StandardCharsets.UTF_8));
      return s.verify(Base64.getDecoder().decode(signature.trim()));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** The text encrypted for the settings file, Base64 of the IV and the cipher text; null stays null. */
  public static String encrypt(String text)
  {
    if (text == null) return null;
    try
    {
      byte[] iv = new byte[IV];
      new SecureRandom().nextBytes(iv);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      byte[] data = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
      byte[] out = Arrays.copyOf(iv, IV + data.length);
      System.arraycopy(data, 0, out, IV, data.length);
      return Base64.getEncoder().encodeToString(out);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /** The text encrypt gave; a value that was stored plain (or on another machine) comes back as it is. */
  public static String decode(String value)
  {
    if (CollectionUtil.isBlank(value)) return value;
    try
    {
      byte[] in = Base64.getDecoder().decode(value);
      if (in.length <= IV) return value;
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV));
      return new String(c.doFinal(in, IV, in.length - IV), StandardCharsets.UTF_8);
    }
    catch (Exception e)
    {
      return value;
    }
  }

  private static SecretKeySpec key() throws Exception
  {
    byte[] d = MessageDigest.getInstance("SHA-256").digest(AppSettings.getMachineId().getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(d, 0, 16, "AES");
  }
}
