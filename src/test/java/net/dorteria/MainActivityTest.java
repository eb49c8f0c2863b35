/*
 * Robolectric tests of MainActivity as the user and the WebView see it. Every test first calls
 * start(), which waits out the splash. The tests then drive the activity through the shadow-held
 * WebView and chrome clients, tab and drawer clicks, the back key and activity results. They
 * assert loaded URLs, icon resources, window flags and started intents. The version-check tests
 * point the JVM's HTTP proxy at a MockWebServer, so the app's fixed update URL reaches a canned
 * record. @After clears those properties so that later tests connect directly.
 */
package net.dorteria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    /**
     * Must run before any test touches activity or webView. The sleep has to come before the idle,
     * because the splash ends on another thread and the work it posts runs only when the main
     * looper is idled.
     */
    private void start() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(3100); // the splash thread's 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300)); // the fade
        webView = activity.findViewById(R.id.webview);
    }

    // The frames that Android draws, which run the drawer's animation
    private void drawFrames() {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty steps of 50 ms advance 1.5 s of clock. Each step is followed by a draw, so
        // animations that advance while drawing keep moving.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
        }
    }

    /**
     * Gives the drawable resource the tab icon was last created from. This lets tests tell the
     * white icon (pressed or current tab) from the black one.
     */
    private Object resId(String tab) {
        return shadowOf(activity.tabIcons.get(tab).getDrawable()).getCreatedFromResId();
    }

    /**
     * A minimal main-frame GET with a gesture and no headers, which is enough for the request form
     * of shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private void followLink(String url) {
        // Calls the client directly, as the WebView would when a link is clicked.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url));
    }

    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void startShowsContentWithHomePageTabsAndDrawer() throws Exception {
        start();
        assertEquals("爱弹幕", activity.getTitle().toString());
        assertTrue(webView.isShown());
        assertTrue(webView.getParent() instanceof SwipeRefreshLayout);
        // The start page is the site root with the #apk fragment, which every page URL the app
        // loads in these tests carries.
        assertEquals("https://www.video.example/#apk", shadowOf(webView).getLastLoadedUrl());
        // The icons' grandparent is the bottom bar, which has five children, one per tab.
        assertEquals(5, ((ViewGroup) activity.tabIcons.get("主页").getParent().getParent()).getChildCount());
        assertNotNull(activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout));
    }

    @Test
    public void tabsLoadTheirPagesAndShowPressedIcon() throws Exception {
        start();
        View rank = (View) activity.tabIcons.get("排行").getParent();
        rank.performClick();
        assertEquals("https://www.video.example/rank#apk", shadowOf(webView).getLastLoadedUrl());
        // Loading a tab starts the refresh spinner, which stays on until progress reaches 100.
        assertTrue(((SwipeRefreshLayout) webView.getParent()).isRefreshing());
        ((View) activity.tabIcons.get("我的").getParent()).performClick();
        assertEquals("https://www.video.example/account/?tab=dashboard#apk", shadowOf(webView).getLastLoadedUrl());

        long now = SystemClock.uptimeMillis();
        // Touch down alone switches to the white icon, and touch up returns the black one.
        rank.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(R.drawable.ic_assessment_white_24dp, resId("排行"));
        rank.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(R.drawable.ic_assessment_black_24dp, resId("排行"));
    }

    @Test
    public void finishedPageMarksItsTab() throws Exception {
        start();
        // A finished page marks a tab, not the click: the URL picks the tab whose icon turns
        // white.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.video.example/#apk");
        assertEquals(R.drawable.ic_home_white_24dp, resId("主页"));
        // When a 推荐 page finishes, that icon turns white and every other tab, including the one
        // marked before, goes back to black.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.video.example/category/v07#apk");
        assertEquals(R.drawable.ic_stars_white_24dp, resId("推荐"));
        assertEquals(R.drawable.ic_home_black_24dp, resId("主页"));
        assertEquals(R.drawable.ic_view_list_black_24dp, resId("全部"));
        assertEquals(R.drawable.ic_assessment_black_24dp, resId("排行"));
        assertEquals(R.drawable.ic_face_black_24dp, resId("我的"));
    }

    @Test
    public void drawerItemLoadsPageAndBackClosesDrawer() throws Exception {
        start();
        DrawerLayout drawerLayout = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout);
        // Opened without animation, so the drawer's item list is laid out after one idle.
        drawerLayout.openDrawer(Gravity.RIGHT, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        assertEquals(8, items.getAdapter().getItemCount());
        items.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertEquals("https://www.video.example/joinus#apk", shadowOf(webView).getLastLoadedUrl());

        drawerLayout.openDrawer(Gravity.RIGHT, false);
        // Back with the drawer open closes the drawer instead of leaving. drawFrames lets the
        // close animation finish before isDrawerOpen is checked.
        activity.onBackPressed();
        drawFrames();
        assertFalse(drawerLayout.isDrawerOpen(Gravity.RIGHT));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void siteLinksStayInAppAndOthersOpenOutside() throws Exception {
        start();
        followLink("https://www.video.example/v01/1");
        // Site links load in the same WebView with #apk added and the current page as Referer.
        assertEquals("https://www.video.example/v01/1#apk", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://www.video.example/#apk", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));

        // Links to other hosts become an ACTION_VIEW intent for the system to handle.
        followLink("https://other.example/page");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://other.example/page", intent.getDataString());

        // Downloads are handed to the system by URL as well.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://www.video.example/a.mp4", "", "", "video/mp4", 1);
        assertEquals("https://www.video.example/a.mp4", shadowOf(activity).getNextStartedActivity().getDataString());

        // With activity checking on, Robolectric throws when no app resolves an intent. The test
        // passes only if the app survives market: and blob: URLs without finishing.
        shadowOf(activity.getApplication()).checkActivities(true); // no app here handles these
        followLink("market://details?id=other");
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://www.video.example/1", "", "", "video/mp4", 1);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackFollowedPagesThenLeaves() throws Exception {
        start();
        followLink("https://www.video.example/v01/1");
        // Setting canGoBack makes the first back call goBack instead of leaving.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The second back finishes the activity with no further goBack call.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsAndFullProgressStopsSpinner() throws Exception {
        start();
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) webView.getParent();
        assertTrue(refreshLayout.isRefreshing());
        // Progress 100 stops the spinner that the first load started.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(refreshLayout.isRefreshing());

        // what the layout calls when a pull is released past its distance
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // Reading the field gives the listener the activity registered, so no drag gesture has to
        // be simulated.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
        // onRefresh reloads the current page exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void fullScreenVideoAndBackLeavingIt() throws Exception {
        start();
        View video = new View(activity);
        boolean[] hidden = {false};
        // The lambda records when the client reports the custom view as hidden.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        // Full screen and keep-screen-on are checked through a mask, so other window flags don't
        // affect the result.
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        View bottomBar = (View) activity.tabIcons.get("主页").getParent().getParent();
        assertTrue(video.isShown());
        assertFalse(webView.isShown());
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        // The client's own methods only swap views, so the orientation and bottom-bar checks cover
        // the activity's reaction to the full-screen change.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, bottomBar.getVisibility());

        // The first back leaves full screen and restores portrait, the flags and the bar. Only the
        // next back finishes.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertTrue(webView.isShown());
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserGivesPickedFileOrNoneToPage() throws Exception {
        start();
        Uri picked = Uri.parse("content://media/images/1");
        Object[] received = {"none yet"};
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, null);
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, forResult.requestCode);
        Intent chooser = forResult.intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A picked Uri comes back to the newer callback as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, (Uri[]) received[0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, null);
        // Cancelling delivers null rather than an empty array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        // The base class answers null without starting anything, so an activity started with
        // request code 1 shows that the runtime client overrides the older hook. That hook gets
        // back a single Uri.
        ValueCallback<Uri> older = value -> received[0] = value;
        ((ProgressWebChromeClient) shadowOf(webView).getWebChromeClient()).openFileChooser(older, "image/*", "");
        forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, forResult.requestCode);
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0]);
    }

    @Test
    public void cookiesAreSavedAndGivenBackAtStart() throws Exception {
        start();
        // Cleared first, so the only cookie saved is the one set here.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie("https://www.video.example/", "sid=abc");
        // A finished page copies the site's cookie string into the MyApp preferences.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.video.example/");
        assertEquals("sid=abc", activity.getSharedPreferences("MyApp", 0).getString("cookies", null));

        CookieManager.getInstance().removeAllCookies(null);
        // A fresh activity with an empty cookie store restores the saved string at start-up.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(CookieManager.getInstance().getCookie("https://www.video.example/").contains("sid=abc"));
    }

    // The app keeps its update URL; the JVM's proxy settings send it to this loopback port
    private void startThroughProxy(int port) throws InterruptedException {
        // The version check uses plain http, as the request line checked below shows, so setting
        // the http proxy properties is enough.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        start();
    }

    private void startWithVersionRecord(String body) throws Exception {
        MockWebServer server = new MockWebServer();
        // One canned response for the single version request that start() triggers.
        server.enqueue(new MockResponse().setBody(body));
        server.start();
        startThroughProxy(server.getPort());
        // Through a proxy the request line carries the full URL, so element 1 of the method, URL
        // and protocol line is the app's update address, unchanged.
        assertEquals("http://app.updates.example/app/appVersion.php", server.takeRequest().getRequestLine().split(" ")[1]);
        server.shutdown();
    }

    /**
     * versionCode 2 is above the running app's, whose name the dialog shows as 1.0.
     */
    private static final String NEWER = "{\"versionCode\":2,\"versionName\":\"2.0\",\"description\":\"Faster player\"}";

    @Test
    public void newerVersionShowsUpdateDialogAndUpgradeOpensApk() throws Exception {
        startWithVersionRecord(NEWER);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // The message is the description, a blank line, then the current and latest version names.
        assertEquals("Faster player\n\n当前版本:1.0\n最新版本:2.0", message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The APK link carries the new versionCode as its query, and choosing to upgrade finishes
        // the activity.
        assertEquals("https://app.updates.example/app/appAndroid.apk?2", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notNowDismissesUpdateDialog() throws Exception {
        startWithVersionRecord(NEWER);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sameOrOlderVersionShowsNothing() throws Exception {
        // An equal versionCode does not count as newer: no dialog and no toast.
        startWithVersionRecord("{\"versionCode\":1,\"versionName\":\"1.0\",\"description\":\"Same\"}");
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordThatIsNotJsonShowsFailedCheckToast() throws Exception {
        startWithVersionRecord("<html>Not found</html>");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("版本检查时出错", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyRecordShowsFailedCheckToast() throws Exception {
        // An empty body counts as a failed check, the same as a body that is not JSON.
        startWithVersionRecord("");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("版本检查时出错", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsToast() throws Exception {
        int port;
        // Binding and then closing a socket gives a port that was free and now has no listener, so
        // the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        startThroughProxy(port);
        // A failed connection shows a different toast from a record that fails to parse.
        assertEquals("无法检查版本", ShadowToast.getTextOfLatestToast());
    }
}
