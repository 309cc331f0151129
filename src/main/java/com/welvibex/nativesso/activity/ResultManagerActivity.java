/*
 * Runs an OAuth/OpenID Connect login or logout in a browser tab and returns the outcome to the
 * caller as an activity result. Callers build the starting intent with createLoginIntent or
 * createLogoutIntent. onCreate starts a login at once. A logout is sent from onResume, and the
 * next resume, after the logout tab is closed, finishes it. Login first asks the AccountManager
 * for a silent-SSO token. When the authenticator fails, it runs endpoint auto-discovery, opens an
 * AppAuth authorization-code request in a custom tab, then in onActivityResult exchanges the code
 * for tokens and saves an account. The auth state, the endpoints, the credential and the logout
 * flags are written in onSaveInstanceState so the flow survives recreation.
 */
package com.welvibex.nativesso.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.welvibex.nativesso.AutoDiscoveryHelper;
import com.welvibex.nativesso.BaseCredential;
import com.welvibex.nativesso.ClientCredential;
import com.welvibex.nativesso.ClientEndpointsConfiguration;
import com.welvibex.nativesso.CredentialStorage;
import com.welvibex.nativesso.SSOAuthStateToken;
import com.welvibex.nativesso.SSOClientAuthentication;
import com.welvibex.nativesso.SdkCredentials;
import com.welvibex.nativesso.accountmanager.AuthenticatorHelper;
import com.welvibex.nativesso.exeptions.SSOServiceException;
import com.welvibex.nativesso.lollipopconnection.HttpClientHelper;
import com.se.module.seidms.AuthentModule;
import com.se.module.seidms.helpers.EventDataHelper;
import com.se.module.seidms.profile.ProfileStorage;
import com.se.module.semodulemanager.bus.message.analytics.SEBusAnalytics;
import com.se.module.semodulemanager.bus.message.log.SEBusLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.BrowserSelector;
import net.openid.appauth.browser.CustomTabManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets no layout of its own; every completion handler below calls setResult and then finish.
 */
public class ResultManagerActivity extends Activity {

	/**
	 * Saved-state key for the endpoints JSON; it is written only once discovery or the restored
	 * state has produced a configuration.
	 */
	private static final String EXTRA_CLIENT_ENDPOINTS = "EXTRA_CLIENT_ENDPOINTS";

	/**
	 * Saved-state key for the AppAuth state JSON; it is present only after an authorization result
	 * has arrived in onActivityResult.
	 */
	private static final String EXTRA_AUTH_STATE = "EXTRA_AUTH_STATE";

	/**
	 * Intent extra that holds the additional authorization parameters as one JSON object of string
	 * values.
	 */
	private static final String EXTRA_ADDITIONAL_PARAMETERS = "EXTRA_ADDITIONAL_PARAMETERS";

	/**
	 * Saved-state key recording whether the logout request was already sent, so that a resume
	 * after recreation finishes the logout instead of sending it again.
	 */
	private static final String EXTRA_LOGOUT_STARTED = "EXTRA_LOGOUT_STARTED";

	/**
	 * Request code for the authorization flow.
	 */
	private static final int RC_AUTH = 1;

	/**
	 * Set in onDestroy and checked by the discovery callback in
	 * performAutodiscoveryAndContinueLogin, so a late discovery result does not open a tab from a
	 * dead activity.
	 */
	private boolean isDestroyed = false;

	/**
	 * True only for a logout request; onResume acts on it, and it is carried through saved state.
	 */
	private boolean isPerformLogout = false;

	/**
	 * Authorization service state.
	 */
	private AuthState mAuthState;

	/**
	 * Endpoints configuration state.
	 */
	private ClientEndpointsConfiguration mEndpointsConfiguration;

	/**
	 * False until onResume sends the logout. The next onResume with it true treats the user as
	 * back from the logout page and completes.
	 */
	private boolean mLogoutStarted = false;

	public static final String EXTRA_CUSTOM_TAB_COLOR = "EXTRA_CUSTOM_TAB_COLOR";

	/**
	 * Sentinel for "no toolbar color". Since -1 is 0xFFFFFFFF, a request for opaque white is
	 * treated the same as no color.
	 */
	private static int EMPTY_CUSTOM_TAB_COLOR = -1;

