/*
 * Dialog with the SDK's loading layout and dialog style. Back and outside touches don't close it,
 * so the code that shows it must dismiss it.
 */
package cj.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cj.ad.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.CJStyle_Dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_loading_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
