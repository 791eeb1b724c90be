/*
 * Shows the address, user and login details of the channel held in McvMainActivity.mMC, or "未登录"
 * when there is no channel. The address and user come from MCInfo. The type and priority, and for
 * a platform login also the user index and CUID, are queried on the channel itself.
 */
package com.veltavio.fastcheck.mcv;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.melraro.channel.MC;
import com.veltavio.fastcheck.R;

import java.io.IOException;

/**
 * The data of the platform (service provider) the client is logged in to: address, user, and
 * what the platform gave the login (platform or single unit, priority, user index, CUID).
 */
public class SPActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcv_sp);
        TextView info = (TextView) findViewById(R.id.sp_info);
        MC mc = McvMainActivity.mMC;
        if (mc == null) {
            info.setText("未登录");
            return;
        }
        MC.MCInfo i = mc.getInfo();
        StringBuilder sb = new StringBuilder();
        sb.append("地址：").append(i.mAddr).append(':').append(i.mPort).append('\n');
        sb.append("用户：").append(i.mUsr).append('\n');
        // An IOException from any query stops the list at that point and appends the disconnected
        // note, keeping the lines already built.
        try {
            sb.append("类型：").append(mc.isPlatform() ? "平台" : "单台设备").append('\n');
            sb.append("优先级：").append(mc.getPriority()).append('\n');
            if (mc.isPlatform()) {
                sb.append("用户序号：").append(mc.getUserIdx()).append('\n');
                sb.append("CUID：").append(mc.getCUID()).append('\n');
            }
        } catch (IOException e) {
            sb.append("通道已断开");
        }
        info.setText(sb);
    }
}