	/**
	 * Toolbar color used by both the login and the logout tabs, or EMPTY_CUSTOM_TAB_COLOR to keep
	 * the browser default.
	 */
	private int mCustomTabColor;

	public static final String EXTRA_PERFORM_LOGIN = "EXTRA_PERFORM_LOGIN";

	public static final String EXTRA_PERFORM_LOGOUT = "EXTRA_PERFORM_LOGOUT";

	public static final String EXTRA_CLIENT_CREDENTIAL = "EXTRA_CLIENT_CREDENTIAL";

	/**
	 * The calling app's credential, read from the intent or from saved state; it supplies the
	 * client id, redirect URL, secret and discovery URL for login.
	 */
	private ClientCredential mClientCredential;

	/**
	 * Created only when the logout tab is prepared, so onResume can dispose it once the user
	 * returns.
	 */
	private CustomTabManager mCustomTabManager;

	private static final String TAG = "ResultManagerActivity";

	/**
	 * Builds a login intent. The credential travels as a JSON string and must be non-null. If
	 * building the parameter JSON throws a JSONException, all extra parameters are dropped
	 * silently and login still proceeds without them.
	 */
	public static Intent createLoginIntent(Context context, int customTabColor,
										   ClientCredential clientCredential,
										   Map<String, String> extraMap) {
		Intent loginIntent = new Intent(context, ResultManagerActivity.class);
		// Leaving the extra out lets onCreate fall back to the same sentinel, which keeps the
		// browser's own toolbar color.
		if (customTabColor != EMPTY_CUSTOM_TAB_COLOR) {
			loginIntent.putExtra(EXTRA_CUSTOM_TAB_COLOR, customTabColor);
		}
		loginIntent.putExtra(EXTRA_PERFORM_LOGIN, true);
		loginIntent.putExtra(EXTRA_CLIENT_CREDENTIAL, clientCredential.jsonSerialize().toString());
		// SINGLE_TOP with CLEAR_TOP delivers the intent through onNewIntent to an instance already
		// on top, instead of stacking a second copy.
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A null map writes no extra; onCreate then parses "{}" and the login runs with no
		// additional parameters.
		if (extraMap != null) {
			try {
				JSONObject params = new JSONObject();
				for (Map.Entry<String, String> entry : extraMap.entrySet()) {
					params.put(entry.getKey(), entry.getValue());
				}
				loginIntent.putExtra(EXTRA_ADDITIONAL_PARAMETERS, params.toString());
			} catch (JSONException e) {
			}
		}
		return loginIntent;
	}

