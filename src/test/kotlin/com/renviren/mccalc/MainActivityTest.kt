/*
 * Robolectric tests drive MainActivity through its lifecycle and check what it sets up and how it
 * reacts: the WebView configuration, the intro video giving way to the page, asset loading, cache
 * fallback, downloads, permission requests and back navigation. Every test starts the activity
 * through launch(), which resolves the package's launcher intent and builds the activity with
 * setup(), so each check sees an activity that has already been created, started and resumed.
 * Views are reached through the webView() extension and observed through Robolectric shadows,
 * which record loaded URLs, listeners, started activities and requested permissions instead of
 * acting on them.
 */
package com.renviren.mccalc

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.VideoView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The asset URL the activity is expected to load; tests append a fragment to it so a later
     * navigation can be told apart from a reload.
     */
    private val page = "file:///android_asset/index.html"

    // started as the phone's launcher starts it
    private fun launch(): ActivityController<MainActivity> {
        val context = RuntimeEnvironment.getApplication()
        // The !! makes the test fail at once if the manifest declares no launcher entry for the
        // package.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Guards that the launcher intent resolves to MainActivity rather than some other
        // activity.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup() runs create, start, postCreate, resume and visible, so the returned controller
        // holds a fully started activity.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun MainActivity.webView() = findViewById<WebView>(R.id.main_webview)

    @Test
    fun launchSetsUpTheWebView() {
        val activity = launch().get()
        val webView = activity.webView()
        assertFalse(activity.supportActionBar!!.isShowing)
        assertTrue(webView.settings.javaScriptEnabled)
        assertFalse(webView.settings.mediaPlaybackRequiresUserGesture)
        assertEquals(View.OVER_SCROLL_NEVER, webView.overScrollMode)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.allowFileAccess)
        // The page calls native code through the object named "Android"; the blob download test
        // below relies on this interface name.
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is JSHelper)
        assertNotNull(shadowOf(webView).downloadListener)
        assertNotNull(shadowOf(webView).webChromeClient)
    }

    @Test
    fun introVideoPlaysThenThePageComesToTheFront() {
        val activity = launch().get()
        val video = shadowOf(activity.findViewById<VideoView>(R.id.videoView))
        assertEquals("android.resource://com.renviren.mccalc/" + R.raw.load_anim, video.videoURIString)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // Before the video completes the WebView stays behind it; completion raises the WebView to
        // z 100.
        assertTrue(activity.webView().z < 100F)
        // The listener is invoked directly with a null player, so the activity's completion
        // handler must not use its argument.
        video.onCompletionListener.onCompletion(null)
        assertEquals(100F, activity.webView().z)

        // A fresh activity taken through pause and resume also ends with the WebView in front,
        // without any video completion being fired.
        val resumed = launch().pause().resume().get()
        assertEquals(100F, resumed.webView().z)
    }

    @Test
    fun pageIsLoadedOnceFromTheAssets() {
        val controller = launch()
        val webView = controller.get().webView()
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        val html = controller.get().assets.open("index.html").bufferedReader().readText()
        // The blob download path injects a call to this function, so the bundled page must define
        // it.
        assertTrue(html.contains("function nativeHelperBlobUrlToDataUrl(blobUrl, callback)"))

        // After navigating to a fragment, a pause and resume cycle must leave lastLoadedUrl
        // unchanged, showing onResume does not reload the page.
        webView.loadUrl("$page#camera")
        controller.pause().resume()
        assertEquals("$page#camera", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun offlineTheWebViewFallsBackToItsCache() {
        val webView = launch().get().webView()
        // The cache mode changes asynchronously, so the test polls for up to 10 s, idling the main
        // looper every 50 ms so posted work gets to run.
        val deadline = System.currentTimeMillis() + 10000
        while (webView.settings.cacheMode != WebSettings.LOAD_CACHE_ELSE_NETWORK && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
    }

    @Test
    fun plainDownloadOpensTheUrl() {
        val activity = launch().get()
        // An ordinary URL is handed to an ACTION_VIEW intent rather than being downloaded in the
        // app.
        shadowOf(activity.webView()).downloadListener.onDownloadStart("https://vault.example/a.pdf", "", "", "application/pdf", 1)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://vault.example/a.pdf"), intent.data)
    }

    @Test
    fun blobDownloadIsSavedAndShared() {
        // Points the public storage directory at the test's external storage, so files written to
        // Downloads can be listed and read back.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val activity = launch().get()
        val webView = activity.webView()
        // A blob URL is not fetched natively; the activity instead loads JavaScript that turns the
        // blob into a data URL and passes it back through Android.downloadFromDataUrl.
        shadowOf(webView).downloadListener.onDownloadStart("blob:file:///1234", "", "", "text/csv", 8)
        assertEquals(
            "javascript: nativeHelperBlobUrlToDataUrl('blob:file:///1234', (dataUrl) => { Android.downloadFromDataUrl(dataUrl) })",
            shadowOf(webView).lastLoadedUrl
        )
        // A URL without the blob scheme yields only a console log script.
        assertEquals("javascript: console.log('It is not a Blob URL');", JSHelper.downloadFromBlobUrl("https://vault.example/a.csv"))

        val helper = shadowOf(webView).getJavascriptInterface("Android") as JSHelper
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Each pair is the data URL's MIME type and the type expected on the share intent:
        // application/zip is shared as application/octet-stream, while text/csv and image/png keep
        // their own types.
        for ((mime, shared) in listOf("text/csv" to "text/csv", "image/png" to "image/png", "application/zip" to "application/octet-stream")) {
            val bytes = "content of $mime".toByteArray()
            helper.downloadFromDataUrl("data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
            // single() fails on zero or several matches, so each round's file is found by its
            // extension, for example ".zip" for application/zip, among files left by earlier
            // rounds.
            val file = downloads.listFiles()!!.single { it.name.endsWith("." + mime.split("/").last()) }
            assertTrue(file.name.matches(Regex("data_\\d+\\..+")))
            assertArrayEquals(bytes, file.readBytes())

            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(shared, send.type)
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("com.renviren.mccalc.fileprovider", uri.authority)
            // The shared content URI uses the app's FileProvider authority and exposes the saved
            // file under a downloads path segment.
            assertEquals("/downloads/" + file.name, uri.path)
        }
    }

    @Test
    fun pagePermissionRequestIsGrantedAndCameraAskedFor() {
        val activity = launch().get()
        var granted: Array<String>? = null
        // A minimal request that records whatever the WebChromeClient grants.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(page)
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        }
        shadowOf(activity.webView()).webChromeClient.onPermissionRequest(request)
        // Idling runs any work the client posted before the grant is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
        // Besides granting the page's request, the activity asks the system for the CAMERA
        // permission.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun downloadAsksForStoragePermissionsOnlyWhenMissing() {
        val activity = launch().get()
        // With no storage permission granted, starting a download asks for write, read and manage
        // storage together.
        shadowOf(activity.webView()).downloadListener.onDownloadStart("https://vault.example/a.pdf", "", "", "application/pdf", 1)
        assertArrayEquals(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )

        // Granting WRITE_EXTERNAL_STORAGE alone is enough for a freshly launched activity to skip
        // the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val granted = launch().get()
        shadowOf(granted.webView()).downloadListener.onDownloadStart("https://vault.example/a.pdf", "", "", "application/pdf", 1)
        assertNull(shadowOf(granted).lastRequestedPermission)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = launch().get()
        val webView = activity.webView()
        // Two history entries give the WebView somewhere to go back to.
        shadowOf(webView).pushEntryToHistory(page)
        shadowOf(webView).pushEntryToHistory("$page#camera")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // With one entry left the WebView can no longer go back, so the press falls through and
        // finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
