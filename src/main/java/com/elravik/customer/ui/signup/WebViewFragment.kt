/*
 * Shows a web page whose URL comes from the fragment arguments, with an optional title, a back
 * button and a progress bar. The chrome client feeds load progress into the bar. MyWebViewClient
 * resets and shows the bar when a page starts and hides it when the page finishes. Links whose
 * host matches the host of SERVER_URL stay in this WebView, and any other link is handed to
 * another app through an ACTION_VIEW intent.
 */
package com.elravik.customer.ui.signup

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.elravik.customer.R
import com.elravik.utilities.constants.TITLE
import com.elravik.utilities.constants.URL_TO_LOAD
import kotlinx.android.synthetic.main.fragment_common_web_view.view.*
import com.elravik.utilities.constants.SERVER_URL

class WebViewFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_common_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = arguments?.getString(TITLE)

        // Without a non-empty TITLE argument, the title text from the layout is left as it is.
        if (!title.isNullOrEmpty()){
            requireView().tvTitle.text = title
        }

        // WebView reports progress on a 0 to 100 scale, so the bar's max matches it; for example,
        // newProgress 40 fills 40 percent of the bar.
        requireView().progressbar.max = 100

        requireView().webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The animated setProgress overload exists only from API 24 (N), so older devices
                // set the value directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The view is read null-safely because progress callbacks can arrive after the
                    // fragment's view is destroyed.
                    this@WebViewFragment.view?.progressbar?.setProgress(newProgress, true)
                } else {
                    this@WebViewFragment.view?.progressbar?.progress = newProgress
                }
            }
        }

        requireView().webView.webViewClient = MyWebViewClient()
        // The URL is read from the arguments each time the view is created, so a recreated view
        // loads the page again from the start.
        requireView().webView.loadUrl(arguments?.getString(URL_TO_LOAD))

        requireView().tvBack.setOnClickListener {
            // Back goes to the activity, so the activity's own back handling decides what is shown
            // next.
            activity?.onBackPressed()
        }
    }

    inner class MyWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // The page may finish after the user has left and the view is gone.
            this@WebViewFragment.view?.progressbar?.visibility = View.GONE
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Progress is reset to 0 before the bar is shown, so a new page does not start from
            // the last page's value, such as 100.
            this@WebViewFragment.view?.progressbar?.progress = 0

            this@WebViewFragment.view?.progressbar?.visibility = View.VISIBLE

            super.onPageStarted(view, url, favicon)
        }

        /**
         * Both overloads go through handleUri, so the same rule applies whichever callback the
         * WebView uses.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleUri(Uri.parse(url))
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            return handleUri(request?.url)
        }

        private fun handleUri(uri: Uri?): Boolean {
            // Only hosts are compared, so scheme, port and path make no difference. An http and an
            // https link on the same host both stay here, while a subdomain counts as another
            // site.
            if (uri?.host == Uri.parse(SERVER_URL).host) {
                // This is my web site, so do not override; let my WebView load the page
                return false
            }
// Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // A link that no installed app handles is dropped.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
            // Returning true stops the WebView from loading the URL itself, whether or not an app
            // was started.
            return true
        }
    }
}
