/*
 * Holds the app's endpoint addresses behind getters and builds encrypted request strings.
 * encrypt(String) picks a random entry from a comma-separated key list, makes a DES key from it,
 * appends a Taipei-time stamp to the input, encrypts the result and hex-encodes it. The chosen
 * index (keyNum) and the cipher (encryptCipher) are static, so getKeyNum and encrypt(byte[]) both
 * reflect the latest encrypt(String) call.
 */
package com.jallenia.util.security;

import android.util.Base64;
import android.util.Log;

import com.quanotra.util.PasswordDigest;

import java.io.Serializable;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class APISecurity implements Serializable {
    private static final long serialVersionUID = -3380599825966630131L;
    public static String INSECURE_BASEURL = "http://203.0.113.31/toread/API";
    public static String BASEURL = "http://203.0.113.31/toread/API";
    public static String NTCLAPPURL = "http://203.0.113.37/libraryapp/API/";
    public static String URL = "http://portal.library.example/MainPortalAdmin/mobile/findMaintain";
    public static String FINDMAINTAINLIST = "http://portal.library.example/MainPortalAdmin/mobile/findMaintainList";
    public static String RESOURCELIST = "http://search.library.example/ERS/cfc/resourcelist.cfm";
    public static String FINDACTIVITYLIST = "http://portal.library.example/MainPortalAdmin/mobile/findActivityList?";
    public static String FINDACTIVITY = "http://portal.library.example/MainPortalAdmin/mobile/findActivity";
    public static String FINDNEWBOOKLIST = "http://portal.library.example/MainPortalAdmin/mobile/findNewbookList";
    public static String OPENURL = "http://webpac.library.example/toread/opac/password_reset";
    /**
     * Milliseconds added to the clock before the stamp is formatted; encrypt parses it with
     * Integer.valueOf on every call, so it must hold a decimal integer.
     */
    private static String API_Waiting_Time = "0";
    private static String key = "ImNsYXJpZHksbmFuamluZyxuaiI=";
    /**
     * Index into the decoded key list chosen by the last encrypt(String) call; it stays 0 until
     * the first call.
     */
    private static int keyNum=0;
    public static void log(String str) {
        Log.d("data", str);
    }
    public static int getKeyNum(){ return keyNum;}

    /**
     * The text must encode to at least three bytes, or indexing bs[2] throws. Byte 0 is raised by
     * 3 and byte 2 lowered by 2, so "abc" (97,98,99) becomes 100,98,97. Base64.DEFAULT wraps lines
     * and ends the output with a newline.
     */
    public static String BASE64Encode(String text) {
        byte[] bs = text.getBytes();
        bs[0]=(byte) (bs[0]+3);
        bs[2]=(byte) (bs[2]-2);
        String encodedBytes = Base64.encodeToString(bs, Base64.DEFAULT);
        for(int i = 0 ; i <bs.length;i++)
            Log.d("bs","bs"+i+":"+bs[i]);
         return encodedBytes;
    }

    public static String getBaseUrl() {
        return BASEURL;
    }

    public static String getNtclAppUrl() {
        return NTCLAPPURL;
    }

    public static String getURL() {
        return URL;
    }

    public static String getFindMaintainList() {
        return FINDMAINTAINLIST;
    }

    public static String getResourcelist() {
        return RESOURCELIST;
    }

    public static String getFindActivityList() {
        return FINDACTIVITYLIST;
    }

    public static String getFindActivity() {
        return FINDACTIVITY;
    }

    public static String getFindNewbookList() {
        return FINDNEWBOOKLIST;
    }

    public static String getOpenUrl() {
        return OPENURL;
    }

    /**
     * Example: {10, -1} gives "0aff". The loop lifts -1 to 255, which prints as "ff", and 10 is
     * below 16, so it gets a leading zero.
     */
    public static String byteArr2HexStr(byte[] arrB) throws Exception {
        int iLen = arrB.length;
        // 每個byte用兩個字元才能表示，所以字串的長度是數組長度的兩倍
        StringBuffer sb = new StringBuffer(iLen * 2);
        for (int i = 0; i < iLen; i++) {
            int intTmp = arrB[i];
            // 把負數轉換為正數
            while (intTmp < 0) {
                intTmp = intTmp + 256;
            }
            // 小於0F的數需要在前面補0
            if (intTmp < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(intTmp, 16));
        }
        return sb.toString();
    }

    /**
     * Parses each character pair as base 16, so "0aff" yields {10, -1} because 255 narrows to -1.
     * The length must be even: with an odd length the last two-character slice runs past the end
     * and throws.
     */
    public static byte[] hexStr2ByteArr(String strIn) throws Exception {

        byte[] arrB = strIn.getBytes();
        int iLen = arrB.length;
        // 兩個字元表示一個位元組，所以字串的長度值除以2
        byte[] arrOut = new byte[iLen / 2];
        for (int i = 0; i < iLen; i = i + 2) {
            String strTmp = new String(arrB, i, 2);
            arrOut[i / 2] = (byte) Integer.parseInt(strTmp, 16);
        }
        return arrOut;
    }

    /**
     * Only encrypt(String) assigns this, so encrypt(byte[]) must come after at least one such
     * call.
     */
    private static Cipher encryptCipher;

    public static byte[] encrypt(byte[] arrB) throws Exception { return encryptCipher.doFinal(arrB); }

    /**
     * Each call draws a new key index, so read getKeyNum before the next call replaces it. The
     * plaintext is the input, then ",_datetime=", then a 14-digit yyyyMMddHHmmss stamp and
     * "temphh".
     */
    public static String encrypt(String strIn) throws Exception {
        if(key!=null) {
        String nset[]=PasswordDigest.BASE64Decode(key).split(",");  //解碼密鑰(key)的BASE64字串
        keyNum=new Random().nextInt(nset.length); //取得亂數
        Key WordKey = getKey(nset[keyNum].getBytes()); //產生key
        encryptCipher = Cipher.getInstance("DES");
        encryptCipher.init(Cipher.ENCRYPT_MODE, WordKey);
        String API_OffsetTime_Buffer;
        SimpleDateFormat date =new SimpleDateFormat("yyyyMMddHHmmss");
        date.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        // The stamp uses the Asia/Taipei zone whatever the device zone is.
        String dateStr = date.format(new Date(System.currentTimeMillis() + Integer.valueOf(API_Waiting_Time)));
        API_OffsetTime_Buffer= dateStr + "temphh";

        return byteArr2HexStr(encrypt((strIn + ",_datetime="+API_OffsetTime_Buffer).getBytes())); //回傳加密後的字串
    }else
            return null;
    }
    /**
     * DES takes 8 key bytes, so at most 8 bytes are copied and the rest are dropped. A shorter
     * entry is zero-padded: a 5-byte entry leaves bytes 5 to 7 as 0.
     */
    private static Key getKey(byte[] arrBTmp) throws Exception {
        byte[] arrB = new byte[8];
        for (int i = 0; i < arrBTmp.length && i < arrB.length; i++) {
            arrB[i] = arrBTmp[i];
        }
        return new SecretKeySpec(arrB, "DES");// 產生金鑰
    }
}
