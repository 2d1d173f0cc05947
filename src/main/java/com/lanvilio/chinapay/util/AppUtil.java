/*
 * Static helpers and shared state for a payment plugin running inside a host Activity. They load
 * and decrypt the stored configuration, build the encrypted request and unpack the reply, show the
 * plugin's dialogs, and return a result string to the host. hostActivity, resultMessage and the
 * "config" SharedPreferences are shared by these methods and by the listener classes, and
 * returnResult reads hostActivity and resultMessage directly. downloadDir, totalBytes,
 * downloadedBytes, progressDialog and mainHandler form the package-private state used by the
 * download threads and UpdateHandler.
 */
package com.lanvilio.chinapay.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;

import javax.crypto.Cipher;

import com.lanvilio.chinapay.net.ServerRequest;
import com.lanvilio.chinapay.model.ParsedResponse;
import com.lanvilio.chinapay.model.XmlParser;

public final class AppUtil
{
    /**
     * Reads an int constant from a nested resource class by reflection. For example, prefix
     * "pkg.R", type "string" and name "cp_ok" load pkg.R$string and read its field cp_ok. Returns
     * -1 when any argument is null or the lookup throws.
     */
    public static int getConstantValue(String resourceClass, String type, String name)
    {
        int value = -1;
        if ((resourceClass != null) && (type != null) && (name != null)) {
            try{
                Class<?> cls = Class.forName(resourceClass + "$" + type);
                value = Integer.parseInt(cls.getField(name).get(cls.newInstance()).toString());
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return value;
    }
    
    /**
     * Only payment type 0 creates a request. Any other type returns null, so callers have to check
     * the result.
     */
    public static ServerRequest newPaymentRequest(String uri, String content){
        ServerRequest client = null;
        switch (ChinaPayConfig.paymentType) {
            case 0:
                client = new ServerRequest(uri, content);
                break;
            default:
                break;
        }
        return client;
    }
    
    /**
     * Encrypts the string's default-charset bytes with CipherUtil and Base64-encodes them. If
     * encryption throws, the trace is printed and the original bytes are what gets encoded.
     */
    private static String encryptAndEncode(String paramString, byte[] paramArrayOfByte)
    {
        byte[] arrayOfByte = paramString.getBytes();
        try{
            arrayOfByte = CipherUtil.encrypt(arrayOfByte, paramArrayOfByte);
        }catch(Exception e){
            e.printStackTrace();
        }
        return Base64Util.encode(arrayOfByte);
    }
    
    /**
     * Decodes the Base64 X.509 public key, encrypts data with RSA and PKCS#1 padding, and
     * Base64-encodes the result. Every CR and LF is then removed, so the field fits on one line
     * between the | separators of buildSignedMessage.
     */
    private static String rsaEncryptBase64(byte[] data, byte[] encodedKey)
    {
        byte[] encrypted = null;
        try{
            byte[] keyBytes = Base64Util.decode(encodedKey);
            X509EncodedKeySpec localX509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory localKeyFactory = KeyFactory.getInstance("RSA");
            PublicKey localPublicKey = localKeyFactory.generatePublic(localX509EncodedKeySpec);
            Cipher localCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            localCipher.init(Cipher.ENCRYPT_MODE, localPublicKey);
            encrypted = localCipher.doFinal(data);
        }catch(Exception e){
            e.printStackTrace();
        }
        String str = Base64Util.encode(encrypted);
        String result = "";
        for (int j = 0; j < str.length(); j++)
            if ((str.charAt(j) != '\r') && (str.charAt(j) != '\n'))
            	result = result + str.charAt(j);
        return result;
    }
    
    /**
     * Receives the result in returnResult and hosts the update dialog, the toasts and the install
     * intent. It is used directly, so it has to be set before any of those run.
     */
    public static Activity hostActivity;
    /**
     * Bytes of the 24-digit key made by buildSignedMessage. parseResponse decrypts type-1 replies
     * with it, so a reply has to be parsed before the next request replaces the key.
     */
    public static byte[] sessionKey = null;
    /**
     * setResourcePackage sets this to the package name plus ".R", and getConstantValue uses it to
     * find the exit dialog's button labels.
     */
    public static String resourceClassPrefix = "";
    /**
     * XML fragment of respCode and respDesc that returnResult hands to the host under the extra
     * "result".
     */
    public static String resultMessage = "";
    /**
     * While this is non-null, showInputDialog opens no further keyboard dialog.
     */
    public static Dialog currentDialog = null;
    public static boolean enabled = true;
    /**
     * Decoded by loadConfig and restoreConfig into the key used to encrypt and decrypt the cached
     * configuration.
     */
    public static String encodedKeyText = "aYJpfmV+ZX9ogmiIZXxleWV9ZYJlfmV8ZX5lgWV+ZX9ogWiDaIFpfmiGaXxpeWh6";
    
    /**
     * Time in milliseconds of the last click that isDoubleClick accepted.
     */
    private static long lastClickTime = 0L;
    /**
     * Folder the download threads write into. It is evaluated once, when the class loads.
     */
    static String downloadDir = Environment.getExternalStorageDirectory().getPath() + "/ChinaPay/download";
    static int totalBytes;
    static int downloadedBytes;
    static ProgressDialog progressDialog;
    /**
     * Bound to the main looper, so progress posted by the download threads is applied to
     * progressDialog on the UI thread.
     */
    static final Handler mainHandler = new UpdateHandler(Looper.getMainLooper());
    
    /**
     * Sets result code 1111 with resultMessage in the extra "result", then closes hostActivity.
     */
    public static void returnResult(){
    	Intent localIntent = new Intent();
        localIntent.putExtra("result", resultMessage);
        hostActivity.setResult(1111, localIntent);
        hostActivity.finish();
    }
    
    /**
     * Shows a non-cancelable exit prompt. The positive button, labeled through the resource
     * lookup, returns the 9902 result via CancelExitListener. The negative button only closes the
     * dialog.
     */
    public static void showExitConfirm(Activity paramActivity)
    {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramActivity);
        localBuilder.setTitle("提示");
        localBuilder.setCancelable(false);
        localBuilder.setMessage("确定要退出吗？");
        localBuilder.setPositiveButton(getConstantValue(resourceClassPrefix, "string", "cp_ok"), new CancelExitListener(paramActivity));
        localBuilder.setNegativeButton(getConstantValue(resourceClassPrefix, "string", "cp_cancel"), null);
        localBuilder.show();
    }
    
    /**
     * The single button finishes the given Activity without setting a result.
     */
    public static void showMessageDialog(Activity paramActivity, String paramString) {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramActivity);
        localBuilder.setTitle("提示");
        localBuilder.setCancelable(false);
        localBuilder.setMessage(paramString);
        localBuilder.setPositiveButton("确定", new FinishListener(paramActivity));
        localBuilder.show();
    }
    
