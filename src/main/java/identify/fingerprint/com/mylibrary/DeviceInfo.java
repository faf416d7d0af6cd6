/*
 * Gathers hardware and system identifiers into one JSON string. Together with the browser's
 * fingerprint JSON, that string becomes the payload FingerprintEncoder encodes and DeviceBinder
 * uploads. collectDeviceInfo calls the individual getters and guards the IMEI reads with
 * hasPermission. It also keeps a random UUID in the same three stores used for the device ID,
 * restoring missing copies from the first one found. Several getters swallow their errors and
 * return "", so a failed probe leaves a blank field instead of throwing. The network and storage
 * checks at the end are used by ErastonAuth and DeviceStorage.
 */
package identify.fingerprint.com.mylibrary;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONObject;

public class DeviceInfo {

    //通过反射读取系统属性
    private static String getSystemProperty(ClassLoader classLoader, String key) {
        // Calls SystemProperties.get(String) through reflection, since it is not in the public
        // SDK; any failure, including a missing class, leaves "".
        String ret = "";
        try {
            if(classLoader == null){
                return ret;
            }
            @SuppressWarnings("rawtypes")
            Class systemProperties = classLoader.loadClass("android.os.SystemProperties");
            //Parameters Types
            @SuppressWarnings("unchecked")
            Method get = systemProperties.getMethod("get", new Class[]{String.class});
            get.setAccessible(true);
            //Parameters
            Object[] paramsObj = new Object[1];
            paramsObj[0] = key;
            // get is a static method, so invoke ignores the receiver argument.
            ret = (String) get.invoke(systemProperties, paramsObj);
        } catch(Exception e) {
        }
        return ret;
    }

    /**
     * Looks up getImei(int) on the runtime TelephonyManager class and asks for slot 0; if the
     * method is absent on this platform version or access is refused, "" is returned.
     */
    public static String getImeiReflect(Context context){
        String imei = "";
        TelephonyManager telephonyManager = null;
        String methodName = "getImei";
        try {
            telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            Method method = telephonyManager.getClass().getDeclaredMethod(methodName, int.class);
            imei = (String) method.invoke(telephonyManager, 0);
        } catch (Exception e) {
        }
        return imei;
    }