	/**
	 * Same contract as createLoginIntent, but it sets EXTRA_PERFORM_LOGOUT and carries no
	 * additional parameters.
	 */
	public static Intent createLogoutIntent(Context context, int customTabColor,
											ClientCredential clientCredential) {
		Intent logoutIntent = new Intent(context, ResultManagerActivity.class);
		if (customTabColor != EMPTY_CUSTOM_TAB_COLOR) {
			logoutIntent.putExtra(EXTRA_CUSTOM_TAB_COLOR, customTabColor);
		}
		logoutIntent.putExtra(EXTRA_PERFORM_LOGOUT, true);
		logoutIntent.putExtra(EXTRA_CLIENT_CREDENTIAL, clientCredential.jsonSerialize().toString());
		logoutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return logoutIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are read only on a fresh start. After recreation, state comes from the saved
		// bundle: no new login is started, and a logout goes on from where it was.
		if (savedInstanceState == null) {
			mCustomTabColor = getIntent().getIntExtra(EXTRA_CUSTOM_TAB_COLOR, EMPTY_CUSTOM_TAB_COLOR);
			boolean performLogin = getIntent().getBooleanExtra(EXTRA_PERFORM_LOGIN, false);
			isPerformLogout = getIntent().getBooleanExtra(EXTRA_PERFORM_LOGOUT, false);
			try {
				Map<String, String> extraParams = new HashMap<>();
				String extraParamsJson = getIntent().getStringExtra(EXTRA_ADDITIONAL_PARAMETERS);
				// A missing extra parses as an empty object, giving an empty parameter map.
				if (extraParamsJson == null) {
					extraParamsJson = "{}";
				}
				JSONObject obj = new JSONObject(extraParamsJson);
				Iterator<String> iterator = obj.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// JSONObject.getString turns a number or boolean into its string form, so
					// {"a":1} yields the value "1".
					String value = obj.getString(key);
					if (value != null) {
						extraParams.put(key, value);
					}
				}

				String clientCredentialJson = getIntent().getStringExtra(EXTRA_CLIENT_CREDENTIAL);
				if (clientCredentialJson == null) {
					// A missing credential extra is deserialized from an empty JSON object rather
					// than left null.
					clientCredentialJson = "{}";
				}

				mClientCredential = ClientCredential.jsonDeserialize(clientCredentialJson);
				// Login starts straight from onCreate. Logout only resets its flag here, and
				// onResume sends it.
				if (performLogin) {
					performLogin(extraParams);
				} else if (isPerformLogout) {
					mLogoutStarted = false;
				}
			} catch (JSONException e) {
				// Malformed JSON in the extras ends the activity with an error result before
				// either flow begins.
				handleAuthCompletedWithError(e);
			}
		} else {
			// Restoring never calls performLogin. A login in progress goes on through
			// onActivityResult, using the restored mAuthState and mEndpointsConfiguration.
			isPerformLogout = savedInstanceState.getBoolean(EXTRA_PERFORM_LOGOUT);
			mLogoutStarted = savedInstanceState.getBoolean(EXTRA_LOGOUT_STARTED);
			try {
				mCustomTabColor = savedInstanceState.getInt(EXTRA_CUSTOM_TAB_COLOR);
				// These two keys exist only if the values were non-null when the state was saved.
				if (savedInstanceState.containsKey(EXTRA_CLIENT_ENDPOINTS)) {
					mEndpointsConfiguration = ClientEndpointsConfiguration
							.jsonDeserialize(savedInstanceState.getString(EXTRA_CLIENT_ENDPOINTS));
				}
				if (savedInstanceState.containsKey(EXTRA_AUTH_STATE)) {
					mAuthState = AuthState
							.jsonDeserialize(savedInstanceState.getString(EXTRA_AUTH_STATE));
				}
				// No presence check is needed, because onSaveInstanceState always writes this key.
				mClientCredential = ClientCredential
						.jsonDeserialize(savedInstanceState.getString(EXTRA_CLIENT_CREDENTIAL));
			} catch (JSONException e) {
				handleAuthCompletedWithError(e);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (mEndpointsConfiguration != null) {
			savedInstanceState.putString(EXTRA_CLIENT_ENDPOINTS,
					mEndpointsConfiguration.jsonSerialize().toString());
		}
		if (mAuthState != null) {
			savedInstanceState.putString(EXTRA_AUTH_STATE,
					mAuthState.jsonSerializeString());
		}
		// Written unconditionally, so mClientCredential must be set whenever state is saved.
		savedInstanceState.putString(EXTRA_CLIENT_CREDENTIAL,
				mClientCredential.jsonSerialize().toString());
		savedInstanceState.putInt(EXTRA_CUSTOM_TAB_COLOR, mCustomTabColor);
		savedInstanceState.putBoolean(EXTRA_PERFORM_LOGOUT, isPerformLogout);
		savedInstanceState.putBoolean(EXTRA_LOGOUT_STARTED, mLogoutStarted);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Lets the auto-discovery callback drop its result once the activity is gone.
		isDestroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first pass sends the logout, and the next resume (after the tab closes) completes
		// it. A non-logout resume does nothing here.
		if (isPerformLogout) {
			Log.d(TAG, "isPerformLogout started " + mLogoutStarted);
			if (!mLogoutStarted) {
				mLogoutStarted = true;
				Log.d(TAG, "wait started");
				performLogout();
			} else {
				// Releases the tab's service connection, if one was made, before handing back the
				// result.
				disposeCustomTabManager();
				handleLogoutCompleted();
			}
		}

	}

	/**
	 * mCustomTabManager is null unless a logout tab was prepared, so the null check covers every
	 * other path.
	 */
	private void disposeCustomTabManager() {
		if (mCustomTabManager != null) {
			mCustomTabManager.dispose();
		}
	}

	/**
	 * Asks the authenticator (through getAuthToken with the token bundle) for the stored
	 * endpoints, then runs revokeTokensAndRemoveAccount. The logout page is shown only for
	 * non-China endpoints. With no stored account, only local data is cleared. A failure to read
	 * the bundle still runs the revocation, while a cancellation returns RESULT_CANCELED without
	 * it.
	 */
	private void performLogout() {
		final Account account = AuthenticatorHelper.getAccount(this);

		if (account != null) {
			AccountManager am = AccountManager.get(this);
			am.getAuthToken(
					account,
					mClientCredential.getClientId(),
					AuthenticatorHelper.getTokenBundle(this),
					this,
					new AccountManagerCallback<Bundle>() {
						@Override
						public void run(AccountManagerFuture<Bundle> future) {
							String endpointsJson = null;
							try {
								Bundle bnd = future.getResult();

								// The stored endpoints JSON; it is null when the authenticator
								// keeps none, which leads to the no-page path below.
								endpointsJson = bnd.getString("KEY_CLIENT_ENDPOINTS");
								// Defaults to true when no endpoints are stored. Then the logout
								// ends without a browser tab, so storedEndpointsConfiguration is
								// only dereferenced when it is non-null.
								boolean isChina = true;
								ClientEndpointsConfiguration endpointsConfiguration = null;

								if (endpointsJson != null) {
									endpointsConfiguration = ClientEndpointsConfiguration.
											jsonDeserialize(endpointsJson);

									Log.d(TAG, "endpointsConfiguration : " + endpointsConfiguration);
									isChina = endpointsConfiguration.isChina();
								}
								Log.d(TAG, "getRedirectUrl : " + CredentialStorage.getInstance().getClientCredential().getRedirectUrl());

								// Copied into finals because the nested callback below captures
								// them.
								final boolean isChinaEndpointsConfiguration = isChina;
								final ClientEndpointsConfiguration storedEndpointsConfiguration = endpointsConfiguration;

								// we should revoke RefreshToken
								revokeTokensAndRemoveAccount(account, new AccountManagerCallback<Bundle>() {

									@Override
									public void run(AccountManagerFuture<Bundle> future) {

										// China endpoints, or no stored endpoints at all, end the
										// logout without a browser page.
										if (isChinaEndpointsConfiguration) {
											handleLogoutCompleted();
											return;
										}

										// The redirect URL comes from CredentialStorage, and the
										// application name comes from this activity's credential.
										// Without a browser, the logout ends with no page.
										try {
											showLogoutCustomTab(storedEndpointsConfiguration.getLogoutUrl(CredentialStorage.getInstance().getClientCredential().getRedirectUrl(),
													mClientCredential.getApplicationName()));
										} catch (ActivityNotFoundException e) {
											handleLogoutCompleted();
										}
									}
								});
							} catch (IOException | AuthenticatorException | JSONException e) {
								// Even without endpoints the revocation still runs, and the logout
								// then completes with no page.
								Log.e(TAG, "Failed to get the necessary information from the AccountManager while logout");

								// we should revoke RefreshToken
								revokeTokensAndRemoveAccount(account, new AccountManagerCallback<Bundle>() {
									@Override
									public void run(AccountManagerFuture<Bundle> future) {
										handleLogoutCompleted();
									}
								});
							} catch (OperationCanceledException caught) {
								// Cancelling ends with RESULT_CANCELED. No revocation runs and
								// profile data is kept.
								handleLogoutCancelled();
							}
						}
					}, new Handler()
			);
		} else {
			// Without a stored account there is nothing to revoke, so only local profile data is
			// cleared.
			handleLogoutCompleted();
		}
	}

	/**
	 * Calls getAuthToken with the logout bundle, using the client id from CredentialStorage rather
	 * than this activity's credential. The future is then passed to the caller's callback on the
	 * thread whose Looper backs the new Handler. With a null account nothing is requested and the
	 * callback never runs.
	 */
	private void revokeTokensAndRemoveAccount(Account account, final AccountManagerCallback accountManagerCallback) {
		Log.d("revokeTRemoveAccount", "started");
		if (account != null) {
			Log.d("revokeTRemoveAccount", "account not null");
			AccountManager am = AccountManager.get(this);

			am.getAuthToken(
					account,
					CredentialStorage.getInstance().getClientCredential().getClientId(),
					AuthenticatorHelper.getLogoutBundle(this),
					this,
					new AccountManagerCallback<Bundle>() {
						// The callers shown never call getResult on this future, so a failed
						// revocation does not stop the logout from completing.
						public void run(AccountManagerFuture<Bundle> future) {
							accountManagerCallback.run(future);

						}
					}, new Handler()
			);
		}
	}

	/**
	 * An ActivityNotFoundException from preparing or starting the intent reaches the caller, which
	 * then completes the logout without a page.
	 */
	private void showLogoutCustomTab(String logoutUrl) {
		startActivity(prepareCustomTabLogoutIntent(Uri.parse(logoutUrl)));
	}

	/**
	 * Picks any installed browser through AppAuth's BrowserSelector. It uses the custom-tab intent
	 * when that browser supports tabs and a plain VIEW intent otherwise, both pinned to that
	 * browser's package. The tab manager is bound here and released in onResume.
	 */
	private Intent prepareCustomTabLogoutIntent(Uri uri) {
		mCustomTabManager = new CustomTabManager(this);
		BrowserMatcher browserMatcher = AnyBrowserMatcher.INSTANCE;
		BrowserDescriptor browser = BrowserSelector.select(this, browserMatcher);
		// With no browser at all, throwing lets performLogout's catch finish the logout without a
		// page.
		if (browser == null) {
			throw new ActivityNotFoundException();
		}
		mCustomTabManager.bind(browser.packageName);
		Intent customTabIntent = buildCustomTabIntent(mCustomTabManager).intent;
		Intent intent;
		if (browser.useCustomTab) {
			intent = customTabIntent;
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
		}
		intent.setPackage(browser.packageName);
		intent.setData(uri);
		// Disable Chrome Header, must explicitly set to Never.
		intent.putExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, CustomTabsIntent.NO_TITLE);
		return intent;
	}

