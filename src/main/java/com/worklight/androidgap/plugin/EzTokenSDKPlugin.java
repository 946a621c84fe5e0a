/*
 * Bridges JavaScript calls from a Cordova web view to EzTokenSDK. execute maps each action name to
 * a private handler, which reads positional string arguments from the JSONArray, calls the SDK and
 * answers once through the CallbackContext with success or error. Every handler that takes an
 * encoded account accepts it in one of two forms: with a non-empty password the SDK loads and
 * re-exports an encrypted account string, and without one the account is a Base64 Java-serialized
 * EzAccount handled by getEzAccountFromString and getEzAccountAsString. After an OTP, pull or
 * signing step the handlers fetch the account again by serial number and return it beside the
 * result. Transaction value maps are rebuilt so their keys follow the order in which they appear
 * in the input text.
 */
package com.worklight.androidgap.plugin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.widget.TextView;

import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.exception.EzException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three handlers, getOTP, getSignatureOTP and signTransaction, hand their work to cordova's thread
 * pool and reply from a worker thread. The rest do their work on the thread that called execute,
 * though doFingerprintAuth's success reply comes later from an SDK callback.
 */
public class EzTokenSDKPlugin extends CordovaPlugin {

	/**
	 * Set by convertFromJSON when its parsing throws, then read and reset to null by
	 * signTransactionDetails and signOfflineTransactionDetails right after their conversion call.
	 * It is plain instance state with no locking, so it only carries a failure from one conversion
	 * to the check that follows it.
	 */
	private Exception internalException;

	public EzTokenSDKPlugin() {
	}

