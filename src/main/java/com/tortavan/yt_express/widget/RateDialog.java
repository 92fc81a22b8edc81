/*
 * Order-rating dialog: the user picks a star score, up to four labels from a paged list fetched
 * from the server, and optional text, then submits the evaluation. The constructor wires the views
 * and loads the first label page. replace fetches a page and installs a fresh grid adapter. The
 * confirm button reads the score from the star row's tag and the labels from the adapter's
 * selection, then posts them. One progress overlay covers both requests, and both calls are
 * cancelled on dismiss. Network callbacks touch views only while the dialog is showing.
 */
package com.tortavan.yt_express.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.Label;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

public class RateDialog extends CustomDialog implements View.OnClickListener, DpOrSpConstant {
    /**
     * Kept so a new request can cancel the previous one, and dismiss can stop whichever is still
     * running.
     */
    private Call listLabelCall;
    private Call saveEvaluationCall;
    /**
     * Called with BUTTON_POSITIVE once the evaluation is saved; the dialog does not dismiss
     * itself.
     */
    private DialogInterface.OnClickListener mFinishClickListener;

    /**
     * 1-based label page; the replace button increments it, and an empty page resets it to 1.
     */
    private int pageNo = 1;
    private int courierId;
    private int orderId;
    /**
     * Chooses the submit endpoint: 2 selects the quick-order URL.
     */
    private int expressOrderType;

    private ViewGroup rating_bar;
    private GridView grid_view;
    private EditText et_rate_content;
    private TextView tv_count;
    private View ll_progress;

    public RateDialog(Activity context, Order order, DialogInterface.OnClickListener buttonListener) {
        super(context, R.layout.layout_rate_order, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);

        courierId = order.deliverUserId;
        orderId = order.orderId;
        expressOrderType = order.expressOrderType;
        mFinishClickListener = buttonListener;

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            Resources resources = context.getResources();
            // Width is 90% of the screen width, e.g. 1080 px wide gives 972 px.
            attributes.width = Math.round(resources.getDisplayMetrics().widthPixels * 0.9f);
            window.setAttributes(attributes);
        }

        View contentView = findViewById(R.id.layout_rate_order);

        Utils.getTextView(contentView, R.id.fuck_caifan, _32);

