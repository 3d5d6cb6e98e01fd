/*
 * Robolectric tests that drive MainActivity through the JsBridge registered as Native, the same
 * entry points the page uses. Each test runs against an HTTPS server from NexonApiStub that
 * accepts the key "key" and allows two calls per second. Answers are read from the last script
 * evaluated in the WebView. page polls for that script while idling the main looper. request turns
 * the onNativeResult arguments into a JSON array. export answers onActivityResult with a temp file
 * in place of the user's choice.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import app.bridge.JsBridge;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.nio.file.Files;
import kr.valsatix.personal.MainActivity;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    HttpsServer api; ActivityController<MainActivity> controller; MainActivity activity; JsBridge bridge;
    /** Launches the app as Android would, with the stand-in API running and its key saved. */
    @Before public void launch()throws Exception{
        // Port 0 lets the system choose a free port. The base URL is built from that port and set
        // as a property before the activity is built.
        api=NexonApiStub.start("key",2);System.setProperty("nexon.api.base","https://localhost:"+api.getAddress().getPort()+"/maplestory/v1/");
        // The bridge is taken from the WebView's registered interfaces, so the tests call the same
        // instance the page reaches.
        controller=Robolectric.buildActivity(MainActivity.class).setup();activity=controller.get();bridge=(JsBridge)shadowOf(activity.webView).getJavascriptInterface("Native");
        bridge.saveSettings("key","fast");
        // Robolectric's WebView keeps no frame from layout; a device gives it the screen's size.
        activity.webView.setRight(320);activity.webView.setBottom(470);
    }
    @After public void stop(){api.stop(0);}
    /** Waits for the script that the page is asked to run that holds the given text. */
    String page(String part)throws Exception{
        // Allows up to 600 rounds of 20 ms, about 12 seconds. Idling the looper runs the posted
        // callPage runnables. Only the last script is checked, so a later script can hide an
        // earlier match.
        for(int i=0;i<600;i++){shadowOf(Looper.getMainLooper()).idle();String js=shadowOf(activity.webView).getLastEvaluatedJavascript();if(js!=null&&js.contains(part))return js;Thread.sleep(20);}
        throw new AssertionError(part);
    }
    /** Asks for a look-up as the page does and returns the arguments (id, error, data) of its onNativeResult. */
    JSONArray request(String id,String endpoint,String query,boolean force)throws Exception{
        // The text between the first '(' and the final ')' is the argument list. For example,
        // onNativeResult("a",null,{...}) becomes the array ["a",null,{...}].
        bridge.request(id,endpoint,query,force);String js=page("onNativeResult(\""+id+"\"");return new JSONArray("["+js.substring(js.indexOf('(')+1,js.length()-1)+"]");
    }
    /** Starts an export as the page does, picks a new file for it and returns what was written there. */
    byte[] export(int requestCode,String recordName,Runnable pageCall)throws Exception{
        // Idling runs the export's runOnUiThread body, which starts the picker intent checked
        // next.
        pageCall.run();shadowOf(Looper.getMainLooper()).idle();org.robolectric.shadows.ShadowActivity.IntentForResult started=shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode,started.requestCode);assertEquals(Intent.ACTION_CREATE_DOCUMENT,started.intent.getAction());
        // A file Uri for a new temp file answers the picker as a user's choice would.
        File out=File.createTempFile("export",null);activity.onActivityResult(requestCode,Activity.RESULT_OK,new Intent().setData(Uri.fromFile(out)));
        page("onExportDone("+requestCode+",\""+recordName+"\",null)");return Files.readAllBytes(out.toPath());
    }

    @Test public void start()throws Exception{
        assertEquals("file:///android_asset/index.html",shadowOf(activity.webView).getLastLoadedUrl());activity.getAssets().open("index.html").close();
        WebViewClient guard=shadowOf(activity.webView).getWebViewClient();
        assertTrue(guard.shouldOverrideUrlLoading(activity.webView,"https://example.com/"));assertFalse(guard.shouldOverrideUrlLoading(activity.webView,"file:///android_asset/index.html"));
        View root=(View)activity.webView.getParent();
        // Insets 1, 2, 3 and 4 sent to the WebView's parent must come back as its padding, read as
        // "1234".
        root.dispatchApplyWindowInsets(new android.view.WindowInsets.Builder().setSystemWindowInsets(android.graphics.Insets.of(1,2,3,4)).build());
        assertEquals("1234",""+root.getPaddingLeft()+root.getPaddingTop()+root.getPaddingRight()+root.getPaddingBottom());
    }
    @Test public void exitEndsTheProcess()throws Exception{
        bridge.exitApp();shadowOf(Looper.getMainLooper()).idle();assertTrue(activity.isFinishing());
        // After destruction, the kill is polled for up to 100 rounds of 20 ms instead of being
        // checked once.
        controller.pause().stop().destroy();int pid=android.os.Process.myPid();
        for(int i=0;i<100&&!ShadowProcess.wasKilled(pid);i++)Thread.sleep(20);
        assertTrue(ShadowProcess.wasKilled(pid));
    }
    @Test public void startPrunesOldCacheFiles()throws Exception{
        File dir=new File(activity.getCacheDir(),"api"),old=new File(dir,"old"),fresh=new File(dir,"fresh");
        dir.mkdirs();old.createNewFile();fresh.createNewFile();long day=24L*60*60*1000;
        // 30 days is past the 29-day cutoff and 28 is within it, so only old may be deleted.
        old.setLastModified(System.currentTimeMillis()-30*day);fresh.setLastModified(System.currentTimeMillis()-28*day);
        // Shutting the executor down and waiting lets queued work finish before the files are
        // checked.
        controller.pause().stop().restart();activity.executor.shutdown();activity.executor.awaitTermination(5,java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(old.exists());assertTrue(fresh.exists());
    }
    @Test public void lookUpGivesTheOcidThenItsCharacter()throws Exception{
        // The ocid that id returns is passed to character/basic, and the answer must carry it
        // back.
        String ocid=request("a","id","{\"character_name\":\"발사\"}",false).getJSONObject(2).getString("ocid");
        assertEquals(ocid,request("b","character/basic","{\"ocid\":\""+ocid+"\"}",false).getJSONObject(2).getString("ocid"));
    }
    @Test public void repeatedLookUpIsServedFromTheCacheUnlessForced()throws Exception{
        // The server is stopped after the first answer. The unforced repeat can then only come
        // from the cache, and the forced call must fail with a non-null error.
        request("a","user/union","{\"ocid\":\"o1\"}",false).getJSONObject(2);api.stop(0);
        assertEquals("user/union",request("b","user/union","{\"ocid\":\"o1\"}",false).getJSONObject(2).getString("endpoint"));
        assertFalse(request("c","user/union","{\"ocid\":\"o1\"}",true).isNull(1));
    }
    @Test public void keyErrors()throws Exception{
        // An empty key gives one error text. The wrong key reaches the server, fails its key
        // check, and comes back prefixed "AUTH: ".
        bridge.saveSettings("","fast");assertTrue(request("a","id","{\"character_name\":\"x\"}",false).getString(1).startsWith("NEXON Open API 키가 없습니다"));
        bridge.saveSettings("wrong","normal");assertEquals("{\"apiKey\":\"wrong\",\"speedMode\":\"normal\"}",bridge.getSettings());
        assertTrue(request("b","id","{\"character_name\":\"x\"}",false).getString(1).startsWith("AUTH: "));
    }
    @Test public void stopEndsALookUpUnderWay()throws Exception{
        // Setting the next allowed time a second ahead keeps the look-up waiting, so
        // cancelRequests arrives while it is under way.
        activity.nextRequestTime=System.nanoTime()+1_000_000_000L;
        bridge.request("a","id","{\"character_name\":\"x\"}",false);bridge.cancelRequests();
        page("onNativeResult(\"a\",\"중지됨\",null)");
    }
    @Test public void limitIsRetriedThenAnswered()throws Exception{
        // Starting at a whole second lines the calls up with the server's per-second count. With a
        // limit of two, the third call is refused, so the three together must take at least 1500
        // ms.
        Thread.sleep(1000-System.currentTimeMillis()%1000);long started=System.currentTimeMillis();
        for(String name:new String[]{"x","y","z"})request(name,"id","{\"character_name\":\""+name+"\"}",false).getJSONObject(2);
        assertTrue(System.currentTimeMillis()-started>=1500);
    }
    @Test public void recordsSaveAndOpen()throws Exception{
        assertEquals("",bridge.saveRecord("발사","{\"a\":1}"));assertEquals("{\"a\":1}",bridge.loadRecord("발사"));
        assertEquals("잘못된 기록 이름",bridge.saveRecord("","{}"));
        // "[1]" is valid JSON but not an object, so the save fails, nothing is written and loading
        // b gives "".
        assertNotEquals("",bridge.saveRecord("b","[1]"));assertEquals("",bridge.loadRecord("b"));
    }
    @Test public void exportsWriteThePickedFile()throws Exception{
        bridge.saveRecord("발사","{\"a\":1}");
        assertEquals("{\"a\":1}",new String(export(101,"발사",()->bridge.exportRecord("발사")),"UTF-8"));
        assertEquals("결과",new String(export(102,"",()->bridge.exportText("r.txt","결과")),"UTF-8"));
        // Bytes 1 to 3 of a PNG file read "PNG", after the signature's first byte.
        assertEquals("PNG",new String(export(103,"",()->bridge.exportImage("s.png")),1,3,"UTF-8"));
    }
    @Test public void cancelledImageExportDeletesItsTempFile()throws Exception{
        // Cancelling the picker must still delete the bitmap's temp file, which is held in
        // pendingFile.
        bridge.exportImage("s.png");shadowOf(Looper.getMainLooper()).idle();File temp=activity.pendingFile;assertTrue(temp.exists());
        activity.onActivityResult(103,Activity.RESULT_CANCELED,null);assertFalse(temp.exists());
    }
}
