/*
 * Search screen that looks up orders by phone number and keeps a search history for each user. The
 * history lives in private SharedPreferences under the current user id as one string in which each
 * number is followed by an underscore, and onCreate splits it into the adapter's list. A search
 * starts when the typed text becomes a valid phone number, when the IME search action fires on
 * non-empty text, or when a history row is tapped. search moves the number to the front of the
 * history, saves it, opens SearchOrderReslutActivity and finishes this screen.
 */
package com.tortavan.yt_express.activity.my_order;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.utils.RegUtils;
import com.tortavan.yt_express.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchOrderActivity extends BaseActivity implements DpOrSpConstant {
    private SharedPreferences mSharedPreferences;
    private EditText et_search;
    private HistoryAdapter mHistoryAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_order);
        et_search = Utils.getTextView(this, R.id.et_search, _24);
        // The preferences file is named after the app name string and shared by all users; each
        // user's history sits under that user's id key.
        mSharedPreferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        Utils.getTextView(this, R.id.btn_cancel, _28).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mHistoryAdapter = new HistoryAdapter();
        findViewById(R.id.iv_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes this user's history key and empties the shown list. numbers stays null
                // when no history was loaded, so the list is only cleared when it exists.
                mSharedPreferences.edit().remove(String.valueOf(UserInfo.getUserId())).apply();
                if (mHistoryAdapter.numbers != null) {
                    mHistoryAdapter.numbers.clear();
                    mHistoryAdapter.notifyDataSetChanged();
                }
            }
        });
        String number = mSharedPreferences.getString(String.valueOf(UserInfo.getUserId()), null);
        if (number != null) {
            // split drops trailing empty strings, so a stored value such as a_b_ gives [a, b] with
            // no empty row.
            String[] split = number.split("_");
            mHistoryAdapter.numbers = new ArrayList<>();
            if (split.length > 0)
                mHistoryAdapter.numbers.addAll(Arrays.asList(split));
            else
                mHistoryAdapter.numbers.add(number);
        }
        ListView lv_history = findView(R.id.lv_history);
        lv_history.setAdapter(mHistoryAdapter);

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String num = editable.toString();
                // Typing alone triggers a search as soon as the text passes RegUtils.isPhoneNo, so
                // finishing a full number leaves the screen without pressing search.
                if (RegUtils.isPhoneNo(num)) {
                    search(num);
                }
            }
        });
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // A hardware Enter sends both a down and an up event; accepting only ACTION_DOWN,
                // or a null event from a soft keyboard, runs the search once.
                if (actionId == EditorInfo.IME_ACTION_SEARCH &&
                        (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    String num = textView.getText().toString();
                    if (TextUtils.isEmpty(num)) {
                        et_search.setError("请输入手机号码");
                        et_search.requestFocus();
                    } else {
                        search(num);
                    }
                    // The search action is consumed even when the field was empty, so the IME's
                    // default handling never runs.
                    handled = true;
                }
                return handled;
            }
        });
        lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String num = adapterView.getAdapter().getItem(i).toString();
                search(num);
            }
        });

    }

    /**
     * Rebuilds the history with num first and no earlier copy of it. With history [a, b] and num
     * b, the copy is [a, b], removing b gives [a], and inserting at the front gives [b, a], which
     * is saved as b_a_.
     */
    private void search(String num) {
        Utils.hideSoftInput(et_search);
        List<String> numbers = new ArrayList<>();
        if (mHistoryAdapter.numbers != null) {
            // addAll returns false for an empty list, and then there is nothing to remove.
            if (numbers.addAll(mHistoryAdapter.numbers)) {
                numbers.remove(num);
            }
        }
        numbers.add(0, num);
        StringBuilder sb = new StringBuilder();
        for (String n : numbers) {
            sb.append(n).append("_");
        }
        mSharedPreferences.edit().putString(String.valueOf(UserInfo.getUserId()), sb.toString()).apply();
        // This screen finishes once the result screen starts, so back from the results does not
        // return here; the result screen reopens search when its field is tapped.
        SearchOrderReslutActivity.startActivity(this, num);
        finish();
    }

    /**
     * Static, so it holds no reference to the activity. The activity fills numbers directly, and a
     * null list reads as zero rows.
     */
    private static class HistoryAdapter extends BaseAdapter {
        private List<String> numbers;

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getCount() {
            return numbers == null ? 0 : numbers.size();
        }

        @Override
        public String getItem(int i) {
            return numbers == null ? null : numbers.get(i);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView textView;
            if (view == null) {
                textView = Utils.getTextView(LayoutInflater.from(viewGroup.getContext()).inflate
                        (R.layout.layout_history_searche_record, viewGroup, false), R.id.tv, _28);
            } else {
                textView = (TextView) view;
            }
            textView.setText(getItem(i));
            return textView;
        }
    }
}
