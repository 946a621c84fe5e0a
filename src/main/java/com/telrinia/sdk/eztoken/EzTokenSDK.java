package com.telrinia.sdk.eztoken;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;

import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.Pbkdf2;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpDeviceFactory;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.OtpConfig;
import com.sdk.mobilesofttoken.crypto.TripleDesCipher;
import com.sdk.mobilesofttoken.crypto.params.IvParams;
import com.sdk.mobilesofttoken.crypto.params.KeyParams;
import com.telrinia.sdk.eztoken.accounts.EzAccountStore;
import com.telrinia.sdk.eztoken.exception.EzException;
import com.telrinia.sdk.eztoken.logs.EzLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * The soft-token SDK: activation, stored accounts, PIN, OTPs, transaction signing and
 * fingerprint authentication, on the com.sdk.mobilesofttoken engine.
 */
public class EzTokenSDK {

	private static final String VERSION = "1.5.9.13";

	// The engines' own word for a token saved without a PIN.
	private static final String NO_PIN = "NOPIN";

	private static final String PREFERENCES = "EzTokenSDK";

	private static Context context;

	private static EzFingerprintManager fingerprintManager;

	public static abstract class AbsFingerprint {

		protected Context context;

		public AbsFingerprint(Context context) {
			this.context = context;
		}

		public abstract void fingerprintAuthenticated(int returncode, String message);
	}

	public static String getVersion() {
		return VERSION;
	}

	public static void init(Context ctx) throws EzException {
		setup(ctx, null, 0);
	}

	public static void init(Context ctx, String appId, int keysize) throws EzException {
		setup(ctx, appId, keysize);
	}

