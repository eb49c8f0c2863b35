/*
 * Wraps one web site in a WebView and adds a splash screen, a bottom tab bar, a right-side drawer
 * and an update check. onCreate shows the splash, builds the swipe-to-refresh WebView and the tab
 * bar before they are shown, and starts an asynchronous version request; after 3 s the splash
 * handler swaps in the content layout and builds the drawer. Tabs, drawer items and in-site links
 * all load pages with a "#apk" marker appended and turn the refresh spinner on. The chrome client
 * turns the spinner off at full progress. onPageFinished highlights the matching tab and saves
 * cookies, which initWebView restores on the next start.
 */
package net.dorteria;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengUpdateAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.dorteria.json.Version;

public class MainActivity extends AppCompatActivity {
    /**
     * Created in initWebView, so it is null until then; the refresh listener checks for that.
     */
    private AppWebView webView;
    /**
     * Counts in-site navigations made through shouldOverrideUrlLoading; onBackPressed steps the
     * WebView back while it is nonzero and leaves the activity at zero. loadPage and reloads never
     * change it, so after two link taps two back presses go back and the third exits.
     */
    private int pageHistoryCount = 0;
    private Drawer drawer;
    private RelativeLayout splashLayout;
    private RelativeLayout contentLayout;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout bottomBar;
    /**
     * The editor and the reader both point at the same private preferences file: onPageFinished
     * writes the "cookies" key through the editor, and initWebView reads it back through prefs.
     */
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    /**
     * Assigned only when a newer version is found, and kept as a field so the negative button's
     * listener can dismiss it.
     */
    AlertDialog updateDialog;
    private ProgressWebChromeClient chromeClient;
    private boolean loadOnStart = true;
    /**
     * True while an in-site load is in flight (the initial load and every intercepted link), and
     * cleared by onPageFinished; when the splash fade ends, a true value turns the spinner back on
     * because the first page is still loading.
     */
    private boolean pendingRefresh = true;

    /**
     * Turns the spinner on and loads the URL with the "#apk" marker ensured: a path without it
     * gets it appended, and a URL that already contains it is left unchanged. The chrome client
     * turns the spinner off at 100 progress; this path changes neither pageHistoryCount nor
     * pendingRefresh.
     */
    private void loadPage(String url) {
        refreshLayout.setRefreshing(true);
        if (!url.contains("#apk")) {
            url += "#apk";
        }
        webView.loadUrl(url);
    }

    /**
     * Display scale factor, set in onCreate before any view is sized; dp values become pixels as
     * (int)(dp * density + 0.5), e.g. 70 dp at density 1.5 gives 105.5, truncated to 105 px.
     */
    private float density;

    /**
     * A no-argument Handler binds to the looper of the thread constructing the activity, which is
     * the main thread, so handleMessage runs on the UI thread even though onCreate's sleeper
     * thread sends the message.
     */
    Handler splashHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Fades the splash from fully opaque to fully transparent over 1200 ms.
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(1200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The content layout is installed and the drawer built as the fade starts, so
                    // drawer stays null for the whole splash; onBackPressed checks for that.
                    setContentView(contentLayout);
                    initDrawer();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once the fade ends the splash is hidden; if the first page has not finished
                    // yet, the spinner is shown again.
                    splashLayout.setVisibility(View.GONE);
                    if (pendingRefresh) {
                        refreshLayout.setRefreshing(true);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            splashLayout.startAnimation(animation);
        }
    };

