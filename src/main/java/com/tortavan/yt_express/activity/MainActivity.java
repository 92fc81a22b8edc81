/*
 * Runs the app's main screen: a three-page pager (home, my orders, quick order) switched by three
 * bottom tab labels, a toolbar, and a left drawer that shows the signed-in user's profile,
 * counters and menu entries. onCreate wires the views, the drawer toggle, the pager adapter, the
 * location client, the logout receiver and an update check, then shows home and fetches user info.
 * Location fixes from the AMap client fill the shared province, city and district fields, which
 * later requests reuse. Server user info fills the drawer and is also cached as an extra on the
 * activity's intent, keyed by the app_name string, where the distribution entry and quick order
 * page read it back. A logout broadcast, sent whenever the user is found signed out, rebuilds the
 * pager and resets the drawer.
 */
package com.tortavan.yt_express.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bumptech.glide.request.RequestOptions;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.activity.common.DistributionTeamActivity;
import com.tortavan.yt_express.activity.common.LoginActivity;
import com.tortavan.yt_express.activity.my.HelpAnFeedbackActivity;
import com.tortavan.yt_express.activity.my.MyBalanceActivity;
import com.tortavan.yt_express.activity.my.PersonalInformationActivity;
import com.tortavan.yt_express.activity.my.PrivilegeActivity;
import com.tortavan.yt_express.activity.my.RechargeActivity;
import com.tortavan.yt_express.activity.my.TakeAwayActivity;
import com.tortavan.yt_express.activity.my.address_records.AddressRecordsActivity;
import com.tortavan.yt_express.activity.my.agreement_price.AgreementPriceActivity;
import com.tortavan.yt_express.activity.my.coupon.CouponActivity;
import com.tortavan.yt_express.activity.my.message.MyMessageActivity;
import com.tortavan.yt_express.activity.my.setting.SettingActivity;
import com.tortavan.yt_express.activity.my_order.SearchOrderActivity;
import com.tortavan.yt_express.fragment.home_page.HomePageFragment;
import com.tortavan.yt_express.fragment.my_orders.MyOrdersFragment;
import com.tortavan.yt_express.fragment.place_order.PlaceOrderFragment;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.UserInfoResult;
import com.tortavan.yt_express.utils.CheckUpdateApk;
import com.tortavan.yt_express.utils.GlideAPP;
import com.tortavan.yt_express.utils.MPermission;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.util.Map;

import okhttp3.Call;

