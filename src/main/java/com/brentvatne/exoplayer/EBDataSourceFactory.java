/*
 * Makes a new EBDataSource on each call, and attaches the given transfer listener only when the
 * device's total RAM is above 1024 MiB.
 */
package com.brentvatne.exoplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public class EBDataSourceFactory implements DataSource.Factory {

    private final static String TAG = EBDataSourceFactory.class.getSimpleName() ;
    private final Context context;
    private final String userAgent;
    private final TransferListener listener;

    EBDataSourceFactory(Context context,String userAgent,TransferListener listener){
        this.userAgent = userAgent;
        this.context = context;
        this.listener = listener;
    }

    @Override
   public DataSource createDataSource() {
        EBDataSource ebDataSource = new EBDataSource(context,userAgent);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memInfo);
        // totalMem is the device's total memory in bytes, and dividing by 1048576 gives MiB; for
        // example, 3 GiB gives 3072, which passes.
        long availableMegs = memInfo.totalMem/1048576L;
        if(availableMegs > 1024){
            Log.v(TAG,"device RAM size > 1024");
            // EBDataSource passes the listener to its HTTP source, so it sees only HTTP transfers.
            ebDataSource.addTransferListener(this.listener);
        }
        return ebDataSource;
    }

}