	/**
	 * Applies the color to both the top and the secondary toolbar; the sentinel keeps the browser
	 * defaults.
	 */
	private CustomTabsIntent buildCustomTabIntent(CustomTabManager customTabManager) {
		CustomTabsIntent.Builder builder = customTabManager.createTabBuilder();
		if (mCustomTabColor != EMPTY_CUSTOM_TAB_COLOR) {
			builder.setToolbarColor(mCustomTabColor);
			builder.setSecondaryToolbarColor(mCustomTabColor);
		}
		return builder.build();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest extras. onCreate does
		// not run again, so a new intent by itself starts no flow.
		setIntent(intent);
	}

	/**
	 * Clears stored profile data, logs the logout duration when it is tracked, and publishes an
	 * auth-state change carrying a fresh AuthState. It then returns RESULT_OK with no data. Every
	 * logout path except cancellation ends here.
	 */
	private void handleLogoutCompleted() {
		Log.d(TAG, "handleLogoutCompleted");

		ProfileStorage.removeProfileData(getApplicationContext());

		final AuthentModule authentModule = AuthentModule.getInstance();
		if (authentModule != null) {

			/*
			 * Log the duration of the logout
			 */
			if (authentModule.duration != null) {
				Bundle bundle = new Bundle();
				bundle.putLong("duration", authentModule.duration.calculateDuration());
				SEBusAnalytics.Companion.logEvent("seidms", "AUTH_LOGOUT", bundle, authentModule);
			}
			// A new AppAuth AuthState holds no tokens, so listeners receive a signed-out state.
			EventDataHelper.generateAuthStateChangedEvent(new HashMap<>(), new AuthState());

		}

		setResult(Activity.RESULT_OK);
		finish();
	}