    /**
     * Single-URI callback from the openFileChooser overloads, answered in onActivityResult under
     * request code 1; filePathCallbacks below holds the array callback from onShowFileChooser,
     * answered under code 2. Each is held only between opening a chooser and receiving its result.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathCallbacks = null;
    private static int sequence = 1;

    // 初始化侧滑菜单
    private void initDrawer() {
        // Every drawer item is non-selectable and loads one fixed site page through loadPage;
        // returning false from each listener leaves the drawer library's default click handling in
        // place.
        PrimaryDrawerItem indexItem = new PrimaryDrawerItem().withName("首页")
                .withIcon(R.drawable.ic_home_black_24dp)
                .withSelectable(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                loadPage("https://www.video.example");
                return false;
            }
        });

        SecondaryDrawerItem aboutItem = new SecondaryDrawerItem().withName("关于我们")
                .withIcon(R.drawable.ic_info_black_24dp)
                .withSelectable(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        loadPage("https://www.video.example/about");
                        return false;
                    }
                });

        SecondaryDrawerItem showHelpItem = new SecondaryDrawerItem().withName("本站说明")
                .withIcon(R.drawable.ic_help_black_24dp)
                .withSelectable(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        loadPage("https://www.video.example/help");
                        return false;
                    }
                });

        SecondaryDrawerItem rulesItem = new SecondaryDrawerItem().withName("投稿须知")
                .withIcon(R.drawable.ic_speaker_notes_black_24dp)
                .withSelectable(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        loadPage("https://www.video.example/rules");
                        return false;
                    }
                });

        SecondaryDrawerItem scoreItem = new SecondaryDrawerItem().withName("积分规则")
                .withIcon(R.drawable.ic_card_membership_black_24dp)
                .withSelectable(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        loadPage("https://www.video.example/v01/7089");
                        return false;
                    }
                });

        SecondaryDrawerItem donateItem = new SecondaryDrawerItem().withName("投食捐助")
                .withIcon(R.drawable.ic_favorite_black_24dp)
                .withSelectable(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        loadPage("https://www.video.example/v01/17792");
                        return false;
                    }
                });

        SecondaryDrawerItem staffItem = new SecondaryDrawerItem().withName("人才招募")
                .withIcon(R.drawable.ic_accessibility_black_24dp)
                .withSelectable(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        loadPage("https://www.video.example/joinus");
                        return false;
                    }
                });

        SecondaryDrawerItem guestBookItem = new SecondaryDrawerItem().withName("吐槽箱")
                .withIcon(R.drawable.ic_question_answer_black_24dp)
                .withSelectable(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        loadPage("https://www.video.example/guestbook");
                        return false;
                    }
                });

        // Attaches to this activity, opens from the right, is 200 dp wide, and lists the items in
        // the order given here.
        drawer = new DrawerBuilder().withActivity(this)
                .withTranslucentStatusBar(false)
                .withDrawerGravity(Gravity.RIGHT)
                .withDrawerWidthDp(200)
                .addDrawerItems(
                        indexItem,
                        aboutItem,
                        showHelpItem,
                        rulesItem,
                        scoreItem,
                        donateItem,
                        staffItem,
                        guestBookItem
                )
                .build();
    }

    /**
     * Parses the version JSON on the main thread. Malformed JSON, or a null result such as Gson
     * gives for an empty body, shows an error toast; missing package info returns silently. The
     * dialog appears only when the installed versionCode is lower than the remote one: installed 5
     * against remote 6 prompts, while 6 or 7 against 6 does nothing.
     */
    private void handleVersionResponse(String response) {
        Gson gson = new Gson();
        Version version;
        try {
            version = gson.fromJson(response, Version.class);
        } catch (JsonSyntaxException e) {
            Toast.makeText(this, "版本检查时出错", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        if (version == null) { //空的版本信息
            Toast.makeText(this, "版本检查时出错", Toast.LENGTH_LONG).show();
            return;
        }

        PackageInfo info = this.getAppPackageInfo();
        if (info == null) { //无法获取版本信息
            return;
        }
        if (info.versionCode < version.getVersionCode()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("版本更新");
            // Shows the remote description followed by the installed and latest version names.
            builder.setMessage(version.getDescription() + "\n\n" + "当前版本:" + info.versionName + "\n" + "最新版本:" + version.getVersionName());
            builder.setPositiveButton("现在升级", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Appends the remote version code as a query string, e.g. code 6 gives
                    // "...appAndroid.apk?6", so each release gets a distinct URL. The activity
                    // finishes after the attempt whether or not a viewer was found.
                    Uri uri = Uri.parse("https://app.updates.example/app/appAndroid.apk?" + version.getVersionCode());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, "设备中不存在任何浏览器,失败", Toast.LENGTH_LONG).show();
                    }
                    finish();
                }
            });

