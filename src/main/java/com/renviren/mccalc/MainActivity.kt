/*
 * Hosts one full-screen WebView that shows a bundled HTML page behind an intro video, and routes
 * its downloads and permission requests. onCreate configures the view, registers the download
 * listener and chrome client, and exposes JSHelper as "Android". It also starts a thread that
 * checks every five seconds whether a fixed host name resolves and switches the cache mode to
 * match. That thread and onResume both call loadPageIfNeeded, and the isLoaded flag makes the page
 * load only once. The video also plays only once, and when it ends or on later resumes the
 * WebView's z is raised so it draws above it.
 */
package com.renviren.mccalc

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

private const val TAG = "MainActivity"

class MainActivity : AppCompatActivity() {
    /**
     * Read and written only on the UI thread, from onResume and from runnables posted by
     * monitorNetwork.
     */
    var isLoaded = false
    var videoStarted = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
        val mainWebview = findViewById<WebView>(R.id.main_webview)
        mainWebview.settings.javaScriptEnabled = true
        // Lets the page start audio or video without a tap.
        mainWebview.settings.mediaPlaybackRequiresUserGesture = false
        mainWebview.setOverScrollMode(View.OVER_SCROLL_NEVER)

        enableAppCache(mainWebview)

        //File downloads
        mainWebview.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            Log.d(TAG, "Download requested")
            Log.d(TAG, url)
            // This only asks for permission and does not wait for an answer, so the download below
            // goes ahead either way.
            checkDownloadPermissions(this)

            if (url.startsWith("blob:")) {
                // blob downloads are handled via JavaScript Interface
                mainWebview.loadUrl(JSHelper.downloadFromBlobUrl(url))
            } else { //non-blob downloads
                // Other URLs go to whatever app handles ACTION_VIEW, and startActivity throws
                // ActivityNotFoundException if none does.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        }

        mainWebview.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                Log.d(TAG, "onPermissionRequest")
                checkCameraPermissions(this@MainActivity)
                runOnUiThread {
                    Log.d(TAG, request.origin.toString())

                    Log.d(TAG, "GRANTED")

                    // Every resource the page asked for is granted, whatever the asynchronous
                    // camera permission request above turns out to be.
                    request.grant(request.resources)
                }
            }
        }


        // The name "Android" must match the object the script from JSHelper.downloadFromBlobUrl
        // calls back into.
        mainWebview.addJavascriptInterface(JSHelper(this), "Android");

        // monitorNetwork loops forever and does a blocking DNS lookup, so it runs on its own
        // thread.
        Thread { monitorNetwork() }.start()
    }

    fun loadPageIfNeeded() {
        if (!isLoaded) {
            isLoaded = true

            val mainWebview = findViewById<WebView>(R.id.main_webview)
            mainWebview.loadUrl("file:///android_asset/index.html")
        }
    }

    fun runVideoIfNeeded() {
        val mainWebview = findViewById<WebView>(R.id.main_webview)
        val videoView = findViewById<VideoView>(R.id.videoView)
        if (!videoStarted) {
            videoStarted = true

            val videoUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.load_anim)

            // bring the web view to the front once the intro video has finished
            videoView.setOnCompletionListener {
                // Raising z puts the web view above the video view once playback finishes.
                mainWebview.z = 100F
            }

            videoView.setVideoURI(videoUri)
            videoView.start()
        } else {
            // On later resumes the video is skipped and the web view is raised at once.
            mainWebview.z = 100F
        }
    }

    @Throws(InterruptedException::class)
    fun monitorNetwork() {
        val mainWebview = findViewById<WebView>(R.id.main_webview)
        while (true) {
            val internetStatus = isNetworkAvailable()
            // The lookup stays on the background thread, while WebView settings are changed only
            // inside this UI-thread runnable.
            runOnUiThread {
                if (internetStatus) {
                    Log.d(TAG, "Network available")
                    mainWebview.settings.cacheMode = WebSettings.LOAD_DEFAULT //Live
                } else {
                    Log.d(TAG, "Network unavailable")
                    // Offline, cached content is used even when it has expired.
                    mainWebview.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK //Cache
                }

                // Whichever of onResume or this runnable runs first loads the page, and later
                // calls do nothing.
                loadPageIfNeeded()
            }

            //do again in quick few
            TimeUnit.SECONDS.sleep(5)
        }
    }

    override fun onResume() {
        super.onResume()

        loadPageIfNeeded()
        runVideoIfNeeded()
    }


    /**
     * Returns true when the fixed host name resolves and false on UnknownHostException.
     */
    fun isNetworkAvailable(): Boolean {
        try {
            val ip: InetAddress = InetAddress.getByName("vault.example")
            return !ip.equals("")
        } catch (e: UnknownHostException) {
        }
        return false
    }

    override fun onBackPressed() {
        val mainWebview = findViewById<WebView>(R.id.main_webview)

        // Back walks the WebView history first and leaves the activity only when there is none
        // left.
        if (mainWebview.canGoBack()) {
            mainWebview.goBack()
        } else { //back again to actually exit
            super.onBackPressed()
        }
    }


    fun checkCameraPermissions(context: Context) {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("checkCameraPermissions", "No Camera Permissions")

            // The result comes back through onRequestPermissionsResult, which is not overridden
            // here. A context that is not an Activity makes this cast throw ClassCastException.
            ActivityCompat.requestPermissions(
                context as Activity, arrayOf(Manifest.permission.CAMERA),
                100
            );


        }
    }

    fun checkDownloadPermissions(context: Context) {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("checkDloadPermissions", "No Download Permissions")

            // All three storage permissions are asked for in one request, and only
            // WRITE_EXTERNAL_STORAGE is checked first.
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                ),
                100
            );
        }
    }

    fun enableAppCache(webView: WebView) {
        webView.settings.apply {
            domStorageEnabled = true
            allowFileAccess = true
        }
    }
}
