/*
 * Saves a file that a page in the WebView hands over as a data URL, then offers it through the
 * system share sheet. The companion builds a javascript: URL that turns a blob URL into a data URL
 * in the page and passes it back through the object registered as "Android". That callback lands
 * in downloadFromDataUrl, which decodes the base64 payload into the public Downloads folder. It
 * then wraps the file in a FileProvider URI and starts a chooser with a read grant.
 */
package com.renviren.mccalc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

class JSHelper(private val context: Activity) {

    companion object {
        fun downloadFromBlobUrl(blobUrl: String): String {
            // Any other URL gets a script that only logs to the console, so loading it changes
            // nothing else.
            if (blobUrl.startsWith("blob")) {
                return """javascript: nativeHelperBlobUrlToDataUrl('$blobUrl', (dataUrl) => { Android.downloadFromDataUrl(dataUrl) })"""
            }

            return """javascript: console.log('It is not a Blob URL');"""
        }
    }

    @JavascriptInterface
    @Throws(IOException::class)
    fun downloadFromDataUrl(base64Data: String) {
        convertDataUrlToFileAndStoreIt(base64Data)
    }

    @Throws(IOException::class)
    private fun convertDataUrlToFileAndStoreIt(dataUrl: String) {
        val typePattern = Regex("^data:(.*?);base64,")
        val matchResult = typePattern.find(dataUrl)
        val dataType = matchResult?.groupValues?.get(1) ?: "foo"
        Log.d("DURL", dataType)

        // For "data:image/png;base64,iVBOR…" this gives "image/png" and extension "png". With no
        // match it falls back to pdf, and the replace below leaves the whole string to be decoded.
        val contentType = matchResult?.groupValues?.get(1) ?: "application/pdf"
        val extension = contentType.split("/").last()

        val regex = Regex("^data:.*?;base64,")
        val binaryData = regex.replaceFirst(dataUrl, "")
        // The current time in milliseconds keeps names apart across downloads, for example
        // data_1700000000000.png.
        val file = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .toString() + "/data_" + Date().time + "." + extension
        )


        val bytes = Base64.decode(binaryData, Base64.DEFAULT)
        // Passing false overwrites rather than appends, and use closes the stream even when the
        // write throws.
        FileOutputStream(file, false).use { outputStream ->
            outputStream.write(bytes)


            outputStream.flush()
        }

        openFile(uriForFile(file))
    }

    private fun uriForFile(file: File): Uri {
        // The authority must match a provider the app declares, and the file must lie under a path
        // it exposes, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(
            context, context.applicationContext.packageName + ".fileprovider",
            file
        )
    }

    private fun openFile(uri: Uri) {
        Log.d("INSPECTION", uri.toString())
        val intent = Intent()
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, uri)


        intent.type = contentTypeForUri(uri)


        val chooserIntent = Intent.createChooser(intent, null)
        // The read grant is set on the chooser as well as the inner intent, so the picked app can
        // open the content URI.
        chooserIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        context.startActivity(chooserIntent)
    }

    private fun contentTypeForUri(uri: Uri): String {
        // The type comes back from the URI's extension, not the data URL's MIME type. So
        // "image/svg+xml" saves as ".svg+xml" and is sent as application/octet-stream, and a null
        // path also falls through to that default.
        val extension = uri.path?.split('.')?.last()

        if (extension == "pdf") { //PDFs
            return "application/pdf"
        } else if (extension == "csv") {
            return "text/csv"
        } else if (extension == "png") {
            return "image/png"
        } else if (extension == "jpg" || extension == "jpeg") {
            return "image/jpeg"
        }

        return "application/octet-stream"
    }

}
