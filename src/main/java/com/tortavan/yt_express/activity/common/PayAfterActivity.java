/*
 * Result screen shown after a recharge or a withdrawal. It shows the amount passed in, the
 * matching success text and the time it was opened, and closes from its button. It is started for
 * a result with REQ_CODE and always reports RESULT_OK, so the caller sees the same result however
 * the screen is left.
 */
package com.tortavan.yt_express.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tortavan.yt_express.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PayAfterActivity extends BaseActivity {

    public final static int REQ_CODE=1024;

    public static void startActivity(Activity activity,String money,boolean withdrawsCashFlag) {
        Intent it = new Intent(activity, PayAfterActivity.class);
        it.putExtra("withdrawsCashFlag",withdrawsCashFlag);
        it.putExtra("money",money);
        activity.startActivityForResult(it,REQ_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_finish);
        initView();
        // The result is set at creation, so both Back and the OK button return RESULT_OK.
        setResult(RESULT_OK);
    }

    protected void initView() {
        boolean withdrawsCashFlag = getIntent().getBooleanExtra("withdrawsCashFlag", false);
        // A true flag picks the recharge wording for the title, the status text and the time
        // label; false picks the withdrawal wording.
        findCommonToolbar((withdrawsCashFlag ? "充值" : "提现"));

        TextView tv_1 = findView(R.id.tv_1);
        TextView tv_time = findView(R.id.tv_time);
        TextView tv_money = findView(R.id.tv_money);
        String money = getIntent().getStringExtra("money");
        // A null amount leaves the text the layout defines.
        if (money != null)
            tv_money.setText(money);
        String time;
        if (withdrawsCashFlag) {
            tv_1.setText("充值成功");
            time = "充值时间：";
        } else {
            tv_1.setText("提现成功");
            time = "提现时间：";
        }
        // The time is the device's local clock when the screen opens, formatted yyyy-MM-dd HH:mm;
        // the caller does not pass a time.
        time += new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        tv_time.setText(time);
        findView(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
