/*
 * Keeps small string values for the current package and user in three separate places: private
 * shared preferences, a FinalDb table of UserInfo key/value rows, and files under per-user
 * directories on external storage. DeviceBinder and DeviceInfo write each value to all three and
 * read them back in a fixed order, so one surviving copy can restore the others. Every name and
 * path mixes in the package name and ErastonAuth.userName. Readers return "" for an absent value.
 */
package identify.fingerprint.com.mylibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.http.util.EncodingUtils;

/**
 * 文件存储数据和获取数据
 *
 */
public class DeviceStorage {
    /**
     * Root of every file path, fixed at class load from the primary external storage directory.
     */
    public static String storageRoot = Environment.getExternalStorageDirectory() + File.separator; // 存储根目录
    /**
     * Evaluated at class load and dereferences ErastonAuth.context, so ErastonAuth.init must run
     * before this class is first used; DeviceBinder's constructor recomputes both paths once the
     * user name is set.
     */
    public static String erastone360Dir = userDir("erastone360");//指纹存放路径
    public static String baidukejiDir = userDir("baidukeji");//指纹存放路径

    /**
     * Prefix used for both the preference file name and the key inside it.
     */
    public static String uuidKey = "ERASTONEONLYUUID"; //sharedpref名称前缀
    public static String deviceIdKey = "ERASTONEONLYDEVICEID"; //sharedpref名称前缀
    public static String uuidTable = "erastoneuuidtable";
    public static String deviceTable = "erastonedevicetable";
    public static String fingerUuidKey = "fingeruuid";
    public static String fingerDeviceKey = "fingerdevice";

    //当前用户的指纹存放路径
    public static String userDir(String name){
        // Ends with a separator, so callers append a bare file name such as "def" or "abc".
        return storageRoot + name + File.separator + "qihu" + File.separator + "device" + File.separator + ErastonAuth.context.getPackageName() + ErastonAuth.userName + File.separator;
    }

    //保存值到本地shared
    public static void saveSharedPref(Context context, String value, String type){
        //存在默认文件名
        String filename = null;
        // Only "uuid" and "deviceID" map to a name; the same string serves as both the preference
        // file name and the key.
        if(type.equals("uuid")){
            filename = uuidKey + context.getPackageName() + ErastonAuth.userName;
        } else if(type.equals("deviceID")){
            filename = deviceIdKey + context.getPackageName() + ErastonAuth.userName;
        }
        SharedPreferences sp = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        // commit() blocks until the write is stored; its boolean result is not checked.
        sp.edit().putString(filename, value).commit();
    }

    //获取键值对从本地shared
    public static String loadSharedPref(Context context, String type){
        String filename = null;
        if(type.equals("uuid")){
            filename = uuidKey + context.getPackageName() + ErastonAuth.userName;
        } else if(type.equals("deviceID")){
            filename = deviceIdKey + context.getPackageName() + ErastonAuth.userName;
        }
        SharedPreferences sp = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return sp.getString(filename, "");
    }

    //保存字符对（userkey，userinfo）到数据库
    public static void saveUserInfo(Context context, UserInfo userInfo){
        // Works as an upsert: an existing row with the same key is deleted before saving, so each
        // key keeps one row; single quotes in the key are doubled to keep the WHERE literal
        // intact.
        FinalDb fdb = FinalDb.create(context, false);
        String userValue = loadUserValue(context, userInfo.getUserKey());
        if(userValue != ""){
            fdb.deleteByWhere(userInfo.getClass(), "userKey='"+userInfo.getUserKey().replace("'", "''")+"'");
        }
        fdb.save(userInfo);
    }

    //获取字符对userkey对应的userinfo
    public static String loadUserValue(Context context, String userKey){
        FinalDb fdb = FinalDb.create(context, false);
        // Loads every row and scans for the first key that matches; "" when none does.
        List<UserInfo> lstUser = fdb.findAll(UserInfo.class);
        String userValue = "";
        for(UserInfo item : lstUser){
            if(item.getUserKey().equals(userKey)){
                userValue = item.getUserValue();
                break;
            }
        }
        return userValue;
    }

    //读取文件
    public static String readFile(String path) {
        // Unusable storage returns "", the same as a missing file, so callers cannot tell the two
        // cases apart.
        if(!DeviceInfo.isSdCardMounted()){
            return "";
        } else {
            FileInputStream in = null;
            String res = "";
            try {
                File file = new File(path);
                if(file.exists() && file.isFile()){
                    in = new FileInputStream(path);
                    // The buffer is sized from available() and filled by one read, so it suits
                    // small files.
                    int length = in.available();
                    byte[] buffer = new byte[length];
                    in.read(buffer);
                    // Decoded as UTF-8, the charset writeFile uses.
                    res = EncodingUtils.getString(buffer, "UTF-8");
                } else {
                    return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(in != null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return res;
        }
    }

    //写入文件
    public static void writeFile(String dir, String fileName, String value) {
        // Creates the directory tree and the file if needed, then overwrites the whole file with
        // value in UTF-8; errors are printed and swallowed.
        FileOutputStream out = null;
        OutputStreamWriter writer = null;

        try {
            File file = new File(dir);
            if(! file.exists()){
                file.mkdirs();
            }
            file = new File(dir + fileName);
            if(! file.exists()){
                file.createNewFile();
            }
            out = new FileOutputStream(file);
            writer= new OutputStreamWriter(out,"UTF-8");
            writer.write(value);
            writer.flush();
            writer.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream when writing failed before writer.close(); after a successful
            // close, closing again has no further effect.
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
