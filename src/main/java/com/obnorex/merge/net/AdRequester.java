/*
 * Posts an ActionRequest as JSON to baseUrl, reads the reply and applies it as ad config through
 * ActionResponse.parse and AdManager.updateConfig. For action 20000, a reply whose "code" is 200
 * is also saved through AdCache. A different code, a non-200/206 status or a thrown error switches
 * to local config instead: the cached reply if one exists, otherwise the bundled defaultSource.txt
 * asset. hasInitWithLocal limits that fallback to once per instance.
 */
package com.obnorex.merge.net;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.obnorex.merge.action.ActionRequest;
import com.obnorex.merge.action.ActionResponse;
import com.obnorex.merge.manager.AdManager;
import com.obnorex.merge.cache.AdCache;
import com.obnorex.merge.util.JsonUtil;
import com.obnorex.merge.util.LogInfo;
import com.obnorex.merge.util.SdkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class AdRequester {

    /**
     * Set once the local fallback has run; new AdRequester(true) presets it so the fallback never
     * runs.
     */
    private boolean hasInitWithLocal=false;

    /**
     * Public and static, so every requester posts to whatever value it holds when send is called.
     */
    public static String baseUrl = "https://ad-sdk.example";

    public AdRequester()
    {
    }

    public AdRequester(boolean flag)
    {
        hasInitWithLocal=flag;
        LogInfo.info("mHasInitWithLocal:" + hasInitWithLocal);
    }

    /**
     * The last saved reply takes priority; the asset is read only when that cache is empty.
     */
    private static void initWithLocal()
    {
        LogInfo.info("initWithLocal");
        String cache =AdCache.getDataSource(SdkInfo.getActivity());
        LogInfo.info("cache:" + cache);
        String defaultConfig=TextUtils.isEmpty(cache)? readAsset("defaultSource.txt"):cache;
        applyConfig(defaultConfig);
    }

    /**
     * readLine strips line ends, so every line after the first gets a "\n" prefix; lines "a" and
     * "b" become "a\nb" with no trailing newline. On an IOException, whatever was read so far is
     * returned.
     */
    private static String readAsset(String assetName)
    {
        AssetManager assetManager = SdkInfo.getActivity().getAssets();
        StringBuffer stringBuffer=new StringBuffer();
        InputStream assetStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            assetStream= assetManager.open(assetName);
            inputStreamReader = new InputStreamReader(assetStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            String line = bufferedReader.readLine();
            while (true) {
                stringBuffer.append(line);
                line = bufferedReader.readLine();
                if (line != null) {
                    line = "\n" + line;
                } else {
                    break;
                }
            }
            bufferedReader.close();
            inputStreamReader.close();
            assetStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (assetStream != null) {
                    assetStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return stringBuffer.toString();
    }

    /**
     * Skips empty text and replies that ActionResponse.parse turns into null.
     */
    private static boolean applyConfig(String config)
    {
        boolean isSuccess =true;
        if (!TextUtils.isEmpty(config))
        {
            ActionResponse response = ActionResponse.parse(config);
            if (response!= null)
            {
                AdManager.updateConfig(response);
            }
        }
        return isSuccess;
    }


    /**
     * Blocks the calling thread for up to 30 s to connect plus 30 s per read, and returns true
     * only after a 200 or 206 body has been read and applied.
     */
    public final boolean send(ActionRequest request){
        String sendStr=request.toJson();
        LogInfo.info("sendStr:" + sendStr);
        boolean isSuccess =false;
        HttpURLConnection httpURLConnection = null;
        ByteArrayOutputStream out = null;
        InputStream in = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(baseUrl).openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setRequestProperty("Content-type", "application/json;charset=UTF-8");
            //发送请求的参数信息
            if (sendStr != null) {
                OutputStream outputStream = httpURLConnection.getOutputStream();
                outputStream.write(sendStr.getBytes());
                outputStream.flush();
                outputStream.close();
            }
            int httpCode=httpURLConnection.getResponseCode();//获取响应码 响应码为200表示成功
            LogInfo.info("response code:" + httpCode);
            // 206 is accepted the same way as 200.
            if (httpCode==200||httpCode==206)
            {
                in= httpURLConnection.getInputStream();
                out=new ByteArrayOutputStream();
                int len=0;
                byte[] buf=new byte[1024*10];
                // Copies the body in 10 KB chunks until read returns -1.
                while ((len=in.read(buf))>0)
                {
                    out.write(buf, 0, len);
                }
                String msg= new String(out.toByteArray());
                LogInfo.info("receiveStr:" + msg);
                // Only action 20000 inspects the body's "code"; a 200 keeps the raw reply so that
                // initWithLocal can replay it later.
                if (request.getActionId()==20000&&!TextUtils.isEmpty(msg))
                {
                    JSONObject msgJson= JsonUtil.toObject(msg);
                    if (msgJson!=null)
                    {
                        if (msgJson.optInt("code") == 200) {
                            AdCache.saveDataSource(SdkInfo.getActivity(), msg);
                        } else if (!hasInitWithLocal) {
                            hasInitWithLocal = true;
                            initWithLocal();
                        }
                    }
                }
                // Runs for every accepted reply, so after a fallback the remote reply is applied
                // on top of the local config.
                applyConfig(msg);
                isSuccess=true;

                out.close();
                in.close();
            }else if (request.getActionId()==20000&&!hasInitWithLocal)
            {
                hasInitWithLocal=true;
                initWithLocal();
            }

        } catch (Throwable e) {
            e.printStackTrace();
            // Timeouts and other failures lead to the same one-time fallback for action 20000.
            if (request.getActionId()==20000&&!hasInitWithLocal)
            {
                hasInitWithLocal=true;
                initWithLocal();
            }
        }finally {
            // Disconnects on every path.
            if (httpURLConnection!=null)
            {
                httpURLConnection.disconnect();
            }
        }
        return isSuccess;
    }

}