	private void handleLogoutCancelled() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Tries silent SSO from the stored account first; on success the stored state is returned with
	 * no browser. Only an AuthenticatorException falls back to the browser flow, and the other
	 * failures end with an error result. With no account, the browser flow starts directly.
	 */
	protected void performLogin(Map<String, String> additionalParameters) {
		final Account account = AuthenticatorHelper.getAccount(this);
		final ClientCredential clientCredential = mClientCredential;
		if (account != null) {
			SEBusLog.logVerbose(ResultManagerActivity.class.getSimpleName(),
					"AUTH_SSO",
					AuthentModule.getInstance());
			SEBusAnalytics.Companion.logEvent("seidms",
					"AUTH_SSO",
					new Bundle(),
					AuthentModule.getInstance());

			AccountManager am = AccountManager.get(this);
			am.getAuthToken(
					account,
					clientCredential.getClientId(),
					AuthenticatorHelper.getSilentSsoBundle(clientCredential, this),
					this,
					new AccountManagerCallback<Bundle>() {
						@Override
						public void run(AccountManagerFuture<Bundle> future) {
							try {
								Bundle bnd = future.getResult();
								// The fallback text is not valid JSON. A missing key therefore
								// throws a JSONException and ends with an error result, not the
								// browser flow.
								AuthState authState = AuthState.jsonDeserialize(bnd.getString("KEY_CLIENT_AUTH_STATE", "No KEY_CLIENT_AUTH_STATE"));
								ClientEndpointsConfiguration endpointsConfiguration = ClientEndpointsConfiguration.jsonDeserialize(bnd.getString("KEY_CLIENT_ENDPOINTS"));
								handleAuthCompleted(authState, endpointsConfiguration);
							} catch (AuthenticatorException caught) {
								Log.w(TAG, " Authenticator Exception : " + caught);
								// An authenticator failure is the one case that moves on to
								// interactive login.
								performAutodiscoveryAndContinueLogin(clientCredential, additionalParameters);
							} catch (IOException | JSONException | OperationCanceledException caught) {
								handleAuthCompletedWithError(caught);
							}
						}
					}, new Handler()
			);
		} else {
			performAutodiscoveryAndContinueLogin(clientCredential, additionalParameters);
		}
	}

