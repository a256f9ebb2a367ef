/*
 * Talks to a score server over HTTP on a background thread, one request at a time, and
 * base64-encodes the outgoing query and decodes the reply. Callers get the single instance, call
 * doHTTPAction, doHTTPREquest or getHTTPImage to set the shared request fields and start a thread,
 * then poll ready. When ready turns true they read lastErrorCode, responseString or imageHTTP. The
 * run method picks its path from currentRequestType and reports the outcome through GameMain's
 * statusAfterWaitComplete.
 */
package com.mellato.core;

import com.mellato.GameMain;
import com.mellato.core.Wrappers.TrantorImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class OnlineScore implements Runnable{
    private static OnlineScore onlineScoreRef = null; //static reference to singleton
    private GameMain gameMainRef;
    // Get reference to global game parameters
    
    private char[] base64Chars;
    /**
     * Reverse lookup indexed by character code 0 to 127, holding each base64 character's 6-bit
     * value and -1 for any other code.
     */
    private byte[] base64Values;
    
    /**
     * Codes 0 to 5 are the digit the server sends after an 'E' in its reply, which run converts
     * straight into lastErrorCode.
     */
    public static final int ERROR_CANT_CONNECT_TO_SERVER = 0;
    public static final int ERROR_AUTH_WRONG_LOGIN = 1;
    public static final int ERROR_AUTH_WRONG_PASSWORD = 2;
    public static final int ERROR_AUTH_CANT_CREATE_ACCOUNT = 3;
    public static final int ERROR_AUTH_LOGIN_EXISTS = 4;
    public static final int ERROR_SCORE_CANT_INSERT_NEW_ROW = 5;
    //Local Errors
    public static final int ERROR_LOCAL_EMPTY_LOGIN = 6;
    /**
     * Codes 6 to 9 are set by run before any network call when the stored login or password fails
     * the local checks.
     */
    public static final int ERROR_LOCAL_EMPTY_PASSWORD = 7;
    public static final int ERROR_LOCAL_SHORT_LOGIN = 8;
    public static final int ERROR_LOCAL_SHORT_PASSWORD = 9;
    
    public static final int ERROR_NO_ERROR = -1;
    
    public static final int ACTION_NO_ACTION = -1;
    public static final int ACTION_LOGIN_USER = 0;
    public static final int ACTION_REGISTER_USER = 1;
    public static final int ACTION_GET_SCORES = 2;
    public static final int ACTION_UPLOAD_SCORES = 3;
    
    public static final String PASSWORD_STAR_STUB = "*******";
    public static final String DEFAULT_USER_PROFILE_NAME = "DEFAULTUSER";
    public static final String DEFAULT_USER_PROFILE_PASSWORD = "DEFAULTUSER_PASSWORD";
    
    public boolean isPreAutorized = false;
    public boolean isAutorized = false;
    /**
     * Starts as the placeholder profile, which run counts as an empty login, so score API requests
     * fail locally until a real login is stored.
     */
    public String userLogin = DEFAULT_USER_PROFILE_NAME;
    public String userPassword = DEFAULT_USER_PROFILE_PASSWORD;
    public String lastSuccessUserLogin = DEFAULT_USER_PROFILE_NAME;
    
    private static final String BASE_URL = "http://games.example/score/";
    
    public static final int REQUEST_TYPE_SCORE_API= 0;
    public static final int REQUEST_TYPE_FREE_REQUEST = 1;
    public static final int REQUEST_TYPE_GET_HTTP_IMAGE = 2;
    
    /**
     * Set by each request method before its thread starts and read on that thread by run and
     * getViaHttpConnection.
     */
    public int currentRequestType = REQUEST_TYPE_SCORE_API;
    
    /**
     * False from the start of each request until run has written all result fields, so a poller
     * reads results only after it turns true.
     */
    public boolean ready;
    private String requestURL;
    public int lastErrorCode;
    public int lastActionId;
    public int lastActionParamId;
    public String responseString;
    public TrantorImage imageHTTP;
    
    /**
     * Fills the alphabet A-Z, a-z, 0-9, '+', '/' in value order, then inverts it into
     * base64Values.
     */
    private OnlineScore(){
        gameMainRef = GameMain.getInstance();
        base64Chars = new char[64];
        int i=0;
        for (char c='A'; c<='Z'; c++) base64Chars[i++] = c;
        for (char c='a'; c<='z'; c++) base64Chars[i++] = c;
        for (char c='0'; c<='9'; c++) base64Chars[i++] = c;
        base64Chars[i++] = '+';
        base64Chars[i++] = '/';

        base64Values = new byte[128];
        for (i=0; i<base64Values.length; i++) base64Values[i] = -1;
        for (i=0; i<64; i++) base64Values[base64Chars[i]] = (byte)i;
    }
    
    /**
     * Lazily creates the one instance; after killInstance the next call builds a fresh one with
     * the placeholder login again.
     */
    public static OnlineScore getInstance(){
        if( onlineScoreRef == null){
            onlineScoreRef = new OnlineScore();
        }
        return onlineScoreRef;
    }
    
    public static void killInstance()
    {
        onlineScoreRef = null;
    }
    
    /**
     * Builds "a=<action>&uid=<login>&pwd=<password>&" plus the extra query, base64-encodes it all
     * and appends it to the base URL; ACTION_NO_ACTION starts nothing and leaves ready unchanged.
     */
    public void doHTTPAction(int actionId, int actionParamId, String requestString){
        currentRequestType = REQUEST_TYPE_SCORE_API;
        if(actionId!= ACTION_NO_ACTION){
            lastActionId = actionId;
            lastActionParamId = actionParamId;
            
            //Please change format string if you change something on server. !!!!!
            String requestCommand;
            
            /////////////base64encode
            requestCommand = "a=" + actionId + "&uid="+ userLogin + "&pwd=" + userPassword + "&" + requestString;
            responseString = "";
            
            requestURL = BASE_URL + base64encode(requestCommand);
            
            Thread myThread = new Thread(this);
            // Cleared before start so the poller cannot see the previous request's true value.
            ready = false;
            myThread.start();
        }
    }
    
    public void doHTTPREquest(String requestURLString){
        currentRequestType = REQUEST_TYPE_FREE_REQUEST;
        requestURL = requestURLString;
        responseString = "";
            
        Thread myThread = new Thread(this);
        ready = false;
        myThread.start();
    }
    
    public void getHTTPImage(String imageURL){
        // Cleared first so a failed fetch leaves null rather than the previous image.
        imageHTTP = null;
        currentRequestType = REQUEST_TYPE_GET_HTTP_IMAGE;
        requestURL = imageURL;

        Thread myThread = new Thread(this);
        ready = false;
        myThread.start();
    }
    
    public void run(){

        lastErrorCode = ERROR_NO_ERROR;
        
        if (currentRequestType == REQUEST_TYPE_SCORE_API){

            // Checks run in a fixed order and stop at the first failure: login "bob" with password
            // "secret1" gives ERROR_LOCAL_SHORT_LOGIN, and login "DEFAULTUSER" gives
            // ERROR_LOCAL_EMPTY_LOGIN.
            if (userLogin == null || userLogin.length() == 0 || userLogin.equals(DEFAULT_USER_PROFILE_NAME)){
                lastErrorCode = OnlineScore.ERROR_LOCAL_EMPTY_LOGIN;
            }else if (userPassword == null || userPassword.length() == 0 || userPassword.equals(DEFAULT_USER_PROFILE_PASSWORD)){
                lastErrorCode = OnlineScore.ERROR_LOCAL_EMPTY_PASSWORD;
            }else if (userLogin.length() < 4){
                lastErrorCode = OnlineScore.ERROR_LOCAL_SHORT_LOGIN;
            }else if (userPassword.length() < 4){
                lastErrorCode = OnlineScore.ERROR_LOCAL_SHORT_PASSWORD;
            }else{

                //Get and Devode Base64 String, and Parse Responce
                responseString = getViaHttpConnection(requestURL);

                ///////////////////
                //Devode Base64 String, and Parse Responce
                responseString = base64decode(responseString);
                
                // A failed fetch or an undecodable reply both end up as the empty string here.
                if (responseString.length() > 0){
                    
                    if (responseString.charAt(0) == 'O' && responseString.charAt(1) == 'K'){
                        // response received
                        gameMainRef.statusAfterWaitComplete = GameMain.WAIT_4A_SUCCESS;
                        //Success
                    }else if (responseString.charAt(0) == 'E'){
                        // Subtracting the code of '0' turns the digit into its number, so a reply
                        // "E4" gives 4, ERROR_AUTH_LOGIN_EXISTS.
                        lastErrorCode = responseString.charAt(1) - 48;
                    }else{
                        lastErrorCode = OnlineScore.ERROR_CANT_CONNECT_TO_SERVER;
                    }
                }else{
                    lastErrorCode = OnlineScore.ERROR_CANT_CONNECT_TO_SERVER;
                }
            }
        }else if (currentRequestType == REQUEST_TYPE_FREE_REQUEST){
            responseString = getViaHttpConnection(requestURL);

            if (responseString.length() > 0){
                gameMainRef.statusAfterWaitComplete = GameMain.WAIT_4A_SUCCESS;
            }else{
                lastErrorCode = OnlineScore.ERROR_CANT_CONNECT_TO_SERVER;
            }
        }else if (currentRequestType == REQUEST_TYPE_GET_HTTP_IMAGE){
            // The helper returns "OK" once an image is built; if image decoding fails the raw
            // bytes as text still count as success when non-empty.
            responseString = getViaHttpConnection(requestURL);

            if (responseString.length() > 0){
                gameMainRef.statusAfterWaitComplete = GameMain.WAIT_4A_SUCCESS;
            }else{
                lastErrorCode = OnlineScore.ERROR_CANT_CONNECT_TO_SERVER;
            }
        }
        
        //on complete
        if (lastErrorCode != OnlineScore.ERROR_NO_ERROR){
            //error occur 
            gameMainRef.statusAfterWaitComplete = GameMain.WAIT_4A_FAILED;
        }

        // Set last so every result field is in place before the poller sees it.
        ready = true;
        
    }
    
    /**
     * Reads the whole response into memory and returns it as text, or "OK" for a decoded image;
     * any failure yields "" and ERROR_CANT_CONNECT_TO_SERVER.
     */
    private String getViaHttpConnection(String url) {

        String response="";
        InputStream is = null;
        try {
            URL aURL = new URL(url);

            URLConnection conn = aURL.openConnection();
            conn.connect();
            is = new BufferedInputStream(conn.getInputStream());
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte [] myByteChunk = new byte[4096];
            int n;
            // Loops until read reports end of stream (-1) or returns 0.
            while ((n = is.read(myByteChunk)) > 0){
            	baos.write(myByteChunk, 0, n);
            }
            byte[] bytes = null;
			bytes = baos.toByteArray();
			baos.close();
            
            if (currentRequestType == REQUEST_TYPE_GET_HTTP_IMAGE && bytes != null){
                try{
                    imageHTTP = TrantorImage.createImage(bytes, 0, bytes.length);
                    // Small images are doubled: with a 480-pixel screen, a 200-pixel-wide image is
                    // under 240 and becomes 400 wide.
                    if(imageHTTP.getWidth()  <  gameMainRef.deviceScreenWidth/2){
                        imageHTTP.scaleImage(2.0F,2.0F);
                    }
                    return "OK";
                }catch(Exception exImage){
                    // Clearing bytes makes the method return "" for a body that was meant as an
                    // image but failed to decode.
                    bytes = null;
                    imageHTTP = null;
                }
            }
            
            if (bytes != null && bytes.length > 0){
                // Bytes become text with the platform's default charset.
                response = new String(bytes);
            }
            
		} catch (Exception e) {
			response="";
                        lastErrorCode = OnlineScore.ERROR_CANT_CONNECT_TO_SERVER;
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {
			}
		}
		
		return response;
    }
    
     /**
      * Encodes only the low 8 bits of each char, three input chars to four output chars, and
      * returns "" if anything throws.
      */
     public String base64encode(String stringTocode){
        String outString = "";
        try{
        char[] in = stringTocode.toCharArray();
        int iLen = in.length;
        // For "ab": iLen 2, oDataLen (8+2)/3 = 3, oLen 4, so the fourth output char becomes '='.
        int oDataLen = (iLen*4+2)/3;       // output length without padding
        int oLen = ((iLen+2)/3)*4;         // output length including padding
        char[] out = new char[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++] & 0xff;
            int i1 = ip < iLen ? in[ip++] & 0xff : 0;
            int i2 = ip < iLen ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;
            out[op++] = base64Chars[o0];
            out[op++] = base64Chars[o1];
            // Output positions past oDataLen hold '=' padding instead of bits taken from the
            // missing zero input.
            out[op] = op < oDataLen ? base64Chars[o2] : '=';
            op++;
            out[op] = op < oDataLen ? base64Chars[o3] : '=';
            op++;
        }
        for(int i=0;i<out.length;i++){
            outString += String.valueOf(out[i]);
        }
        }catch(Exception exc){
        }
        return outString;
    }
    
    
    /**
     * Strips surrounding whitespace and trailing '=' padding, then turns each group of four
     * characters into up to three bytes; any exception gives "".
     */
    public String base64decode(String stringToDecode){
        String outString = "";
        try{
        char[] in = stringToDecode.trim().toCharArray();
        
        int iLen = in.length;
        while (iLen > 0 && in[iLen-1] == '=') iLen--;
        // For "YWI=": padding leaves iLen 3, so oLen = 9/4 = 2 bytes.
        int oLen = (iLen*3) / 4;
        byte[] out = new byte[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++];
            int i1 = in[ip++];
            // A short final group is filled with 'A', whose value is 0, so it adds no bits.
            int i2 = ip < iLen ? in[ip++] : 'A';
            int i3 = ip < iLen ? in[ip++] : 'A';
            int b0 = base64Values[i0];
            int b1 = base64Values[i1];
            int b2 = base64Values[i2];
            int b3 = base64Values[i3];
            int o0 = ( b0 <<2) | (b1>>>4);
            int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
            int o2 = ((b2 & 3)<<6) | b3;
            out[op++] = (byte)o0;
            // oLen limits the last group to the bytes its characters really carry.
            if (op<oLen) out[op++] = (byte)o1;
            if (op<oLen) out[op++] = (byte)o2;
        }

        // An input that leaves one lone character, or holds a code above 127, throws before this
        // line and the method returns "".
        outString = new String(out);
        
        }catch(Exception exc){
        }
        return outString;
    }
     
     
      
}
