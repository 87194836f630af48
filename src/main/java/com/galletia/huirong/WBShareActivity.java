/*
 * Subclasses the share library's callback activity and adds nothing of its own.
 */
package com.galletia.huirong;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
