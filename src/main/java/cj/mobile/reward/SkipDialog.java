/*
 * Modal dialog that tells the user how many seconds remain before the reward and lets them keep
 * watching or skip. Back presses and outside taps are turned off, so the dialog closes through its
 * two buttons. Each button calls the matching listener method before dismissing.
 */
package cj.mobile.reward;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cj.ad.R;

import com.hina.analytics.autotrack.aop.ViewClickHookAop;

public class SkipDialog extends Dialog {

    public TextView descView;
    public SkipListener listener;

    public int seconds;

    public SkipDialog(Context context, SkipListener listener, int seconds) {
        super(context, R.style.CJStyle_Dialog);
        this.listener = listener;
        this.seconds = seconds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_reward_skip_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        descView = findViewById(R.id.tv_desc);
        // For example, seconds = 3 puts 3 in front of the reward hint; the number is fixed when
        // the dialog is created.
        descView.setText(seconds + "秒，就能获得奖励啦~");
        findViewById(R.id.tv_look).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLook();
                dismiss();
                ViewClickHookAop.trackViewOnClick(v);
            }
        });
        findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSkip();
                dismiss();
                ViewClickHookAop.trackViewOnClick(v);
            }
        });
    }
}
