/*
 * Copies an export into the document at uri, taking the bytes from tempFile when one is given and
 * from data otherwise. It then reports to the page through window.onExportDone with the request
 * code, the record name, and the error text or null. The temp file is deleted whether the write
 * succeeds or fails.
 */
package app.bridge;

import android.net.Uri;

import java.io.File;
import java.io.OutputStream;

import kr.valsatix.personal.MainActivity;

/** Writes an export to the file that the user picked, then tells the page. */
public class FileWriteTask implements Runnable {
    public final MainActivity activity; public final Uri uri; public final int requestCode; public final File tempFile; public final byte[] data; public final String recordName;
    public FileWriteTask(MainActivity activity,Uri uri,int requestCode,File tempFile,byte[] data,String recordName){this.activity=activity;this.uri=uri;this.requestCode=requestCode;this.tempFile=tempFile;this.data=data;this.recordName=recordName;}
    @Override public void run(){
        String error=null;
        // A failure at any step is caught, including a null stream or a null data array, and
        // becomes the error text.
        try(OutputStream out=activity.getContentResolver().openOutputStream(uri)){if(tempFile!=null)java.nio.file.Files.copy(tempFile.toPath(),out);else out.write(data);}catch(Exception e){error=JsBridge.message(e);}finally{if(tempFile!=null)tempFile.delete();}
        JsBridge.callPage(activity,"window.onExportDone("+requestCode+","+JsBridge.quote(recordName)+","+JsBridge.quote(error)+")");
    }
}
