// Stand-in for Umeng share's WBShareCallBackActivity (com.umeng.socialize.media), the screen Weibo
// returns to after a share; no registry serves Umeng. A plain activity: the stand-in's shares go
// through Android's share chooser, so no Weibo reply comes to handle.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
