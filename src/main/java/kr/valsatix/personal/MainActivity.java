/*
 * Hosts a full-screen WebView that loads a bundled page and exposes a "Native" JavaScript bridge,
 * and runs rate-limited, cached HTTPS calls to the Open API on a four-thread executor. Requests
 * carry a generation number taken from cancelGeneration; cancelAllRequests bumps that counter and
 * disconnects every connection registered in activeConnections, so in-flight calls stop with
 * InterruptedException. Save flows stash their payload in the pending fields before another
 * activity starts, and onActivityResult hands that payload to a FileWriteTask. API responses are
 * cached under the cache directory, and records are stored under the files directory, both as
 * SHA-256-named JSON files.
 */
package kr.valsatix.personal;

import app.bridge.FileWriteTask;
import app.bridge.InsetsListener;
import app.bridge.JsBridge;
import app.bridge.NavigationGuard;
import app.bridge.StopBackendTask;
import app.bridge.UiActionTask;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class MainActivity extends Activity {
    public static final int NO_FLAGS=0;
    public WebView webView;
    public final java.util.concurrent.ExecutorService executor=java.util.concurrent.Executors.newFixedThreadPool(4);
    public final java.util.concurrent.atomic.AtomicInteger cancelGeneration=new java.util.concurrent.atomic.AtomicInteger();
    /**
     * The set is synchronized for add and remove, but iterating it still needs its own monitor,
     * which cancelAllRequests takes.
     */
    public final java.util.Set<javax.net.ssl.HttpsURLConnection> activeConnections=java.util.Collections.synchronizedSet(new java.util.HashSet<javax.net.ssl.HttpsURLConnection>());
    /**
     * Whitelist checked by requestApi before any URL is built, so only these paths can be appended
     * to the base URL.
     */
    public final java.util.HashSet<String> allowedEndpoints=new java.util.HashSet<String>(java.util.Arrays.asList(
        "id","ranking/overall","character/basic","character/stat","character/item-equipment","character/cashitem-equipment",
        "character/beauty-equipment","character/hexamatrix","character/symbol-equipment","user/union","user/union-champion",
        "user/union-raider","user/union-artifact","character/set-effect","character/hyper-stat","character/ability",
        "character/hexamatrix-stat","character/other-stat","character/pet-equipment","character/skill",
        "character/android-equipment","character/propensity"));
    /**
     * Earliest System.nanoTime at which the next request may start; it is read and written only
     * while holding the activity's monitor in requestApi.
     */
    public long nextRequestTime=0;
    /**
     * Filled before a result-returning activity starts and consumed once by onActivityResult.
     */
    public String pendingRecordName=""; public byte[] pendingData=null; public File pendingFile=null; public volatile boolean needsCleanup=false;
    public final Object lock=new Object();
    public volatile boolean destroyed=false;
    @Override public final void onCreate(Bundle state){
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.rgb(16,18,30));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        FrameLayout root=new FrameLayout(this); root.setBackgroundColor(Color.rgb(16,18,30));
        root.setOnApplyWindowInsetsListener(new InsetsListener());
        webView=new WebView(this);
        webView.setBackgroundColor(Color.rgb(16,18,30));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setTextZoom(100);
        webView.setWebViewClient(new NavigationGuard());
        webView.addJavascriptInterface(new JsBridge(this),"Native");
        root.addView(webView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        webView.loadUrl("file:///android_asset/index.html");
    }
    /**
     * Exits when the page has no goBack function, or when goBack returns a falsy value, meaning
     * the page had nothing left to pop.
     */
    @Override public final void onBackPressed(){webView.evaluateJavascript("if(window.goBack?!window.goBack():true)Native.exitApp()",null);}
    @Override public final void onStart(){super.onStart();executor.execute(new UiActionTask(6,this));}
    @Override public final void onPause(){if(webView!=null)webView.evaluateJavascript("window.flushSearchState&&window.flushSearchState()",null);super.onPause();}
    @Override public final void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Any other request code leaves the pending fields untouched.
        if(requestCode!=101&&requestCode!=102&&requestCode!=103)return;
        File tempFile=pendingFile;byte[] fileData=pendingData;String recordName=pendingRecordName;
        // Cleared before the write is queued, so a later save cannot reuse the old payload.
        pendingFile=null;pendingData=null;pendingRecordName="";
        if(resultCode==Activity.RESULT_OK&&data!=null)executor.execute(new FileWriteTask(this,data.getData(),requestCode,tempFile,fileData,recordName));
        else if(tempFile!=null)tempFile.delete();
    }
    @Override public final void onDestroy() {
        // Cancel first so worker threads blocked on the network stop before shutdownNow interrupts
        // them.
        destroyed = true;
        cancelAllRequests();
        if(needsCleanup){Thread c=new Thread(new StopBackendTask());c.setDaemon(true);c.start();}
        executor.shutdownNow();
        // The bridge is detached before destroy so page scripts can no longer reach this activity.
        if(webView!=null){webView.removeJavascriptInterface("Native");webView.destroy();}
        super.onDestroy();
    }
    public final void cancelAllRequests(){
        // Every caller holding the old generation now sees a mismatch at its next check and
        // throws.
        cancelGeneration.incrementAndGet();
        synchronized(activeConnections){for(java.net.HttpURLConnection c:activeConnections)c.disconnect();activeConnections.clear();}
    }
    public final String getApiKey(){return getPreferences(MODE_PRIVATE).getString("api_key","").trim();}
    /**
     * Any stored value other than "fast" reads as "normal".
     */
    public final String getSpeedMode(){return "fast".equals(getPreferences(MODE_PRIVATE).getString("speed_mode","normal"))?"fast":"normal";}
    public static JSONObject requestApi(MainActivity activity,String endpoint,JSONObject query,int generation,boolean force)throws Exception{
        // Query keys are sorted so the same parameters in any insertion order produce the same URL
        // and therefore the same cache file.
        if(!activity.allowedEndpoints.contains(endpoint))throw new IOException("허용되지 않은 API");StringBuilder url=new StringBuilder(System.getProperty("nexon.api.base","https://open.api.nexon.com/maplestory/v1/")).append(endpoint).append("?");java.util.ArrayList<String> keys=new java.util.ArrayList<String>();java.util.Iterator<String> it=query.keys();while(it.hasNext())keys.add(it.next());java.util.Collections.sort(keys);for(String k:keys)url.append(URLEncoder.encode(k,"UTF-8")).append("=").append(URLEncoder.encode(query.optString(k),"UTF-8")).append("&");
        String key=activity.getApiKey();if(key.isEmpty())throw new IOException("NEXON Open API 키가 없습니다. 설정에서 본인의 키를 입력해 주세요.");
        // The API key is part of the hashed string, so users with different keys never share
        // cached responses.
        String cacheKey=key+"|"+url;byte[] hashed=MessageDigest.getInstance("SHA-256").digest(cacheKey.getBytes(StandardCharsets.UTF_8));StringBuilder hex=new StringBuilder();for(byte b:hashed)hex.append(String.format("%02x",b));
        File cacheDir=new File(activity.getCacheDir(),"api");cacheDir.mkdirs();File cache=new File(cacheDir,hex+".json");
        // date를 지정한 조회 응답은 장기 보관하고, 그 외 응답은 짧게 보관합니다.
        long ttl=query.has("date")?29L*24L*60L*60L*1000L:5L*60L*1000L;
        // A cache file that fails to parse is deleted, and the call falls through to the network.
        if(!force&&cache.isFile()&&System.currentTimeMillis()-cache.lastModified()<ttl){try{return new JSONObject(readStream(new FileInputStream(cache)));}catch(Exception ignored){cache.delete();}}
        // Sleeping while holding the monitor serialises all callers: each waits for the reserved
        // slot, then books the next one 2.5 ms (fast) or 200 ms (normal) ahead. The generation is
        // checked both inside the wait and after it, so a cancel during the sleep aborts before a
        // slot is booked.
        for(int attempt=0;;attempt++){if(attempt>=4)throw new IOException("조회 실패");synchronized(activity){long interval="fast".equals(activity.getSpeedMode())?2_500_000L:200_000_000L;while(true){long remaining=activity.nextRequestTime-System.nanoTime();if(remaining<=0)break;if(activity.cancelGeneration.get()!=generation)throw new InterruptedException("중지됨");TimeUnit.NANOSECONDS.sleep(remaining);}if(activity.cancelGeneration.get()!=generation)throw new InterruptedException("중지됨");activity.nextRequestTime=System.nanoTime()+interval;}
        // For 429 or 5xx responses, attempts 0–2 back off 1.5 s, 3 s and 4.5 s and retry; attempt
        // 3 falls through to the error mapping. The "AUTH:" and "LIMIT:" prefixes mark auth and
        // quota failures. A failed cache write still returns the parsed body, and finally
        // unregisters and disconnects even on continue.
        HttpsURLConnection c=(HttpsURLConnection)new URL(url.toString()).openConnection();activity.activeConnections.add(c);try{c.setConnectTimeout(15000);c.setReadTimeout(20000);c.setInstanceFollowRedirects(false);c.setRequestProperty("x-nxopen-api-key",key);c.setRequestProperty("User-Agent","ValsaTixAndroid/1.1.0");int code=c.getResponseCode();String body=readStream(code>=400?c.getErrorStream():c.getInputStream());if(activity.cancelGeneration.get()!=generation)throw new InterruptedException("중지됨");if((code==429||code>=500)&&attempt<3){Thread.sleep(1500L*(attempt+1));continue;}if(code!=200){JSONObject err=new JSONObject(body).optJSONObject("error");String name=err==null?"":err.optString("name");if(code==401||code==403||name.equals("OPENAPI00005")||name.equals("OPENAPI00002"))throw new IOException("AUTH: API 키 인증에 실패했습니다. 설정에서 키를 확인해주세요.");if(code==429)throw new IOException("LIMIT: API 호출 한도를 초과했습니다. 잠시 후 다시 검색해주세요.");throw new IOException("API "+code+" "+name+": "+(err==null?"조회할 수 없습니다":err.optString("message")));}JSONObject parsed=new JSONObject(body);try{writeFileAtomically(cache,body);}catch(IOException ignored){}return parsed;}finally{activity.activeConnections.remove(c);c.disconnect();}}}
    /**
     * The thread id in the temp name keeps concurrent writers to the same target apart; the data
     * is synced before the atomic rename, and the final delete only matters when the move failed.
     */
    public static void writeFileAtomically(File target,String value)throws IOException{File temp=new File(target.getParentFile(),target.getName()+"."+Thread.currentThread().getId()+".tmp");try{try(java.io.FileOutputStream out=new java.io.FileOutputStream(temp)){out.write(value.getBytes(StandardCharsets.UTF_8));out.getFD().sync();}java.nio.file.Files.move(temp.toPath(),target.toPath(),java.nio.file.StandardCopyOption.REPLACE_EXISTING,java.nio.file.StandardCopyOption.ATOMIC_MOVE);}finally{temp.delete();}}
    /**
     * A null stream, such as a missing error stream, yields "{}" so callers still parse an empty
     * object. The 8 MiB cap is checked after each chunk, so up to one extra 8 KiB buffer may be
     * read before it throws.
     */
    public static String readStream(InputStream in)throws IOException{if(in==null)return"{}";try(InputStream input=in;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[8192];int r;while((r=input.read(b))!=-1){out.write(b,0,r);if(out.size()>8*1024*1024)throw new IOException("응답 용량 초과");}return out.toString("UTF-8");}}
    /**
     * Names of 1 to 150 characters are hashed to 64 hex characters, so any text becomes a flat
     * file name inside records.
     */
    public final File getRecordFile(String name)throws IOException,java.security.NoSuchAlgorithmException{if(name==null||name.isEmpty()||name.length()>150)throw new IOException("잘못된 기록 이름");File dir=new File(getFilesDir(),"records");if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException("저장 폴더 생성 실패");byte[] d=MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));StringBuilder h=new StringBuilder();for(byte b:d)h.append(String.format("%02x",b));return new File(dir,h+".json");}
    /**
     * Parsing only validates the content; the original string is returned unchanged, and files
     * over 24 MiB are rejected before reading.
     */
    public static String readJsonFile(File f)throws IOException,org.json.JSONException{if(f.length()>24*1024*1024)throw new IOException("기록 용량 초과");String s=new String(java.nio.file.Files.readAllBytes(f.toPath()),StandardCharsets.UTF_8);new JSONObject(s);return s;}
}
