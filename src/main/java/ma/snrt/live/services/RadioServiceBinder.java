/*
 * Binder that gives its clients the RadioService instance passed when it was constructed.
 */
package ma.snrt.live.services;

import android.os.Binder;

public class RadioServiceBinder extends Binder {

    private RadioService service = null;

    public RadioServiceBinder(RadioService service){
        this.service = service;
    }

    public final RadioService getService(){
        return this.service;
    }
}