    /**
     * Unlike the reflective variant, exceptions here reach the caller; collectDeviceInfo calls
     * this only after hasPermission passes.
     */
    public static String getImei(Context context) {
        String imei = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            imei = telephonyManager.getDeviceId();
        }
        return imei;
    }

    public static String getWifiMac(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * Reads ANDROID_ID through Settings.System using the Secure key's name.
     */
    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Uses only the first line of /proc/cpuinfo and returns the text after its first colon and the
     * following whitespace. For example, "Processor\t: ARMv7 rev 1" gives "ARMv7 rev 1".
     */
    private static String getCpuName() {
        String path = "/proc/cpuinfo";
        String line = "";
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader reader = new BufferedReader(fileReader);
            line = reader.readLine();
            reader.close();
            // The split limit of 2 keeps any later colons inside the returned value.
            String[] array = line.split(":\\s+", 2);
            return array[1];
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Returns a fresh random UUID on every call; keeping it is left to collectDeviceInfo.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    //CPU序列码序列号或bootserialno
    public static String getBootSerialNo(Context context){
        // Reads the boot-time serial property; "" if reflection fails.
        return getSystemProperty(context.getClassLoader(), "ro.boot.serialno");
    }

    //时时系统中序列码获取类
    public static String getSerialNo(Context context){
        return getSystemProperty(context.getClassLoader(), "ro.serialno");
    }

    /**
     * Runs cat on the wlan0 sysfs address file and keeps the first line, trimmed; "" if the
     * command fails or prints nothing.
     */
    public static String getWlan0Mac(){
        String macSerial  = "";

        String line = "";
        try {
            Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader streamReader = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(streamReader);

            // line starts as "", so the loop runs at least once; it stops at the first non-null
            // line or at end of output.
            while(null != line) {
                line = input.readLine();
                if(line != null ){
                    macSerial = line.trim();// 去空格
                    break;
                }
            }
            process.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }

    /**
     * Builds {"client_type":"android","android":{...},"uuid":...,"browser":{...}}. webviewinfo is
     * parsed last, so if it is not valid JSON the exception is swallowed and the string is
     * returned without "browser"; an earlier failure likewise drops every field after it.
     */
    public static String collectDeviceInfo(Context context,String webviewinfo){
        // The UUID's database key is scoped by package and user name, like the shared-preference
        // and file names.
        String userKey = context.getPackageName() + ErastonAuth.userName + "uuid";
        JSONObject jsonObject = new JSONObject();
        JSONObject serverInfo = new JSONObject();
        try {
            jsonObject.put("client_type", "android");
            serverInfo.put("brand",Build.BRAND);
            serverInfo.put("fingerprint_joininfo",Build.FINGERPRINT);
            serverInfo.put("device_host",Build.HOST);
            serverInfo.put("device_id",Build.ID);
            serverInfo.put("model",Build.MODEL);
            serverInfo.put("manufacturer",Build.MANUFACTURER);
            serverInfo.put("product",Build.PRODUCT);
            serverInfo.put("radio",Build.getRadioVersion());
            // Without the runtime permission, both IMEI fields hold the literal string "null"
            // instead of being left out.
            if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)){
                serverInfo.put("imei_reflect",getImeiReflect(context));
                serverInfo.put("imei",getImei(context));
            } else {
                serverInfo.put("imei_reflect","null");
                serverInfo.put("imei","null");
            }
            serverInfo.put("cpu_name",getCpuName());
            serverInfo.put("android_id",getAndroidId(context));
            serverInfo.put("wifi_mac",getWifiMac(context));
            serverInfo.put("wifimac_linux",getWlan0Mac());
            serverInfo.put("bootserialNO",getBootSerialNo(context));
            serverInfo.put("serialNO",getSerialNo(context));
            serverInfo.put("serialNO_normal",Build.SERIAL);
            jsonObject.put("android", serverInfo);

            //UUID处理,全部存不存在初始化uuid
            if (DeviceStorage.loadSharedPref(context, "uuid")=="" && DeviceStorage.loadUserValue(context, userKey).equals("") && DeviceStorage.readFile(DeviceStorage.erastone360Dir + "abc").equals("")){
                //uuid不存在还是自动产生吧。
                String uuid = generateUuid();
                // A new UUID is made only when all three stores are empty, and it is then written
                // to each of them so later calls reuse it.
                jsonObject.put("uuid", uuid);
                DeviceStorage.writeFile(DeviceStorage.erastone360Dir, "abc", uuid );
                DeviceStorage.saveSharedPref(context, uuid, "uuid");//存进shared中
                UserInfo userinfo = new UserInfo();
                userinfo.setUserKey(userKey);
                userinfo.setUserValue(uuid);
                DeviceStorage.saveUserInfo(context, userinfo);//存进数据中
            } else {//让这份数据不为空吧
                // Otherwise the first non-empty copy, checked in the order shared preferences,
                // database, file, becomes the UUID and is copied into the empty stores, as
                // getDeviceId does for the device ID.
                String uuid = "";
                if(DeviceStorage.loadSharedPref(context, "uuid") != ""){
                    uuid = DeviceStorage.loadSharedPref(context, "uuid");
                    if(DeviceStorage.loadUserValue(context, userKey).equals("")){
                        UserInfo userinfo = new UserInfo();
                        userinfo.setUserKey(userKey);
                        userinfo.setUserValue(uuid);
                        DeviceStorage.saveUserInfo(context, userinfo);//存进数据中
                    }
                    if(DeviceStorage.readFile(DeviceStorage.erastone360Dir + "abc").equals("")){
                        DeviceStorage.writeFile(DeviceStorage.erastone360Dir, "abc", uuid);//存进ABC文件中。。
                    }
                } else if(!DeviceStorage.loadUserValue(context, userKey).equals("")){
                    uuid = DeviceStorage.loadUserValue(context, userKey);
                    if(DeviceStorage.loadSharedPref(context, "uuid") == ""){
                        DeviceStorage.saveSharedPref(context, uuid, "uuid");
                    }
                    if(DeviceStorage.readFile(DeviceStorage.erastone360Dir + "abc").equals("")){
                        DeviceStorage.writeFile(DeviceStorage.erastone360Dir, "abc", uuid);//存进ABC文件中。。
                    }
                } else if(!DeviceStorage.readFile(DeviceStorage.erastone360Dir + "abc").equals("")){
                    uuid = DeviceStorage.readFile(DeviceStorage.erastone360Dir + "abc");
                    if(DeviceStorage.loadSharedPref(context, "uuid") == ""){
                        DeviceStorage.saveSharedPref(context, uuid, "uuid");
                    }
                    if(DeviceStorage.loadUserValue(context, userKey).equals("")){
                        UserInfo userinfo = new UserInfo();
                        userinfo.setUserKey(userKey);
                        userinfo.setUserValue(uuid);
                        DeviceStorage.saveUserInfo(context, userinfo);//存进数据中
                    }
                }
                jsonObject.put("uuid", uuid);
            }

            JSONObject jsonbrowser = new JSONObject(webviewinfo);
            jsonObject.put("browser", jsonbrowser);
        } catch (Exception e) {
        }
        return jsonObject.toString();
    }


    /**
     * Below API 23, or when the app targets below 23, permissions are granted at install, so the
     * method returns true without checking; otherwise it returns the runtime grant state.
     */
    public static boolean hasPermission(Context context, String permission){
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || targetSdkVersion < Build.VERSION_CODES.M) {
            return true;
        }
        int status = ContextCompat.checkSelfPermission(context, permission);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    //判断网络是否连接
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isNetworkAvailable(Context context){
        // Requires an active network in the CONNECTED state; a Wi-Fi connection whose SSID equals
        // the string "CMCC" counts as unavailable.
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    final String wifiSSID = wifiManager.getConnectionInfo().getSSID();
                    if("CMCC".equals(wifiSSID)){
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    //判断外部存储是否可用。
    public static boolean isSdCardMounted(){
        // Storage counts as usable when it is mounted, or when the primary external storage is
        // built in (not removable) even if not reported as mounted.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)||!Environment.isExternalStorageRemovable()){
            return true;
        } else {
            return false;
        }
    }

}