        rating_bar = (ViewGroup) contentView.findViewById(R.id.ll_rate);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Stars with an id above the clicked one get the first icon, and the clicked star
                // and those before it get the other, so clicking id 2 marks the first three.
                for (int index = 0; index < rating_bar.getChildCount(); index++) {
                    View child = rating_bar.getChildAt(index);
                    if (child instanceof ImageView) {
                        ((ImageView) child).setImageResource(child.getId() > id ? R.mipmap.icon_five_pointedstar02 : R.mipmap.icon_five_pointedstar);
                    }
                    // Score is stored on the row as id + 1, so the first star gives 1 and the
                    // fifth gives 5.
                    rating_bar.setTag(id + 1);
                }
            }
        };

        // star ids are their 0-based position among the ImageView children
        for (int index = 0, starId = 0; index < rating_bar.getChildCount(); index++) {
            View child = rating_bar.getChildAt(index);
            if (child instanceof ImageView) {
                child.setOnClickListener(listener);
                // Overwrites the layout ids, which lets the star listener compare ids as
                // positions.
                child.setId(starId++);
            }
        }

        View tv_replace = Utils.getTextView(contentView, R.id.tv_replace, _22);
        if (tv_replace != null) {
            tv_replace.setOnClickListener(this);
        }

        grid_view = (GridView) contentView.findViewById(R.id.grid_view);
        grid_view.setHorizontalSpacing(Utils.pixel(32));
        grid_view.setVerticalSpacing(Utils.pixel(19));

        et_rate_content = Utils.getTextView(contentView, R.id.et_rate_content, _22);
        if (et_rate_content != null) {
            ViewGroup.LayoutParams layoutParams = et_rate_content.getLayoutParams();
            layoutParams.height = Utils.pixel(164);
            et_rate_content.requestLayout();
        }

        tv_count = Utils.getTextView(contentView, R.id.tv_count, _22);

        View btn_cancel = Utils.getTextView(contentView, R.id.btn_cancel, _32);
        if (btn_cancel != null) {
            btn_cancel.setOnClickListener(this);
        }

        View btn_confirm = Utils.getTextView(contentView, R.id.btn_confirm, _32);
        if (btn_confirm != null) {
            btn_confirm.setOnClickListener(this);
        }

        ll_progress = contentView.findViewById(R.id.ll_progress);
        ll_progress.setVisibility(View.GONE);

        // Starts loading the first label page before the dialog is shown.
        replace();

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops the label and submit requests so their callbacks do not outlive the
                // dialog.
                HttpUtil.destoryCall(listLabelCall);
                HttpUtil.destoryCall(saveEvaluationCall);
            }
        });

        et_rate_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length against 200, e.g. 15 characters gives "15/200".
                tv_count.setText(s.length() + "/200");
            }
        });
    }

    /**
     * Fetches one page of 12 labels for pageNo and gives the grid a new adapter, which also drops
     * any labels selected on the previous page.
     */
    private void replace() {
        Map<String, String> params = new ArrayMap<>(4);
        params.put("type", "1");
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", "12");

        ll_progress.setVisibility(View.VISIBLE);
        ((TextView) ll_progress.findViewById(R.id.tv_tip)).setText("正在加载...");

        // Cancels a pending page load so only the latest page's response fills the grid.
        HttpUtil.cancelCall(listLabelCall);
        listLabelCall = HttpUtil.sendGet(UrlConstant.listLabel, params, new HTTPCallback<BaseModel<List<Label>>>() {
            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("listLabel", errorCode + ":" + msg);

                if (isShowing()) {
                    Toast.makeText(getContext(), "网络异常", Toast.LENGTH_SHORT).show();
                    ll_progress.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (isShowing()) {
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    ll_progress.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onSuccess(BaseModel<List<Label>> result) {
                // A response that arrives while the dialog is not showing is ignored, leaving the
                // grid unchanged.
                if (!isShowing()) {
                    return;
                }

                ll_progress.setVisibility(View.GONE);
                if (result.object == null || result.object.isEmpty()) {
                    // past the last page: back to page 1, unless page 1 itself has no labels
                    if (pageNo > 1) {
                        // E.g. page 3 comes back empty, so pageNo becomes 1 and page 1 reloads. An
                        // empty page 1 leaves the grid as it was.
                        pageNo = 1;
                        replace();
                    }
                    return;
                }

                grid_view.setAdapter(new Adapter(result.object));
            }
        });
    }

    @Override
    public void show() {
        // Showing always starts with the overlay hidden, even if a label load is still running.
        ll_progress.setVisibility(View.GONE);
        super.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_confirm: {
                // Labels are left out when none are selected, score falls back to 1 if no star was
                // tapped, and content may be empty.
                Map<String, String> params = new ArrayMap<>();
                params.put("userId", String.valueOf(UserInfo.getUserId()));
                params.put("courierId", String.valueOf(courierId));
                params.put("orderId", String.valueOf(orderId));

                String labels = getLabels();
                if (labels != null) {
                    params.put("labels", labels);
                }
                params.put("type", "1");
                params.put("score", String.valueOf(getScore()));
                params.put("content", et_rate_content.getText().toString());

                ll_progress.setVisibility(View.VISIBLE);
                ((TextView) ll_progress.findViewById(R.id.tv_tip)).setText("正提交评价...");

                HttpUtil.cancelCall(saveEvaluationCall);
                // Same cancel-then-send pattern as replace; expressOrderType 2 posts to the quick
                // endpoint.
                saveEvaluationCall = HttpUtil.sendPost(expressOrderType == 2 ? UrlConstant.saveEvaluationQuick : UrlConstant.saveEvaluation,
                        params, new HTTPCallback<BaseModel>() {
                            @Override
                            protected void onSuccess(BaseModel result) {
                                if (isShowing()) {
                                    ll_progress.setVisibility(View.GONE);
                                }

                                // Called whether or not the dialog is still showing; only the
                                // overlay update depends on isShowing.
                                mFinishClickListener.onClick(RateDialog.this, DialogInterface.BUTTON_POSITIVE);
                            }

                            @Override
                            protected void onFailure(int errorCode, @NonNull String msg) {
                                if (isShowing()) {
                                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                                    ll_progress.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            protected void onError(int errorCode, @NonNull String msg) {
                                YLog.e("saveEvaluation", errorCode + ":" + msg);

                                if (isShowing()) {
                                    Toast.makeText(getContext(), "网络异常", Toast.LENGTH_SHORT).show();
                                    ll_progress.setVisibility(View.GONE);
                                }
                            }
                        });
                break;
            }
            // Next page of labels; running past the last page wraps back to page 1 inside replace.
            case R.id.tv_replace:
                pageNo++;
                replace();
                break;
            default:
                // Any other view routed here loses its click listener.
                v.setOnClickListener(null);
                break;
        }
    }

    /**
     * Returns the 1-based score stored by the star listener, or 1 when no star has been tapped.
     */
    private int getScore() {
        Object tag = rating_bar.getTag();
        if (tag instanceof Integer) {
            return (int) tag;
        }

        return 1;
    }

    /**
     * Joins the selected labels with commas and drops the trailing comma, e.g. two picks give
     * "a,b". Returns null when nothing is selected or no page has loaded. Order follows the
     * HashSet's iteration, not the order of taps.
     */
    private String getLabels() {
        ListAdapter lAdapter = grid_view.getAdapter();
        if (lAdapter instanceof Adapter) {
            Adapter adapter = (Adapter) lAdapter;
            if (adapter.index != null && adapter.index.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (Integer integer : adapter.index) {
                    sb.append(adapter.getItem(integer).label).append(",");
                }

                sb.deleteCharAt(sb.length() - 1);
                return sb.toString();
            }
        }

        return null;
    }

    private static class Adapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Positions of selected labels, at most four; each new adapter starts with none.
         */
        private Set<Integer> index;
        private List<Label> label;
        private int padding = Utils.pixel(17);

        private Adapter(List<Label> label) {
            this.label = label;
            index = new HashSet<>();
        }

        @Override
        public int getCount() {
            return label == null ? 0 : label.size();
        }

        @Override
        public Label getItem(int position) {
            return label == null ? null : label.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are created once and then recycled. The position is re-tagged on every bind so
            // the shared click listener knows which label a reused view shows.
            if (convertView == null) {
                TextView textView = new TextView(parent.getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, padding, 0, padding);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _20);
                textView.setOnClickListener(this);

                convertView = textView;
            }

            convertView.setTag(position);
            // Selected positions get the second background drawable, the rest the plain one.
            if (index.contains(position)) {
                convertView.setBackgroundResource(R.drawable.shape_corner_aeaeae_dedede);
            } else {
                convertView.setBackgroundResource(R.drawable.shape_corner_aeaeae);
            }

            TextView textView = (TextView) convertView;
            textView.setText(getItem(position).label);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // Tapping toggles a label. A fifth selection is refused with a toast and leaves the
            // set unchanged.
            if (index.contains(position)) {
                index.remove(position);
            } else {
                if (index.size() >= 4) {
                    Toast.makeText(v.getContext(), "不能超过4个标签评价", Toast.LENGTH_SHORT).show();
                    return;
                }

                index.add(position);
            }

            // Rebinds the cells so backgrounds match the new selection.
            notifyDataSetChanged();
        }
    }
}