	/**
	 * A keysize of 0 keeps the key pair there is, or makes one of 2048 bits.
	 */
	private static synchronized void setup(Context ctx, String appId, int keysize) throws EzException {
		if (ctx == null) {
			throw new EzException("init: no context");
		}
		context = ctx;
		try {
			if (keysize != 0 && keysize != 2048 && keysize != 3072 && keysize != 4096) {
				throw new EzException("Invalid keysize " + keysize + ", must be 2048, 3072 or 4096.");
			}
			EzAccountStore.getInstance(ctx);
			SharedPreferences prefs = preferences();
			SharedPreferences.Editor editor = prefs.edit();
			if (appId != null) {
				editor.putString("appId", appId);
			}
			String publicKey = prefs.getString("publicKey", null);
			if (publicKey == null || (keysize != 0 && ((RSAPublicKey) KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(decode(publicKey)))).getModulus().bitLength() != keysize)) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(keysize != 0 ? keysize : 2048);
				KeyPair keyPair = generator.generateKeyPair();
				editor.putString("publicKey", encode(keyPair.getPublic().getEncoded()));
				editor.putString("privateKey", encode(keyPair.getPrivate().getEncoded()));
			}
			editor.commit();
			log("init: EzTokenSDK " + VERSION + " initialized");
		} catch (Exception e) {
			throw fail("init", e);
		}
	}

	public static synchronized String generatePushID() throws EzException {
		ready();
		SharedPreferences prefs = preferences();
		String pushID = prefs.getString("pushID", null);
		if (pushID == null) {
			pushID = UUID.randomUUID().toString();
			prefs.edit().putString("pushID", pushID).commit();
			log("generatePushID: push ID made");
		}
		return pushID;
	}

	// ////////////////////////////// Activation

	public static String processActivationString(String activation, String alias,
			InputStream cer) throws EzException {
		return activate(activation, alias, cer, "processActivationString");
	}

	public static String processActivationScan(String scan, String alias,
			InputStream cer) throws EzException {
		String activation;
		try {
			activation = new String(decode(scan.trim()), "UTF-8");
		} catch (Exception e) {
			throw fail("processActivationScan", e);
		}
		return activate(activation, alias, cer, "processActivationScan");
	}

	private static synchronized String activate(String activation, String alias,
			InputStream cer, String op) throws EzException {
		try {
			ready();
			JSONObject json = new JSONObject(activation);
			String tsn = json.getString("tsn");
			String activationCode = json.getString("activationCode");
			String uid = json.getString("uid");
			String gid = json.getString("gid");
			String suite = new OtpConfig(activationCode).decode();
			String rnd = UUID.randomUUID().toString().replace("-", "");
			Device device = new OtpDeviceFactory(suite, 10).createDevice(tsn,
					activationCode, rnd, OtpConfig.parsePin(suite));

			EzAccount account = new EzAccount(tsn);
			account.setUID(uid);
			account.setServiceGID(gid);
			account.setServiceName(json.optString("serviceName"));
			account.setSuiteString(suite);
			account.setAccountTokenDevice(device.serialize(NO_PIN));

			EzAccountStore store = EzAccountStore.getInstance(context);
			store.deleteAccount(uid);
			if (store.addAccount(encode(toBytes(account)), tsn, uid, gid) == null) {
				throw new EzException("Unable to store the token " + tsn);
			}
			preferences().edit().putString("alias." + alias, tsn).commit();
			log(op + ": token " + tsn + " activated");

			JSONObject data = new JSONObject();
			data.put("tsn", tsn);
			data.put("uid", uid);
			data.put("rnd", rnd);
			data.put("registrationCode", device.getSerialNumber());
			data.put("publicKey", preferences().getString("publicKey", ""));
			return payload(data, cer);
		} catch (Exception e) {
			throw fail(op, e);
		}
	}

	public static String getActivationTSN(String alias) throws EzException {
		ready();
		String tsn = preferences().getString("alias." + alias, null);
		if (tsn == null) {
			throw fail("getActivationTSN", new EzException("No activation for alias " + alias));
		}
		return tsn;
	}

	public static HashMap<String, String> getActivationDetails(String alias) throws EzException {
		EzAccount account = getEzTokenAccount(getActivationTSN(alias));
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("tsn", account.getAccountSerialNumber());
		details.put("uid", account.getUID());
		details.put("gid", account.getServiceGID());
		details.put("serviceName", account.getServiceName());
		details.put("suite", account.getSuiteString());
		details.put("eventBased", String.valueOf(account.isEventBased()));
		return details;
	}

	// ////////////////////////////// Accounts

	public static synchronized EzAccount getEzTokenAccount(String serialNumber) throws EzException {
		try {
			ready();
			EzAccountStore store = EzAccountStore.getInstance(context);
			ArrayList<String> uids = store.getAllUids();
			EzAccount found = null;
			if (uids != null) {
				// oldest first, so the latest activation of the serial number wins
				for (String uid : uids) {
					String row = store.loadDevice(uid);
					if (row != null) {
						EzAccount account = fromBytes(decode(row));
						if (account.getAccountSerialNumber().equals(serialNumber)) {
							found = account;
						}
					}
				}
			}
			if (found == null) {
				throw new EzException("No EzAccount with serial number " + serialNumber);
			}
			return found;
		} catch (Exception e) {
			throw fail("getEzTokenAccount", e);
		}
	}

	public static String getEzTokenAccount(String serialNumber, String password) throws EzException {
		return encrypt(getEzTokenAccount(serialNumber), password, "getEzTokenAccount");
	}

	/**
	 * Returns null when the password does not open the string.
	 */
	public static EzAccount loadEncryptedEzTokenAccount(String encrypted, String password) {
		try {
			byte[] bytes = decode(encrypted);
			TripleDesCipher cipher = cipher(password, Arrays.copyOf(bytes, 8));
			if (!cipher.process(bytes, 8, bytes.length - 8)) {
				throw new EzException("wrong password");
			}
			return fromBytes(cipher.getOutput());
		} catch (Exception e) {
			fail("loadEncryptedEzTokenAccount", e);
			return null;
		}
	}

	private static String encrypt(EzAccount account, String password, String op) throws EzException {
		try {
			byte[] salt = new byte[8];
			new SecureRandom().nextBytes(salt);
			byte[] plain = toBytes(account);
			TripleDesCipher cipher = cipher(password, salt);
			if (!cipher.update(plain, 0, plain.length)) {
				throw new EzException("Unable to encrypt the EzAccount");
			}
			byte[] encrypted = cipher.getOutput();
			byte[] out = Arrays.copyOf(salt, salt.length + encrypted.length);
			System.arraycopy(encrypted, 0, out, salt.length, encrypted.length);
			return encode(out);
		} catch (Exception e) {
			throw fail(op, e);
		}
	}

	/**
	 * 3DES-CBC keyed by PBKDF2 of the password, the first key bytes serving as IV as in the engine.
	 */
	private static TripleDesCipher cipher(String password, byte[] salt) throws Exception {
		byte[] key = Arrays.copyOf(new Pbkdf2(password.getBytes("UTF-8"), salt, 1000).deriveKey(24), 24);
		TripleDesCipher cipher = new TripleDesCipher();
		if (!cipher.init("1.2.840.113549.3.7", new IvParams(new KeyParams(key), Arrays.copyOf(key, 8)))) {
			throw new EzException("Unable to set up 3DES");
		}
		return cipher;
	}

	// ////////////////////////////// PIN

	public static EzAccount setEzAccountPIN(EzAccount account, String pin) throws EzException {
		return savePIN(account, NO_PIN, pin, "setEzAccountPIN");
	}

	public static String setEzAccountPIN(EzAccount account, String pin, String password) throws EzException {
		return encrypt(savePIN(account, NO_PIN, pin, "setEzAccountPIN"), password, "setEzAccountPIN");
	}

	public static EzAccount changeEzAccountPIN(EzAccount account, String oldPin, String newPin) throws EzException {
		return savePIN(account, oldPin, newPin, "changeEzAccountPIN");
	}

	public static String changeEzAccountPIN(EzAccount account, String oldPin, String newPin,
			String password) throws EzException {
		return encrypt(savePIN(account, oldPin, newPin, "changeEzAccountPIN"), password, "changeEzAccountPIN");
	}

	private static synchronized EzAccount savePIN(EzAccount account, String oldPin, String newPin,
			String op) throws EzException {
		try {
			ready();
			Device device = open(account, oldPin);
			device.clearSessionKey();
			save(account, device, newPin);
			log(op + ": PIN saved for " + account.getAccountSerialNumber());
			return account;
		} catch (Exception e) {
			throw fail(op, e);
		}
	}

	// ////////////////////////////// OTP

	public static String getOTP(EzAccount account) throws EzException {
		return generate(account, NO_PIN, null, "getOTP");
	}

	public static String getOTP(EzAccount account, String pin) throws EzException {
		return generate(account, pin, null, "getOTP");
	}

	public static String getSignatureOTP(EzAccount account, String[] sigParams) throws EzException {
		return generate(account, NO_PIN, sigParams, "getSignatureOTP");
	}

	public static String getSignatureOTP(EzAccount account, String pin, String[] sigParams) throws EzException {
		return generate(account, pin, sigParams, "getSignatureOTP");
	}

	/**
	 * Opens the device with the PIN, gives its next OTP (a signature OTP over the challenge when
	 * there is one) and saves the changed device back to the account and the store.
	 */
	private static synchronized String generate(EzAccount account, String pin, String[] challenge,
			String op) throws EzException {
		try {
			ready();
			Device device = open(account, pin);
			String otp = (challenge == null) ? device.nextOtp() : device.nextChallengeOtp(challenge);
			save(account, device, pin);
			log(op + ": OTP made for " + account.getAccountSerialNumber());
			return otp;
		} catch (Exception e) {
			throw fail(op, e);
		}
	}

	private static Device open(EzAccount account, String pin) throws Exception {
		Device device = new Device();
		int status = device.deserialize(account.getAccountTokenDevice(), pin, account.getSuiteString());
		if (status == 1) {
			throw new EzException("Wrong PIN for " + account.getAccountSerialNumber());
		} else if (status != 0) {
			throw new EzException("Unable to open the token " + account.getAccountSerialNumber());
		}
		return device;
	}

	private static void save(EzAccount account, Device device, String pin) throws Exception {
		account.setAccountTokenDevice(device.serialize(pin));
		if (!EzAccountStore.getInstance(context).updateDevice(account.getUID(), encode(toBytes(account)))) {
			throw new EzException("Unable to save the token " + account.getAccountSerialNumber());
		}
	}

	// ////////////////////////////// Transaction strings

	public static String getTransactionPullUid(String tranPullStr) throws EzException {
		return field(tranPullStr, false, "uid");
	}

	public static String getTransactionPullGid(String tranPullStr) throws EzException {
		return field(tranPullStr, false, "gid");
	}

	public static String getTransactionPullRef(String tranPullStr) throws EzException {
		return field(tranPullStr, false, "ref");
	}

	public static String getOfflineTransactionUid(String offlineTransactionStr) throws EzException {
		return field(offlineTransactionStr, true, "uid");
	}

	public static String getOfflineTransactionGid(String offlineTransactionStr) throws EzException {
		return field(offlineTransactionStr, true, "gid");
	}

	public static String getOfflineTransactionRef(String offlineTransactionStr) throws EzException {
		return field(offlineTransactionStr, true, "ref");
	}

	public static LinkedHashMap<String, String> getTransactionValues(String tranPullStr) throws EzException {
		try {
			return map(object(transaction(tranPullStr, false).get("txValues")));
		} catch (Exception e) {
			throw fail("getTransactionValues", e);
		}
	}

	/**
	 * The offline string is Base64 however it came, so the flag changes nothing.
	 */
	public static LinkedHashMap<String, String> getOfflineTransactionValues(String offlineTransactionStr,
			boolean isFromQRCodeScan) throws EzException {
		try {
			return map(object(transaction(offlineTransactionStr, true).get("txValues")));
		} catch (Exception e) {
			throw fail("getOfflineTransactionValues", e);
		}
	}

	public static ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> getTransactionDetails(
			String tranPullStr, boolean isCustomJSON) throws EzException {
		try {
			return details(object(transaction(tranPullStr, false).get("txValues")), isCustomJSON);
		} catch (Exception e) {
			throw fail("getTransactionDetails", e);
		}
	}

	public static ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> getOfflineTransactionDetails(
			String offlineTransactionStr, boolean isFromQRCodeScan) throws EzException {
		try {
			JSONObject txValues = object(transaction(offlineTransactionStr, true).get("txValues"));
			return details(txValues, txValues.has("sigValues"));
		} catch (Exception e) {
			throw fail("getOfflineTransactionDetails", e);
		}
	}

	private static String field(String str, boolean offline, String name) throws EzException {
		try {
			return transaction(str, offline).getString(name);
		} catch (Exception e) {
			throw fail("get transaction " + name, e);
		}
	}

	private static JSONObject transaction(String str, boolean offline) throws Exception {
		return new JSONObject(offline ? new String(decode(str.trim()), "UTF-8") : str);
	}

	/**
	 * Values come as objects or as the text of objects.
	 */
	private static JSONObject object(Object value) throws JSONException {
		return (value instanceof JSONObject) ? (JSONObject) value : new JSONObject(value.toString());
	}

	private static LinkedHashMap<String, String> map(JSONObject object) throws JSONException {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, object.getString(key));
		}
		return map;
	}

	/**
	 * Custom form: sigValues[i] to displayValues[i]; flat form: one pair, both sides the flat
	 * values.
	 */
	private static ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details(
			JSONObject txValues, boolean custom) throws Exception {
		ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details = new ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>>();
		if (!custom) {
			LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>> pair = new LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>();
			pair.put(map(txValues), map(txValues));
			details.add(pair);
			return details;
		}
		JSONArray sigValues = txValues.getJSONArray("sigValues");
		JSONArray displayValues = txValues.getJSONArray("displayValues");
		if (sigValues.length() != displayValues.length()) {
			throw new EzException("sigValues and displayValues differ in length");
		}
		for (int i = 0; i < sigValues.length(); i++) {
			LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>> pair = new LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>();
			pair.put(map(object(sigValues.get(i))), map(object(displayValues.get(i))));
			details.add(pair);
		}
		return details;
	}

	private static Collection<String> sigValues(
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> details) {
		ArrayList<String> values = new ArrayList<String>();
		for (LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>> pair : details) {
			for (LinkedHashMap<String, String> sig : pair.keySet()) {
				values.addAll(sig.values());
			}
		}
		return values;
	}

	// ////////////////////////////// Transaction pull

	public static String pullTransactionDetails(EzAccount account, String tranPullStr,
			InputStream cer) throws EzException {
		return pull(account, NO_PIN, tranPullStr, cer);
	}

	public static String pullTransactionDetails(EzAccount account, String pin, String tranPullStr,
			InputStream cer) throws EzException {
		return pull(account, pin, tranPullStr, cer);
	}

	private static String pull(EzAccount account, String pin, String tranPullStr, InputStream cer)
			throws EzException {
		try {
			JSONObject tx = transaction(tranPullStr, false);
			JSONObject data = new JSONObject();
			data.put("tsn", account.getAccountSerialNumber());
			data.put("uid", tx.getString("uid"));
			data.put("gid", tx.getString("gid"));
			data.put("ref", tx.getString("ref"));
			data.put("otp", generate(account, pin, null, "pullTransactionDetails"));
			return payload(data, cer);
		} catch (Exception e) {
			throw fail("pullTransactionDetails", e);
		}
	}

	// ////////////////////////////// Online signing

	public static String signTransaction(EzAccount account, String uid,
			LinkedHashMap<String, String> txValues, int status, InputStream cer) throws EzException {
		return signOnline(account, uid, null, txValues.values(), status, null, cer);
	}

	public static String signTransaction(EzAccount account, String uid,
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> txValues,
			int status, InputStream cer) throws EzException {
		return signOnline(account, uid, null, sigValues(txValues), status, null, cer);
	}

	public static String signTransaction(EzAccount account, String uid, String ref,
			LinkedHashMap<String, String> txValues, int status, InputStream cer) throws EzException {
		return signOnline(account, uid, ref, txValues.values(), status, null, cer);
	}

	public static String signTransaction(EzAccount account, String uid, String ref,
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> txValues,
			int status, InputStream cer) throws EzException {
		return signOnline(account, uid, ref, sigValues(txValues), status, null, cer);
	}

	public static String signTransactionWithData(EzAccount account, String uid,
			LinkedHashMap<String, String> txValues, int status, String txData, InputStream cer)
			throws EzException {
		return signOnline(account, uid, null, txValues.values(), status, txData, cer);
	}

	public static String signTransactionWithData(EzAccount account, String uid,
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> txValues,
			int status, String txData, InputStream cer) throws EzException {
		return signOnline(account, uid, null, sigValues(txValues), status, txData, cer);
	}

	public static String signTransactionWithData(EzAccount account, String uid, String ref,
			LinkedHashMap<String, String> txValues, int status, String txData, InputStream cer)
			throws EzException {
		return signOnline(account, uid, ref, txValues.values(), status, txData, cer);
	}

	public static String signTransactionWithData(EzAccount account, String uid, String ref,
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> txValues,
			int status, String txData, InputStream cer) throws EzException {
		return signOnline(account, uid, ref, sigValues(txValues), status, txData, cer);
	}

	private static String signOnline(EzAccount account, String uid, String ref,
			Collection<String> values, int status, String txData, InputStream cer) throws EzException {
		try {
			JSONObject data = new JSONObject();
			data.put("tsn", account.getAccountSerialNumber());
			data.put("uid", uid);
			data.put("ref", ref);
			data.put("status", status);
			data.put("data", txData);
			data.put("otp", generate(account, NO_PIN, challenge(uid, ref, values, txData), "signTransaction"));
			return payload(data, cer);
		} catch (Exception e) {
			throw fail("signTransaction", e);
		}
	}

	// ////////////////////////////// Offline signing

	public static String signOfflineTransaction(EzAccount account,
			LinkedHashMap<String, String> txValues) throws EzException {
		return signOffline(account, null, null, txValues.values());
	}

	public static String signOfflineTransaction(EzAccount account,
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> txValues)
			throws EzException {
		return signOffline(account, null, null, sigValues(txValues));
	}

	public static String signOfflineTransaction(EzAccount account, String uid,
			LinkedHashMap<String, String> txValues) throws EzException {
		return signOffline(account, uid, null, txValues.values());
	}

	public static String signOfflineTransaction(EzAccount account, String uid,
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> txValues)
			throws EzException {
		return signOffline(account, uid, null, sigValues(txValues));
	}

	public static String signOfflineTransactionWithData(EzAccount account, String ref,
			LinkedHashMap<String, String> txValues) throws EzException {
		return signOffline(account, null, ref, txValues.values());
	}

	public static String signOfflineTransactionWithData(EzAccount account, String ref,
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> txValues)
			throws EzException {
		return signOffline(account, null, ref, sigValues(txValues));
	}

	public static String signOfflineTransactionWithData(EzAccount account, String uid, String ref,
			LinkedHashMap<String, String> txValues) throws EzException {
		return signOffline(account, uid, ref, txValues.values());
	}

	public static String signOfflineTransactionWithData(EzAccount account, String uid, String ref,
			ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> txValues)
			throws EzException {
		return signOffline(account, uid, ref, sigValues(txValues));
	}

	private static String signOffline(EzAccount account, String uid, String ref,
			Collection<String> values) throws EzException {
		return generate(account, NO_PIN, challenge(uid, ref, values, null), "signOfflineTransaction");
	}

	/**
	 * [uid][ref] + the signature values in order [+ data].
	 */
	private static String[] challenge(String uid, String ref, Collection<String> values, String data) {
		ArrayList<String> challenge = new ArrayList<String>();
		if (uid != null) {
			challenge.add(uid);
		}
		if (ref != null) {
			challenge.add(ref);
		}
		challenge.addAll(values);
		if (data != null) {
			challenge.add(data);
		}
		return challenge.toArray(new String[challenge.size()]);
	}

	// ////////////////////////////// Server payloads

	/**
	 * {"data":{…},"signature":…} signed with the device key, then RSA-encrypted block by block
	 * with the public key of the certificate.
	 */
	private static String payload(JSONObject data, InputStream cer) throws Exception {
		data.put("appId", preferences().getString("appId", ""));
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(decode(preferences().getString("privateKey", "")))));
		signer.update(data.toString().getBytes("UTF-8"));
		JSONObject payload = new JSONObject();
		payload.put("data", data);
		payload.put("signature", encode(signer.sign()));

		PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(cer).getPublicKey();
		int block = (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8 - 11;
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] plain = payload.toString().getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < plain.length; i += block) {
			out.write(cipher.doFinal(plain, i, Math.min(block, plain.length - i)));
		}
		return encode(out.toByteArray());
	}

	// ////////////////////////////// Fingerprint

	public static boolean isFingerprintSupported(Context ctx) throws EzException {
		return fingerprint(ctx).isHardwareDetected();
	}

	public static boolean isFingerprintRegistered(Context ctx) throws EzException {
		return fingerprint(ctx).hasEnrolledFingerprints();
	}

	public static void doFingerprintAuth(Dialog dialog, int rootId, int negativeButtonId,
			AbsFingerprint callback) throws EzException {
		try {
			final EzFingerprintManager manager = fingerprint(dialog.getContext());
			dialog.findViewById(negativeButtonId).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					manager.cancelAuthentication();
				}
			});
			fingerprintManager = manager;
			manager.authenticateWithDialog(callback, dialog,
					dialog.getContext().getResources().getDisplayMetrics());
		} catch (Exception e) {
			throw fail("doFingerprintAuth", e);
		}
	}

	public static void stopFingerprintAuthentication() throws EzException {
		if (fingerprintManager == null) {
			throw fail("stopFingerprintAuthentication", new EzException("No fingerprint authentication started"));
		}
		fingerprintManager.cancelAuthentication();
	}

	private static EzFingerprintManager fingerprint(Context ctx) throws EzException {
		try {
			return EzFingerprintManager.getInstance(ctx);
		} catch (Exception e) {
			throw fail("fingerprint", e);
		}
	}

	// ////////////////////////////// Helpers

	private static void ready() throws EzException {
		if (context == null) {
			throw new EzException("EzTokenSDK is not initialized");
		}
	}

	private static SharedPreferences preferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static byte[] toBytes(EzAccount account) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(account);
		oos.close();
		return out.toByteArray();
	}

	private static EzAccount fromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
		return (EzAccount) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
	}

	private static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	private static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	private static void log(String message) {
		if (context != null) {
			EzLogger.getInstance(context).log(message);
		}
	}

	/**
	 * Logs the failure and gives it back as an EzException.
	 */
	private static EzException fail(String op, Exception e) {
		EzException ez = (e instanceof EzException) ? (EzException) e : new EzException(op + ": " + e);
		log(op + " failed: " + ez.getMessage());
		return ez;
	}
}
