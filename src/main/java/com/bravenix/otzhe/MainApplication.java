/*
 * Application entry point that runs the Frontia base setup and then installs the app's crash
 * handler on startup.
 */
package com.bravenix.otzhe;

import com.baidu.frontia.FrontiaApplication;
import com.bravenix.otzhe.listener.OtzheCrashHandler;

public class MainApplication extends FrontiaApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        new OtzheCrashHandler(this);
    }

}
