/*
 * Lists the user's saved addresses a page at a time, with pull-to-refresh and load-more, and lets
 * them add, edit, delete or toggle the default address. load() posts pageNo and pageSize and, by
 * the server's currentPage, either rebuilds the list (page 1) or appends. Each path that restarts
 * the list sets pageNo to 1 and hides the footer before calling load(). The adapter owns the
 * delete and default-toggle calls, and onDestroy cancels both along with the list call. A
 * returning screen with RESULT_OK and request code 10086 triggers a reload.
 */
package com.tortavan.yt_express.activity.my.address_records;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.adapter.CommAdapter;
import com.tortavan.yt_express.adapter.OnRecycleScrollListener;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.ListOften;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;
import com.tortavan.yt_express.widget.pull2refresh.NormalSelfHeaderViewManager;
import com.tortavan.yt_express.widget.pull2refresh.RefreshLayout;

import java.util.Map;

import okhttp3.Call;

public class AddressRecordsActivity extends BaseActivity implements DpOrSpConstant {

    private RefreshLayout refresh_layout;
    private RecyclerView recycler_view;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_records);
        findCommonToolbar("我的地址簿")
                .setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        refresh_layout = findView(R.id.refresh_layout);
        NormalSelfHeaderViewManager headView = new NormalSelfHeaderViewManager(this, refresh_layout);
        refresh_layout.setSelfHeaderViewManager(headView);
        refresh_layout.setOnRefreshingListener(new RefreshLayout.OnRefreshingListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always starts over from page 1.
                pageNo = 1;
                adapter.setState(CommAdapter.HIDE);
                load();
            }
        });

        recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        mOnScrollListener = new OnRecycleScrollListener() {
            @Override
            protected void onLoadMore(RecyclerView recyclerView) {
                // pageNo is advanced before the request; the failure callbacks in load() step it
                // back.
                adapter.setState(CommAdapter.LOADING);
                pageNo++;
                load();
            }
        };
        recycler_view.addOnScrollListener(mOnScrollListener);
        isEmpty = findViewById(R.id.is_empty);
        Utils.getTextView(isEmpty, R.id.fuck_caifan, DpOrSpConstant._28);
        // The adapter must exist before load(), since every callback uses it.
        adapter = new Adapter();
        recycler_view.setAdapter(adapter);
        pageNo = 1;
        adapter.setState(CommAdapter.HIDE);
        load();

        Utils.getTextView(this, R.id.btn_add_address_records, _32)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditAddressActivity.startActivity(AddressRecordsActivity.this, null);
                    }
                });
    }

    private OnRecycleScrollListener mOnScrollListener;
    private int pageNo;
    /**
     * Fixed page size; the server's totalPage is taken to be counted in the same units.
     */
    private final int pageSize = 10;
    private View isEmpty;
    private Adapter adapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any screen returning RESULT_OK with request code 10086 reloads from page 1.
        if (resultCode == RESULT_OK && requestCode == 10086) {
            pageNo = 1;
            adapter.setState(CommAdapter.HIDE);
            load();
        }
    }

    private Call listOftenCall;

    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(listOftenCall);
        // The adapter's two calls are cancelled here too, since the adapter holds no lifecycle of
        // its own.
        HttpUtil.destoryCall(adapter.delAddressCall);
        HttpUtil.destoryCall(adapter.setAddressCall);
        recycler_view.removeOnScrollListener(mOnScrollListener);
        super.onDestroy();
    }

    /**
     * Cancels the previous list request first, so a refresh started during a load-more leaves only
     * the newer page able to deliver.
     */
    private void load() {
        Map<String, String> params = new ArrayMap<>(3);
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        HttpUtil.cancelCall(listOftenCall);
        listOftenCall = HttpUtil.sendPost(UrlConstant.listOften, params, new HTTPCallback<ListOften>() {
            @Override
            protected void onError(int responseCode, @NonNull String errorMsg) {
                YLog.e("listOften", responseCode + ":" + errorMsg);
                if (destroyed()) {
                    return;
                }
                showToast("网络异常");
                // Undoes the increment of a failed load-more: a failure on page 3 returns pageNo
                // to 2, and a failure on page 1 goes to 0 and is clamped back to 1.
                if (--pageNo < 1) {
                    pageNo = 1;
                }
                // A network error leaves the ERRO footer showing, while a server-reported failure
                // below hides it.
                adapter.setState(CommAdapter.ERRO);
                refresh_layout.endRefreshing();
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String message) {
                if (destroyed()) {
                    return;
                }
                showToast(message);
                if (--pageNo < 1) {
                    pageNo = 1;
                }
                refresh_layout.endRefreshing();
                adapter.setState(CommAdapter.HIDE);
            }

            @Override
            protected void onSuccess(ListOften result) {
                if (destroyed()) {
                    return;
                }
                refresh_layout.endRefreshing();
                // The server's currentPage replaces the local count, so a later load-more goes on
                // from what was actually returned.
                pageNo = result.currentPage;
                if (pageNo == 1) {
                    // Page 1 clears the old rows so a refresh replaces the list instead of
                    // appending to it.
                    adapter.clearData();
                }
                adapter.addItems(result.object);
                adapter.notifyDataSetChanged();

                // Example: totalPage 3 and currentPage 3 means no more pages; the footer shows
                // NOMORE if any rows exist, otherwise it is hidden.
                if (result.totalPage <= pageNo) {
                    if (adapter.getItemCount() > 1) {
                        adapter.setState(CommAdapter.NOMORE);
                    } else {
                        adapter.setState(CommAdapter.HIDE);
                    }
                } else {
                    adapter.setState(CommAdapter.LOADMORE);
                }

                // A count of 1 or less is treated as no addresses and shows the empty view.
                if (adapter.getItemCount() > 1) {
                    isEmpty.setVisibility(View.GONE);
                } else {
                    isEmpty.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Holds one row's views; the three clickable ones all share the adapter as their listener,
     * which tells them apart by tag and id.
     */
    private static class VH extends RecyclerView.ViewHolder {

        private TextView tv_tel;
        private TextView tv_name;
        private View ib_delete;
        private View ib_edit;
        private TextView tv_address;
        private TextView tv_setting;
        private TextView tv_address_flag;

        private VH(View itemView, View.OnClickListener onClickListener) {
            super(itemView);
            tv_name = Utils.getTextView(itemView, R.id.tv_name, DpOrSpConstant._28);
            tv_tel = Utils.getTextView(itemView, R.id.tv_tel, DpOrSpConstant._28);
            ib_delete = itemView.findViewById(R.id.ib_delete);
            ib_edit = itemView.findViewById(R.id.ib_edit);
            tv_address = Utils.getTextView(itemView, R.id.tv_address, DpOrSpConstant._24);
            tv_setting = Utils.getTextView(itemView, R.id.tv_setting, DpOrSpConstant._26);
            tv_address_flag = Utils.getTextView(itemView, R.id.tv_address_flag, DpOrSpConstant._26);

            tv_setting.setOnClickListener(onClickListener);
            ib_delete.setOnClickListener(onClickListener);
            ib_edit.setOnClickListener(onClickListener);
        }
    }

    /**
     * Tag types drive clicks: the delete and edit buttons are tagged with the bound address, while
     * tv_setting's plain tag is the address id and its keyed tag is the isDefault flag.
     */
    private class Adapter extends CommAdapter<ListOften.OftenAddress> implements View.OnClickListener {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VH) {
                VH vh = (VH) holder;
                // Reads the row by layout position from the adapter's data list.
                ListOften.OftenAddress item = data.get(holder.getLayoutPosition());
                // isDefault 1 shows the cancel-default button, 2 shows set-default, and any other
                // value blanks the button; onClick then ignores it.
                if (item.isDefault == 1) {
                    vh.tv_setting.setTextColor(color_default);
                    vh.tv_setting.setBackgroundResource(R.drawable.shape_usually_address);
                    vh.tv_setting.setText("取消默认");
                    vh.tv_address_flag.setText("默认地址");
                } else if (item.isDefault == 2) {
                    vh.tv_setting.setTextColor(color_sett);
                    vh.tv_setting.setBackgroundResource(R.drawable.shape_not_common_address);
                    vh.tv_setting.setText("设为默认");
                    vh.tv_address_flag.setText("");
                } else {
                    vh.tv_setting.setTextColor(Color.TRANSPARENT);
                    vh.tv_setting.setBackgroundColor(Color.TRANSPARENT);
                    vh.tv_setting.setText("");
                    vh.tv_address_flag.setText("");
                }
                // The plain tag must be the boxed addressId for onClick's Integer check to take
                // the default-toggle branch.
                vh.tv_setting.setTag(item.addressId);
                vh.tv_setting.setTag(R.id.tv_setting, item.isDefault);
                vh.tv_name.setText(item.name);
                vh.tv_tel.setText(item.mobile);
                // Null parts are skipped; if both are null the row shows an empty address.
                String address = "";
                if (item.address != null) {
                    address += item.address;
                }
                if (item.detail != null) {
                    address += item.detail;
                }
                vh.tv_address.setText(address);
                vh.ib_delete.setTag(item);
                vh.ib_edit.setTag(item);
            }
        }

        private int color_default = Color.parseColor("#2870FF");
        private int color_sett = Color.parseColor("#333333");

        @Override
        protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_my_address_records_item, parent, false);
            return new VH(v, this);
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof ListOften.OftenAddress) {
                final ListOften.OftenAddress item = (ListOften.OftenAddress) tag;
                // Any click tagged with an address other than delete is treated as edit.
                if (v.getId() == R.id.ib_delete) {
                    // 删除
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                delete(getApplicationContext(), item);
                            }
                            // The dialog is closed whichever button was pressed.
                            dialog.cancel();
                        }
                    };
                    new AlertDialog.Builder(AddressRecordsActivity.this)
                            .setTitle("删除")
                            .setIcon(R.mipmap.ic_launcher)
                            .setMessage("确认删除该常用地址吗？")
                            .setNegativeButton("取消", listener)
                            .setPositiveButton("确认", listener)
                            .setCancelable(false)
                            .show();
                } else {
                    EditAddressActivity.startActivity(AddressRecordsActivity.this, item);
                }
            } else if (tag instanceof Integer) {
                Object object = v.getTag(R.id.tv_setting);
                String url;
                Map<String, String> params = new ArrayMap<>(2);
                // The flag is compared as boxed values, so only exactly 1 or 2 goes on; any other
                // value sends no request.
                if (object.equals(1)) {
                    url = UrlConstant.cancelDefaultAdd;
                } else if (object.equals(2)) {
                    url = UrlConstant.setDefault;
                } else {
                    return;
                }
                params.put("addressId", tag.toString());
                // The application context keeps these toasts working after the activity is closed.
                final Context context = v.getContext().getApplicationContext();
                HttpUtil.cancelCall(setAddressCall);
                setAddressCall = HttpUtil.sendPost(url, params, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onError(int responseCode, @NonNull String errorMsg) {
                        YLog.e("setAddress", responseCode + ":" + errorMsg);
                        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String message) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onSuccess(BaseModel result) {
                        // Only success checks destroyed(), because it reloads the list, which
                        // needs live views.
                        if (destroyed()) {
                            return;
                        }
                        Toast.makeText(context, "设置默认地址成功", Toast.LENGTH_SHORT).show();
                        // The whole list reloads from page 1 because setting a default can change
                        // the flag on other rows too.
                        pageNo = 1;
                        adapter.setState(CommAdapter.HIDE);
                        load();
                    }
                });
            }
        }

        /**
         * Deletes on the server, then on success removes the same bound object from the local list
         * instead of reloading.
         */
        private void delete(final Context context, final ListOften.OftenAddress item) {
            Map<String, String> params = new ArrayMap<>(2);
            params.put("addressId", String.valueOf(item.addressId));
            HttpUtil.cancelCall(delAddressCall);
            delAddressCall = HttpUtil.sendPost(UrlConstant.delAddress, params, new HTTPCallback<BaseModel>() {

                @Override
                protected void onError(int responseCode, @NonNull String errorMsg) {
                    YLog.e("delAddress", responseCode + ":" + errorMsg);
                    Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onFailure(int errorCode, @NonNull String message) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onSuccess(BaseModel result) {
                    Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    // If the item is no longer in the list, for example after a reload, nothing on
                    // screen changes.
                    if (data.remove(item)) {
                        notifyDataSetChanged();
                        if (data.isEmpty()) {
                            // the last one shown is gone: page 1 again, for the empty view or the rest
                            pageNo = 1;
                            setState(HIDE);
                            load();
                        }
                    }
                }
            });
        }

        /**
         * Both are replaced on each new request and cancelled by the activity's onDestroy.
         */
        private Call delAddressCall;
        private Call setAddressCall;
    }


}