	/**
	 * Runs discovery asynchronously. On success the endpoints are kept in mEndpointsConfiguration,
	 * so onActivityResult can exchange the code without a second discovery.
	 */
	private void performAutodiscoveryAndContinueLogin(final ClientCredential clientCredential,
													  final Map<String, String> additionalParameters) {
		AutoDiscoveryHelper.performAutoDiscovery(Uri.parse(clientCredential.getAutodiscoveryUrl()),
				clientCredential.getEnvironment(),
				new AutoDiscoveryHelper.EndpointsReceivedCallback() {
					@Override
					public void onEndpointsReceived(ClientEndpointsConfiguration endpointsConfiguration,
													SSOServiceException autoDiscoveryException) {
						if (isDestroyed) {
							return;
						}
						if (autoDiscoveryException != null) {
							handleAuthCompletedWithError(autoDiscoveryException);
						} else {
							mEndpointsConfiguration = endpointsConfiguration;
							performCustomTabLogin(clientCredential,
									endpointsConfiguration,
									additionalParameters);
						}
					}
				}
		);
	}

	/**
	 * Builds an AppAuth authorization-code request against the discovered endpoints and launches
	 * it for RC_AUTH; the response comes back in onActivityResult. The request uses prompt=login,
	 * so the server asks for credentials even when the browser already has a session.
	 */
	private void performCustomTabLogin(ClientCredential clientCredential,
									   ClientEndpointsConfiguration endpointsConfiguration,
									   Map<String, String> additionalParameters) {

		AuthorizationServiceConfiguration authorizationServiceConfiguration = new AuthorizationServiceConfiguration(
				Uri.parse(endpointsConfiguration.getAuthorizationEndpointForApp(clientCredential.getApplicationName())),
				Uri.parse(endpointsConfiguration.getTokenEndpoint()));

		AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(authorizationServiceConfiguration,
				clientCredential.getClientId(), ResponseTypeValues.CODE, Uri.parse(clientCredential.getRedirectUrl()));
		builder.setPrompt("login"); // Force the login style

		if (endpointsConfiguration.isChina()) {
			builder.setScope("openid profile uid web"); // explicit scopes for China
		}
		if (additionalParameters != null) {
			// The caller's extra parameters are added to the authorization request as they are.
			builder.setAdditionalParameters(additionalParameters);
		}
		AuthorizationRequest authRequest = builder.build();

		AuthorizationService service = HttpClientHelper.getAuthorizationService(getBaseContext());
		CustomTabsIntent intent = buildCustomTabIntent(service.getCustomTabManager());

		try {
			Intent authIntent = service.getAuthorizationRequestIntent(authRequest, intent);
			if (authIntent != null) {
				authIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(authIntent, RC_AUTH);
			}
		} catch (ActivityNotFoundException caught) {
			handleAuthCompletedWithError(SSOServiceException.noBrowserEx("Browser not found", caught));
		}

		// The service is released straight after launch. The result does not come back through it
		// but through onActivityResult.
		service.dispose();
	}

