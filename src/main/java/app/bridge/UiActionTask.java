package app.bridge;

import java.io.File;

import kr.valsatix.personal.MainActivity;

/** The activity's small actions by number: 1 finishes the activity, 6 prunes the API cache. */
public class UiActionTask implements Runnable {
    public final int action; public final MainActivity activity;
    public UiActionTask(int action,MainActivity activity){this.action=action;this.activity=activity;}
    /**
     * Numbers other than 1 and 6 are ignored. Pruning uses >=, so a file exactly 29 days old goes,
     * and a missing folder is skipped.
     */
    @Override public void run(){
        if(action==1)activity.finish();
        // 29 days is the longest lifetime that requestApi gives a cache file.
        else if(action==6){File[] files=new File(activity.getCacheDir(),"api").listFiles();if(files!=null)for(File f:files)if(System.currentTimeMillis()-f.lastModified()>=29L*24L*60L*60L*1000L)f.delete();}
    }
}
