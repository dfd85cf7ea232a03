/*
 * Shows one web page in a WebView inside an activity with an Up button, for subclasses that supply
 * only their tracking strings. onCreate takes the URL and title from the saved state or else
 * URL-decodes them from the launch intent. initWebView then attaches load and error listeners and
 * loads the URL, which is also kept as the retry target. A failed load hides the WebView and shows
 * a message box with a Retry button, and the next successful load hides the box again. onResume
 * closes the screen with a toast when no URL was found, and Back steps through the WebView history
 * before leaving.
 */
package com.evvivo;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.utils.ActionTracker;
import com.evvivo.utils.WebViewUtils;
import com.evvivo.views.DefaultWebViewClient;

import java.net.URLDecoder;

public abstract class BrowserActivity extends AppCompatActivity implements ActionTracker.CamLaunchActivity, ActionTracker.PageLaunchActivity {

	/** provide url to load on this tag */
	public static final String EXTRAS_KEY_URL_STRING = "url";

	/** provide title to show on this tag */
	public static final String EXTRAS_KEY_TITLE_STRING = "title";

	/** internal handling */
	private static final String SAVED_INSTANCE_KEY_URL_STRING = "url";

	/** internal handling */
	private static final String SAVED_INSTANCE_KEY_TITLE_STRING = "title";

