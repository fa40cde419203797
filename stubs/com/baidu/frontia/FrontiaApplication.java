// Stand-in for the Baidu Frontia SDK's FrontiaApplication: the Application the app's one extends.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
