/*
 * Shows a modal prompt with cancel and confirm buttons, each of which reports the choice to a
 * DownloadDialogListener and then closes the dialog. The views exist only after onCreate runs, so
 * the public view fields stay null until the dialog is first shown.
 */
package cj.mobile.download;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cj.ad.R;
import cj.mobile.util.PrivacyConfig;

import com.hina.analytics.autotrack.aop.ViewClickHookAop;

public class DownloadDialog extends Dialog {
    public LinearLayout rootLayout;
    public TextView cancelButton;
    public TextView confirmButton;
    public DownloadDialogListener listener;

    public DownloadDialog(Context context, DownloadDialogListener listener) {
        super(context, R.style.CJStyle_Dialog);
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_download_dialog);
        // Touches outside the card do not dismiss it.
        setCanceledOnTouchOutside(false);
        rootLayout = findViewById(R.id.ll);
        // The card is sized to 80% of PrivacyConfig.screenWidth, truncated to int; for example,
        // 1080 gives 864.
        rootLayout.getLayoutParams().width = (int) (PrivacyConfig.screenWidth * 0.8);
        cancelButton = findViewById(R.id.tv_cencle);
        confirmButton = findViewById(R.id.tv_sure);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss, so a null listener throws here and the
                // dialog stays open.
                listener.onCancel();
                dismiss();
                ViewClickHookAop.trackViewOnClick(v);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm();
                dismiss();
                ViewClickHookAop.trackViewOnClick(v);
            }
        });
    }
}
