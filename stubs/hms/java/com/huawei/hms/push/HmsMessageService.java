// Stand-in for the Huawei HMS push SDK (not served by any registry). It has only the members the
// app calls and no server: nothing ever calls onNewToken here.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {}
}
