/*
 * Bridges JavaScript in the WebView to MainActivity's static fields. The setters store the
 * operation mode, a password spliced into the tail of the authentication command, a new password
 * and the text to write. saveStr and getDefStr keep that text in a file named "secret" in the
 * app's external files directory. The file reference is static and is set only by the constructor,
 * so getDefStr returns null until one instance exists.
 */
package com.ai.reader;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class JsInterface {
    Context mContext;
    static File mSecret;

    /**
     * Copied over the four-byte password slot before each new password, so bytes past a shorter
     * password don't keep the previous one.
     */
    static final byte[] voidPwd = new byte[] {0, 0, 0, 0};

    JsInterface(Context c) {
        mContext = c;
        mSecret = new File(mContext.getExternalFilesDir(""), "secret");
    }

    @JavascriptInterface
    public void setOper(int oper) {
        MainActivity.readerOp = oper;
    }

    @JavascriptInterface
    public void setPwd(String pwd) {
        // Targets the last four bytes of authCmd (indices 8 to 11 of its 12). "ab" fills 8 and 9
        // and leaves 10 and 11 as cleared. More than four characters makes arraycopy throw.
        System.arraycopy(voidPwd, 0, MainActivity.authCmd, MainActivity.authCmd.length - voidPwd.length, voidPwd.length);
        System.arraycopy(pwd.getBytes(StandardCharsets.UTF_8), 0, MainActivity.authCmd, MainActivity.authCmd.length - voidPwd.length, pwd.length());
    }

    @JavascriptInterface
    public void setNewPwd(String pwd) {
        System.arraycopy(voidPwd, 0, MainActivity.writePwd, 0, voidPwd.length);
        System.arraycopy(pwd.getBytes(StandardCharsets.UTF_8), 0, MainActivity.writePwd, 0, pwd.length());
    }

    @JavascriptInterface
    public void setStr(String s) {
        MainActivity.str = s;
    }

    /**
     * Updates the in-memory text first and then replaces the whole file, so a failed write is only
     * logged and the in-memory value still changes.
     */
    @JavascriptInterface
    public void saveStr(String s) {
        MainActivity.str = s;
        FileOutputStream outputStream=null;
        try {
            outputStream = new FileOutputStream(mSecret);
            outputStream.write(s.getBytes());
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } finally {
            try {
                if (outputStream!=null)
                    outputStream.close();
            }
            catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }
    }

    @JavascriptInterface
    public static String getDefStr() {
        if (mSecret == null)
            return null;

        // The buffer is sized from the file length. A missing file gives length 0, the open throws
        // and is logged, and str becomes "".
        int size = (int) mSecret.length();
        byte[] bytes = new byte[size];
        FileInputStream inputStream=null;

        try {
            inputStream = new FileInputStream(mSecret);
            inputStream.read(bytes);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } finally {
            try {
                if (inputStream!=null)
                    inputStream.close();
            }
            catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }

        MainActivity.str = new String(bytes);
        return MainActivity.str;
    }
}
