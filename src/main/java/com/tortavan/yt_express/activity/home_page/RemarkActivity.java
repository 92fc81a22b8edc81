/*
 * Edits a free-text remark and hands it back to the caller as an activity result. onCreate builds
 * the toolbar and pre-fills the field from the incoming "remark" extra. The confirm button returns
 * the current text under the same "remark" key with RESULT_OK and finishes. Leaving through the
 * toolbar arrow goes through onBackPressed, and no result is set here on that path.
 */
package com.tortavan.yt_express.activity.home_page;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.utils.Utils;

public class RemarkActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark_input);
        findCommonToolbar("备注").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final EditText et_remark = Utils.getTextView(this, R.id.et_remark, DpOrSpConstant._27);
        TextView btn_confirm = Utils.getTextView(this, R.id.btn_confirm, DpOrSpConstant._32);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field still yields an empty string in the result rather than a missing
                // extra.
                String remark = et_remark.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("remark", remark);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        String remark = getIntent().getStringExtra("remark");
        if (remark != null) {
            et_remark.setText(remark);
            // Places the cursor after the pre-filled text so typing continues from its end.
            et_remark.setSelection(remark.length());
        }
    }
}