	/**
	 * Wraps the state and endpoints into an SSOAuthStateToken under ARG_AUTH_STATE, logs the flow
	 * duration when it is tracked, and returns RESULT_OK.
	 */
	private void handleAuthCompleted(AuthState authState,
									 ClientEndpointsConfiguration endpointsConfiguration) {

		Intent responseIntent = new Intent();
		SSOAuthStateToken ssoAuthStateToken = AuthenticatorHelper.authStateToSSOAuthState(getApplicationContext(),
				authState,
				endpointsConfiguration);

		responseIntent.putExtra("ARG_AUTH_STATE", ssoAuthStateToken);

		Log.d(TAG, "AUTH_FLOW_COMPLETE");

		AuthentModule authentModule = AuthentModule.getInstance();

		if (authentModule != null) {

			if (authentModule.duration != null) {
				Bundle bundle = new Bundle();
				bundle.putLong("duration", authentModule.duration.calculateDuration());
				SEBusAnalytics.Companion.logEvent("seidms", "AUTH_FLOW_COMPLETE", bundle, authentModule);
			}
		}

		setResult(Activity.RESULT_OK, responseIntent);
		finish();
	}

	/**
	 * Used when the tab is cancelled or saving the account is denied; it returns RESULT_CANCELED
	 * with no data.
	 */
	private void handleAuthCancelled() {

		Log.d(TAG, "AUTH_FLOW_ABORTED");

		AuthentModule authentModule = AuthentModule.getInstance();

		if (authentModule != null) {

			if (authentModule.duration != null) {
				Bundle bundle = new Bundle();
				bundle.putLong("duration", authentModule.duration.calculateDuration());
				SEBusAnalytics.Companion.logEvent("seidms", "AUTH_FLOW_ABORTED", bundle, authentModule);
			}
		}

		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Converts any exception through SSOServiceException.fromException, so every error reaches the
	 * caller in the same form.
	 */
	private void handleAuthCompletedWithError(Exception exception) {
		final SSOServiceException ssoServiceException = SSOServiceException.fromException(exception);
		handleAuthCompletedWithError(ssoServiceException);
	}

	/**
	 * Errors are also returned as RESULT_OK, so the caller must inspect the ARG_AUTH_STATE token
	 * to tell a failure from a success.
	 */
	private void handleAuthCompletedWithError(SSOServiceException ssoServiceException) {
		Intent errorIntent = new Intent();
		errorIntent.putExtra("ARG_AUTH_STATE",
				new SSOAuthStateToken(ssoServiceException));
		setResult(Activity.RESULT_OK, errorIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RC_AUTH) {
			// A canceled result counts as the user aborting, whatever data it carries.
			if (resultCode == Activity.RESULT_CANCELED) {
				handleAuthCancelled();
			} else {
				AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
				AuthorizationException ex = AuthorizationException.fromIntent(data);

				// Keeps the authorization response for exchangeAuthorizationCode;
				// onSaveInstanceState saves it, so a recreated activity can still perform the
				// exchange.
				mAuthState = new AuthState(resp, ex);

				if (ex != null) {
					Log.e(TAG, "Login flow completed with exception: " + ex);
					handleAuthCompletedWithError(ex);
				} else {
					// When the endpoints are not in memory, discovery runs again before the
					// exchange.
					if (mEndpointsConfiguration == null) {
						AutoDiscoveryHelper.performAutoDiscovery(Uri.parse(mClientCredential.getAutodiscoveryUrl()),
								mClientCredential.getEnvironment(),
								new AutoDiscoveryHelper.EndpointsReceivedCallback() {
									@Override
									public void onEndpointsReceived(ClientEndpointsConfiguration endpointsConfiguration,
																	SSOServiceException autoDiscoveryException) {
										if (autoDiscoveryException != null) {
											handleAuthCompletedWithError(autoDiscoveryException);
											return;
										}
										mEndpointsConfiguration = endpointsConfiguration;

										exchangeAuthorizationCode(mEndpointsConfiguration);
									}
								}
						);
					} else {
						exchangeAuthorizationCode(mEndpointsConfiguration);
					}
				}
			}
		}
	}

	/**
	 * China endpoints need a client secret, which is checked before any network call. The code is
	 * exchanged using the last authorization response with its scope stripped, and the client
	 * authenticates according to the credential's type. On success, saving the account decides the
	 * result, while a silent SSO for the SDK credentials runs alongside and is only logged.
	 */
	private void exchangeAuthorizationCode(final ClientEndpointsConfiguration clientEndpointsConfiguration) {

		if (clientEndpointsConfiguration.isChina()
				&& TextUtils.isEmpty(mClientCredential.getClientSecret())) {

			handleAuthCompletedWithError(SSOServiceException.authEx("Client Secret must be specified for China"));

			return;
		}

		AuthorizationResponse authorizationResponse = mAuthState.getLastAuthorizationResponse();
		// This relies on mAuthState holding a successful authorization response; onActivityResult
		// calls here only when no exception came back.
		TokenRequest tokenRequest = authorizationResponse.createTokenExchangeRequest();

		tokenRequest = AuthenticatorHelper.removeScope(tokenRequest, mAuthState.getAuthorizationServiceConfiguration());


		ClientAuthentication clientAuth = SSOClientAuthentication.getClientAuthentication(mClientCredential.getClientSecret(),
				mClientCredential.getClientAuthenticationType());
		AuthorizationService service = HttpClientHelper.getAuthorizationService(getBaseContext());

		final ResultManagerActivity activity = this;

		service.performTokenRequest(tokenRequest,
				clientAuth,
				new AuthorizationService.TokenResponseCallback() {
					@Override
					public void onTokenRequestCompleted(TokenResponse tokenResponse,
														AuthorizationException authException) {
						// Records either the new tokens or the error in mAuthState before
						// branching, so mAuthState always reflects the last response.
						mAuthState.update(tokenResponse, authException);
						if (authException != null) {
							handleAuthCompletedWithError(SSOServiceException.authEx(authException.error));
						} else {
							Log.d(TAG, "create new account from exchangeAuthorizationCode performTokenRequest " +
									"response");
							// Only this callback decides the activity's result: a saved account
							// leads to handleAuthCompleted, a denied one to handleAuthCancelled.
							AuthenticatorHelper.createNewAccount(mAuthState,
									clientEndpointsConfiguration,
									mClientCredential,
									getBaseContext(),
									activity,
									new AuthenticatorHelper.OnAccountSavedCallback() {
										@Override
										public void onAccountSaved() {
											handleAuthCompleted(mAuthState, clientEndpointsConfiguration);
										}

										@Override
										public void onAccountDenied() {
											handleAuthCancelled();
										}
									});

							// Started at once, without waiting for the account save. Its callback
							// only logs, so it never changes the result returned to the caller.
							BaseCredential baseCredential = SdkCredentials.
									getClientCredentials(clientEndpointsConfiguration.getEnvironment(), clientEndpointsConfiguration.isChina());

							AuthenticatorHelper.performSilentSSOAndSaveAccount(mAuthState.getAccessToken(),
									baseCredential,
									clientEndpointsConfiguration,
									getApplicationContext(),
									activity,
									new AuthenticatorHelper.OnSilentSsoPerformedCallback() {
										@Override
										public void onSilentSsoPerformed(AuthState authState) {

											if (authState != null) {

												AuthorizationException authorizationException = authState.getAuthorizationException();
												if (authorizationException != null) {
													Log.w(TAG, "Silent SSO for SDK error " +
															authState.getAuthorizationException());
												} else {
													Log.i(TAG, "Silent SSO for SDK success");
												}
											} else {
												Log.i(TAG, "User denied access to the account");
											}
										}
									});
						}
					}
				});
		service.dispose();
	}
}
