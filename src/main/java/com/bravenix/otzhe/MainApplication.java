package com.bravenix.otzhe;

import com.baidu.frontia.FrontiaApplication;

public class MainApplication extends FrontiaApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