/**
 * Also implements the click listener for the tabs, the search button and every drawer entry, so
 * all clicks meet in onClick and are told apart by view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {
    /**
     * Intent action that this activity both sends and receives to reset its pages and drawer to
     * the signed-out state.
     */
    public static final String ACTION_LOGOUT = "yhky168.intent.action.logout";
    private DrawerLayout drawer;
    private SlideMenu mSlideMenu;
    private View btn_search;
    private TextView tv_city;
    private TextView tv_title;
    private TextView tv_home;
    private TextView tv_order;
    private TextView tv_convinience_order;
    private Toolbar mToolbar;
    /**
     * Kept in a field so onDestroy can remove the same listener instance from the drawer.
     */
    private DrawerLayout.SimpleDrawerListener mDrawerListener;
    /**
     * Pending update checker; it is set to null once a download starts, so a second grant cannot
     * start another download.
     */
    private CheckUpdateApk mApkUpdateChecker;
    private ViewPager vp_content;

    private AMapLocationClient mLocationClient;
    /**
     * Province, city and district names from the latest successful location fix; they stay null
     * until the first fix arrives and are sent as-is by the position, distribution, privilege and
     * manager-phone requests.
     */
    private String provinceName;
    private String cityName;
    private String districtName;
    private AMapLocationListener mLocationListener;
    /**
     * Single slot shared by getUserInfo and toQuickOrder, so whichever starts a request cancels
     * the other's pending one.
     */
    private Call getUserInfoCall;
    /**
     * Set as a side effect of MainAdapter.getItem; stays null until the pager has created that
     * page.
     */
    private PlaceOrderFragment placeOrderFragment;
    private MyOrdersFragment ordersFragment;
    /**
     * Held so a repeated tap can cancel the earlier lookup and onDestroy can drop it.
     */
    private Call getLocalManagerPhoneCall;
    /**
     * Non-null only while registered; unregisterLogoutReceiver checks it to avoid unregistering
     * twice.
     */
    private BroadcastReceiver mLogoutReceiver;

    /**
     * Replaces any earlier receiver first, so calling this again (onCreate, onNewIntent) never
     * leaves two receivers registered.
     */
    private void registerLogoutReceiver() {
        unregisterLogoutReceiver();
        mLogoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the logout action is handled, even though the filter already matches that
                // one action.
                if (ACTION_LOGOUT.equals(intent.getAction())) {
                    if (vp_content != null) {
                        // A fresh adapter drops the existing fragments, so every page is rebuilt
                        // without the previous user's data before the view returns to home.
                        vp_content.setAdapter(new MainAdapter(getSupportFragmentManager()));
                        toHome();
                        if (mSlideMenu != null) mSlideMenu.setUnLogin();
                    }
                    // The receiver removes itself after one logout; later logout broadcasts are
                    // not handled until onNewIntent registers it again.
                    unregisterLogoutReceiver();
                }
            }
        };
        registerReceiver(mLogoutReceiver, new IntentFilter(ACTION_LOGOUT));
    }

    /**
     * Tolerates a receiver that is already unregistered: the exception is only printed, and the
     * field is cleared in every case.
     */
    private void unregisterLogoutReceiver() {
        if (mLogoutReceiver == null) return;
        try {
            unregisterReceiver(mLogoutReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLogoutReceiver = null;
        }
    }

    /**
     * Order matters here: the pager and the drawer exist before initMap and the location listener
     * use them, and toHome needs the tab views and the toolbar set up before it can apply the home
     * styling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = findCommonToolbar(null);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The built-in drawer indicator is turned off and replaced by a custom icon, so the
        // navigation click listener below has to open and close the drawer itself.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.mipmap.btn_side);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });
        toggle.syncState();
        // Each time the drawer opens, the header is synced to the current login state and user
        // info is fetched again, so counts and balance are fresh.
        mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                mSlideMenu.changeLoginState();
                getUserInfo();
            }
        };
        drawer.addDrawerListener(mDrawerListener);
        btn_search = findViewById(R.id.btn_search);
        btn_search.setOnClickListener(this);
        tv_city = Utils.getTextView(this, R.id.tv_city, _28);
        tv_title = Utils.getTextView(this, R.id.tv_title, _32);
        // Shows the last city saved by a location fix until a new fix arrives.
        String city = UserInfo.getCity();
        if (city != null) tv_city.setText(city);
        vp_content = findView(R.id.vp_content);
        // With three pages and a limit of 3, every page stays alive once created, so switching
        // tabs does not rebuild fragments.
        vp_content.setOffscreenPageLimit(3);
        vp_content.setAdapter(new MainAdapter(getSupportFragmentManager()));
        tv_home = Utils.getTextView(this, R.id.tv_home, _24);
        tv_order = Utils.getTextView(this, R.id.tv_order, _24);
        tv_convinience_order = Utils.getTextView(this, R.id.tv_convinience_order, _24);
        tv_home.setOnClickListener(this);
        tv_order.setOnClickListener(this);
        tv_convinience_order.setOnClickListener(this);
        // SlideMenu gets this activity as its click listener, so drawer taps arrive in onClick.
        mSlideMenu = new SlideMenu(findView(R.id.slide_menu), this);

        initMap();

        // Registered after the views exist, because the receiver touches vp_content and
        // mSlideMenu.
        registerLogoutReceiver();

        // Before a download the storage permission is requested; if it is already granted the
        // callback downloads at once, otherwise onRequestPermissionsResult finishes the job under
        // the saved request code.
        mApkUpdateChecker = new CheckUpdateApk().checkUpdateApk(false, new CheckUpdateApk.OnPreDownloadListener() {
            @Override
            public void onPreDownload() {
                // Stores the request code returned by MPermission so the permission result can be
                // matched later.
                WRITE_EXTERNAL_STORAGE = MPermission.WRITE_EXTERNAL_STORAGE(MainActivity.this,
                        new MPermission.OnGrantedListener() {
                            @Override
                            public void onGranted(int requestCode, String[] permissions) {
                                if (mApkUpdateChecker == null) return;
                                mApkUpdateChecker.downloadApk();
                                mApkUpdateChecker = null;
                            }
                        });
            }
        });

        toHome();

        // If the user is not signed in this sends the logout broadcast, which the receiver
        // registered just above resets the UI with.
        getUserInfo();
    }

    /**
     * Every new intent re-registers the logout receiver and resets pages and drawer to the
     * signed-out state, whatever the intent carries.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        registerLogoutReceiver();
        if (vp_content != null) {
            vp_content.setAdapter(new MainAdapter(getSupportFragmentManager()));
            toHome();
            if (mSlideMenu != null) mSlideMenu.setUnLogin();
        }
    }

    /**
     * Request codes returned by MPermission, kept so onRequestPermissionsResult can tell the
     * location request from the storage request.
     */
    private int ACCESS_FINE_LOCATION;
    private int WRITE_EXTERNAL_STORAGE;

    /**
     * Only the first result entry is checked for each request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACCESS_FINE_LOCATION) {
            // A denied location permission brings up a non-cancelable dialog; the positive button
            // opens the system settings via MPermission, and both buttons dismiss it.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            MPermission.startSeetting(MainActivity.this);
                        }
                        dialogInterface.cancel();
                    }
                };
                new AlertDialog.Builder(this)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle("权限")
                        .setMessage("请求定位权限，用于经纬度计算配送距离")
                        .setPositiveButton("设置", onClickListener)
                        .setNegativeButton("取消", onClickListener)
                        .setCancelable(false)
                        .show();
            }
        } else if (requestCode == WRITE_EXTERNAL_STORAGE) {
            // A granted storage permission starts the pending update download once; a denial only
            // shows a toast and keeps the checker for a later attempt.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mApkUpdateChecker == null) return;
                mApkUpdateChecker.downloadApk();
                mApkUpdateChecker = null;
            } else {
                showToast("下载apk需要磁盘读写权限来存放安装包，请前往系统设置权限");
            }
        }
    }

    /**
     * The client and listener are only built here; onResume attaches the listener and starts
     * updates, and onPause stops them.
     */
    private void initMap() {
        // The granted callback is empty: granting needs no extra work because the client started
        // in onResume keeps requesting fixes.
        ACCESS_FINE_LOCATION = MPermission.ACCESS_FINE_LOCATION(this, new MPermission.OnGrantedListener() {
            @Override
            public void onGranted(int requestCode, String[] permissions) {

            }
        });
        mLocationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        // Asks for a fix every 5000 ms while the client is running.
        mLocationOption.setInterval(5000);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationListener = new AMapLocationListener() {
            // Per-listener flag that stops position uploads once the server has the user's city,
            // either because a city id is already cached or because an upload succeeded.
            private boolean updatePosition;

            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                YLog.e("onLocationChanged", aMapLocation.getPoiName() + "=====" + aMapLocation.getAccuracy());
                // A fix with a non-zero error code is ignored, so the fields keep their last good
                // values.
                if (aMapLocation.getErrorCode() != 0) return;
                provinceName = aMapLocation.getProvince();
                cityName = aMapLocation.getCity();
                districtName = aMapLocation.getDistrict();

                // Until the flag is set, a signed-in user with no cached city id triggers a
                // position post on every fix, one every 5 s, until a post succeeds; signed-out
                // users (id 0 or less) never post.
                if (!updatePosition) {
                    int userId = UserInfo.getUserId();
                    if (userId > 0) {
                        if (UserInfo.getCityId(userId) > 0) {
                            updatePosition = true;
                        } else {
                            Map<String, String> params = new ArrayMap<>(4);
                            params.put("province", provinceName);
                            params.put("city", cityName);
                            params.put("district", districtName);
                            HttpUtil.sendPost(UrlConstant.updatePosition, params, new HTTPCallback<BaseModel>() {
                                @Override
                                protected void onSuccess(BaseModel result) {
                                    updatePosition = true;
                                }
                            });
                        }
                    }
                }

                // An empty city leaves both the label and the saved city unchanged.
                String city = aMapLocation.getCity();
                if (!TextUtils.isEmpty(city)) {
                    tv_city.setText(city);
                    UserInfo.setCity(city);
                }

                // An empty address shows a message in the drawer's address line suggesting the
                // location permission may be missing.
                String address = aMapLocation.getAddress();
                if (TextUtils.isEmpty(address)) {
                    mSlideMenu.tv_address.setText("获取位置失败，确认是否缺少定位权限");
                } else {
                    mSlideMenu.tv_address.setText(address);
                }
            }
        };
    }

    /**
     * Location runs only while the activity is in the foreground; onPause undoes both of these
     * steps.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mLocationClient.setLocationListener(mLocationListener);
        mLocationClient.startLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationClient.unRegisterLocationListener(mLocationListener);
        mLocationClient.stopLocation();
    }

    /**
     * Refreshes user info whenever the user comes back to this activity from another one.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        getUserInfo();
    }

    /**
     * Loads the signed-in user's info into the drawer and the intent cache, or broadcasts a logout
     * when no user is signed in.
     */
    private void getUserInfo() {
        if (!UserInfo.logged()) {
            sendBroadcast(new Intent(ACTION_LOGOUT));
        } else {
            // Cancels a pending user-info request from here or from toQuickOrder before starting a
            // new one.
            HttpUtil.cancelCall(getUserInfoCall);
            getUserInfoCall = HttpUtil.sendPost(UrlConstant.getUserInfo, null, new HTTPCallback<BaseModel<UserInfoResult>>() {
                @Override
                protected void onSuccess(BaseModel<UserInfoResult> result) {
                    // Responses that arrive after the activity is destroyed, or that are null, are
                    // ignored.
                    if (destroyed()) return;
                    if (result == null) return;
                    mSlideMenu.setUserInfo(result.object);
                    // Caches the result on the intent so the distribution entry and the quick
                    // order page can read it without another request.
                    getIntent().putExtra(getString(R.string.app_name), result.object);
                }

                @Override
                protected void onFailure(int errorCode, @NonNull String msg) {
                    if (destroyed()) return;
                    // Error code 20003 is handled as a logout, anything else as a plain message.
                    if (20003 == errorCode) {
                        sendBroadcast(new Intent(ACTION_LOGOUT));
                    } else {
                        showToast(msg);
                    }
                }

                // Unlike success and failure, this path shows its toast without checking whether
                // the activity was destroyed.
                @Override
                protected void onError(int errorCode, @NonNull String msg) {
                    YLog.e("getUserInfo", errorCode + ":" + msg);
                    showToast("网络异常");
                }
            });
        }
    }

    /**
     * Drawer entries close the drawer first; most then pass through getLoginUI, which sends a
     * signed-out user to login instead of the target screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_search:
                if (!UserInfo.logged()) {
                    showToast("账号尚未登录，请先登录");
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, SearchOrderActivity.class));
                }
                break;
            case R.id.ll_balance:
                drawer.closeDrawer(GravityCompat.START);
                if (!getLoginUI()) startActivity(new Intent(this, MyBalanceActivity.class));
                break;
            case R.id.ll_coupon:
                drawer.closeDrawer(GravityCompat.START);
                if (!getLoginUI()) startActivity(new Intent(this, CouponActivity.class));
                break;
            case R.id.ll_msg:
                drawer.closeDrawer(GravityCompat.START);
                if (!getLoginUI()) {
                    startActivity(new Intent(this, MyMessageActivity.class));
                    // Opening the messages screen hides the unread badge right away; the next
                    // user-info fetch sets it again from the server count.
                    mSlideMenu.tv_count.setVisibility(View.GONE);
                }
                break;
            case R.id.ll_take_away:
                drawer.closeDrawer(GravityCompat.START);
                // Started for a result so onActivityResult can refresh the orders page when this
                // screen returns RESULT_OK.
                if (!getLoginUI())
                    startActivityForResult(new Intent(this, TakeAwayActivity.class), REQ_ORDER_CODE);
                break;
            case R.id.tv_address_records:
                drawer.closeDrawer(GravityCompat.START);
                if (!getLoginUI())
                    startActivity(new Intent(this, AddressRecordsActivity.class));
                break;
            case R.id.tv_ask_help:
                drawer.closeDrawer(GravityCompat.START);
                if (!getLoginUI())
                    HelpAnFeedbackActivity.startActivity(this);
                break;
            case R.id.tv_contract_price:
                drawer.closeDrawer(GravityCompat.START);
                if (!getLoginUI())
                    startActivity(new Intent(this, AgreementPriceActivity.class));
                break;
            case R.id.tv_convinience_order:
                toQuickOrder();
                break;
            case R.id.tv_distribution:
                drawer.closeDrawer(GravityCompat.START);
                if (!getLoginUI()) {
                    // Defaults to -1 when no user info is cached on the intent yet.
                    int distributionType = -1;
                    UserInfoResult parcelableExtra = getIntent().getParcelableExtra(
                            getString(R.string.app_name)
                    );
                    if (parcelableExtra != null) distributionType = parcelableExtra.distributionType;
                    DistributionTeamActivity.startActivity(this, provinceName, cityName, districtName, distributionType);
                }
                break;
            case R.id.tv_home:
                toHome();
                break;
            case R.id.tv_modifyindividual:
                drawer.closeDrawer(GravityCompat.START);
                if (!getLoginUI()) {
                    // The tag is the UserInfoResult stored by SlideMenu.setUserInfo; before any
                    // info has loaded it is absent and the screen opens without extras.
                    Object tag = view.getTag();
                    Intent intent = new Intent(this, PersonalInformationActivity.class);
                    if (tag instanceof UserInfoResult) {
                        UserInfoResult object = (UserInfoResult) tag;
                        intent.putExtra("photoUrl", object.photoUrl);
                        intent.putExtra("name", object.name);
                        intent.putExtra("mobile", object.mobile);
                        intent.putExtra("sex", object.sex);
                    }
                    startActivity(intent);
                }
                break;
            case R.id.tv_my_service:
                drawer.closeDrawer(GravityCompat.START);
                if (!getLoginUI()) getLocalManagerPhone();
                break;
            case R.id.tv_order:
                toOrderUI();
                break;
            case R.id.tv_privilege:
                if (!getLoginUI())
                    PrivilegeActivity.startActivity(this, provinceName, cityName, districtName);
                break;
            case R.id.tv_recharge:
                drawer.closeDrawer(GravityCompat.START);
                if (!getLoginUI())
                    startActivity(new Intent(this, RechargeActivity.class));
                break;
            case R.id.tv_setting:
                drawer.closeDrawer(GravityCompat.START);
                // The selected state of the setting entry mirrors setPayPassword from the last
                // user info, so it is passed on as that flag.
                if (!getLoginUI())
                    SettingActivity.startActivity(this, view.isSelected());
                break;
            case R.id.btn_go_login:
                drawer.closeDrawer(GravityCompat.START);
                startActivity(new Intent(this, LoginActivity.class));
                break;
            default:
                // An unhandled id has its listener removed, so the view stops sending clicks here.
                view.setOnClickListener(null);
                break;
        }
    }

    /**
     * Returns true when it has redirected to login, so callers go on only when it returns false.
     */
    private boolean getLoginUI() {
        if (UserInfo.logged()) return false;
        showToast("账号尚未登录，请先登录");
        startActivity(new Intent(this, LoginActivity.class));
        return true;
    }

    /**
     * Only RESULT_OK results are handled; other result codes change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The orders page is refreshed and shown only if the pager has already created it.
                case REQ_ORDER_CODE:
                    if (ordersFragment != null) {
                        ordersFragment.refreshUI();
                        toOrderUI();
                    }
                    break;
                // Rebuilds the whole pager so all pages are recreated, then switches to orders.
                case REQ_ORDER_CLEAR_CODE:
                    vp_content.setAdapter(new MainAdapter(getSupportFragmentManager()));
                    toOrderUI();
                    break;
            }
        }
    }

    /**
     * The orders tab locks the drawer closed and clears the navigation icon (slot 6 is -1), shows
     * the search button and hides the city label.
     */
    private void toOrderUI() {
        // Slot layout as read by setUI: three tab text colours, drawer lock mode, search button
        // visibility, city label visibility, navigation icon resource (0 or less means none).
        int[] arg = {
                Color.BLACK,
                Color.parseColor("#4985FB"),
                Color.BLACK,
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                View.VISIBLE,
                View.GONE, -1
        };
        Drawable[] topDrawables = new Drawable[]{
                getDrawableById(R.mipmap.btn_home),
                getDrawableById(R.mipmap.icon_form_light),
                getDrawableById(R.mipmap.btn_quick_order)
        };
        setUI(arg, "我的订单", topDrawables);
        vp_content.setCurrentItem(1);
    }

    /**
     * Home highlights the first tab, unlocks the drawer, hides search, shows the city and restores
     * the side-menu icon.
     */
    private void toHome() {
        int[] args = {
                Color.parseColor("#4985FB"),
                Color.BLACK,
                Color.BLACK,
                DrawerLayout.LOCK_MODE_UNLOCKED,
                View.GONE,
                View.VISIBLE,
                R.mipmap.btn_side
        };
        Drawable[] topDrawables = new Drawable[]{
                getDrawableById(R.mipmap.icon_home_light),
                getDrawableById(R.mipmap.icon_form),
                getDrawableById(R.mipmap.btn_quick_order)
        };
        setUI(args, "云淘闪递", topDrawables);
        vp_content.setCurrentItem(0);
    }

    /**
     * Besides restyling, this page re-fetches user info so the order form can tell whether the
     * user is signed in.
     */
    private void toQuickOrder() {
        int[] ar = {
                Color.BLACK,
                Color.BLACK,
                Color.parseColor("#4985FB"),
                DrawerLayout.LOCK_MODE_UNLOCKED,
                View.GONE,
                View.GONE,
                R.mipmap.btn_side
        };
        Drawable[] topDrawables = new Drawable[]{
                getDrawableById(R.mipmap.btn_home),
                getDrawableById(R.mipmap.icon_form),
                getDrawableById(R.mipmap.btn_quick_order_light)
        };
        setUI(ar, "快捷下单", topDrawables);
        vp_content.setCurrentItem(2);
        // Shares getUserInfoCall with getUserInfo, so starting this cancels that pending request.
        HttpUtil.cancelCall(getUserInfoCall);
        getUserInfoCall = HttpUtil.sendPost(UrlConstant.getUserInfo, null, new HTTPCallback<BaseModel<UserInfoResult>>() {
            @Override
            protected void onSuccess(BaseModel<UserInfoResult> result) {
                if (destroyed()) return;
                if (result == null) return;
                // Updates the same intent cache as getUserInfo, then tells the order page that
                // user info is available.
                getIntent().putExtra(getString(R.string.app_name), result.object);
                if (placeOrderFragment != null) placeOrderFragment.setUserInfo(true);
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (destroyed()) return;
                // On code 20003 the cached info is removed and the order page is told info is
                // unavailable; no logout broadcast is sent on this path.
                if (20003 == errorCode) {
                    getIntent().removeExtra(getString(R.string.app_name));
                    if (placeOrderFragment != null) placeOrderFragment.setUserInfo(false);
                } else {
                    showToast(msg);
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("getUserInfo", errorCode + ":" + msg);
                showToast("网络异常");
            }
        });
    }

    private Drawable getDrawableById(int id) {
        return ContextCompat.getDrawable(this, id);
    }

    /**
     * Saves only the pager position; the tab styling is not saved with it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CurrentItem", vp_content.getCurrentItem());
    }

    /**
     * Falls back to page 0 if no position was saved.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        vp_content.setCurrentItem(savedInstanceState.getInt("CurrentItem", 0));
    }

    /**
     * Back closes an open drawer; otherwise it opens the home screen instead of finishing, so this
     * activity stays alive in the background.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases everything set up in onCreate: the receiver, the location client, both pending
     * requests and the drawer listener.
     */
    @Override
    protected void onDestroy() {
        unregisterLogoutReceiver();
        mLocationClient.onDestroy();
        HttpUtil.destoryCall(getUserInfoCall);
        HttpUtil.destoryCall(getLocalManagerPhoneCall);
        drawer.removeDrawerListener(mDrawerListener);
        super.onDestroy();
    }

    /**
     * Applies one tab's look from a seven-slot array (see toOrderUI) and a three-drawable array;
     * each array must have at least that many entries or this throws.
     */
    private void setUI(int[] color_lockMode_visibility, String title, Drawable[] topDrawables) {
        tv_home.setTextColor(color_lockMode_visibility[0]);
        tv_order.setTextColor(color_lockMode_visibility[1]);
        tv_convinience_order.setTextColor(color_lockMode_visibility[2]);
        tv_home.setCompoundDrawablesWithIntrinsicBounds(null, topDrawables[0], null, null);
        tv_order.setCompoundDrawablesWithIntrinsicBounds(null, topDrawables[1], null, null);
        tv_convinience_order.setCompoundDrawablesWithIntrinsicBounds(null, topDrawables[2], null, null);
        drawer.setDrawerLockMode(color_lockMode_visibility[3]);
        btn_search.setVisibility(color_lockMode_visibility[4]);
        tv_city.setVisibility(color_lockMode_visibility[5]);
        // A positive value is treated as an icon resource id; anything else, such as -1, removes
        // the navigation icon.
        if (color_lockMode_visibility[6] > 0) {
            mToolbar.setNavigationIcon(color_lockMode_visibility[6]);
        } else {
            mToolbar.setNavigationIcon(null);
        }
        tv_title.setText(title);
    }

    /**
     * Holds the drawer header and menu views; static so it keeps no reference to the activity
     * beyond the click listener passed in.
     */
    private static class SlideMenu {
        private ImageView iv_profile_picture;
        private View ll_info;
        private TextView tv_name;
        private TextView tv_tel;
        private TextView tv_address;
        private TextView tv_coupon;
        private TextView tv_balance;
        private TextView tv_count;
        private View tv_modifyindividual;
        private View btn_go_login;
        private TextView tv_member_type;
        private TextView tv_take_away_count;
        private View tv_setting;
        private Drawable vip;
        private Drawable normal;
        private RequestOptions options;

        /**
         * The header is only switched to the signed-in layout when it is not already showing, so
         * repeated drawer opens don't reset it; the phone comes from UserInfo until the server
         * info arrives.
         */
        private void changeLoginState() {
            if (UserInfo.logged()) {
                if (ll_info.getVisibility() != View.VISIBLE) {
                    ll_info.setVisibility(View.VISIBLE);
                    btn_go_login.setVisibility(View.GONE);
                    String tel = UserInfo.getMobile();
                    if (tel != null) tv_tel.setText(tel);
                }
            } else {
                setUnLogin();
            }
        }

        /**
         * Clears every user field and badge to placeholder values and swaps the info block for the
         * login button.
         */
        private void setUnLogin() {
            GlideAPP.load(R.mipmap.img_head_portrait, iv_profile_picture);
            tv_name.setText("");
            tv_tel.setText("");
            tv_coupon.setText("0");
            tv_balance.setText("0");
            tv_take_away_count.setVisibility(View.GONE);
            tv_count.setVisibility(View.GONE);
            if (btn_go_login.getVisibility() != View.VISIBLE) {
                ll_info.setVisibility(View.GONE);
                btn_go_login.setVisibility(View.VISIBLE);
            }
        }

        /**
         * A null result leaves the drawer unchanged.
         */
        private void setUserInfo(UserInfoResult userInfo) {
            if (userInfo != null) {
                // Caching the city id is what lets the location listener skip further position
                // uploads for this user.
                UserInfo.putCityId(userInfo.userId, userInfo.cityId);
                // onClick reads this tag to pass the profile fields to the personal information
                // screen.
                tv_modifyindividual.setTag(userInfo);
                tv_setting.setSelected(userInfo.setPayPassword);
                if (userInfo.photoUrl != null) {
                    // Image options are built once, on the first photo, sized to the larger of the
                    // view's current size and the fixed 141.5 size; the view may still measure 0
                    // at that point, so the fixed size acts as the floor.
                    if (options == null) {
                        int size = Utils.pixel(141.5f);
                        int width = Math.max(iv_profile_picture.getWidth(), size);
                        int height = Math.max(iv_profile_picture.getHeight(), size);
                        options = new RequestOptions()
                                .override(width, height)
                                .circleCrop()
                                .placeholder(R.mipmap.img_head_portrait)
                                .error(R.mipmap.img_head_portrait);
                    }
                    GlideAPP.load(userInfo.photoUrl, options, iv_profile_picture);
                }
                tv_name.setText(userInfo.name == null ? "" : userInfo.name);
                tv_tel.setText(userInfo.mobile == null ? "" : userInfo.mobile);
                tv_coupon.setText(String.valueOf(userInfo.unusedCouponCount));
                tv_balance.setText(String.valueOf(userInfo.balance));
                // Badges are shown only for counts above zero; zero or negative hides them.
                if (userInfo.totalMessage > 0) {
                    tv_count.setVisibility(View.VISIBLE);
                    tv_count.setText(String.valueOf(userInfo.totalMessage));
                } else {
                    tv_count.setVisibility(View.GONE);
                }
                if (userInfo.takeAwayOrderCount > 0) {
                    tv_take_away_count.setVisibility(View.VISIBLE);
                    tv_take_away_count.setText(String.valueOf(userInfo.takeAwayOrderCount));
                } else {
                    tv_take_away_count.setVisibility(View.GONE);
                }
                // bizType 2 gets the VIP label, icon and colour; any other value gets the regular
                // ones, and both icons are loaded once and reused.
                if (userInfo.bizType == 2) {
                    tv_member_type.setText("VIP商家");
                    if (vip == null) {
                        vip = ContextCompat.getDrawable(tv_member_type.getContext(), R.mipmap.icon_member);
                    }
                    tv_member_type.setCompoundDrawablesWithIntrinsicBounds(vip, null, null, null);
                    tv_member_type.setTextColor(Color.parseColor("#F9841D"));
                } else {
                    tv_member_type.setText("普通商家");
                    if (normal == null) {
                        normal = ContextCompat.getDrawable(tv_member_type.getContext(), R.mipmap.icon_ordinarymember);
                    }
                    tv_member_type.setCompoundDrawablesWithIntrinsicBounds(normal, null, null, null);
                    tv_member_type.setTextColor(Color.parseColor("#8C8C8C"));
                }
            }
        }

        /**
         * Forces the avatar to a square of the same 141.5 size used for image loading, then
         * attaches the activity's listener to each menu entry.
         */
        private SlideMenu(View rootView, View.OnClickListener listener) {
            iv_profile_picture = (ImageView) rootView.findViewById(R.id.iv_profile_picture);
            ViewGroup.LayoutParams params = iv_profile_picture.getLayoutParams();
            params.height = params.width = Utils.pixel(141.5f);
            iv_profile_picture.setLayoutParams(params);
            iv_profile_picture.requestLayout();
            btn_go_login = Utils.getTextView(rootView, R.id.btn_go_login, _28);
            // Some views are null-checked before the listener is attached, so if one is missing
            // from the layout it is just left without a click handler.
            if (btn_go_login != null) btn_go_login.setOnClickListener(listener);
            ll_info = rootView.findViewById(R.id.ll_info);
            tv_name = Utils.getTextView(ll_info, R.id.tv_name, _28);
            Utils.getTextView(ll_info, R.id.tv_member_type, _22);
            tv_modifyindividual = ll_info.findViewById(R.id.tv_modifyindividual);
            tv_modifyindividual.setOnClickListener(listener);
            tv_tel = Utils.getTextView(ll_info, R.id.tv_tel, _26);
            tv_address = Utils.getTextView(rootView, R.id.tv_address, _20);
            Utils.getTextView(rootView, R.id.fuck_caifan, _28);
            tv_coupon = Utils.getTextView(rootView, R.id.tv_coupon, _32);
            Utils.getTextView(rootView, R.id.fuck_caifan_1, _28);
            tv_balance = Utils.getTextView(rootView, R.id.tv_balance, _32);
            rootView.findViewById(R.id.ll_balance).setOnClickListener(listener);
            View tv_recharge = Utils.getTextView(rootView, R.id.tv_recharge, _22);
            if (tv_recharge != null) tv_recharge.setOnClickListener(listener);
            View tv_contract_price = Utils.getTextView(rootView, R.id.tv_contract_price, _28);
            if (tv_contract_price != null) tv_contract_price.setOnClickListener(listener);
            View tv_address_records = Utils.getTextView(rootView, R.id.tv_address_records, _28);
            if (tv_address_records != null) tv_address_records.setOnClickListener(listener);
            rootView.findViewById(R.id.ll_msg).setOnClickListener(listener);
            Utils.getTextView(rootView, R.id.tv_msg, _28);
            tv_count = Utils.getTextView(rootView, R.id.tv_count, _24);
            tv_take_away_count = Utils.getTextView(rootView, R.id.tv_take_away_count, _24);
            rootView.findViewById(R.id.ll_take_away).setOnClickListener(listener);
            Utils.getTextView(rootView, R.id.tv_take_away, _28);
            View tv_ask_help = Utils.getTextView(rootView, R.id.tv_ask_help, _28);
            if (tv_ask_help != null) tv_ask_help.setOnClickListener(listener);
            View tv_my_service = Utils.getTextView(rootView, R.id.tv_my_service, _28);
            if (tv_my_service != null) tv_my_service.setOnClickListener(listener);
            tv_setting = Utils.getTextView(rootView, R.id.tv_setting, _28);
            if (tv_setting != null) tv_setting.setOnClickListener(listener);
            View tv_distribution = Utils.getTextView(rootView, R.id.tv_distribution, _24);
            if (tv_distribution != null) tv_distribution.setOnClickListener(listener);
            View tv_privilege = Utils.getTextView(rootView, R.id.tv_privilege, _24);
            if (tv_privilege != null) tv_privilege.setOnClickListener(listener);
            rootView.findViewById(R.id.ll_coupon).setOnClickListener(listener);
            tv_member_type = Utils.getTextView(rootView, R.id.tv_member_type, _22);
        }
    }

    /**
     * Creates the three pages; FragmentStatePagerAdapter calls getItem only when a page has to be
     * built.
     */
    private class MainAdapter extends FragmentStatePagerAdapter {

        private MainAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new HomePageFragment();
                    break;
                case 1:
                    // Assigning here is the only place the activity's ordersFragment and
                    // placeOrderFragment fields get set.
                    fragment = ordersFragment = new MyOrdersFragment();
                    break;
                case 2:
                    fragment = placeOrderFragment = new PlaceOrderFragment();
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }
            return fragment;
        }

        /**
         * Fixed at three pages, matching the three tab labels and the offscreen limit.
         */
        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Sends the current location names (null before the first fix) and opens the dialer with the
     * returned number.
     */
    private void getLocalManagerPhone() {
        Map<String, String> params = new ArrayMap<>(4);
        params.put("provinceName", provinceName);
        params.put("cityName", cityName);
        params.put("districtName", districtName);
        HttpUtil.cancelCall(getLocalManagerPhoneCall);
        // Cancels any earlier lookup so only the latest tap can open the dialer.
        getLocalManagerPhoneCall = HttpUtil.sendGet(
                UrlConstant.getLocalManagerPhone,
                params,
                new HTTPCallback<BaseModel<String>>() {
                    @Override
                    protected void onError(int errorCode, @NonNull String msg) {
                        YLog.e("getLocalManagerPhone", errorCode + ":" + msg);
                        if (destroyed()) return;
                        showToast("网络异常");
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String msg) {
                        if (destroyed()) return;
                        showToast(msg);
                    }

                    @Override
                    protected void onSuccess(BaseModel<String> result) {
                        if (destroyed()) return;
                        // A success with no number shows a message instead of opening the dialer.
                        if (result.object == null) {
                            showToast("获取不到客服电话");
                        } else {
                            // ACTION_DIAL only fills in the dialer, so no call permission is
                            // needed; the user still places the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + result.object));
                            startActivity(intent);
                        }
                    }
                }
        );
    }
}