    /**
     * Shows respMsg. On OK, ResultClickListener builds the host result from respCode and respDesc,
     * and uses respMsg when respDesc is empty.
     */
    public static void showResultDialog(Activity paramActivity, String respCode, String respMsg, String respDesc)
    {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramActivity);
        localBuilder.setTitle("提示");
        localBuilder.setCancelable(false);
        localBuilder.setMessage(respMsg);
        localBuilder.setPositiveButton("确定", new ResultClickListener(respCode, respDesc, respMsg, paramActivity));
        localBuilder.show();
    }
    
    /**
     * On first use (flag "isExist" not "true"), copies the asset chinapay_config.xml into the
     * preference "content" and sets the flag. It then decrypts the stored content with the
     * encodedKeyText key, parses it as type-4 XML and publishes the server address and public key.
     * If the version check fails or any step throws, the cache is cleared.
     */
    public static void loadConfig(Context paramContext){
        String str = getPreference(paramContext, "config", "isExist");
        if (!str.equals("true"))
            try{
            	InputStream localInputStream = paramContext.getResources().getAssets().open("chinapay_config.xml");
                DataInputStream localDataInputStream = new DataInputStream(localInputStream);
                byte[] arrayOfByte = new byte[localDataInputStream.available()];
                localDataInputStream.read(arrayOfByte);
                localDataInputStream.close();
                localInputStream.close();
                savePreference(paramContext, "config", "content", new String(arrayOfByte, "UTF-8"));
                savePreference(paramContext, "config", "isExist", "true");
            }catch(Exception e){
                e.printStackTrace();
            }
        try{
        	// Whichever path wrote the stored text, it is expected to be Base64 of encrypted XML.
        	byte[] content = Base64Util.decode(getPreference(paramContext, "config", "content"));
            byte[] key = Base64Util.decode(encodedKeyText);
            String configXml = new String(decryptBytes(content, key), "UTF-8");
            XmlParser xmlParser = new XmlParser();
            xmlParser.setType(4);
            xmlParser.parse(new StringReader(configXml));
            ParsedResponse result = xmlParser.getResponse();
            ChinaPayGlobals.serverUrl = result.getServerAddress();
            ChinaPayConfig.publicKey = result.getPublicKey();
            // A version such as "a-b-M" passes only when M equals ChinaPayConfig.merchantId. "a-b"
            // or "a-b-c-M" fails on the part count alone.
            String[] arrayOfString = ChinaPayConfig.configVersion.split("-");
            if ((arrayOfString.length != 3) || (!ChinaPayConfig.merchantId.equals(arrayOfString[2]))){
                clearPreference(paramContext, "config", "content");
                clearPreference(paramContext, "config", "isExist");
                // a stored config not made for this merchant is replaced once by the bundled asset
                if ("true".equals(str))
                    loadConfig(paramContext);
            }
        }catch(Exception e){
            e.printStackTrace();
            clearPreference(paramContext, "config", "content");
            clearPreference(paramContext, "config", "isExist");
            // a cached config that fails to load is reloaded once from the bundled asset
            if ("true".equals(str))
                loadConfig(paramContext);
        }
    }
    
    public static void setResourcePackage(String packageName)
    {
        resourceClassPrefix = packageName + ".R";
    }
    
    /**
     * Writes "" instead of removing the key, so a later getPreference reads the same value as for
     * a key never written.
     */
    private static void clearPreference(Context paramContext, String name, String key){
        SharedPreferences preference = paramContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (preference != null)
            preference.edit().putString(key, "").commit();
    }
    
    public static void savePreference(Context paramContext, String name, String key, String value)
    {
        SharedPreferences localSharedPreferences = paramContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (localSharedPreferences != null)
           localSharedPreferences.edit().putString(key, value).commit();
    }
    
    /**
     * Returns "" for a missing key. It returns null only if no preferences object is returned.
     */
    private static String getPreference(Context paramContext, String name, String key)
    {
        String str = null;
        SharedPreferences localSharedPreferences = paramContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (localSharedPreferences != null)
            str = localSharedPreferences.getString(key, "");
        return str;
    }
    
    /**
     * Treats the input as an amount in cents: "12345" becomes "123.45" and "5" becomes "0.05".
     * Null or empty input returns null, and non-numeric text throws NumberFormatException.
     */
    public static String formatAmount(String amount) {
    	String str = null;
        if ((amount != null) && (!amount.equals(""))) {
            DecimalFormat localDecimalFormat = new DecimalFormat("#0.00");
            str = localDecimalFormat.format(Double.parseDouble(amount) / 100.0D);
        }
        return str;
    }
    
    /**
     * Replaces the cached config with ChinaPayConfig.configData. The data is Base64-decoded,
     * trimmed, encrypted and encoded under the encodedKeyText key in the same form loadConfig
     * expects, then the flag is set and the config is reloaded. configData and configDigest are
     * nulled only after loadConfig has used the new content.
     */
    public static void restoreConfig(Context paramContext)
    {
        clearPreference(paramContext, "config", "content");
        byte[] arrayOfByte = Base64Util.decode(ChinaPayConfig.configData);
        savePreference(paramContext, "config", "content", encryptAndEncode(new String(arrayOfByte).trim(), Base64Util.decode(encodedKeyText)));
        savePreference(paramContext, "config", "isExist", "true");
        loadConfig(paramContext);
        ChinaPayConfig.configData = null;
        ChinaPayConfig.configDigest = null;
    }
    
    // true when called again within one second of the last accepted call
    public static boolean isDoubleClick()
    {
        boolean bool;
        long l1 = System.currentTimeMillis();
        long l2 = l1 - lastClickTime;
        // A zero or negative gap (same millisecond, or the clock moved back) counts as a new click
        // and moves the timestamp.
        if ((0L < l2) && (l2 < 1000L))
        {
            bool = true;
        }
        else
        {
            lastClickTime = l1;
            bool = false;
        }
        return bool;
    }
    
    /**
     * Returns null when decryption throws. Callers then fail while building the String and land in
     * their own catch block.
     */
    private static byte[] decryptBytes(byte[] data, byte[] key)
    {
        byte[] arrayOfByte = null;
        try{
            arrayOfByte = CipherUtil.decrypt(data, key);
        }catch(Exception e){
            e.printStackTrace();
        }
        return arrayOfByte;
    }
    
    /**
     * Makes a fresh 24-digit decimal session key and stores it in ChinaPayConfig.sessionKeyText
     * and sessionKey. It returns four |-separated fields: Base64 of the config version, the key
     * RSA-encrypted with the configured public key, the message encrypted with that key, and
     * Base64 of the UTF-8 message without line breaks. Each call replaces the key.
     */
    public static String buildSignedMessage(String paramString)
    {
        SecureRandom localRandom = new SecureRandom();
        StringBuffer localStringBuffer = new StringBuffer();
        for (int i = 0; i < 24; i++)
            localStringBuffer.append(Math.abs(localRandom.nextInt()) % 10);
        ChinaPayConfig.sessionKeyText = localStringBuffer.toString();
        sessionKey = ChinaPayConfig.sessionKeyText.getBytes();
        return Base64Util.encode(ChinaPayConfig.configVersion.getBytes()) + "|" + rsaEncryptBase64(sessionKey, ChinaPayConfig.publicKey.getBytes())
                + "|" + encryptAndEncode(paramString, sessionKey) + "|" + stripLineBreaks(Base64Util.encode(Utf8Util.encode(paramString)));
    }
    
    /**
     * Drops every CR and LF and keeps all other whitespace. For example, "ab\r\ncd" becomes
     * "abcd".
     */
    public static String stripLineBreaks(String paramString)
    {
        String result = "";
        for (int i = 0; i < paramString.length(); i++)
        {
            if ((paramString.charAt(i) == '\r') || (paramString.charAt(i) == '\n'))
                continue;
            result = result + paramString.charAt(i);
        }
        return result;
    }
    
    /**
     * Opens the keyboard dialog only when currentDialog is null, so a second call while one is
     * recorded does nothing.
     */
    public static void showInputDialog(Context paramContext, View paramView, int targetInputId, int maxLength, String title, int theme, int layoutResId)
    {
        if (currentDialog == null){
            currentDialog = new SecureKeyboardDialog(paramContext, theme, layoutResId, maxLength, paramView, targetInputId, title);
            currentDialog.setCanceledOnTouchOutside(false);
            currentDialog.show();
        }
    }
    
    /**
     * Expects exactly three |-separated fields, otherwise it returns false. For "0", field three
     * is Base64 plain text, stored with the signature from field two, and the call returns false.
     * For "1", field two is decrypted with the current sessionKey into responseXml; the call
     * returns true, or false if that throws. Any other leading field returns true.
     */
    public static boolean parseResponse(String paramString)
    {
        boolean bool = false;
        if (paramString != null){
            String[] arrayOfString = paramString.split("\\|");
            if (arrayOfString.length == 3)
                if (arrayOfString[0].equals("0"))
                    try{
                    	paramString = new String(Base64Util.decode(arrayOfString[2]), "UTF-8");
                        ChinaPayGlobals.plainText = paramString;
                        ChinaPayGlobals.signatureValue = arrayOfString[1];
                        ChinaPayConfig.responseXml = null;
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                else{
                    if (arrayOfString[0].equals("1"))
                        try{
                        	byte[] content = Base64Util.decode(arrayOfString[1]);
                            paramString = new String(decryptBytes(content, sessionKey), "UTF-8");
                            ChinaPayConfig.responseXml = paramString;
                        }catch(Exception e){
                            e.printStackTrace();
                            return bool;
                        }
                    bool = true;
            }
            
        }
        return bool;
    }
    
    /**
     * Turns a 14-character string of the form yyyyMMddHHmmss into yyyy-MM-dd HH:mm:ss. Any other
     * length is returned unchanged.
     */
    public static String formatDateTime(String dateTime) {
        if(dateTime.length()==14){
        	StringBuilder localStringBuilder = new StringBuilder();
            localStringBuilder.append(dateTime.substring(0, 4)).append("-");
            localStringBuilder.append(dateTime.substring(4, 6)).append("-");
            localStringBuilder.append(dateTime.substring(6, 8)).append(" ");
            localStringBuilder.append(dateTime.substring(8, 10)).append(":");
            localStringBuilder.append(dateTime.substring(10, 12)).append(":");
            localStringBuilder.append(dateTime.substring(12, 14));
            dateTime = localStringBuilder.toString();
        }
        return dateTime;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, high
     * nibble first, so byte 0x3A becomes "3a". Returns null if the digest throws.
     */
    public static String md5Hex(String paramString)
    {
        char[] hexDigits = "0123456789abcdef".toCharArray();
        String str = null;
        try{
        	MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
            localMessageDigest.update(paramString.getBytes());
            byte[] arrayOfByte = localMessageDigest.digest();
            char[] hex = new char[32];
            int i = 0;
            for (int j = 0; j < 16; j++){
                byte b = arrayOfByte[j];
                // The shift binds tighter than &, and the mask drops the sign bits that widening
                // the byte to int brings in.
                hex[i++] = hexDigits[(0xF & b >>> 4)];
                hex[i++] = hexDigits[(b & 0xF)];
            }
            str = new String(hex);
        }catch(Exception e){
            e.printStackTrace();
        }
        return str;
    }
    
    /**
     * Removes line breaks and trims, then swaps markup characters for entities. & is replaced
     * before the others, so the entities added later are not escaped a second time.
     */
    public static String escapeXml(String paramString)
    {
        return stripLineBreaks(paramString).trim().replace("\r", "&amp;").replace("\n", "&amp;").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }
    
    public static void showToast(Activity paramActivity, String paramString)
    {
        Toast.makeText(paramActivity, paramString, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Asks the user to update. OK starts the download for the given URL via DownloadClickListener,
     * and Exit returns the 9902 result via DismissCancelListener.
     */
    public static void showUpdateDialog(String paramString) {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(hostActivity);
        localBuilder.setMessage("您安装的银联通基金富插件版本过低，是否下载安装？");
        localBuilder.setTitle("提示");
        localBuilder.setPositiveButton("确定", new DownloadClickListener(paramString));
        localBuilder.setNegativeButton("退出", new DismissCancelListener());
        localBuilder.create().show();
    }
}
