/*
 * Runs the app's upload, upload-all and synchronise actions against a WebsiteStub, including the
 * cases where the website or the icon host cannot be reached. Each test clicks a row button or
 * menu item, and finishLoading then waits for the LoadingDialog to close. The test then checks the
 * toast, asks the stub directly what it recorded, checks the ignore file under ROOT and checks
 * what packagesOn reports. The stub is started before each test and stopped after it, so no
 * recorded package or uploaded file carries over.
 */
package com.elterel.packageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;

import com.elterel.packageview.dialog.LoadingDialog;
import com.elterel.packageview.functions.CommonClass;
import com.elterel.packageview.functions.HttpRequestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import example.api.WebsiteStub;

/** The uploads, against the website stand-in that the proxy settings point the app's URLs at. */
public class UploadTest extends AppTestBase {
    private WebsiteStub website;

    @Before
    public void startWebsite() throws Exception {
        // Storage is reported as mounted before every test, so app code that checks
        // Environment.getExternalStorageState finds storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the OS pick a free port, which getPort reads back for the proxy setting.
        website = new WebsiteStub(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(website.getPort()));
    }

    @After
    public void stopWebsite() {
        website.stop();
        // Cleared so that later tests do not route through the stopped stub's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void uploadOneSendsRecordAndIconThenIgnoresTheApp() throws Exception {
        shadowOf(activity.getPackageManager()).setApplicationIcon(ONE, adaptiveIcon());
        click(tapRow(0, 1), R.id.btnUploadToElterelWebsite);
        finishLoading();
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", checkPackage(ONE));
        // Key 1_ONE.png: ONE gets number 1 because it is the first package the stub records. The
        // bucket must be elterel-appcustomer, the one the stub ties to tokens from
        // qiniu_token_customer.
        assertEquals("1", new CommonClass().getInput(
                "http://api.example/api/qiniu_file_check_exist?bucket=elterel-appcustomer&key=1_" + ONE + ".png"));
        assertTrue(new File(ROOT, "ignore/" + ONE + ".dat").exists());
        assertEquals(Arrays.asList(IGNORED, ONE), packagesOn(2));
    }

    @Test
    public void uploadAllIgnoresEveryUserApp() throws Exception {
        showPage(0);
        shadowOf(activity).clickMenuItem(R.id.action_upload_all);
        finishLoading();
        assertEquals(Collections.emptyList(), packagesOn(0));
        for (String pname : Arrays.asList(TWO, ONE, activity.getPackageName())) {
            assertEquals("1", checkPackage(pname));
        }
        // Key 3_<app package>: the app's own package is recorded third, after TWO and ONE, which
        // is the order the upload-all loop above checks.
        assertEquals("1", new CommonClass().getInput(
                "http://api.example/api/qiniu_file_check_exist?bucket=elterel-appcustomer&key=3_" + activity.getPackageName() + ".png"));
    }

    @Test
    public void synchroniseIgnoresTheAppsTheWebsiteKnows() throws Exception {
        // Recording TWO on the stub beforehand means the synchronise step should move only TWO;
        // closing the input stream forces the POST to be sent and answered first.
        HttpRequestUtil.sendPostRequest("http://api.example/api/package_customer",
                Collections.singletonMap("pinfo", "Two|" + TWO), null).getInputStream().close();
        showPage(0);
        shadowOf(activity).clickMenuItem(R.id.action_synchronous);
        finishLoading();
        assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(ONE, activity.getPackageName()), packagesOn(0));
        assertEquals(Arrays.asList(IGNORED, TWO), packagesOn(2));
    }

    @Test
    public void unreachableWebsiteTellsTheUserAndIgnoresNothing() throws Exception {
        // With the stub stopped, the proxy connection is refused, so the upload fails before
        // anything is recorded.
        website.stop();
        click(tapRow(0, 1), R.id.btnUploadToElterelWebsite);
        finishLoading();
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(ROOT, "ignore/" + ONE + ".dat").exists());
        assertEquals(Arrays.asList(TWO, ONE, activity.getPackageName()), packagesOn(0));
    }

    @Test
    public void failedIconUploadTellsTheUserAndIgnoresNothing() throws Exception {
        // A port that was bound and then released normally has no listener, so connections to it
        // are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        final int closedPort = closed.getLocalPort();
        // ProxySelector is JVM-wide; the old one is kept so the finally block can restore it for
        // later tests.
        ProxySelector proxies = ProxySelector.getDefault();
        // The website answers; the icon upload host cannot be reached.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // A custom selector replaces the property-based default. Only up.qiniu.com goes to
                // the dead port, so the website calls still succeed and the failure comes from the
                // icon upload alone.
                int port = uri.getHost().equals("up.qiniu.com") ? closedPort : website.getPort();
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // The upload is tried with customer_mode both true and false, and each must fail
            // without writing the ignore file.
            for (boolean customerMode : new boolean[] {true, false}) {
                // commit writes synchronously, so the preference is in place before the click
                // reads it.
                activity.getSharedPreferences("mpackageview", Context.MODE_PRIVATE).edit()
                        .putBoolean("customer_mode", customerMode).commit();
                click(tapRow(0, 1), R.id.btnUploadToElterelWebsite);
                finishLoading();
                assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
                assertFalse(new File(ROOT, "ignore/" + ONE + ".dat").exists());
            }
        } finally {
            ProxySelector.setDefault(proxies);
        }
    }

    /** Waits for the loading dialog's worker thread, running what it posts, until the dialog closes. */
    private void finishLoading() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog);
        // Up to 1000 rounds of 10 ms, about ten seconds. Each sleep gives the worker thread time,
        // and idle runs the main-thread work it posted, including the dismiss.
        for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        // A dialog still open after the limit fails the test here rather than letting it check
        // half-finished state.
        assertFalse(dialog.isShowing());
    }

    /**
     * Returns the stub's answer to check_packagename: "1" if the package was recorded, "0" if not.
     */
    private static String checkPackage(String pname) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendPostRequest(
                "http://api.example/api/check_packagename", Collections.singletonMap("pname", pname), null);
        return HttpRequestUtil.read2String(conn.getInputStream());
    }
}