	/**
	 * URL to display; it stays null when neither the saved state nor the intent has one, which
	 * onResume treats as an invalid launch.
	 */
	private String mUrl;
	/**
	 * Title for the action bar, kept across recreation alongside the URL.
	 */
	private String mTitle;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_browser);

		try {
			// Saved state wins over the intent, so a recreated activity keeps the stored, already
			// decoded value instead of decoding the extra a second time.
			if ( savedInstanceState != null && savedInstanceState.containsKey( SAVED_INSTANCE_KEY_URL_STRING ) ) {
				this.mUrl = savedInstanceState.getString( SAVED_INSTANCE_KEY_URL_STRING );
			} else {
				if ( this.getIntent().hasExtra( EXTRAS_KEY_URL_STRING ) ) {
					// Extras arrive URL-encoded, e.g. an extra of My+Page%21 decodes to My Page!;
					// the title below is decoded the same way.
					this.mUrl = URLDecoder.decode( this.getIntent().getExtras().getString( EXTRAS_KEY_URL_STRING ), "utf-8" );
				}
			}

			if ( savedInstanceState != null && savedInstanceState.containsKey( SAVED_INSTANCE_KEY_TITLE_STRING ) ) {
				this.mTitle = savedInstanceState.getString( SAVED_INSTANCE_KEY_TITLE_STRING );
			} else {
				// Unlike the URL branch there is no hasExtra check here; any exception raised
				// while reading or decoding lands in the catch below, which only tracks it and
				// leaves the title unset.
				this.mTitle = URLDecoder.decode( this.getIntent().getExtras().getString( EXTRAS_KEY_TITLE_STRING ), "utf-8" );
			}

			if ( this.mTitle != null ) {
				this.setTitle( this.mTitle );
			}
		} catch ( final Exception e ) {
			// Errors are only tracked, and onCreate goes on so the action bar and WebView are
			// still set up; a missing URL is acted on later in onResume.
			ActionTracker.trackException( this, e );
		}

		// Back / Close Button in Top Navigation
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setHomeButtonEnabled( true );

		// The same URL serves as the first load and as the retry target, so Retry always reloads
		// the start page, and only that page clears history once loaded.
		initWebView( (WebView)findViewById( R.id.webview ), mUrl, mUrl, (ViewGroup)findViewById( R.id.msg_layout ) );
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If we don't have a url -> invalid launch
		if ( this.mUrl == null ) {
			// With no URL, initWebView never started a load, so the toast explains why the screen
			// closes.
			Toast.makeText( this, R.string.WT_INVALID_APPLICATION_LAUNCH, Toast.LENGTH_LONG ).show();
			this.finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionTracker.trackActivityStart( this );
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActionTracker.trackActivityStop( this );
	}

	@Override
	public void onSaveInstanceState( final Bundle outState ) {
		// Only non-null values are stored, so onCreate's containsKey checks fall back to the
		// intent for anything missing.
		if ( this.mUrl != null ) {
			outState.putString( SAVED_INSTANCE_KEY_URL_STRING, this.mUrl );
		}

		if ( this.mTitle != null ) {
			outState.putString( SAVED_INSTANCE_KEY_TITLE_STRING, this.mTitle );
		}

		super.onSaveInstanceState( outState );
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		switch ( item.getItemId() ) {
			// The Up arrow enabled in onCreate closes the screen.
			case android.R.id.home:
				this.finish();
				return true;
		}

		return super.onOptionsItemSelected( item );
	}

	/**
	 * Can be called from any thread: the context is cast to Activity so the view changes run on
	 * its UI thread. A null listener hides the button, so the box then shows only text.
	 */
	private static void updateMessageBox( final ViewGroup messageBox, final String buttonText, final String text, final View.OnClickListener onButtonClickedListener ) {
		final Activity activity = (Activity)messageBox.getContext();

		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				messageBox.setVisibility( View.VISIBLE );

				( messageBox.findViewById( R.id.msg_button ) ).setVisibility( onButtonClickedListener == null ? View.GONE : View.VISIBLE );
				( messageBox.findViewById( R.id.msg_button ) ).setOnClickListener( onButtonClickedListener );

				( ( TextView ) messageBox.findViewById( R.id.msg_text ) ).setText( text );
				( (Button) messageBox.findViewById( R.id.msg_button ) ).setText( buttonText );
			}
		} );
	}

	private void initWebView( final WebView webView, final String initialUrl, final String retryUrl, final ViewGroup messageBox ) {
		final WebViewUtils.OnProgressChangedListener loadingListener = new WebViewUtils.OnProgressChangedListener() {
			@Override
			public void onProgressChanged( final WebView webview, final int progress ) {
				BrowserActivity.this.runOnUiThread( new Runnable() {
					@Override
					public void run() {
					}
				} );
			}
		};

		final DefaultWebViewClient.PageLoadedListener pageLoadedListener = new DefaultWebViewClient.PageLoadedListener() {
			// Error code of the latest failed load; while it is set, a load-finished callback
			// leaves the message box up and the WebView hidden instead of showing the page.
			private Integer pageErrorCode = null;

			@Override
			public void onPageLoaded( final WebView view, final String url ) {
				if ( this.pageErrorCode == null ) {
					messageBox.setVisibility( View.GONE );

					// Only the start page drops the history (of a failed load before it); later pages keep it for Back.
					if ( url.equals( retryUrl ) ) {
						// Clearing here means that after a successful Retry, Back leaves the
						// activity instead of returning to the failed attempt.
						view.clearHistory();
					}
					ActionTracker.trackPageView( BrowserActivity.this );

					view.setVisibility( View.VISIBLE );
				} else {
					// On older releases the error code is cleared 200 ms later on a new thread
					// rather than at once, so a load-finished call arriving in that window still
					// keeps the error view; from KitKat on it is cleared immediately.
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
						// Below KitKat the error code is reset after a short delay on a background thread
						final Runnable resetErrorCodeRunnable = new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep( 200 );
								} catch ( final InterruptedException e ) {
									if ( view != null && view.getContext() != null ) {
										// Ensure context is available before tracking
										ActionTracker.trackException( view.getContext(), e );
									}
								}
								pageErrorCode = null;
							}
						};

						final Thread resetErrorCodeTask = new Thread( resetErrorCodeRunnable );
						resetErrorCodeTask.start();
					} else {
						this.pageErrorCode = null;
					}
				}

				// The loading view is hidden after every finished load, whether it succeeded or
				// failed.
				BrowserActivity.this.findViewById( R.id.laoding ).setVisibility( View.GONE );
			}

			@Override
			public void onPageError( final WebView view, final int errorCode, final String description, final String failingUrl ) {
				// Hides the outer WebView captured from initWebView, not the callback argument;
				// Retry makes it visible again.
				webView.setVisibility( View.GONE );
				this.pageErrorCode = errorCode;

				final String buttonText = BrowserActivity.this.getString( R.string.WT_LABEL_RETRY );

				final String message;
				final View.OnClickListener retryClickListener = new View.OnClickListener() {
					@Override
					public void onClick( final View v ) {
						// retryUrl is the start URL; the failing URL is used only when no start
						// URL was given.
						webView.loadUrl( retryUrl != null ? retryUrl : failingUrl );
						webView.setVisibility( View.VISIBLE );
					}
				};

				// handling error codes according to https://developer.android.com/reference/android/webkit/WebViewClient.html
				switch(errorCode){
					case android.webkit.WebViewClient.ERROR_BAD_URL:
					case android.webkit.WebViewClient.ERROR_IO: // handled as ERROR_CONNECT
					case android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND: // handled as ERROR_CONNECT
						// FALL THROUGH
					case android.webkit.WebViewClient.ERROR_CONNECT:
						message = BrowserActivity.this.getString( R.string.PLACES_CHECK_CONNECTION_TITLE );
						break;
					case android.webkit.WebViewClient.ERROR_TIMEOUT:
						message = BrowserActivity.this.getString( R.string.PLACES_CHECK_CONNECTION_TITLE );
						break;

					case android.webkit.WebViewClient.ERROR_PROXY_AUTHENTICATION:
					case android.webkit.WebViewClient.ERROR_AUTHENTICATION:
						message = BrowserActivity.this.getString( R.string.PLACES_CHECK_CONNECTION_TITLE );
						break;
					case android.webkit.WebViewClient.ERROR_HOST_LOOKUP:
						message = BrowserActivity.this.getString( R.string.PLACES_CHECK_CONNECTION_TITLE );
						break;
					case android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
						message = BrowserActivity.this.getString( R.string.PLACES_CHECK_CONNECTION_TITLE );
						break;
					case android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME:
						// FALL THROUGH
					case android.webkit.WebViewClient.ERROR_UNKNOWN:
						// FALL THROUGH
					case android.webkit.WebViewClient.ERROR_TOO_MANY_REQUESTS:
						// FALL THROUGH
					default:
						message = BrowserActivity.this.getString( R.string.PLACES_CHECK_CONNECTION_TITLE );
						break;
				}

				updateMessageBox( messageBox, buttonText, message, retryClickListener );
			}
		};

		// Without a URL nothing is configured or loaded and the loading view stays hidden;
		// onResume then finishes the activity.
		if(initialUrl != null) {
			findViewById( R.id.laoding ).setVisibility( View.VISIBLE );
			WebViewUtils.enableDefaults( webView, null, pageLoadedListener, loadingListener, android.R.color.white, this );
			webView.loadUrl( initialUrl );
		}
	}

	@Override
	public void onBackPressed(){
		// Back walks the page history first; the activity closes only once the WebView cannot go
		// back.
		if (this.findViewById( R.id.webview ) != null && ((WebView)this.findViewById( R.id.webview )).canGoBack()) {
			((WebView)this.findViewById( R.id.webview )).goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Camera launch callbacks have no effect on this screen.
	 */
	@Override
	public void onCamLaunchStarted() {}
	@Override
	public void onCamLaunchFailed() {}
}
