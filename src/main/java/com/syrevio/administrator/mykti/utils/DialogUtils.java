/*
 * Shows a titled dialog with an empty text field and two buttons, and reports the choice through
 * the DialogSMS callback held by this instance. setDialogSMS must be called before either button
 * is pressed, since both handlers call the callback directly.
 */
package com.syrevio.administrator.mykti.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrevio.administrator.mykti.R;

public class DialogUtils {

    /**
     * Only one callback is held; each call to setDialogSMS replaces it.
     */
    DialogSMS mDialogSMS = null;

    public void setDialogSMS(DialogSMS dialogSMS) {
        this.mDialogSMS = dialogSMS;
    }

    public void setDialogBond(Context context, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = View.inflate(context, R.layout.reset_file_dialog_item, null);
        final TextView btn_ok = (TextView) view.findViewById(R.id.btn_ok);
        final TextView btn_no = (TextView) view.findViewById(R.id.btn_no);
        final EditText dialog_text = (EditText) view.findViewById(R.id.dialog_text);
        TextView dialog_title = (TextView) view.findViewById(R.id.dialog_title);
        dialog_title.setText(title);

        // Each call builds a fresh dialog, and its text field starts empty.
        dialog_text.setText("");

        builder.setView(view);
        final AlertDialog dialog = builder.create();

        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pressed button is highlighted by swapping the two backgrounds before the
                // dialog closes.
                btn_ok.setBackgroundResource(R.drawable.abc_switch_track_mtrl_alpha);
                btn_no.setBackgroundResource(R.drawable.abc_scrubber_primary_mtrl_alpha);
                String newFileName = dialog_text.getText().toString();
                // Confirm passes true with the typed text, which may be empty.
                mDialogSMS.getEditPin(true, newFileName);
                dialog.dismiss();
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btn_ok.setBackgroundResource(R.drawable.abc_scrubber_primary_mtrl_alpha);
                btn_no.setBackgroundResource(R.drawable.abc_switch_track_mtrl_alpha);

                // Cancel always passes false with an empty string, whatever was typed.
                mDialogSMS.getEditPin(false, "");
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * 回调对话框的确认结果和输入内容
     */
    public interface DialogSMS {
        void getEditPin(Boolean isTrue, String text);
    }

}
