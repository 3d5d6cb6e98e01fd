/*
 * Carries the page's calls into the activity. Look-ups run on the activity's executor and answer
 * through window.onNativeResult. Records are read and written while holding the activity's lock.
 * Exports keep their payload in the activity's pending fields, then open the create-document
 * picker; FileWriteTask finishes the work later. Every script sent back to the page goes through
 * callPage. Strings placed in those scripts pass through quote, so they arrive as JSON string
 * literals or as null.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import kr.valsatix.personal.MainActivity;

import org.json.JSONObject;

/** The object that the page reaches as Native. */
public class JsBridge {
    public final MainActivity activity;
    public JsBridge(MainActivity activity){this.activity=activity;}
    /** Runs the script on the UI thread unless the activity is already destroyed. */
    public static void callPage(MainActivity a,String script){a.runOnUiThread(()->{if(!a.destroyed)a.webView.evaluateJavascript(script,null);});}
    /**
     * JSONObject.quote escapes the text and adds the surrounding quotes. A null becomes the bare
     * script value null, not the text "null".
     */
    public static String quote(String s){return s==null?"null":JSONObject.quote(s);}
    public static String message(Exception e){return e.getMessage()!=null?e.getMessage():e.toString();}
    @JavascriptInterface public void request(String id,String endpoint,String queryJson,boolean force){
        // The generation is read before the task is queued, so requestApi sees the one that was
        // current when the page called, not when the executor gets to it.
        int generation=activity.cancelGeneration.get();
        // data goes into the script unquoted because it is already JSON text. When the request
        // fails, data stays the literal null beside the error.
        activity.executor.execute(()->{String error=null,data="null";try{data=MainActivity.requestApi(activity,endpoint,new JSONObject(queryJson),generation,force).toString();}catch(Exception e){error=message(e);}callPage(activity,"window.onNativeResult("+quote(id)+","+quote(error)+","+data+")");});
    }
    @JavascriptInterface public void cancelRequests(){activity.cancelAllRequests();}
    @JavascriptInterface public String getSettings(){return "{\"apiKey\":"+quote(activity.getApiKey())+",\"speedMode\":"+quote(activity.getSpeedMode())+"}";}
    @JavascriptInterface public void saveSettings(String apiKey,String speedMode){activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("api_key",apiKey).putString("speed_mode",speedMode).apply();}
    /**
     * Parsing first refuses anything that is not a JSON object, such as "[1]", before the file is
     * touched.
     */
    @JavascriptInterface public String saveRecord(String name,String json){try{new JSONObject(json);synchronized(activity.lock){MainActivity.writeFileAtomically(activity.getRecordFile(name),json);}return "";}catch(Exception e){return message(e);}}
    /**
     * Any failure, a missing file included, returns an empty string rather than an error.
     */
    @JavascriptInterface public String loadRecord(String name){try{synchronized(activity.lock){return MainActivity.readJsonFile(activity.getRecordFile(name));}}catch(Exception e){return "";}}
    @JavascriptInterface public String exportRecord(String name){try{String json;synchronized(activity.lock){json=MainActivity.readJsonFile(activity.getRecordFile(name));}export(101,name+".json","application/json",name,json.getBytes(StandardCharsets.UTF_8),null);return "";}catch(Exception e){return message(e);}}
    @JavascriptInterface public void exportText(String fileName,String text){export(102,fileName,"text/plain","",text.getBytes(StandardCharsets.UTF_8),null);}
    @JavascriptInterface public void exportImage(String fileName){activity.runOnUiThread(()->{try{
        // The WebView draws itself into a bitmap of its current size. A zero width or height makes
        // createBitmap throw, which the catch reports as onExportDone(103,...).
        Bitmap b=Bitmap.createBitmap(activity.webView.getWidth(),activity.webView.getHeight(),Bitmap.Config.ARGB_8888);activity.webView.draw(new Canvas(b));
        File f=File.createTempFile("export",".png",activity.getCacheDir());try(FileOutputStream out=new FileOutputStream(f)){b.compress(Bitmap.CompressFormat.PNG,100,out);}
        export(103,fileName,"image/png","",null,f);}catch(Exception e){callPage(activity,"window.onExportDone(103,\"\","+quote(message(e))+")");}});}
    /** Keeps what the chosen file gets in the activity's pending fields and asks the user for that file. */
    public void export(int requestCode,String title,String mime,String recordName,byte[] data,File file){activity.runOnUiThread(()->{
        // These fields hold one export at a time, so a second export started before the picker
        // returns replaces the first.
        activity.pendingRecordName=recordName;activity.pendingData=data;activity.pendingFile=file;
        activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE,title),requestCode);});}
    @JavascriptInterface public void exitApp(){activity.needsCleanup=true;activity.runOnUiThread(new UiActionTask(1,activity));}
}