	/**
	 * Matches the action with equals, so names are case-sensitive, and a few names differ in
	 * spelling from their handler (getTransactionPullUid goes to getTransactionPullUID). Returning
	 * true tells Cordova the action was accepted and the handler owns the callback; returning
	 * false for any other name makes Cordova report the action as invalid.
	 */
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("init")) {
			init(action, data, callbackContext);
			return true;
		}
		if (action.equals("getVersion")) {
			getVersion(action, data, callbackContext);
			return true;
		}
		if (action.equals("generatePushID")) {
			generatePushID(action, data, callbackContext);
			return true;
		}
		if (action.equals("processActivationScan")) {
			processActivationScan(action, data, callbackContext);
			return true;
		}
		if (action.equals("processActivationString")) {
			processActivationString(action, data, callbackContext);
			return true;
		}
		if (action.equals("getActivationTSN")) {
			getActivationTSN(action, data, callbackContext);
			return true;
		}
		if (action.equals("getEzTokenAccount")) {
			getEzTokenAccount(action, data, callbackContext);
			return true;
		}
		if (action.equals("setupPIN")) {
			setupPIN(action, data, callbackContext);
			return true;
		}
		if (action.equals("changePIN")) {
			changePIN(action, data, callbackContext);
			return true;
		}
		if (action.equals("getOTP")) {
			getOTP(action, data, callbackContext);
			return true;
		}
		if (action.equals("getOTPWithPIN")) {
			getOTPWithPIN(action, data, callbackContext);
			return true;
		}
		if (action.equals("getSignatureOTP")) {
			getSignatureOTP(action, data, callbackContext);
			return true;
		}
		if (action.equals("getSignatureOTPWithPIN")) {
			getSignatureOTPWithPIN(action, data, callbackContext);
			return true;
		}
		if (action.equals("getTransactionPullUid")) {
			getTransactionPullUID(action, data, callbackContext);
			return true;
		}
		if (action.equals("getTransactionPullGid")) {
			getTransactionPullGID(action, data, callbackContext);
			return true;
		}
		if (action.equals("getTransactionPullRef")) {
			getTransactionPullRef(action, data, callbackContext);
			return true;
		}
		if (action.equals("getTransactionValues")) {
			getTransactionValues(action, data, callbackContext);
			return true;
		}
		if (action.equals("getTransactionDetails")) {
			getTransactionDetails(action, data, callbackContext);
			return true;
		}
		if (action.equals("getOfflineTransactionUid")) {
			getOfflineTransactionUID(action, data, callbackContext);
			return true;
		}
		if (action.equals("getOfflineTransactionGid")) {
			getOfflineTransactionGID(action, data, callbackContext);
			return true;
		}
		if (action.equals("getOfflineTransactionRef")) {
			getOfflineTransactionRef(action, data, callbackContext);
			return true;
		}
		if (action.equals("getOfflineTransactionValues")) {
			getOfflineTransactionValues(action, data, callbackContext);
			return true;
		}
		if (action.equals("getOfflineTransactionDetails")) {
			getOfflineTransactionDetails(action, data, callbackContext);
			return true;
		}
		if (action.equals("pullTransactionDetails")) {
			pullTransactionDetails(action, data, callbackContext);
			return true;
		}
		if (action.equals("pullTransactionDetailsWithPIN")) {
			pullTransactionDetailsWithPIN(action, data, callbackContext);
			return true;
		}
		if (action.equals("signOfflineTransaction")) {
			signOfflineTransaction(action, data, callbackContext);
			return true;
		}
		if (action.equals("signOfflineTransactionDetails")) {
			signOfflineTransactionDetails(action, data, callbackContext);
			return true;
		}
		if (action.equals("signOfflineTransactionWithPIN")) {
			signOfflineTransactionWithPIN(action, data, callbackContext);
			return true;
		}
		if (action.equals("signOfflineTransactionWithData")) {
			signOfflineTransactionWithData(action, data, callbackContext);
			return true;
		}
		if (action.equals("signOfflineTransactionWithDataWithPIN")) {
			signOfflineTransactionWithDataWithPIN(action, data,
					callbackContext);
			return true;
		}
		if (action.equals("signTransaction")) {
			signTransaction(action, data, callbackContext);
			return true;
		}
		if (action.equals("signTransactionWithPIN")) {
			signTransactionWithPIN(action, data, callbackContext);
			return true;
		}
		if (action.equals("signTransactionWithData")) {
			signTransactionWithData(action, data, callbackContext);
			return true;
		}
		if (action.equals("signTransactionWithDataWithPIN")) {
			signTransactionWithDataWithPIN(action, data, callbackContext);
			return true;
		}
		if (action.equals("signTransactionDetails")) {
			signTransactionDetails(action, data, callbackContext);
			return true;
		}
		if (action.equals("doFingerprintAuth")) {
			doFingerprintAuth(action, data, callbackContext);
			return true;
		}
		if (action.equals("isTouchAuthSupported")) {
			isTouchAuthSupported(action, data, callbackContext);
			return true;
		}
		if (action.equals("getActivationDetails")) {
			getActivationDetails(action, data, callbackContext);
			return true;
		}
		return false;
	}

	private void getVersion(String action, JSONArray data,
			CallbackContext callbackContext) {
		// Replies with the SDK version string unchanged; the arguments are not read.
		callbackContext.success(EzTokenSDK.getVersion());
	}

	/**
	 * Accepts either no arguments, for the SDK's default init, or exactly two: an app id and a key
	 * size given as decimal text. Any other count is rejected before the SDK is touched. On
	 * success the reply is JSON text {"returnCode":"0","returnMessage":"EzTokenSDK initialized"},
	 * passed as a string rather than a JSONObject.
	 */
	private void init(String action, JSONArray data,
			CallbackContext callbackContext) {

		try {
			Context context = cordova.getActivity()
					.getApplicationContext();
			int keysize;
			// Exactly two arguments select the app-specific init; an app id alone is a count of
			// one and lands in the count error below.
			if (data.length() == 2) {
				String appId = data.getString(0);
				String keysizeStr = data.getString(1);
				// An empty key size becomes -1, the marker rejected just below. Text that is not a
				// number makes parseInt throw NumberFormatException, which the catch-all at the
				// end turns into an error reply. Any other number, e.g. "2048" giving 2048, goes
				// to EzTokenSDK.init as is.
				if (keysizeStr != null && keysizeStr.length() > 0) {
					keysize = Integer.parseInt(keysizeStr);
				} else {
					keysize = -1;
				}

				if (keysize == -1) {
					callbackContext
							.error("Error initializing EzTokenSDK: Invalid keysize, must be 2048, 3072 or 4096.");
					return;
				}
				// The key size is checked before the app id, so when both are empty the key-size
				// error is the one reported.
				if (appId != null && appId.length() > 0) {
					EzTokenSDK.init(context, appId, keysize);
				} else {
					callbackContext
							.error("Error initializing EzTokenSDK: Invalid appId.");
					return;
				}
			} else if (data.length() == 0) {
				// The default init takes only the application context.
				EzTokenSDK.init(context);
			} else {
				callbackContext
						.error("Error initializing EzTokenSDK: Invalid number of parameters.");
				return;
			}
			JSONObject returnObject = new JSONObject();
			returnObject.put("returnCode", "0");
			returnObject.put("returnMessage", "EzTokenSDK initialized");
			callbackContext.success(returnObject.toString());
		} catch (Exception e) {
			callbackContext.error("Error initializing EzTokenSDK: "
					+ e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Takes no arguments and replies with the generated push ID string as is.
	 */
	private void generatePushID(String action, JSONArray data,
			CallbackContext callbackContext) {

		try {
			Context context = cordova.getActivity()
					.getApplicationContext();
			// Runs the default EzTokenSDK.init itself before generating, independent of any
			// earlier init action; an EzException from either call gives the same error text.
			EzTokenSDK.init(context);
			String pushID = EzTokenSDK.generatePushID();
			callbackContext.success(pushID);
		} catch (EzException e) {
			callbackContext.error("Error initializing EzTokenSDK");
			e.printStackTrace();
		}

	}

	/**
	 * Takes [0] the activation payload and [1] an alias and hands them to the SDK together with a
	 * stream over the bundled asset EZToken/ezm.cer; the SDK's string result is the reply.
	 */
	private void processActivationString(String action, JSONArray data,
			CallbackContext callbackContext) {

		try {
			String payload = data.getString(0);
			String alias = data.getString(1);
			// The asset is opened on every call; if it is absent, open throws IOException, which
			// gets its own error message naming the assets folder.
			InputStream is = cordova.getActivity().getAssets()
					.open("EZToken/ezm.cer");
			System.out.println("EZToken/ezm.cer Path " + is);
			String success = EzTokenSDK.processActivationString(payload,
					alias, is);

			callbackContext.success(success);
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters");
		} catch (IOException e) {
			callbackContext
					.error("Failed open ezm.cer. Ensure the file ezm.cer is in the assets folder.");
			e.printStackTrace();
		} catch (EzException e) {
			callbackContext.error("Error : " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Same argument layout and asset stream as processActivationString; it differs only in calling
	 * the SDK's processActivationScan.
	 */
	private void processActivationScan(String action, JSONArray data,
			CallbackContext callbackContext) {

		try {
			String payload = data.getString(0);
			String alias = data.getString(1);
			InputStream is = cordova.getActivity().getAssets()
					.open("EZToken/ezm.cer");
			System.out.println("EZToken/ezm.cer Path " + is);
			String success = EzTokenSDK.processActivationScan(payload,
					alias, is);
			callbackContext.success(success);
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters");
		} catch (IOException e) {
			callbackContext
					.error("Failed open ezm.cer. Ensure the file ezm.cer is in the assets folder.");
			e.printStackTrace();

		} catch (EzException e) {
			callbackContext.error("Error : " + e.getMessage());
			e.printStackTrace();

		}
	}

	/**
	 * Reads [0] an alias, asks the SDK for the activation TSN and replies with that TSN string.
	 */
	private void getActivationTSN(String action, JSONArray data,
			CallbackContext callbackContext) {

		try {
			String alias = data.getString(0);
			String activationTSN = EzTokenSDK.getActivationTSN(alias);
			// The account loaded here is not used further, but the call still runs: an EzException
			// from it replaces the TSN reply with an error.
			@SuppressWarnings("unused")
			EzAccount ezAccount = EzTokenSDK.getEzTokenAccount(activationTSN);
			callbackContext.success(activationTSN);
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters");
		} catch (EzException e) {
			callbackContext.error("Error : " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Reads [0] an alias. The reply is a JSONObject, not a string, whose single field
	 * activationDetails holds the SDK map as JSON text, e.g.
	 * {"activationDetails":"{\"k\":\"v\"}"}, so callers parse that field a second time.
	 */
	private void getActivationDetails(String action, JSONArray data,
			CallbackContext callbackContext) {

		try {
			String alias = data.getString(0);
			HashMap<String, String> actDetails = EzTokenSDK
					.getActivationDetails(alias);
			// JSONObject's map constructor copies each entry of the SDK's HashMap as a string
			// value.
			JSONObject activationDetailsJSON = new JSONObject(actDetails);
			JSONObject activationDetailsReturnJSON = new JSONObject();
			activationDetailsReturnJSON.put("activationDetails",
					activationDetailsJSON.toString());
			callbackContext.success(activationDetailsReturnJSON);
		} catch (JSONException e) {
			callbackContext.error("Failed to get activation details "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error getting activation details: "
					+ e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * [0] is the account serial number and optional [1] a password. With a non-empty password the
	 * SDK returns the encrypted account string directly; without one the EzAccount object is
	 * serialized by getEzAccountAsString.
	 */
	private void getEzTokenAccount(String action, JSONArray data,
			CallbackContext callbackContext) {

		try {
			String accountSerialNumber = data.getString(0);
			String password = null;
			if (data.length() > 1) {
				password = data.getString(1);
			}
			// An empty password string counts as absent, so passing "" selects the serialized
			// form.
			if (password != null && password.length() > 0) {
				String ezAccount = EzTokenSDK.getEzTokenAccount(
						accountSerialNumber, password);
				if (ezAccount != null && ezAccount.length() != 0) {
					callbackContext.success(ezAccount);
				} else {
					callbackContext.error("Error getting EzAccount.");
				}
			} else {
				EzAccount ezAccount = EzTokenSDK
						.getEzTokenAccount(accountSerialNumber);
				String ezAccountStr = getEzAccountAsString(ezAccount);
				// getEzAccountAsString returns null when serialization throws, which is reported
				// here as a failure to get the account.
				if (ezAccountStr == null) {
					callbackContext.error("Error getting EzAccount.");
				} else {
					callbackContext.success(ezAccountStr);
				}
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters");
		} catch (EzException e) {
			callbackContext.error("Error : " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * [0] encoded account, [1] PIN, optional [2] password. The reply is the account after the
	 * change: the SDK's string in the password path, or the re-serialized EzAccount in the plain
	 * path.
	 */
	private void setupPIN(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String PIN = data.getString(1);
			String password = null;
			if (data.length() > 2) {
				password = data.getString(2);
			}
			EzAccount ezAccount;
			// A non-empty password selects the encrypted path; an explicit empty string behaves
			// like an absent one.
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
				if (ezAccount == null) {
					callbackContext.error("Error retrieving EzAccount object");
					return;
				}
				// In the password path the SDK returns the updated account as a string, and a null
				// or empty string is treated as failure.
				String res = EzTokenSDK.setEzAccountPIN(ezAccount, PIN, password);
				if(res != null && res.length() > 0) {
					callbackContext.success(res);	
				} else {
					callbackContext.error("Error unable to set PIN for EzAccount object");
				}
			} else {
				// getEzAccountFromString sends its own error reply with the cause when decoding
				// fails and returns null.
				ezAccount = getEzAccountFromString(encodedEzAccountStr, callbackContext);
				if (ezAccount != null) {
					EzAccount outputEzAccount = EzTokenSDK.setEzAccountPIN(
							ezAccount, PIN);
					if (outputEzAccount != null) {
						callbackContext
								.success(getEzAccountAsString(outputEzAccount));
					} else {
						callbackContext
								.error("Error unable to set PIN for EzAccount object");
					}
				} else {
					callbackContext.error("Error retrieving EzAccount object");
				}
			}

		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * [0] account, [1] old PIN, [2] new PIN, optional [3] password; mirrors setupPIN, passing both
	 * PINs to the SDK's changeEzAccountPIN.
	 */
	private void changePIN(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String oldPIN = data.getString(1);
			String newPIN = data.getString(2);
			String password = null;
			if (data.length() > 3) {
				password = data.getString(3);
			}
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
				if (ezAccount == null) {
					callbackContext.error("Error retrieving EzAccount object");
					return;
				}
				// In the password path a null or empty string from the SDK is reported as an
				// error; otherwise that string is the reply.
				String res = EzTokenSDK.changeEzAccountPIN(ezAccount, oldPIN, newPIN, password);
				if(res != null && res.length() > 0) {
					callbackContext.success(res);	
				} else {
					callbackContext.error("Error unable to set PIN for EzAccount object");
				}
			} else {
				ezAccount = getEzAccountFromString(encodedEzAccountStr, callbackContext);
				if (ezAccount != null) {
					EzAccount outputEzAccount = EzTokenSDK.changeEzAccountPIN(
							ezAccount, oldPIN, newPIN);
					if (outputEzAccount != null) {
						callbackContext
								.success(getEzAccountAsString(outputEzAccount));
					} else {
						callbackContext
								.error("Error unable to change PIN for EzAccount object");
					}
				} else {
					callbackContext.error("Error retrieving EzAccount object");
				}				
			}


		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error changing PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();

		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Hands its work to cordova's thread pool, so execute returns before the OTP exists; the final
	 * args and callbackContext are captured by the Runnable. [0] encoded account, optional [1]
	 * password.
	 */
	private void getOTP(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A missing [0] throws JSONException inside the worker and is reported from
					// there.
					String encodedEzAccountStr = args.getString(0);
					String password = null;
					if (args.length() > 1) {
						password = args.getString(1);
					}
					EzAccount ezAccount;
					if (password != null && password.length() != 0) {
						ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(
								encodedEzAccountStr, password);
					} else {
						ezAccount = getEzAccountFromString(
								encodedEzAccountStr,callbackContext);
					}

					if (ezAccount != null) {
						// A null OTP ends the call with an error; the account is only fetched
						// again after a successful OTP call.
						String otp = EzTokenSDK.getOTP(ezAccount);
						if (otp == null)
							callbackContext.error("Error unable to generate OTP");
						else {
							String outEzAcStr;
							// The account is re-read from the SDK by serial number, and that
							// fetched copy, not the one passed in, goes into the reply, in the
							// same encrypted or serialized form the caller used.
							if (password != null && password.length() != 0) {
								outEzAcStr = EzTokenSDK
										.getEzTokenAccount(
												ezAccount.getAccountSerialNumber(),
												password);
							} else {
								EzAccount outEzAc = EzTokenSDK.getEzTokenAccount(ezAccount
										.getAccountSerialNumber());
								outEzAcStr = getEzAccountAsString(outEzAc);
							}

							if (outEzAcStr != null) {
								// Reply shape: JSON text {"otp":"...","EzAccount":"..."}; a null
								// account string ends with an error instead.
								JSONObject responseJSON = new JSONObject();
								responseJSON.put("otp", otp);
								responseJSON.put("EzAccount", outEzAcStr);
								callbackContext.success(responseJSON.toString());
							} else {
								callbackContext.error("Error unable to generate OTP.");
							}
						}
					} else {
						callbackContext.error("Error retrieving EzAccount object");
					}
				} catch (JSONException e) {
					callbackContext.error("Failed to parse parameters: "
							+ e.getMessage());
				} catch (EzException e) {
					callbackContext.error("Error unable to generate OTP: "
							+ e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					callbackContext
							.error("Error setting PIN for EzAccount object: "
									+ e.getMessage());
					e.printStackTrace();
				}
			}});
	}

	/**
	 * Synchronous counterpart of getOTP: [0] account, [1] PIN, optional [2] password; the PIN goes
	 * to the SDK's two-argument getOTP and the reply has the same otp and EzAccount fields.
	 */
	private void getOTPWithPIN(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String PIN = data.getString(1);
			String password = null;
			if (data.length() > 2) {
				password = data.getString(2);
			}
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
			} else {
				ezAccount = getEzAccountFromString(
						encodedEzAccountStr,callbackContext);
			}

			if (ezAccount != null) {
				// The PIN is passed as given; empty or wrong PINs are left to the SDK to reject
				// with null or an EzException.
				String otp = EzTokenSDK.getOTP(ezAccount, PIN);
				if (otp == null) {
					callbackContext.error("Error unable to generate OTP");
				} else {
					String outEzAcStr;
					if (password != null && password.length() != 0) {
						outEzAcStr = EzTokenSDK.getEzTokenAccount(ezAccount
								.getAccountSerialNumber(), password);
					} else {
						EzAccount outEzAc = EzTokenSDK.getEzTokenAccount(ezAccount
								.getAccountSerialNumber());
						outEzAcStr = getEzAccountAsString(outEzAc);
					}

					if (outEzAcStr != null) {
						JSONObject responseJSON = new JSONObject();
						responseJSON.put("otp", otp);
						responseJSON.put("EzAccount", outEzAcStr);
						callbackContext.success(responseJSON.toString());
					} else {
						callbackContext.error("Error unable to generate OTP.");
					}
				}
			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to generate OTP: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the thread pool like getOTP. [0] encoded account, [1] JSON text holding a sigdata
	 * array, e.g. {"sigdata":["150.00","12345678"]}, optional [2] password.
	 */
	private void getSignatureOTP(final String action, final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String encodedEzAccountStr = args.getString(0);
					// [1] is parsed as a JSON object before the account is loaded, so malformed
					// text is reported as a parameter error without touching the account.
					String sigParamsStr = args.getString(1);
					JSONObject outterJSON = new JSONObject(sigParamsStr);
					// A missing sigdata key or a value that is not an array throws JSONException
					// here.
					JSONArray sigDataObj = outterJSON.getJSONArray("sigdata");
					String password = null;
					if (args.length() > 2) {
						password = args.getString(2);
					}

					EzAccount ezAccount;
					if (password != null && password.length() != 0) {
						ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(
								encodedEzAccountStr, password);
					} else {
						ezAccount = getEzAccountFromString(
								encodedEzAccountStr, callbackContext);
					}

					int sigParamCount = sigDataObj.length();
					// An empty sigdata array is rejected here, before the account null check, so
					// it yields this error even when the account loaded.
					if (sigParamCount <= 0) {
						callbackContext.error("Invalid signature parameter count.");
						return;
					}

					// The array elements are copied in order, so {"sigdata":["150.00","12345678"]}
					// becomes the String[] {"150.00","12345678"} passed to the SDK.
					String[] sigParams = new String[sigParamCount];
					for (int i = 0; i < sigParamCount; i++) {
						sigParams[i] = sigDataObj.getString(i);
					}

					if (ezAccount != null) {
						String sigOTP = EzTokenSDK.getSignatureOTP(ezAccount,
								sigParams);
						if (sigOTP == null) {
							callbackContext.error("Error unable to generate OTP");
						} else {
							String outEzAcStr;
							if (password != null && password.length() != 0) {
								outEzAcStr = EzTokenSDK
										.getEzTokenAccount(
												ezAccount.getAccountSerialNumber(),
												password);
							} else {
								EzAccount outEzAc = EzTokenSDK
										.getEzTokenAccount(ezAccount
												.getAccountSerialNumber());
								outEzAcStr = getEzAccountAsString(outEzAc);
							}

							if (outEzAcStr != null) {
								JSONObject responseJSON = new JSONObject();
								responseJSON.put("otp", sigOTP);
								responseJSON.put("EzAccount", outEzAcStr);
								callbackContext.success(responseJSON
										.toString());
							} else {
								callbackContext
										.error("Error unable to generate OTP.");
							}
						}
					} else {
						callbackContext.error("Error retrieving EzAccount object");
					}
				} catch (JSONException e) {
					callbackContext.error("Failed to parse parameters: "
									+ e.getMessage());
				} catch (EzException e) {
					callbackContext.error("Error unable to generate signature OTP: "
									+ e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					callbackContext
							.error("Error setting PIN for EzAccount object: "
									+ e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * [0] account, [1] PIN, [2] sigdata JSON text, optional [3] password; follows getSignatureOTP
	 * but runs synchronously and passes the PIN before the parameters.
	 */
	private void getSignatureOTPWithPIN(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String PIN = data.getString(1);
			String sigParamsStr = data.getString(2);
			JSONObject outterJSON = new JSONObject(sigParamsStr);
			JSONArray sigDataObj = outterJSON.getJSONArray("sigdata");
			String password = null;
			if (data.length() > 3) {
				password = data.getString(3);
			}
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
			} else {
				ezAccount = getEzAccountFromString(
						encodedEzAccountStr,callbackContext);
			}

			int sigParamCount = sigDataObj.length();
			if (sigParamCount <= 0) {
				callbackContext.error("Invalid signature parameter count.");
				return;
			}
			String[] sigParams = new String[sigParamCount];
			for (int i = 0; i < sigParamCount; i++) {
				sigParams[i] = sigDataObj.getString(i);
			}

			if (ezAccount != null) {
				// The reply uses the key otp for the signature OTP, as in getSignatureOTP.
				String sigOTP = EzTokenSDK.getSignatureOTP(ezAccount, PIN, sigParams);
				if (sigOTP == null) {
					callbackContext.error("Error unable to generate OTP");
				} else {
					String outEzAcStr;
					if (password != null && password.length() != 0) {
						outEzAcStr = EzTokenSDK
								.getEzTokenAccount(ezAccount
										.getAccountSerialNumber(), password);
					} else {
						EzAccount outEzAc = EzTokenSDK
								.getEzTokenAccount(ezAccount
										.getAccountSerialNumber());
						outEzAcStr = getEzAccountAsString(outEzAc);
					}

					if (outEzAcStr != null) {
						JSONObject responseJSON = new JSONObject();
						responseJSON.put("otp", sigOTP);
						responseJSON.put("EzAccount", outEzAcStr);
						callbackContext.success(responseJSON.toString());
					} else {
						callbackContext.error("Error unable to generate OTP.");
					}
				}
			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to generate signature OTP: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	// ////////////////////////////// Offline Transactions
	private void getOfflineTransactionGID(String action, JSONArray data,
			CallbackContext callbackContext) {
		// Reads [0] the offline transaction string and replies with the GID the SDK extracts from
		// it, unchanged.
		try {
			String offlineTransactionStr = data.getString(0);
			String isFromQRCodeScanFlg = null;
			boolean isFromQRCodeScan = true;
			if (data.length() > 1) {
				isFromQRCodeScanFlg = data.getString(1);
			}
			if (isFromQRCodeScanFlg != null && isFromQRCodeScanFlg.equals("false")) {			
				isFromQRCodeScan = false;
			}
			String gid = EzTokenSDK.getOfflineTransactionGid(
					offlineTransactionStr);
			callbackContext.success(gid);
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to get offline transaction GID: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	private void getOfflineTransactionUID(String action, JSONArray data,
			CallbackContext callbackContext) {
		// Reads [0] the offline transaction string and replies with the UID the SDK extracts from
		// it, unchanged.
		try {
			String offlineTransactionStr = data.getString(0);
			String isFromQRCodeScanFlg = null;
			boolean isFromQRCodeScan = true;
			if (data.length() > 1) {
				isFromQRCodeScanFlg = data.getString(1);
			}
			if (isFromQRCodeScanFlg != null && isFromQRCodeScanFlg.equals("false")) {			
				isFromQRCodeScan = false;
			}
			String uid = EzTokenSDK.getOfflineTransactionUid(
					offlineTransactionStr);
			callbackContext.success(uid);
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to get offline transaction UID: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	private void getOfflineTransactionRef(String action, JSONArray data,
			CallbackContext callbackContext) {
		// Reads [0] the offline transaction string and replies with the reference the SDK extracts
		// from it, unchanged.
		try {
			String offlineTransactionStr = data.getString(0);
			String isFromQRCodeScanFlg = null;
			boolean isFromQRCodeScan = true;
			if (data.length() > 1) {
				isFromQRCodeScanFlg = data.getString(1);
			}
			if (isFromQRCodeScanFlg != null && isFromQRCodeScanFlg.equals("false")) {			
				isFromQRCodeScan = false;
			}
			String ref = EzTokenSDK.getOfflineTransactionRef(
					offlineTransactionStr);
			callbackContext.success(ref);
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to get offline transaction Reference: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * [0] is the Base64 offline transaction and [1] a required flag; a missing [1] throws
	 * JSONException, so unlike the GID, UID and reference handlers this one needs two arguments.
	 */
	private void getOfflineTransactionValues(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String offlineTransactionStr = data.getString(0);
			String isFromQRCodeScanFlgStr = data.getString(1);
			// The flag must read "true" or "false" in any letter case; anything else is rejected
			// without calling the SDK, and the accepted text is passed on as a boolean.
			if (isFromQRCodeScanFlgStr.equalsIgnoreCase("true") || isFromQRCodeScanFlgStr.equalsIgnoreCase("false")) {
				boolean isFromQRCodeScanFlg = Boolean.parseBoolean(isFromQRCodeScanFlgStr);
				LinkedHashMap<String, String> transactionDetails = EzTokenSDK
						.getOfflineTransactionValues(offlineTransactionStr, isFromQRCodeScanFlg);
				LinkedHashMap<String, String> reorderedMap = new LinkedHashMap<String, String>();
				String decodedStr;
				
				// The Base64 input is decoded to UTF-8 text only to find where each key first
				// appears; the values themselves come from the SDK map.
				decodedStr = new String(Base64.decode(offlineTransactionStr,Base64.DEFAULT), "UTF-8");
				
				// Keys are ordered by the position of the text "key": in the decoded payload. For
				// {"amount":"10","acct":"123"} the positions are 1 and 15, so amount precedes acct
				// whatever order the SDK map used. A key whose quoted form is absent gets -1 and
				// sorts first, and two absent keys share that slot, so the later one replaces the
				// earlier.
				TreeMap<Integer,String> orderMap = new TreeMap<Integer,String>();
				for (String key : transactionDetails.keySet()) {				
					String ksearch = "\"" + key + "\":";
					int index = decodedStr.indexOf(ksearch);
					orderMap.put(index, key);				
				}
				Set<Integer> indexKeys = orderMap.keySet();
				for (Integer index : indexKeys) {
					String key = orderMap.get(index);
					String value = transactionDetails.get(key);
					reorderedMap.put(key, value);
				}				
				LinkedHashMap<String, String> dispMap = new LinkedHashMap<String, String>(
						reorderedMap);
				JSONObject finalObj = new JSONObject();
				Set<String> keys = dispMap.keySet();
				for (String key : keys) {
					String value = dispMap.get(key);
					try {
						finalObj.put(key, value);
					} catch (JSONException e) {
						callbackContext.error("Error, failed to obtain offline transaction values "	+ e.getMessage());
					}
				}
				JSONObject returnObj = new JSONObject();
				// txValues holds the object itself, so the reply is {"txValues":{...}} with the
				// values nested as an object, unlike getTransactionValues, which nests them as
				// text.
				returnObj.put("txValues", finalObj);			
				callbackContext.success(returnObj.toString());
			} else {
				callbackContext.error("Invalid isFromQRCodeScan parameter. ");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to get offline transaction values: "
							+ e.getMessage());
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			callbackContext.error("Error unable to get offline transaction values: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * [0] Base64 offline transaction and [1] a required "true"/"false" flag, checked as in
	 * getOfflineTransactionValues. Each element of the SDK list becomes one entry in sigValues and
	 * one in displayValues at the same index, so index i of both arrays belongs to the same
	 * transaction item.
	 */
	@SuppressWarnings("unchecked")
	private void getOfflineTransactionDetails(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String offlineTransactionStr = data.getString(0);
			String isFromQRCodeScanFlgStr = data.getString(1);
			if (isFromQRCodeScanFlgStr.equalsIgnoreCase("true") || isFromQRCodeScanFlgStr.equalsIgnoreCase("false")) {
				boolean isFromQRCodeScanFlg = Boolean.parseBoolean(isFromQRCodeScanFlgStr);
				// Each list element is a map whose keys are signature-value maps and whose values
				// are the matching display-value maps.
				ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> transactionDetails = EzTokenSDK
						.getOfflineTransactionDetails(offlineTransactionStr, isFromQRCodeScanFlg);
				JSONObject finalObj = new JSONObject();			
				JSONArray sigValues = new JSONArray();
				JSONArray displayValues = new JSONArray();
				for (int i=0; i<transactionDetails.size(); i++) {
					LinkedHashMap<LinkedHashMap<String, String>,LinkedHashMap<String, String>> sigMap = transactionDetails.get(i);			
					Set<LinkedHashMap<String, String>> keys = sigMap.keySet();
					System.out.println("sigMap size ="+keys.size());
					LinkedHashMap<String,String> sigMapKey = null;
					JSONObject sigJSON = new JSONObject();
					StringBuffer sigBuff = new StringBuffer();
					sigBuff.append("{");
					// After this loop sigMapKey is the element's last key, and that key's display
					// map is the one emitted below. The text of each object is written by hand,
					// pair by pair, in the map's own order.
					for (Iterator<LinkedHashMap<String, String>> iterator = keys.iterator(); iterator
							.hasNext();) {
						sigMapKey = iterator.next();	
						Set<String> setSigMapKeys = sigMapKey.keySet();
						for (String keySigMapKey : setSigMapKeys) {
							String valueSigMapKey = sigMapKey.get(keySigMapKey);
							sigJSON.put(keySigMapKey, valueSigMapKey);
							
							// JSONObject.quote adds surrounding quotes and escapes the content, so
							// a value a"b is written as "a\"b".
							sigBuff.append(JSONObject.quote(keySigMapKey));
							sigBuff.append(":");
							sigBuff.append(JSONObject.quote(valueSigMapKey));
							sigBuff.append(",");
						}
						// Drops the trailing comma before closing. The map needs at least one
						// pair: with none, lastIndexOf returns -1 and deleteCharAt throws
						// StringIndexOutOfBoundsException.
						sigBuff.deleteCharAt(sigBuff.toString().lastIndexOf(",")).append("}");				
					}
					// Each array element is the object's text as a string, so the array serializes
					// as ["{\"k\":\"v\"}"], not as nested objects.
					sigValues.put(sigBuff.toString());
					// A list element with no keys leaves sigMapKey null, and the display map is
					// then looked up under null.
					LinkedHashMap<String, String> dispMap = sigMap.get(sigMapKey);				
					JSONObject dispJSON = new JSONObject();	
					StringBuffer dispBuff = new StringBuffer();
					dispBuff.append("{");
					Set<String> setDispMapKeys = dispMap.keySet();
					for (String dispMapKey : setDispMapKeys) {
						String dispMapValue = dispMap.get(dispMapKey);
						dispJSON.put(dispMapKey, dispMapValue);
						
						dispBuff.append(JSONObject.quote(dispMapKey));
						dispBuff.append(":");
						dispBuff.append(JSONObject.quote(dispMapValue));
						dispBuff.append(",");	
					}
					dispBuff.deleteCharAt(dispBuff.toString().lastIndexOf(",")).append("}");
					displayValues.put(dispBuff.toString());				
				}
				
				finalObj.put("sigValues", sigValues);
				finalObj.put("displayValues", displayValues);
				
				// The reply is assembled by hand as
				// {"txValues":{"sigValues":[...],"displayValues":[...]}}, each array rendered by
				// JSONArray.toString. One element gives
				// {"txValues":{"sigValues":["{\"a\":\"1\"}"],"displayValues":["{\"b\":\"2\"}"]}}.
				StringBuffer buff = new StringBuffer();
				buff.append("{");
				buff.append("\"txValues\"");
				buff.append(":");
				buff.append("{");
				buff.append("\"sigValues\"");
				buff.append(":");
				buff.append(sigValues);
				buff.append(",");
				buff.append("\"displayValues\"");
				buff.append(":");
				buff.append(displayValues);
				buff.append("}");
				buff.append("}");
				
				JSONObject obj = new JSONObject();
				obj.put("txValues", finalObj.toString());
				callbackContext.success(buff.toString());	
			} else {
				callbackContext.error("Invalid isFromQRCodeScan parameter: ");
			}		
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to get offline transaction details: "
							+ e.getMessage());
			e.printStackTrace();
		}

	}

	// ///////////////////////// Transactions Pull
	private void getTransactionPullGID(String action, JSONArray data,
			CallbackContext callbackContext) {
		// Reads [0] the pull string and replies with the GID the SDK extracts from it, unchanged.
		try {
			String tranPullStr = data.getString(0);
			String isFromQRCodeScanFlg = null;
			boolean isFromQRCodeScan = true;
			if (data.length() > 1) {
				isFromQRCodeScanFlg = data.getString(1);
			}
			if (isFromQRCodeScanFlg != null && isFromQRCodeScanFlg.equals("false")) {			
				isFromQRCodeScan = false;
			}
			String gid = EzTokenSDK.getTransactionPullGid(tranPullStr);
			callbackContext.success(gid);
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to get transaction GID: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	private void getTransactionPullUID(String action, JSONArray data,
			CallbackContext callbackContext) {
		// Reads [0] the pull string and replies with the UID the SDK extracts from it, unchanged.
		try {
			String tranPullStr = data.getString(0);
			String isFromQRCodeScanFlg = null;
			boolean isFromQRCodeScan = true;
			if (data.length() > 1) {
				isFromQRCodeScanFlg = data.getString(1);
			}
			if (isFromQRCodeScanFlg != null && isFromQRCodeScanFlg.equals("false")) {			
				isFromQRCodeScan = false;
			}
			String uid = EzTokenSDK.getTransactionPullUid(tranPullStr);
			callbackContext.success(uid);
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to get transaction UID: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	private void getTransactionPullRef(String action, JSONArray data,
			CallbackContext callbackContext) {
		// Reads [0] the pull string and replies with the reference the SDK extracts from it,
		// unchanged.
		try {
			String tranPullStr = data.getString(0);
			String isFromQRCodeScanFlg = null;
			boolean isFromQRCodeScan = true;
			if (data.length() > 1) {
				isFromQRCodeScanFlg = data.getString(1);
			}
			if (isFromQRCodeScanFlg != null && isFromQRCodeScanFlg.equals("false")) {			
				isFromQRCodeScan = false;
			}
			String ref = EzTokenSDK.getTransactionPullRef(tranPullStr);
			callbackContext.success(ref);
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext
					.error("Error unable to get transaction Reference: "
							+ e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes only [0] the pull string, with no flag argument. Values come from the SDK map, and
	 * their order from where each key sits in the pull string.
	 */
	private void getTransactionValues(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String tranPullStr = data.getString(0);
			LinkedHashMap<String, String> transactionDetails = EzTokenSDK
					.getTransactionValues(tranPullStr);		
			LinkedHashMap<String, String> reorderedMap = new LinkedHashMap<String, String>();
			TreeMap<Integer,String> orderMap = new TreeMap<Integer,String>();
			for (String key : transactionDetails.keySet()) {				
				String ksearch = "\"" + key + "\":";
				// The pull string is searched as given, without Base64 decoding, for "key":; an
				// absent key gets -1 and sorts first, and two absent keys collide there, keeping
				// only the later one.
				int index = tranPullStr.indexOf(ksearch);
				orderMap.put(index, key);				
			}
			Set<Integer> indexKeys = orderMap.keySet();
			for (Integer index : indexKeys) {
				String key = orderMap.get(index);
				String value = transactionDetails.get(key);
				reorderedMap.put(key, value);
			}
			
			LinkedHashMap<String, String> dispMap = new LinkedHashMap<String, String>(
					reorderedMap);
			
			JSONObject finalObj = new JSONObject();
			Set<String> keys = dispMap.keySet();
			for (String key : keys) {
				String value = dispMap.get(key);
				try {
					finalObj.put(key, value);
				} catch (JSONException e) {
					callbackContext
					.error("Error, failed to obtain transaction values "
							+ e.getMessage());
				}
			}				
			JSONObject returnObj = new JSONObject();
			// txValues is stored as the object's text, so the reply is
			// {"txValues":"{\"k\":\"v\"}"} and callers parse twice.
			returnObj.put("txValues", finalObj.toString());			
			callbackContext.success(returnObj.toString());
		
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to get transaction values: "
							+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * [0] pull string and [1] a required "true"/"false" flag in any letter case; other text is
	 * rejected. The output is built exactly as in getOfflineTransactionDetails, with the same
	 * non-empty-map requirement and shape.
	 */
	@SuppressWarnings("unchecked")
	private void getTransactionDetails(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String tranPullStr = data.getString(0);
			final String isCustomJSONFlg = data.getString(1);
			if (isCustomJSONFlg.equalsIgnoreCase("true") || isCustomJSONFlg.equalsIgnoreCase("false")) {
				// The flag reaches the SDK as true only when it reads "true" ignoring case.
				ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> transactionDetails = EzTokenSDK
						.getTransactionDetails(tranPullStr,isCustomJSONFlg.equalsIgnoreCase("true"));
				final String SIG_VALUES = "sigValues";
				final String DISPLAY_VALUES = "displayValues";			
				JSONObject finalObj = new JSONObject();			
				JSONArray sigValues = new JSONArray();
				JSONArray displayValues = new JSONArray();
				for (int i=0; i<transactionDetails.size(); i++) {
					LinkedHashMap<LinkedHashMap<String, String>,LinkedHashMap<String, String>> sigMap = transactionDetails.get(i);			
					Set<LinkedHashMap<String, String>> keys = sigMap.keySet();
					System.out.println("sigMap size ="+keys.size());
					LinkedHashMap<String,String> sigMapKey = null;
					JSONObject sigJSON = new JSONObject();
					StringBuffer sigBuff = new StringBuffer();
					sigBuff.append("{");
					for (Iterator<LinkedHashMap<String, String>> iterator = keys.iterator(); iterator
							.hasNext();) {
						sigMapKey = iterator.next();	
						Set<String> setSigMapKeys = sigMapKey.keySet();
						for (String keySigMapKey : setSigMapKeys) {
							String valueSigMapKey = sigMapKey.get(keySigMapKey);
							sigJSON.put(keySigMapKey, valueSigMapKey);
							
							sigBuff.append(JSONObject.quote(keySigMapKey));
							sigBuff.append(":");
							sigBuff.append(JSONObject.quote(valueSigMapKey));
							sigBuff.append(",");
						}
						sigBuff.deleteCharAt(sigBuff.toString().lastIndexOf(",")).append("}");				
					}
					sigValues.put(sigBuff.toString());
					LinkedHashMap<String, String> dispMap = sigMap.get(sigMapKey);				
					JSONObject dispJSON = new JSONObject();	
					StringBuffer dispBuff = new StringBuffer();
					dispBuff.append("{");
					Set<String> setDispMapKeys = dispMap.keySet();
					for (String dispMapKey : setDispMapKeys) {
						String dispMapValue = dispMap.get(dispMapKey);
						dispJSON.put(dispMapKey, dispMapValue);
						
						dispBuff.append(JSONObject.quote(dispMapKey));
						dispBuff.append(":");
						dispBuff.append(JSONObject.quote(dispMapValue));
						dispBuff.append(",");	
					}
					dispBuff.deleteCharAt(dispBuff.toString().lastIndexOf(",")).append("}");
					displayValues.put(dispBuff.toString());				
				}
				
				finalObj.put(SIG_VALUES, sigValues);
				finalObj.put(DISPLAY_VALUES, displayValues);
				
				StringBuffer buff = new StringBuffer();
				buff.append("{");
				buff.append("\"txValues\"");
				buff.append(":");
				buff.append("{");
				buff.append("\"sigValues\"");
				buff.append(":");
				buff.append(sigValues);
				buff.append(",");
				buff.append("\"displayValues\"");
				buff.append(":");
				buff.append(displayValues);
				buff.append("}");
				buff.append("}");
				
				JSONObject obj = new JSONObject();
				obj.put("txValues", finalObj.toString());
				System.out.println(">> getTransactionDetails output: "+buff.toString());
				callbackContext.success(buff.toString());
			} else {
				callbackContext.error("Invalid isCustomTransactionJSON parameter.");
			}
			
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to get transaction details: "
							+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * [0] account, [1] pull string, optional [2] password. The reply is
	 * {"payload":"...","EzAccount":"..."}, with the account re-read after the pull.
	 */
	private void pullTransactionDetails(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String password = null;
			// The password sits at [2], after the pull string, so [1] must be present whenever a
			// password is passed.
			if (data.length() > 2) {
				password = data.getString(2);
			}
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
			} else {
				ezAccount = getEzAccountFromString(
						encodedEzAccountStr,callbackContext);
			}

			if (ezAccount != null) {
				// The pull string is read only after the account loaded; when the account is null,
				// a missing [1] is never noticed.
				String tranPullStr = data.getString(1);
				InputStream is = cordova.getActivity().getAssets()
						.open("EZToken/ezm.cer");
				System.out.println("EZToken/ezm.cer Path " + is);
				String payload = EzTokenSDK.pullTransactionDetails(ezAccount, tranPullStr, is);

				String outEzAcStr;
				// Unlike the OTP handlers, a null account string from the re-read is not checked
				// here and goes into the reply as a null value.
				if (password != null && password.length() != 0) {
					outEzAcStr = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber(), password);
				} else {
					EzAccount outEzAc = EzTokenSDK.getEzTokenAccount(ezAccount.getAccountSerialNumber());
					outEzAcStr = getEzAccountAsString(outEzAc);
				}
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("payload", payload);
				responseJSON.put("EzAccount", outEzAcStr);
				callbackContext.success(responseJSON.toString());
			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to get offline transaction values: "
							+ e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			callbackContext
					.error("Failed open ezm.cer. Ensure the file ezm.cer is in the assets folder.");
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * [0] account, [1] PIN, [2] pull string, optional [3] password; same flow as
	 * pullTransactionDetails, with the PIN passed to the SDK before the pull string.
	 */
	private void pullTransactionDetailsWithPIN(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String PIN = data.getString(1);
			String password = null;
			if (data.length() > 3) {
				password = data.getString(3);
			}
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
			} else {
				ezAccount = getEzAccountFromString(
						encodedEzAccountStr,callbackContext);
			}

			if (ezAccount != null) {
				String tranPullStr = data.getString(2);
				InputStream is = cordova.getActivity().getAssets()
						.open("EZToken/ezm.cer");
				System.out.println("EZToken/ezm.cer Path " + is);
				// The ezm.cer asset stream is opened afresh for this call and passed to the SDK.
				String payload = EzTokenSDK.pullTransactionDetails(ezAccount, PIN,
						tranPullStr, is);
				String outEzAcStr; 
				if (password != null && password.length() != 0) {
					outEzAcStr = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber(), password);
				} else {
					EzAccount outEzAc = EzTokenSDK.getEzTokenAccount(ezAccount.getAccountSerialNumber());
					outEzAcStr = getEzAccountAsString(outEzAc);
				}
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("payload", payload);
				responseJSON.put("EzAccount", outEzAcStr);
				callbackContext.success(responseJSON.toString());

			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (EzException e) {
			callbackContext.error("Error unable to get offline transaction values: "
							+ e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			callbackContext
					.error("Failed open ezm.cer. Ensure the file ezm.cer is in the assets folder.");
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the thread pool. Arguments: [0] account, [1] transaction UID, [2] txStatus as
	 * decimal text, [3] transaction values as JSON object text, optional [4] password. The reply
	 * is {"payload":"...","EzAccount":"..."}.
	 */
	private void signTransaction(final String action, final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String encodedEzAccountStr = args.getString(0);
					String transactionUID = args.getString(1);
					// Text that is not a number makes parseInt throw NumberFormatException, which
					// its own catch reports as an invalid txStatus.
					int txStatus = Integer.parseInt(args.getString(2));
					String txValuesStr = args.getString(3);
					// The values text may arrive encoded as a JSON string a second time: one
					// enclosing pair of quotes is dropped and every backslash removed, so
					// "{\"amt\":\"10\"}" becomes {"amt":"10"}.
					txValuesStr=txValuesStr.trim();
					if(txValuesStr.startsWith("\"") && txValuesStr.endsWith("\"")){
						txValuesStr = txValuesStr.substring(1, txValuesStr.length()-1); 
					} 
					// Backslashes inside keys and values are removed too, so a value a\b reaches
					// the SDK as ab.
					txValuesStr = txValuesStr.replace("\\", "");
					JSONObject txValuesInputObject = new JSONObject(txValuesStr);
					String password = null;
					if (args.length() > 4) {
						password = args.getString(4);
					}
					LinkedHashMap<String, String> txValues = new LinkedHashMap<String, String>();
					Iterator<String> inputKeys = txValuesInputObject.keys();
					for (; inputKeys.hasNext();) {
						String inputKey = inputKeys.next();
						String inputValue = txValuesInputObject.getString(inputKey);
						txValues.put(inputKey, inputValue);
					}
					txValues.clear();
					JSONObject txValuesObject = new JSONObject(txValuesStr);
					Iterator<String> keys = txValuesObject.keys();
					// Key order comes from the text, not from JSONObject's key iteration: each key
					// is stored under the index of its first "key": occurrence. For
					// {"amt":"10","ccy":"EUR"} that is 1 for "amt": and 12 for "ccy":.
					TreeMap<Integer,String> orderMap = new TreeMap<Integer,String>();
					for (; keys.hasNext();) {
						String key = keys.next();
						String ksearch = "\"" + key + "\":";
						int index = txValuesStr.indexOf(ksearch);
						orderMap.put(index, ksearch);
					}
					Set<Integer> indexKeys = orderMap.keySet();
					for (Integer index : indexKeys) {
						String indexKey = orderMap.get(index);
						// substring(1, length-2) strips the leading quote and the trailing
						// quote-colon, so "amt": (length 6) becomes amt.
						String key = indexKey.substring(1, indexKey.length()-2);
						String value = txValuesObject.getString(key);
						// Slashes in keys are stored escaped as \/, so a key a/b enters the map as
						// a\/b while its value is unchanged.
						txValues.put(key.replace("/", "\\/"), value);
					}

					EzAccount ezAccount;
					if (password != null && password.length() != 0) {
						ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(
								encodedEzAccountStr, password);
					} else {
						ezAccount = getEzAccountFromString(
								encodedEzAccountStr, callbackContext);
					}

					if (ezAccount != null) {
						// The ezm.cer asset is opened for each signing call and passed to the SDK
						// as a stream; an absent asset ends in the IOException reply.
						InputStream is = cordova.getActivity().getAssets()
								.open("EZToken/ezm.cer");
						System.out.println("EZToken/ezm.cer Path " + is);
						// txStatus is passed as the parsed int and txValues in the order taken
						// from the text.
						String payload = EzTokenSDK.signTransaction(
								ezAccount, transactionUID, txValues, txStatus, is);

						String outEzAcStr;
						if (password != null && password.length() != 0) {
							outEzAcStr = EzTokenSDK.getEzTokenAccount(ezAccount
									.getAccountSerialNumber(), password);
						} else {
							EzAccount outEzAc = EzTokenSDK.getEzTokenAccount(ezAccount
									.getAccountSerialNumber());
							outEzAcStr = getEzAccountAsString(outEzAc);
						}

						JSONObject responseJSON = new JSONObject();
						responseJSON.put("payload", payload);
						responseJSON.put("EzAccount", outEzAcStr);
						callbackContext.success(responseJSON.toString());
					} else {
						callbackContext.error("Error retrieving EzAccount object");
					}
				} catch (JSONException e) {
					callbackContext.error("Failed to parse parameters: "
									+ e.getMessage());
				} catch (NumberFormatException e) {
					callbackContext
							.error("Error invalid txStatus parameter: "
									+ e.getMessage());
					e.printStackTrace();
				} catch (EzException e) {
					callbackContext.error("Error unable to sign transaction: "
							+ e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					callbackContext
							.error("Failed open ezm.cer. Ensure the file ezm.cer is in the assets folder.");
					e.printStackTrace();
				} catch (Exception e) {
					callbackContext
							.error("Error setting PIN for EzAccount object: "
									+ e.getMessage());
					e.printStackTrace();
				}
			}
		});
		
	}

	/**
	 * Synchronous. Arguments: [0] account, [1] tuid, [2] tref, [3] txStatus, [4] values JSON,
	 * optional [5] password. Values are cleaned and ordered as in signTransaction.
	 */
	private void signTransactionWithPIN(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String tuid = data.getString(1);
			String tref = data.getString(2);
			int txStatus = Integer.parseInt(data.getString(3));
			String txValuesStr = data.getString(4);
			txValuesStr=txValuesStr.trim();
			if(txValuesStr.startsWith("\"") && txValuesStr.endsWith("\"")){
				txValuesStr = txValuesStr.substring(1, txValuesStr.length()-1); 
			} 
			txValuesStr = txValuesStr.replace("\\", "");
			JSONObject txValuesInputObject = new JSONObject(txValuesStr);
			LinkedHashMap<String, String> txValues = new LinkedHashMap<String, String>();
			Iterator<String> inputKeys = txValuesInputObject.keys();
			for (; inputKeys.hasNext();) {
				String inputKey = inputKeys.next();
				String inputValue = txValuesInputObject.getString(inputKey);
				txValues.put(inputKey, inputValue);
			}
			txValues.clear();
			JSONObject txValuesObject = new JSONObject(txValuesStr);
			Iterator<String> keys = txValuesObject.keys();
			TreeMap<Integer,String> orderMap = new TreeMap<Integer,String>();
			for (; keys.hasNext();) {
				String key = keys.next();
				String ksearch = "\"" + key + "\":";
				int index = txValuesStr.indexOf(ksearch);
				orderMap.put(index, ksearch);
			}
			Set<Integer> indexKeys = orderMap.keySet();
			for (Integer index : indexKeys) {
				String indexKey = orderMap.get(index);
				String key = indexKey.substring(1, indexKey.length()-2);
				String value = txValuesObject.getString(key);
				txValues.put(key.replace("/", "\\/"), value);
			}

			String password = null;
			if (data.length() > 5) {
				password = data.getString(5);
			}
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
			} else {
				ezAccount = getEzAccountFromString(
						encodedEzAccountStr,callbackContext);
			}

			if (ezAccount != null) {
				InputStream is = cordova.getActivity().getAssets()
						.open("EZToken/ezm.cer");
				System.out.println("EZToken/ezm.cer Path " + is);
				// Calls the SDK overload that takes both tuid and tref before the values map.
				String payload = EzTokenSDK.signTransaction(
						ezAccount, tuid, tref, txValues, txStatus, is);
				String outEzAcStr;
				if (password != null && password.length() != 0) {
					outEzAcStr = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber(), password);
				} else {
					EzAccount outEzAc = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber());
					outEzAcStr = getEzAccountAsString(outEzAc);
				}
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("payload", payload);
				responseJSON.put("EzAccount", outEzAcStr);
				callbackContext.success(responseJSON.toString());
			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (NumberFormatException e) {
			callbackContext.error("Error invalid txStatus parameter: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (EzException e) {
			callbackContext.error("Error unable to sign transaction: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			callbackContext
					.error("Failed open ezm.cer. Ensure the file ezm.cer is in the assets folder.");
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronous. Arguments: [0] account, [1] tuid, [2] txStatus, [3] txData, [4] values JSON,
	 * optional [5] password. Values are cleaned and ordered as in signTransaction.
	 */
	private void signTransactionWithData(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String tuid = data.getString(1);
			int txStatus = Integer.parseInt(data.getString(2));
			String txData = data.getString(3);
			String txValuesStr = data.getString(4);
			txValuesStr=txValuesStr.trim();
			if(txValuesStr.startsWith("\"") && txValuesStr.endsWith("\"")){
				txValuesStr = txValuesStr.substring(1, txValuesStr.length()-1); 
			} 
			txValuesStr = txValuesStr.replace("\\", "");
			JSONObject txValuesInputObject = new JSONObject(txValuesStr);
			LinkedHashMap<String, String> txValues = new LinkedHashMap<String, String>();
			Iterator<String> inputKeys = txValuesInputObject.keys();
			for (; inputKeys.hasNext();) {
				String inputKey = inputKeys.next();
				String inputValue = txValuesInputObject.getString(inputKey);
				txValues.put(inputKey, inputValue);
			}
			txValues.clear();
			JSONObject txValuesObject = new JSONObject(txValuesStr);
			Iterator<String> keys = txValuesObject.keys();
			TreeMap<Integer,String> orderMap = new TreeMap<Integer,String>();
			for (; keys.hasNext();) {
				String key = keys.next();
				String ksearch = "\"" + key + "\":";
				int index = txValuesStr.indexOf(ksearch);
				orderMap.put(index, ksearch);
			}
			Set<Integer> indexKeys = orderMap.keySet();
			for (Integer index : indexKeys) {
				String indexKey = orderMap.get(index);
				String key = indexKey.substring(1, indexKey.length()-2);
				String value = txValuesObject.getString(key);
				txValues.put(key.replace("/", "\\/"), value);
			}
			
			String password = null;
			if (data.length() > 5) {
				password = data.getString(5);
			}
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
			} else {
				ezAccount = getEzAccountFromString(
						encodedEzAccountStr,callbackContext);
			}

			if (ezAccount != null) {
				InputStream is = cordova.getActivity().getAssets()
						.open("EZToken/ezm.cer");
				System.out.println("EZToken/ezm.cer Path " + is);
				// txData is passed after txStatus, exactly as received, with no cleaning.
				String payload = EzTokenSDK.signTransactionWithData(
						ezAccount, tuid, txValues, txStatus, txData, is);
				String outEzAcStr;
				if (password != null && password.length() != 0) {
					outEzAcStr = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber(), password);
				} else {
					EzAccount outEzAc = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber());
					outEzAcStr = getEzAccountAsString(outEzAc);
				}
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("payload", payload);
				responseJSON.put("EzAccount", outEzAcStr);
				callbackContext.success(responseJSON.toString());
			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (NumberFormatException e) {
			callbackContext.error("Error invalid txStatus parameter: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (EzException e) {
			callbackContext.error("Error unable to sign transaction: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			callbackContext
					.error("Failed open ezm.cer. Ensure the file ezm.cer is in the assets folder.");
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}
		
	}

	/**
	 * Synchronous. Arguments: [0] account, [1] tuid, [2] tref, [3] txStatus, [4] txData, [5]
	 * values JSON, optional [6] password. Values are cleaned and ordered as in signTransaction.
	 */
	private void signTransactionWithDataWithPIN(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String tuid = data.getString(1);
			String tref = data.getString(2);
			int txStatus = Integer.parseInt(data.getString(3));
			String txData = data.getString(4);
			String txValuesStr = data.getString(5);
			txValuesStr=txValuesStr.trim();
			if(txValuesStr.startsWith("\"") && txValuesStr.endsWith("\"")){
				txValuesStr = txValuesStr.substring(1, txValuesStr.length()-1); 
			} 
			txValuesStr = txValuesStr.replace("\\", "");
			JSONObject txValuesInputObject = new JSONObject(txValuesStr);
			LinkedHashMap<String, String> txValues = new LinkedHashMap<String, String>();
			Iterator<String> inputKeys = txValuesInputObject.keys();
			for (; inputKeys.hasNext();) {
				String inputKey = inputKeys.next();
				String inputValue = txValuesInputObject.getString(inputKey);
				txValues.put(inputKey, inputValue);
			}
			txValues.clear();
			JSONObject txValuesObject = new JSONObject(txValuesStr);
			Iterator<String> keys = txValuesObject.keys();
			TreeMap<Integer,String> orderMap = new TreeMap<Integer,String>();
			for (; keys.hasNext();) {
				String key = keys.next();
				String ksearch = "\"" + key + "\":";
				int index = txValuesStr.indexOf(ksearch);
				orderMap.put(index, ksearch);
			}
			Set<Integer> indexKeys = orderMap.keySet();
			for (Integer index : indexKeys) {
				String indexKey = orderMap.get(index);
				String key = indexKey.substring(1, indexKey.length()-2);
				String value = txValuesObject.getString(key);
				txValues.put(key.replace("/", "\\/"), value);
			}
			
			String password = null;
			if (data.length() > 6) {
				password = data.getString(6);
			}
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
			} else {
				ezAccount = getEzAccountFromString(
						encodedEzAccountStr,callbackContext);
			}

			if (ezAccount != null) {
				InputStream is = cordova.getActivity().getAssets()
						.open("EZToken/ezm.cer");
				System.out.println("EZToken/ezm.cer Path " + is);
				// Calls the data variant with both tuid and tref, followed by the values,
				// txStatus, txData and the asset stream.
				String payload = EzTokenSDK.signTransactionWithData(
						ezAccount, tuid, tref, txValues, txStatus, txData, is);
				String outEzAcStr;
				if (password != null && password.length() != 0) {
					outEzAcStr = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber(), password);
				} else {
					EzAccount outEzAc = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber());
					outEzAcStr = getEzAccountAsString(outEzAc);
				}
				
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("payload", payload);
				responseJSON.put("EzAccount", outEzAcStr);
				callbackContext.success(responseJSON.toString());
			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (NumberFormatException e) {
			callbackContext.error("Error invalid txStatus parameter: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (EzException e) {
			callbackContext.error("Error unable to sign transaction: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			callbackContext
					.error("Failed open ezm.cer. Ensure the file ezm.cer is in the assets folder.");
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}
		
	}

	/**
	 * Arguments: [0] account, [1] tuid, [2] tref, [3] txStatus, [4] txData, [5] details JSON in
	 * the txValues, sigValues and displayValues shape, optional [6] password. The reply is
	 * {"payload":"...","EzAccount":"..."}.
	 */
	@SuppressWarnings("unchecked")
	private void signTransactionDetails(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String tuid = data.getString(1);
			String tref = data.getString(2);
			int txStatus = Integer.parseInt(data.getString(3));
			String txData = data.getString(4);
			String txValuesStr = data.getString(5);
			txValuesStr=txValuesStr.trim();
			if(txValuesStr.startsWith("\"") && txValuesStr.endsWith("\"")){
				txValuesStr = txValuesStr.substring(1, txValuesStr.length()-1); 
			} 
			txValuesStr = txValuesStr.replace("\\", "");
			System.out.println(">> signTransactionDetails:: txValues, "+txValuesStr);
			// convertFromJSON turns the cleaned details text into the list of signature-to-display
			// maps the SDK takes.
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> transactionValues = convertFromJSON(txValuesStr);
			
			// convertFromJSON stores its exception in internalException when parsing throws; the
			// message is reported here and the field cleared so a later call starts without it.
			if(transactionValues == null && internalException!=null){
				callbackContext.error("Failed to sign transactionDetails: "+ internalException.getMessage());
				internalException=null;
				return;
			}
			
			String password = null;
			if (data.length() > 6) {
				password = data.getString(6);
			}
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
			} else {
				ezAccount = getEzAccountFromString(
						encodedEzAccountStr,callbackContext);
			}

			if (ezAccount != null) {
				System.out.println(">> ezAccount sn "+ezAccount.getAccountSerialNumber());
				InputStream is = cordova.getActivity().getAssets().open("EZToken/ezm.cer");
				System.out.println("EZToken/ezm.cer Path " + is);
				String payload;
				// Empty tuid with empty txData calls signTransaction(account, tref, ...); empty
				// tuid with data calls signTransactionWithData(account, tref, ...). A non-empty
				// tuid adds it before tref in the same two choices. The null tests come first, so
				// equals is never called on null.
				if((tuid == null) || tuid.equals("") || tuid.length()==0) {
					if((txData == null) || txData.equals("") || txData.length()==0) {
						payload = EzTokenSDK.signTransaction(ezAccount, tref, transactionValues, txStatus, is);
					} else {
						payload = EzTokenSDK.signTransactionWithData(ezAccount, tref, transactionValues, txStatus, txData, is);
					}
				} else {
					if((txData == null) || txData.equals("") || txData.length()==0) {
						payload = EzTokenSDK.signTransaction(
								ezAccount, tuid, tref, transactionValues, txStatus, is);
					} else {
						payload = EzTokenSDK.signTransactionWithData(ezAccount, tuid, tref, transactionValues, txStatus, txData, is);
					}
				}
				
				
				String outEzAcStr;
				if (password != null && password.length() != 0) {
					outEzAcStr = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber(), password);
				} else {
					EzAccount outEzAc = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber());
					outEzAcStr = getEzAccountAsString(outEzAc);
				}
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("payload", payload);
				responseJSON.put("EzAccount", outEzAcStr);
				callbackContext.success(responseJSON.toString());
			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (NumberFormatException e) {
			callbackContext.error("Error invalid txStatus parameter: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (EzException e) {
			callbackContext.error("Error unable to sign transaction: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			callbackContext
					.error("Failed open ezm.cer. Ensure the file ezm.cer is in the assets folder.");
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Arguments: [0] account, [1] values JSON, optional [2] password. Values are cleaned and
	 * ordered like signTransaction, no asset stream is used, and the SDK result is returned under
	 * otp.
	 */
	private void signOfflineTransaction(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String txValuesStr = data.getString(1);
			txValuesStr=txValuesStr.trim();
			if(txValuesStr.startsWith("\"") && txValuesStr.endsWith("\"")){
				txValuesStr = txValuesStr.substring(1, txValuesStr.length()-1); 
			} 
			txValuesStr = txValuesStr.replace("\\", "");
			JSONObject txValuesInputObject = new JSONObject(txValuesStr);
			LinkedHashMap<String, String> txValues = new LinkedHashMap<String, String>();
			Iterator<String> inputKeys = txValuesInputObject.keys();
			for (; inputKeys.hasNext();) {
				String inputKey = inputKeys.next();
				String inputValue = txValuesInputObject.getString(inputKey);
				txValues.put(inputKey, inputValue);
			}
			txValues.clear();
			JSONObject txValuesObject = new JSONObject(txValuesStr);
			Iterator<String> keys = txValuesObject.keys();
			TreeMap<Integer,String> orderMap = new TreeMap<Integer,String>();
			for (; keys.hasNext();) {
				String key = keys.next();
				String ksearch = "\"" + key + "\":";
				int index = txValuesStr.indexOf(ksearch);
				orderMap.put(index, ksearch);
			}
			Set<Integer> indexKeys = orderMap.keySet();
			for (Integer index : indexKeys) {
				String indexKey = orderMap.get(index);
				String key = indexKey.substring(1, indexKey.length()-2);
				String value = txValuesObject.getString(key);
				txValues.put(key.replace("/", "\\/"), value);
			}				
			String password = null;
			if (data.length() > 2) {
				password = data.getString(2);
			}
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,	password);
			} else {
				ezAccount = getEzAccountFromString(encodedEzAccountStr,callbackContext);
			}

			if (ezAccount != null) {
				// The offline signature is computed from the account and the ordered values only.
				String otp = EzTokenSDK.signOfflineTransaction(
						ezAccount, txValues);

				String outEzAcStr;
				if (password != null && password.length() != 0) {
					outEzAcStr = EzTokenSDK.getEzTokenAccount(
							ezAccount.getAccountSerialNumber(),
							password);
				} else {
					EzAccount outEzAc = EzTokenSDK
							.getEzTokenAccount(ezAccount
									.getAccountSerialNumber());
					outEzAcStr = getEzAccountAsString(outEzAc);
				}

				JSONObject responseJSON = new JSONObject();
				responseJSON.put("otp", otp);
				responseJSON.put("EzAccount", outEzAcStr);
				callbackContext.success(responseJSON.toString());
			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}

		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (NumberFormatException e) {
			callbackContext.error("Error invalid txStatus parameter: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (EzException e) {
			callbackContext.error("Error unable to sign offline transaction: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Arguments: [0] account, [1] tuid, [2] tref, [3] details JSON, optional [4] password. The
	 * details text is parsed with convertFromJSON and checked through internalException as in
	 * signTransactionDetails.
	 */
	@SuppressWarnings("unchecked")
	private void signOfflineTransactionDetails(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String tuid = data.getString(1);
			String tref = data.getString(2);
			String txValuesStr = data.getString(3);
			txValuesStr=txValuesStr.trim();
			if(txValuesStr.startsWith("\"") && txValuesStr.endsWith("\"")){
				txValuesStr = txValuesStr.substring(1, txValuesStr.length()-1); 
			} 
			txValuesStr = txValuesStr.replace("\\", "");
			// The result is a list of single-entry maps, each pairing a signature map with its
			// display map.
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> transactionValues = convertFromJSON(txValuesStr);
			
			if(transactionValues == null && internalException!=null){
				callbackContext.error("Failed to sign transactionDetails: "+ internalException.getMessage());
				internalException=null;
				return;
			}
			
			String password = null;
			if (data.length() > 4) {
				password = data.getString(4);
			}
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
			} else {
				ezAccount = getEzAccountFromString(
						encodedEzAccountStr,callbackContext);
			}
			
			if (ezAccount != null) {
				String otp;
				// Empty tuid and tref give signOfflineTransaction(account, values); tref alone
				// gives signOfflineTransactionWithData(account, tref, values); tuid alone gives
				// signOfflineTransaction(account, tuid, values); both give
				// signOfflineTransactionWithData(account, tuid, tref, values).
				if((tuid == null) || tuid.equals("") || tuid.length()==0) {
					if((tref == null) || tref.equals("") || tref.length()==0) {
						otp = EzTokenSDK.signOfflineTransaction(ezAccount, transactionValues);
					} else {
						otp = EzTokenSDK.signOfflineTransactionWithData(ezAccount, tref, transactionValues);
					}
				} else {
					if((tref == null) || tref.equals("") || tref.length()==0) {
						otp = EzTokenSDK.signOfflineTransaction(ezAccount, tuid, transactionValues);							
					} else {
						otp = EzTokenSDK.signOfflineTransactionWithData(ezAccount, tuid, tref, transactionValues);
					}
				}
				
				String outEzAcStr;
				if (password != null && password.length() != 0) {
					outEzAcStr = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber(), password);
				} else {
					EzAccount outEzAc = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber());
					outEzAcStr = getEzAccountAsString(outEzAc);
				}
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("otp", otp);
				responseJSON.put("EzAccount", outEzAcStr);
				callbackContext.success(responseJSON.toString());
			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (NumberFormatException e) {
			callbackContext.error("Error invalid txStatus parameter: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (EzException e) {
			callbackContext.error("Error unable to sign offline transaction: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Arguments: [0] account, [1] tuid, [2] values JSON, optional [3] password. Values are cleaned
	 * and ordered like signTransaction.
	 */
	private void signOfflineTransactionWithPIN(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String tuid = data.getString(1);
			String txValuesStr = data.getString(2);
			txValuesStr=txValuesStr.trim();
			if(txValuesStr.startsWith("\"") && txValuesStr.endsWith("\"")){
				txValuesStr = txValuesStr.substring(1, txValuesStr.length()-1); 
			} 
			txValuesStr = txValuesStr.replace("\\", "");
			JSONObject txValuesInputObject = new JSONObject(txValuesStr);
			LinkedHashMap<String, String> txValues = new LinkedHashMap<String, String>();
			Iterator<String> inputKeys = txValuesInputObject.keys();
			for (; inputKeys.hasNext();) {
				String inputKey = inputKeys.next();
				String inputValue = txValuesInputObject.getString(inputKey);
				txValues.put(inputKey, inputValue);
			}
			txValues.clear();
			JSONObject txValuesObject = new JSONObject(txValuesStr);
			Iterator<String> keys = txValuesObject.keys();
			TreeMap<Integer,String> orderMap = new TreeMap<Integer,String>();
			for (; keys.hasNext();) {
				String key = keys.next();
				String ksearch = "\"" + key + "\":";
				int index = txValuesStr.indexOf(ksearch);
				orderMap.put(index, ksearch);
			}
			Set<Integer> indexKeys = orderMap.keySet();
			for (Integer index : indexKeys) {
				String indexKey = orderMap.get(index);
				String key = indexKey.substring(1, indexKey.length()-2);
				String value = txValuesObject.getString(key);
				txValues.put(key.replace("/", "\\/"), value);
			}
			
			String password = null;
			if (data.length() > 3) {
				password = data.getString(3);
			}
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
			} else {
				ezAccount = getEzAccountFromString(
						encodedEzAccountStr,callbackContext);
			}

			if (ezAccount != null) {
				// Signs with the SDK overload that takes the tuid before the values map; the reply
				// returns the result under otp.
				String otp = EzTokenSDK.signOfflineTransaction(
						ezAccount, tuid, txValues);
				String outEzAcStr;
				if (password != null && password.length() != 0) {
					outEzAcStr = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber(), password);
				} else {
					EzAccount outEzAc = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber());
					outEzAcStr = getEzAccountAsString(outEzAc);
				}

				JSONObject responseJSON = new JSONObject();
				responseJSON.put("otp", otp);
				responseJSON.put("EzAccount", outEzAcStr);
				callbackContext.success(responseJSON.toString());
			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (NumberFormatException e) {
			callbackContext.error("Error invalid txStatus parameter: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (EzException e) {
			callbackContext.error("Error unable to sign offline transaction: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Arguments: [0] account, [1] tuid, [2] values JSON, optional [3] password. Values are cleaned
	 * and ordered like signTransaction.
	 */
	private void signOfflineTransactionWithData(String action, JSONArray data,
			CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String tuid = data.getString(1);
			String txValuesStr = data.getString(2);
			txValuesStr=txValuesStr.trim();
			if(txValuesStr.startsWith("\"") && txValuesStr.endsWith("\"")){
				txValuesStr = txValuesStr.substring(1, txValuesStr.length()-1); 
			} 
			txValuesStr = txValuesStr.replace("\\", "");
			JSONObject txValuesInputObject = new JSONObject(txValuesStr);
			LinkedHashMap<String, String> txValues = new LinkedHashMap<String, String>();
			Iterator<String> inputKeys = txValuesInputObject.keys();
			for (; inputKeys.hasNext();) {
				String inputKey = inputKeys.next();
				String inputValue = txValuesInputObject.getString(inputKey);
				txValues.put(inputKey, inputValue);
			}
			txValues.clear();
			JSONObject txValuesObject = new JSONObject(txValuesStr);
			Iterator<String> keys = txValuesObject.keys();
			TreeMap<Integer,String> orderMap = new TreeMap<Integer,String>();
			for (; keys.hasNext();) {
				String key = keys.next();
				String ksearch = "\"" + key + "\":";
				int index = txValuesStr.indexOf(ksearch);
				orderMap.put(index, ksearch);
			}
			Set<Integer> indexKeys = orderMap.keySet();
			for (Integer index : indexKeys) {
				String indexKey = orderMap.get(index);
				String key = indexKey.substring(1, indexKey.length()-2);
				String value = txValuesObject.getString(key);
				txValues.put(key.replace("/", "\\/"), value);
			}
			
			String password = null;
			if (data.length() > 3) {
				password = data.getString(3);
			}
			
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
			} else {
				ezAccount = getEzAccountFromString(
						encodedEzAccountStr,callbackContext);
			}
			
			if (ezAccount != null) {
				// Passes the tuid to signOfflineTransactionWithData, with no separate data
				// argument.
				String otp = EzTokenSDK.signOfflineTransactionWithData(
						ezAccount, tuid, txValues);

				String outEzAcStr;
				if (password != null && password.length() != 0) {
					outEzAcStr = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber(), password);
				} else {
					EzAccount outEzAc = EzTokenSDK
							.getEzTokenAccount(ezAccount
									.getAccountSerialNumber());
					outEzAcStr = getEzAccountAsString(outEzAc);
				}
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("otp", otp);
				responseJSON.put("EzAccount", outEzAcStr);
				callbackContext.success(responseJSON.toString());
			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (NumberFormatException e) {
			callbackContext.error("Error invalid txStatus parameter: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (EzException e) {
			callbackContext.error("Error unable to sign offline transaction: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Arguments: [0] account, [1] tuid, [2] tref, [3] values JSON, optional [4] password. Values
	 * are cleaned and ordered like signTransaction.
	 */
	private void signOfflineTransactionWithDataWithPIN(String action,
			JSONArray data, CallbackContext callbackContext) {
		try {
			String encodedEzAccountStr = data.getString(0);
			String tuid = data.getString(1);
			String tref = data.getString(2);
			String txValuesStr = data.getString(3);
			txValuesStr=txValuesStr.trim();
			if(txValuesStr.startsWith("\"") && txValuesStr.endsWith("\"")){
				txValuesStr = txValuesStr.substring(1, txValuesStr.length()-1); 
			} 
			txValuesStr = txValuesStr.replace("\\", "");
			JSONObject txValuesInputObject = new JSONObject(txValuesStr);
			LinkedHashMap<String, String> txValues = new LinkedHashMap<String, String>();
			Iterator<String> inputKeys = txValuesInputObject.keys();
			for (; inputKeys.hasNext();) {
				String inputKey = inputKeys.next();
				String inputValue = txValuesInputObject.getString(inputKey);
				txValues.put(inputKey, inputValue);
			}
			txValues.clear();
			JSONObject txValuesObject = new JSONObject(txValuesStr);
			Iterator<String> keys = txValuesObject.keys();
			TreeMap<Integer,String> orderMap = new TreeMap<Integer,String>();
			for (; keys.hasNext();) {
				String key = keys.next();
				String ksearch = "\"" + key + "\":";
				int index = txValuesStr.indexOf(ksearch);
				orderMap.put(index, ksearch);
			}
			Set<Integer> indexKeys = orderMap.keySet();
			for (Integer index : indexKeys) {
				String indexKey = orderMap.get(index);
				String key = indexKey.substring(1, indexKey.length()-2);
				String value = txValuesObject.getString(key);
				txValues.put(key.replace("/", "\\/"), value);
			}
			String password = null;
			if (data.length() > 4) {
				password = data.getString(4);
			}
			
			EzAccount ezAccount;
			if (password != null && password.length() != 0) {
				ezAccount = EzTokenSDK.loadEncryptedEzTokenAccount(encodedEzAccountStr,
						password);
			} else {
				ezAccount = getEzAccountFromString(
						encodedEzAccountStr,callbackContext);
			}
			if (ezAccount != null) {
				// Passes both tuid and tref to signOfflineTransactionWithData before the ordered
				// values.
				String otp = EzTokenSDK.signOfflineTransactionWithData(
						ezAccount, tuid, tref, txValues);

				String outEzAcStr; 
				if (password != null && password.length() != 0) {
					outEzAcStr = EzTokenSDK.getEzTokenAccount(ezAccount
							.getAccountSerialNumber(), password);
				} else {
					EzAccount outEzAc = EzTokenSDK
					.getEzTokenAccount(ezAccount
							.getAccountSerialNumber());
					outEzAcStr = getEzAccountAsString(outEzAc);
				}

				
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("otp", otp);
				responseJSON.put("EzAccount", outEzAcStr);
				callbackContext.success(responseJSON.toString());
			} else {
				callbackContext.error("Error retrieving EzAccount object");
			}
		} catch (JSONException e) {
			callbackContext.error("Failed to parse parameters: "
					+ e.getMessage());
		} catch (NumberFormatException e) {
			callbackContext.error("Error invalid txStatus parameter: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (EzException e) {
			callbackContext.error("Error unable to sign offline transaction: "
					+ e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error setting PIN for EzAccount object: "
					+ e.getMessage());
			e.printStackTrace();
		}

	}

	// ///////////// Auth

	private void isTouchAuthSupported(String action, JSONArray data,
			CallbackContext callbackContext) {
		// Encodes three outcomes in returncode: -1 through the error callback when fingerprint is
		// not supported, and through success 0 when a fingerprint is registered or 1 when
		// supported but none is registered. The argument array is not read.
		try {
			Context context = cordova.getActivity()
					.getApplicationContext();
			boolean supported = EzTokenSDK.isFingerprintSupported(context);
			// Registration is queried only after support is confirmed.
			if (supported == false)
				callbackContext.error("{\"returncode\":\"-1\"}");
			else {
				boolean registered = EzTokenSDK
						.isFingerprintRegistered(context);
				if (registered == true)
					callbackContext.success("{\"returncode\":\"0\"}");
				else
					callbackContext.success("{\"returncode\":\"1\"}");
			}

		} catch (EzException e) {
			callbackContext.error("Error getting fingerprint support "
					+ e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error("Error getting fingerprint support "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Takes [0] the dialog title and [1] its message. Support and registration are both queried
	 * first, failing with the same -1 and 1 codes as isTouchAuthSupported but through error; only
	 * when both hold is a dialog built and the SDK started.
	 */
	private void doFingerprintAuth(final String action, final JSONArray data,
			final CallbackContext callbackContext) {
		try {

			final String title = data.getString(0);
			final String msg = data.getString(1);

			final Context context = cordova.getActivity()
					.getApplicationContext();
			// Both checks run before either result is tested, so an EzException from either
			// reaches the catch below.
			boolean supported = EzTokenSDK.isFingerprintSupported(context);
			boolean registered = EzTokenSDK.isFingerprintRegistered(context);

			if (supported) {
				if (registered) {
					// The callback stops authentication before replying, and replies through
					// success for every returncode the SDK reports, so JavaScript reads returncode
					// to tell outcomes apart.
					EzTokenSDK.AbsFingerprint fingerprintCallback = new EzTokenSDK.AbsFingerprint(
							context) {

						@Override
						public void fingerprintAuthenticated(int returncode,
								String message) {
							try {
								EzTokenSDK.stopFingerprintAuthentication();
							} catch (EzException e) {
								e.printStackTrace();
							}
							
							// message is escaped with JSONObject.quote so quotes inside it keep
							// the reply valid JSON, e.g. {"returncode":"0","returnMessage":"ok"}.
							String returnMessage = "{\"returncode\":\""
									+ returncode + "\",\"returnMessage\":"
									+ JSONObject.quote(message) + "}";
							callbackContext.success(returnMessage);

						}

					};

					// Resources are looked up by name at run time in the app package: style
					// CustomDialogTheme, layout custom_dialog_layout and ids tvTitle, tvMessage,
					// dialog_root and btnNegative. getIdentifier returns 0 for a name that is not
					// found, so each must exist in the app's resources.
					int themeId = cordova
							.getActivity()
							.getResources()
							.getIdentifier(
									"CustomDialogTheme",
									"style",
									cordova.getActivity()
											.getPackageName());

					// The Dialog is built on the activity, while the callback and the checks use
					// the application context; an Android Dialog needs an activity window to be
					// shown.
					Dialog dialog = new Dialog(cordova.getActivity(),
							themeId);
					// Replaces the window's default background with a transparent one, so only the
					// layout's own views are drawn.
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					dialog.setContentView(cordova
							.getActivity()
							.getResources()
							.getIdentifier(
									"custom_dialog_layout",
									"layout",
									cordova.getActivity()
											.getPackageName()));
					TextView textTitle = (TextView) dialog
							.findViewById(cordova
									.getActivity()
									.getResources()
									.getIdentifier(
											"tvTitle",
											"id",
											cordova.getActivity()
													.getPackageName()));
					textTitle.setText(title);
					TextView textMessage = (TextView) dialog
							.findViewById(cordova
									.getActivity()
									.getResources()
									.getIdentifier(
											"tvMessage",
											"id",
											cordova.getActivity()
													.getPackageName()));
					textMessage.setText(msg);

					// The back button can cancel the dialog, but a touch outside it cannot.
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);

					// The SDK receives the dialog, the ids of its root view and negative button,
					// and the callback; this path sends no reply itself, leaving it to the
					// callback.
					EzTokenSDK
							.doFingerprintAuth(
									dialog,
									cordova.getActivity()
											.getResources()
											.getIdentifier(
													"dialog_root",
													"id",
													cordova.getActivity()
															.getPackageName()),
									cordova.getActivity()
											.getResources()
											.getIdentifier(
													"btnNegative",
													"id",
													cordova.getActivity()
															.getPackageName()),
									fingerprintCallback);

				} else {
					// Supported but not registered gives returncode 1 through error here, where
					// isTouchAuthSupported reports the same state through success.
					callbackContext.error("{\"returncode\":\"1\"}");
				}
			} else {
				callbackContext.error("{\"returncode\":\"-1\"}");
			}
		} catch (EzException e) {
			e.printStackTrace();
			callbackContext
					.error("Error during fingerprint authentication; "
							+ e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext
					.error("Error during fingerprint authentication; "
							+ e.getMessage());

		}

	}

	/**
	 * Reverses getEzAccountAsString: Base64 text to bytes, then Java deserialization cast to
	 * EzAccount. On stream or class errors it sends an error reply and returns null. Malformed
	 * Base64 throws IllegalArgumentException out of this method, and an object of another class
	 * throws ClassCastException; callers' catch-all blocks report both.
	 */
	private EzAccount getEzAccountFromString(String encodedEzAccountStr, CallbackContext callbackContext) {

		byte[] decoded = Base64.decode(encodedEzAccountStr,Base64.DEFAULT);
		ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(bais);
			return (EzAccount) ois.readObject();
		} catch (StreamCorruptedException e) {
			// StreamCorruptedException is an IOException, so this catch and the next send the same
			// text.
			callbackContext.error("Error retrieving EzAccount object: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			callbackContext.error("Error retrieving EzAccount object: " + e.getMessage());
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			callbackContext.error("Error retrieving EzAccount object: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	// Serializes the account into a Base64 string without whitespace.
	private String getEzAccountAsString(EzAccount ezAccount) {
		// ObjectOutputStream writes a stream header as soon as it is created, so the bytes always
		// start with that header, which getEzAccountFromString's ObjectInputStream reads back.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		byte[] serializedEzAccount;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(ezAccount);
			// flush moves ObjectOutputStream's buffered block data into baos before toByteArray
			// copies it; without it the copy could be cut short.
			oos.flush();
			serializedEzAccount = baos.toByteArray();
			// Base64.DEFAULT wraps long output with newlines, so trim and replaceAll strip all
			// whitespace to give one unbroken string. A NotSerializableException is an
			// IOException, so an unserializable field makes this method return null.
			return Base64.encodeToString(serializedEzAccount,Base64.DEFAULT).trim().replaceAll("\\s+", "");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}


	@SuppressWarnings({ "unchecked" })
	private ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> convertFromJSON0(
			String txValuesStr) {

		try {
			if(txValuesStr.startsWith("\"")) {
				txValuesStr = txValuesStr.substring(1); // remove 1st double quote
			}
			if(txValuesStr.endsWith("\"")) {
				txValuesStr = txValuesStr.substring(0,txValuesStr.length()-1);
			}

			if(txValuesStr.contains(":\"{\"sigValues")) {
				txValuesStr = txValuesStr.replace(":\"{\"sigValues", ":{\"sigValues");
			}

			if(txValuesStr.contains(":\"{\"displayValues")) {
				txValuesStr = txValuesStr.replace(":\"{\"displayValues", ":{\"displayValues");
			}

			if(txValuesStr.endsWith("]}\"}")) {
				int end_id = txValuesStr.lastIndexOf("]}\"}");
				txValuesStr = txValuesStr.substring(0, end_id);
				txValuesStr = txValuesStr+"]}}";
			}

			if(txValuesStr.contains("{\"sigValues\":[\"{\"")) {
				txValuesStr = txValuesStr.replace("{\"sigValues\":[\"{\"", "{\"sigValues\":[{\"");
			}
			if(txValuesStr.contains("}\"],\"displayValues\":[\"{")) {
				txValuesStr = txValuesStr.replace("}\"],\"displayValues\":[\"{", "}],\"displayValues\":[{");
			}
			if(txValuesStr.contains("}\"]}}")) {
				txValuesStr = txValuesStr.replace("}\"]}}", "}]}}");
			}

			JSONObject jSONObject = new JSONObject(txValuesStr);
			String VALUE_REGEX = "\\}\",\"\\{";

			Pattern p = Pattern.compile("\"sigValues\":\\[.*\\],");			
			Matcher m = p.matcher(txValuesStr);

			String xtractedSigValues = null;
			if (m.find()) {
				xtractedSigValues = m.group(0);
			}
			System.out.println(">> xtractedSigValues "+xtractedSigValues);

			String[] splitSigVal = xtractedSigValues.split(VALUE_REGEX);

			for(String j : splitSigVal) {
				System.out.println(">> splitSigVal "+j);
			}

			p = Pattern.compile("\"displayValues\":\\[.*\\](,*)");			
			m = p.matcher(txValuesStr);		
			String xtractedDispValues = null;
			if (m.find()) {
				xtractedDispValues = m.group(0);
			}
			System.out.println(">> xtractedDispValues "+xtractedDispValues);

			String[] splitDispVal = xtractedDispValues.split(VALUE_REGEX);

			for(String j : splitDispVal) {
				System.out.println(">> splitDispValue "+j);
			}

			JSONObject txValuesObj = jSONObject.getJSONObject("txValues");
			JSONArray sigValuesObjArr = txValuesObj.getJSONArray("sigValues");
			JSONArray displayValuesObjArr = txValuesObj.getJSONArray("displayValues");
			int len = sigValuesObjArr.length();
			if(len != displayValuesObjArr.length()) {
				return null;
			}
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> superArrayList = new ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>>();
			for(int i = 0; i<len; i++) {
				LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>> sigMapDispMap = new LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>();				
				JSONObject sigValuesObj;
				try {
					sigValuesObj = sigValuesObjArr.getJSONObject(i);
				} catch (JSONException jeSig) {
					String sigObjString = sigValuesObjArr.getString(i);
					sigValuesObj = new JSONObject(sigObjString);
				}

				String sigEltJSONString = sigValuesObj.toString();
				System.out.println(">> sigEltJSONString "+sigEltJSONString);
				Iterator<String> sigKeys = sigValuesObj.keys();
				TreeMap<Integer,String> orderMap = new TreeMap<Integer,String>();				
				while(sigKeys.hasNext()) {
					String key = sigKeys.next();
					int index = splitSigVal[i].indexOf(key);
					orderMap.put(index, key);
				}
				LinkedHashMap<String, String> sigMap = new LinkedHashMap<String, String>();
				Set<Integer> indexKeys = orderMap.keySet();
				for (Integer index : indexKeys) {
					String key = orderMap.get(index);
					String value = sigValuesObj.getString(key);
					sigMap.put(key, value);		
					System.out.println(">> added "+key +","+value);
				}

				JSONObject dispValuesObj;
				try {
					dispValuesObj = displayValuesObjArr.getJSONObject(i);
				} catch (JSONException jeDisp) {
					String dispObjString = displayValuesObjArr.getString(i);
					dispValuesObj = new JSONObject(dispObjString);
				}

				String dispObjString = dispValuesObj.toString();
				Iterator<String> dispKeys = dispValuesObj.keys();
				TreeMap<Integer,String> orderMapDisp = new TreeMap<Integer,String>();			
				while(dispKeys.hasNext()) {
					String key = dispKeys.next();
					int index = splitDispVal[i].indexOf(key);
					orderMapDisp.put(index, key);
				}
				LinkedHashMap<String, String> dispMap = new LinkedHashMap<String, String>();
				Set<Integer> dispIndexKeys = orderMapDisp.keySet();
				for (Integer index : dispIndexKeys) {
					String key = orderMapDisp.get(index);
					String value = dispValuesObj.getString(key);
					dispMap.put(key, value);				
				}		
				sigMapDispMap.put(sigMap, dispMap);
				superArrayList.add(sigMapDispMap);
			}
			System.out.println("superArrayList : "+superArrayList);
			internalException = null;
			return superArrayList;

		} catch (Exception e) {
			System.out.println("exception in convertToJSON "+e.getMessage());
			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Turns the details text of signTransactionDetails and signOfflineTransactionDetails into a
	 * list with one single-entry map per element, signature map to display map, each keeping key
	 * order from the text. It rewrites the text so elements that arrived as quoted strings become
	 * objects, parses it, and uses regex-cut slices only to order keys. Any exception is stored in
	 * internalException and yields null.
	 */
	@SuppressWarnings({ "unchecked"})
	private ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> convertFromJSON(
			String txValuesStr) {

		try {
			// The caller has already stripped one enclosing pair of quotes; this strips another
			// leading and another trailing quote where present, independently of each other.
			if(txValuesStr.startsWith("\"")) {
				txValuesStr = txValuesStr.substring(1); // remove 1st double quote from the json string 
			}
			if(txValuesStr.endsWith("\"")) {
				txValuesStr = txValuesStr.substring(0,txValuesStr.length()-1); // remove end double quote from the json string
			}

			// With all backslashes gone, input looks like
			// {"txValues":"{"sigValues":["{"a":"1"}"],"displayValues":["{"b":"2"}"]}"}; this turns
			// :"{"sigValues into :{"sigValues, unquoting the txValues object.
			if(txValuesStr.contains(":\"{\"sigValues")) {
				txValuesStr = txValuesStr.replace(":\"{\"sigValues", ":{\"sigValues");
			}

			if(txValuesStr.contains(":\"{\"displayValues")) {
				txValuesStr = txValuesStr.replace(":\"{\"displayValues", ":{\"displayValues");
			}

			// Drops the quote that closed that string: a text ending ]}"} now ends ]}}.
			if(txValuesStr.endsWith("]}\"}")) {
				int end_id = txValuesStr.lastIndexOf("]}\"}");
				txValuesStr = txValuesStr.substring(0, end_id);
				txValuesStr = txValuesStr+"]}}";
			}

			// These three replacements turn each array's first and last element into objects whose
			// outer key and value quotes are single quotes. The trace so far becomes
			// {"txValues":{"sigValues":[{'a":"1'}],"displayValues":[{'b":"2'}]}}.
			if(txValuesStr.contains("{\"sigValues\":[\"{\"")) {
				txValuesStr = txValuesStr.replace("{\"sigValues\":[\"{\"", "{\"sigValues\":[{'"); // "'" Single quote
			}
			if(txValuesStr.contains("\"}\"],\"displayValues\":[\"{\"")) {
				txValuesStr = txValuesStr.replace("\"}\"],\"displayValues\":[\"{\"", "'}],\"displayValues\":[{'"); 
			}
			if(txValuesStr.contains("\"}\"]}}")) {
				txValuesStr = txValuesStr.replace("\"}\"]}}", "'}]}}");
			}
			// Every ":" and "," between pairs becomes ':' and ',', giving {'a':'1'} and {'b':'2'}.
			// The outer keys keep double quotes because after "txValues": and "sigValues": comes {
			// or [, not a quote. Values containing ":" or "," are rewritten the same way.
			txValuesStr = txValuesStr.replaceAll("\":\"", "':'");
			txValuesStr = txValuesStr.replaceAll("\",\"", "','");
			// After the comma rewrite, the boundary between two elements reads "}','{"; the loop
			// turns each into '},{'. For ["{"a":"1"}","{"c":"3"}"] the result is
			// [{'a':'1'},{'c':'3'}].
			StringBuffer quotedSeparator = new StringBuffer();
			quotedSeparator.append("\"}','{\"");
			StringBuffer objectSeparator = new StringBuffer();
			objectSeparator.append("'},{'");
			while(txValuesStr.indexOf(quotedSeparator.toString()) != -1){
				txValuesStr = txValuesStr.replace(quotedSeparator.subSequence(0, quotedSeparator.length()), objectSeparator.subSequence(0,objectSeparator.length()));
			}
			System.out.println("json <"+ txValuesStr + ">");
			// org.json's tokenizer accepts single-quoted strings, so the rewritten text parses
			// into nested objects and arrays.
			JSONObject jSONObject = new JSONObject(txValuesStr);
			// After the rewrite, },{ is the boundary between adjacent elements, so splitting on it
			// gives one slice per element.
			String VALUE_REGEX = "\\},\\{";

			// Greedy .* runs the match from "sigValues":[ to the last ], in the text, which in
			// this layout is the end of the sigValues array. If nothing matches, the null slice
			// makes split throw and the method returns null with internalException set.
			Pattern p = Pattern.compile("\"sigValues\":\\[.*\\],");			
			Matcher m = p.matcher(txValuesStr);

			String xtractedSigValues = null;
			if (m.find()) {
				xtractedSigValues = m.group(0);
			}
			System.out.println(">> xtractedSigValues "+xtractedSigValues);

			String[] splitSigVal = xtractedSigValues.split(VALUE_REGEX);

			for(String j : splitSigVal) {
				System.out.println(">> splitSigVal "+j);
			}

			// The display pattern ends at the last ] followed by any commas, reaching the end of
			// the displayValues array.
			p = Pattern.compile("\"displayValues\":\\[.*\\](,*)");			
			m = p.matcher(txValuesStr);		
			String xtractedDispValues = null;
			if (m.find()) {
				xtractedDispValues = m.group(0);
			}
			System.out.println(">> xtractedDispValues "+xtractedDispValues);

			String[] splitDispVal = xtractedDispValues.split(VALUE_REGEX);

			for(String j : splitDispVal) {
				System.out.println(">> splitDispValue "+j);
			}

			// The parsed structure, not the slices, supplies the values; a missing txValues,
			// sigValues or displayValues throws JSONException into the catch below.
			JSONObject txValuesObj = jSONObject.getJSONObject("txValues");
			JSONArray sigValuesObjArr = txValuesObj.getJSONArray("sigValues");
			System.out.println("sigValues str "+sigValuesObjArr.toString());
			JSONArray displayValuesObjArr = txValuesObj.getJSONArray("displayValues");
			int len = sigValuesObjArr.length();
			System.out.println(">>> sigArrLen " +len);
			// Unequal array lengths return null without setting internalException.
			if(len != displayValuesObjArr.length()) {
				return null;
			}
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> superArrayList = new ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>>();
			for(int i = 0; i<len; i++) {
				LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>> sigMapDispMap = new LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>();				
				JSONObject sigValuesObj;
				// An element may still be a string holding an object's text; getJSONObject then
				// throws and the string is parsed instead.
				try {
					sigValuesObj = sigValuesObjArr.getJSONObject(i);
				} catch (JSONException jeSig) {
					String sigObjString = sigValuesObjArr.getString(i);
					sigValuesObj = new JSONObject(sigObjString);
				}

				String sigEltJSONString = sigValuesObj.toString();
				System.out.println(">> sigEltJSONString "+sigEltJSONString);
				// Keys are ordered by where the bare key first occurs in slice i. In the slice
				// "sigValues":[{'amt':'10','ccy':'EUR'}], amt is at 15 and ccy at 26. The search
				// has no quotes, so a key that also occurs inside earlier text takes that earlier
				// position, and a key not found gets -1; keys sharing a position collide and only
				// the later survives.
				Iterator<String> sigKeys = sigValuesObj.keys();
				TreeMap<Integer,String> orderMap = new TreeMap<Integer,String>();				
				while(sigKeys.hasNext()) {
					String key = sigKeys.next();
					int index = splitSigVal[i].indexOf(key);
					orderMap.put(index, key);
				}
				LinkedHashMap<String, String> sigMap = new LinkedHashMap<String, String>();
				Set<Integer> indexKeys = orderMap.keySet();
				for (Integer index : indexKeys) {
					String key = orderMap.get(index);
					// Values are read from the parsed object under the ordered key.
					String value = sigValuesObj.getString(key);
					sigMap.put(key, value);		
					System.out.println(">> added "+key +","+value);
				}

				JSONObject dispValuesObj;
				try {
					dispValuesObj = displayValuesObjArr.getJSONObject(i);
				} catch (JSONException jeDisp) {
					String dispObjString = displayValuesObjArr.getString(i);
					dispValuesObj = new JSONObject(dispObjString);
				}

				String dispObjString = dispValuesObj.toString();
				Iterator<String> dispKeys = dispValuesObj.keys();
				TreeMap<Integer,String> orderMapDisp = new TreeMap<Integer,String>();			
				while(dispKeys.hasNext()) {
					String key = dispKeys.next();
					int index = splitDispVal[i].indexOf(key);
					orderMapDisp.put(index, key);
				}
				LinkedHashMap<String, String> dispMap = new LinkedHashMap<String, String>();
				Set<Integer> dispIndexKeys = orderMapDisp.keySet();
				for (Integer index : dispIndexKeys) {
					String key = orderMapDisp.get(index);
					String value = dispValuesObj.getString(key);
					dispMap.put(key, value);				
				}		
				// Each list element is a new map with exactly one entry, the signature map as key
				// and the display map as its value.
				sigMapDispMap.put(sigMap, dispMap);
				superArrayList.add(sigMapDispMap);
			}
			System.out.println("superArrayList : "+superArrayList);
			return superArrayList;

		} catch (Exception e) {
			System.out.println("exception in convertToJSON "+e.getMessage());
			e.printStackTrace();
			internalException = e;
			return null;
		}
	}

}