            builder.setNegativeButton("暂不升级", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    updateDialog.dismiss();
                }
            });
            updateDialog = builder.create();
            updateDialog.show();
        }
    }

    /**
     * Carries the response body from OkHttp's background callback thread to the main thread, where
     * the Toast and AlertDialog in handleVersionResponse must run.
     */
    Handler versionHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            handleVersionResponse((String) msg.obj);
        }
    };

    /**
     * Uses a one-off client and enqueues the request asynchronously so onCreate isn't blocked. A
     * response goes through versionHandler and a failure through runOnUiThread, so both outcomes
     * end on the main thread.
     */
    private void requestVersionInfo() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://app.updates.example/app/appVersion.php")
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message message = new Message();
                // The body is read to a string here on the callback thread; string() can throw
                // IOException, which propagates out of onResponse as declared.
                message.obj = response.body().string();
                versionHandler.sendMessage(message);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // 回调不在主线程中执行
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "无法检查版本", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Any exception yields null, and handleVersionResponse then skips the update check without
     * telling the user.
     */
    public PackageInfo getAppPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps a tab label to its icon view; createTabButton fills it and onPageFinished reads it. The
     * labels used in both places must match exactly, or get returns null.
     */
    HashMap<String, ImageView> tabIcons = new HashMap<>();

    /**
     * Builds one tab cell. A weight of 1 makes the five tabs share the bar's width equally. A
     * 24x40 dp icon is centred at the top, and the label fills the cell below it through a 40 dp
     * top margin.
     */
    private RelativeLayout createTabButton(String label, int commonIcon, int pressedIcon, View.OnClickListener listener) {
        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        ImageView image = new ImageView(this);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams((int)(24 * density + 0.5), (int)(40 * density + 0.5));
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        image.setLayoutParams(imageParams);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(commonIcon);
        layout.addView(image);

        TextView textView = new TextView(this);
        textView.setText(label);
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textParams.setMargins(0, (int)(40 * density + 0.5), 0, 0);
        textView.setLayoutParams(textParams);
        layout.addView(textView);

        // 设置事件监听器
        layout.setClickable(true);
        layout.setOnClickListener(listener);
        // Swaps in the pressed icon on touch-down and restores the normal icon on touch-up;
        // returning false lets the click listener still receive the tap.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    image.setImageResource(pressedIcon);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    image.setImageResource(commonIcon);
                }
                return false;
            }
        });
        tabIcons.put(label, image);
        return layout;
    }

    /**
     * Needs refreshLayout, contentLayout, prefs and density already set, which onCreate does
     * before calling it. It configures the settings and clients, restores saved cookies, starts
     * the first load and attaches the views.
     */
    private void initWebView() {
        webView = new AppWebView(this);
        webView.setId(R.id.webview);

        // JavaScript 允许
        webView.getSettings().setJavaScriptEnabled(true);
        // 开启文件访问
        webView.getSettings().setAllowFileAccess(true);
        // 开启应用缓存
        webView.getSettings().setAppCacheEnabled(true);
        // 开启DOM存储
        webView.getSettings().setDomStorageEnabled(true);
        // 开启数据库存储
        webView.getSettings().setDatabaseEnabled(true);

        // 修改WebView客户端
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Normalizes the URL for tab matching: removes the marker, then one trailing
                // slash, so the home page reported as ".../#apk" becomes ".../" and then matches
                // the bare home URL.
                String web_url = url.replace("#apk", "").replaceAll("/$", "");
                // Each tab is compared on its own: a matching tab gets its white icon and every
                // other tab is reset to black, so the previous highlight clears.
                if (web_url.equals("https://www.video.example")) {
                    tabIcons.get("主页").setImageResource(R.drawable.ic_home_white_24dp);
                } else {
                    tabIcons.get("主页").setImageResource(R.drawable.ic_home_black_24dp);
                }
                if (web_url.equals("https://www.video.example/?s=")) {
                    tabIcons.get("全部").setImageResource(R.drawable.ic_view_list_white_24dp);
                } else {
                    tabIcons.get("全部").setImageResource(R.drawable.ic_view_list_black_24dp);
                }
                if (web_url.equals("https://www.video.example/rank")) {
                    tabIcons.get("排行").setImageResource(R.drawable.ic_assessment_white_24dp);
                } else {
                    tabIcons.get("排行").setImageResource(R.drawable.ic_assessment_black_24dp);
                }
                if (web_url.equals("https://www.video.example/category/v07")) {
                    tabIcons.get("推荐").setImageResource(R.drawable.ic_stars_white_24dp);
                } else {
                    tabIcons.get("推荐").setImageResource(R.drawable.ic_stars_black_24dp);
                }
                if (web_url.equals("https://www.video.example/account/?tab=dashboard")) {
                    tabIcons.get("我的").setImageResource(R.drawable.ic_face_white_24dp);
                } else {
                    tabIcons.get("我的").setImageResource(R.drawable.ic_face_black_24dp);
                }
                // Stores the cookie string for the finished page under "cookies", with a
                // synchronous commit, for initWebView to restore next start; every finished page
                // overwrites the previous value.
                String cookies = CookieManager.getInstance().getCookie(web_url);
                prefsEditor.putString("cookies", cookies);
                prefsEditor.commit();
                pendingRefresh = false;
            }

            // Both overloads route the same way. Site URLs reload in this WebView with the marker
            // and a Referer header taken from the current page; they set pendingRefresh, show the
            // spinner and count one history step. Other URLs go to the system through ACTION_VIEW,
            // with a toast if no app handles them. Returning true means the WebView never loads
            // the URL on its own; this request-based variant acts only when the SDK is at least
            // Lollipop.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String web_url = request.getUrl().toString();

                    if (web_url.contains("www.video.example")) {
                        if (!web_url.contains("#apk")) {
                            web_url += "#apk";
                        }
                        pendingRefresh = true;
                        Map<String, String> extraHeaders = new HashMap<>();
                        if (view.getUrl() != null) {
                            extraHeaders.put("Referer", view.getUrl());
                        }
                        webView.loadUrl(web_url, extraHeaders);
                        // Turns the spinner on through a posted Runnable, which runs on a later
                        // pass of the UI queue rather than inside this callback.
                        refreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(true);
                            }
                        });
                        pageHistoryCount ++;
                    } else {
                        Uri uri = Uri.parse(web_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(MainActivity.this, "没有可以打开此链接的应用", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return  true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("www.video.example")) {
                    if (!url.contains("#apk")) {
                        url += "#apk";
                    }
                    pendingRefresh = true;
                    Map<String, String> extraHeaders = new HashMap<>();
                    if (view.getUrl() != null) {
                        extraHeaders.put("Referer", view.getUrl());
                    }
                    webView.loadUrl(url, extraHeaders);
                    refreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(true);
                        }
                    });
                    pageHistoryCount ++;
                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, "没有可以打开此链接的应用", Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });

        RelativeLayout webParent = new RelativeLayout(this);
        webParent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hands refreshLayout and webParent to ProgressWebChromeClient; this subclass turns the
        // spinner off at 100% progress, pairing with loadPage and the link handlers, which turn it
        // on.
        chromeClient = new ProgressWebChromeClient(refreshLayout, webParent) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Stores the array callback and opens an image-only chooser under request code 2;
                // returning true tells the WebView that the callback will be answered.
                filePathCallbacks = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 2);
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile) {
                filePathCallback = uploadFile;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                filePathCallback = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), 1);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                filePathCallback = uploadFile;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
            }
        };

        // Entering full screen sets the fullscreen and keep-screen-on window flags, dims the
        // system bar, forces landscape and hides the bottom bar; leaving clears them, forces
        // portrait and shows the bar again. bottomBar is built by initBottomBar in the same
        // onCreate, before any page can play.
        chromeClient.setFullscreenListener(new ProgressWebChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean active) {
                if (active) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    attrs.flags |= (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    bottomBar.setVisibility(View.GONE);
                } else {
                    // 退出全屏
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    bottomBar.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setWebChromeClient(chromeClient);
        // Downloads are handed to an external app through ACTION_VIEW instead of being saved by
        // the WebView.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "没有可以打开此链接的应用", Toast.LENGTH_LONG).show();
                }
            }
        });

        RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 70 dp bottom margin keeps the web content above the 70 dp bottom bar.
        webParams.setMargins(0, 0, 0, (int)(70 * density + 0.5));
        refreshLayout.setLayoutParams(webParams);

        // createInstance must run before CookieSyncManager.getInstance(), which sync() below
        // calls.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String savedCookies = prefs.getString("cookies", "");

        if (!savedCookies.equals("")) {
            for (String cookie : savedCookies.split("; ")) {
                cookieManager.setCookie("https://www.video.example/", cookie + ";domain=www.video.example;path=/");
            }
        }
        CookieSyncManager.getInstance().sync();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.acceptThirdPartyCookies(webView);
        }


        // The first load carries the marker but is not counted in pageHistoryCount, so pressing
        // back on this page exits; pendingRefresh is already true from its initializer.
        webView.loadUrl("https://www.video.example/#apk");
        // The order of addition sets the stacking: refreshLayout (holding the WebView) goes first,
        // webParent above it, and initBottomBar later adds the shadow and bar on top.
        refreshLayout.addView(webView);
        contentLayout.addView(refreshLayout);
        contentLayout.addView(webParent);
    }

    // 初始化底端按钮组
    private void initBottomBar() {
        // Inflates the bar, makes it 70 dp tall and pins it to the bottom of contentLayout, then
        // adds the five tabs in order; the labels passed here are the keys onPageFinished looks up
        // in tabIcons.
        bottomBar = (LinearLayout) getLayoutInflater().inflate(R.layout.bottom_button_group, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(70 * density + 0.5));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(params);

        // 首页
        RelativeLayout indexTabButton = createTabButton("主页", R.drawable.ic_home_black_24dp, R.drawable.ic_home_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage("https://www.video.example");
            }
        });
        bottomBar.addView(indexTabButton);

        // 全部
        RelativeLayout allTabButton = createTabButton("全部", R.drawable.ic_view_list_black_24dp, R.drawable.ic_view_list_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage("https://www.video.example/?s=");
            }
        });
        bottomBar.addView(allTabButton);

        // 排行
        RelativeLayout rankTabButton = createTabButton("排行", R.drawable.ic_assessment_black_24dp, R.drawable.ic_assessment_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage("https://www.video.example/rank");
            }
        });
        bottomBar.addView(rankTabButton);

        // 推荐
        RelativeLayout recommendTabButton = createTabButton("推荐", R.drawable.ic_stars_black_24dp, R.drawable.ic_stars_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage("https://www.video.example/category/v07");
            }
        });
        bottomBar.addView(recommendTabButton);

        // 我的
        RelativeLayout accountTabButton = createTabButton("我的", R.drawable.ic_face_black_24dp, R.drawable.ic_face_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage("https://www.video.example/account/?tab=dashboard");
            }
        });
        bottomBar.addView(accountTabButton);

        // 添加阴影
        RelativeLayout shadowBar = (RelativeLayout) getLayoutInflater().inflate(R.layout.bottom_shadow, null);
        // The strip is 5 dp high, and its 70 dp bottom margin places it directly on top of the 70
        // dp bar.
        RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(5 * density + 0.5));
        shadowParams.setMargins(0, 0, 0, (int)(70 * density + 0.5));
        shadowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        shadowBar.setLayoutParams(shadowParams);
        contentLayout.addView(shadowBar);

        // 将此按钮组添加至内容布局
        contentLayout.addView(bottomBar);
    }

    /**
     * Code 1 delivers a single Uri and code 2 wraps it in a one-element array; a cancelled chooser
     * or missing data delivers null instead. Each callback is cleared after use so the next
     * chooser starts without a stale one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (filePathCallback == null) {
                return;
            }
            Uri result = null;
            if (data != null && resultCode == RESULT_OK) {
                result = data.getData();
            }
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        }
        if (requestCode == 2 && filePathCallbacks != null) {
            Uri[] results = null;
            if (data != null && resultCode == RESULT_OK) {
                results = new Uri[] {data.getData()};
            }
            filePathCallbacks.onReceiveValue(results);
            filePathCallbacks = null;
        }
    }

    /**
     * Back closes an open drawer first. Otherwise the chrome client gets the press, and a true
     * return consumes it. Then the WebView steps back through the counted in-site history, and
     * only at zero does the default behaviour finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            if (!chromeClient.onBackPressed()) {
                if (pageHistoryCount != 0) {
                    pageHistoryCount--;
                    webView.goBack();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * The order matters: density, prefs, refreshLayout and contentLayout must exist before
     * initWebView, and initBottomBar runs after it so the bar is stacked above the web view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("爱弹幕");
        // The editor and the reader come from the same private "MyApp" file, so values committed
        // through prefsEditor are visible through prefs.
        prefsEditor = getSharedPreferences("MyApp", MODE_PRIVATE).edit();
        prefs = getSharedPreferences("MyApp", Context.MODE_PRIVATE);
        splashLayout = new RelativeLayout(this);
        splashLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splashLayout.setBackgroundColor(Color.WHITE);

        density = getResources().getDisplayMetrics().density;

        // 3秒后展示
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                splashHandler.sendMessage(new Message());
            }
        }.start();

        // Logo
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams((int)(200 * density + 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        logo.setLayoutParams(logoParams);
        logo.setImageResource(R.drawable.logo);
        splashLayout.addView(logo);
        setContentView(splashLayout);

        refreshLayout = new SwipeRefreshLayout(this);
        // A pull-to-refresh reloads the current page; the chrome client's 100% progress callback
        // turns the spinner off again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (webView != null) {
                    webView.reload();
                }
            }
        });
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

        contentLayout = new RelativeLayout(this);
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Fires the version request before the views are built; whenever the response arrives,
        // handleVersionResponse runs on the main thread.
        requestVersionInfo();
        // tabIcons is filled by initBottomBar before any page can finish, because onPageFinished
        // is delivered on a later main-thread pass, after onCreate returns.
        initWebView();
        initBottomBar();

        // The analytics, push and update agents are configured after the UI is built; the update
        // agent's check runs independently of requestVersionInfo.
        AnalyticsConfig.enableEncrypt(true);
        // 启用友盟推送
        PushAgent.getInstance(this).enable();
        PushAgent.getInstance(this).onAppStart();

        // 启用友盟更新
        UmengUpdateAgent.setUpdateOnlyWifi(false); // 不限制wifi

        UmengUpdateAgent.update(this);
        UmengRegistrar.getRegistrationId(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the pause to the analytics agent, paired with the onResume call below.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
