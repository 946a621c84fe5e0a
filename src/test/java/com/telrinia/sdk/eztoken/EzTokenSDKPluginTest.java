/*
 * Drives the token SDK's plugin end to end inside a Robolectric activity. Each action goes in as a
 * JSON array through appView.exec under a fresh callback id, and the test polls appView.getResult
 * for a string starting with "OK " or "ERROR ". server() plays the remote side: it decrypts
 * payloads with a bundled private key and checks their signature against the device public key
 * taken from the activation payload, so an activation must come before other payloads in the same
 * test. start() runs init with app1 and key size 2048 before every test. The tests cover
 * activation, account export with and without a password, PINs, OTPs, transaction parsing, online
 * and offline signing, logging and fingerprint authentication.
 */
package com.telrinia.sdk.eztoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.TalriLix.R;
import com.TalriLix.TalriLix;
import com.telrinia.sdk.eztoken.logs.EzLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * EzTokenSDK through EzTokenSDKPlugin, called as the page calls it over the Cordova bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class EzTokenSDKPluginTest {

	private static final String EVENT = "12345670107"; // HOTP, 6 digits, PIN-0, PBKD-0, UPC-A check digit
	private static final String TIME = "12345670505"; // TOTP, 6 digits
	private static final String TSN1 = "200000000011";
	private static final String TSN2 = "200000000028";
	/**
	 * FLAT holds txValues as a plain object. CUSTOM splits txValues into sigValues and
	 * displayValues, and its second sigValues entry is a JSON string, not an object.
	 */
	private static final String FLAT = "{\"uid\":\"U1\",\"gid\":\"G1\",\"ref\":\"R1\","
			+ "\"txValues\":{\"to\":\"ACC9\",\"amount\":\"100\"}}";
	private static final String CUSTOM = "{\"uid\":\"U1\",\"gid\":\"G1\",\"ref\":\"R1\",\"txValues\":"
			+ "{\"sigValues\":[{\"to\":\"ACC9\"},\"{\\\"amount\\\":\\\"100\\\"}\"],"
			+ "\"displayValues\":[{\"To\":\"Account 9\"},{\"Amount\":\"100.00\"}]}}";

	private TalriLix activity;
	/**
	 * Drives the callback ids cb1, cb2 and so on; JUnit makes a new instance for each test, so the
	 * count restarts per test.
	 */
	private int calls;
	/**
	 * Set by server from the first payload that has a publicKey and reused to verify every later
	 * payload, so server needs an earlier activation in the same test.
	 */
	private String deviceKey;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(TalriLix.class).setup().get();
		// Idling the main looper lets the activity's setup work finish before init is sent.
		shadowOf(Looper.getMainLooper()).idle();
		ok("init", "app1", "2048");
	}

	private static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes());
	}

	private String send(String action, Object... args) {
		String id = "cb" + (++calls);
		activity.appView.exec("EzTokenSDKPlugin", action, id, new JSONArray(Arrays.asList(args)).toString());
		return id;
	}

	/** Waits for the answer as the page would; actions may run on the thread pool. */
	private String run(String action, Object... args) {
		String id = send(action, args);
		// Sixty-second deadline. Each pass idles the main looper so results posted back to it are
		// delivered, and yields so pool threads can run. If the time runs out, the result is null
		// and ok or error throw when they test its prefix.
		long end = System.currentTimeMillis() + 60000;
		while (activity.appView.getResult(id) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		return activity.appView.getResult(id);
	}

	private String ok(String action, Object... args) {
		String result = run(action, args);
		assertTrue(action + ": " + result, result.startsWith("OK "));
		// Three characters is the length of "OK ", and error below drops the six of "ERROR ".
		return result.substring(3);
	}

	private String error(String action, Object... args) {
		String result = run(action, args);
		assertTrue(action + ": " + result, result.startsWith("ERROR "));
		return result.substring(6);
	}

	private static String field(String json, String name) throws Exception {
		return new JSONObject(json).getString(name);
	}

	/** The server's side: decrypts with the certificate's private key, checks the signature. */
	private JSONObject server(String payload) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				getClass().getResourceAsStream("/ezm-test.pk8").readAllBytes())));
		byte[] in = Base64.getDecoder().decode(payload);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each 256-byte block is decrypted on its own, the block size of a 2048-bit RSA key with
		// PKCS#1 padding. A payload whose length is not a multiple of 256 would make the last
		// doFinal read past the array.
		for (int i = 0; i < in.length; i += 256) {
			out.write(cipher.doFinal(in, i, 256));
		}
		JSONObject json = new JSONObject(out.toString("UTF-8"));
		JSONObject data = json.getJSONObject("data");
		// Only the activation payload carries publicKey; later payloads are checked against the
		// key kept from it.
		if (data.has("publicKey")) {
			deviceKey = data.getString("publicKey");
		}
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getDecoder().decode(deviceKey))));
		// The signature is checked over the data object as JSONObject.toString writes it again, so
		// it verifies only when that text matches the bytes the device signed.
		verifier.update(data.toString().getBytes("UTF-8"));
		assertTrue(verifier.verify(Base64.getDecoder().decode(json.getString("signature"))));
		// The appId must be the one init received in start().
		assertEquals("app1", data.getString("appId"));
		return data;
	}

	private static String activation(String tsn, String code, String uid) {
		// The values are joined in without escaping, so callers pass no quotes or backslashes.
		return "{\"tsn\":\"" + tsn + "\",\"activationCode\":\"" + code + "\",\"uid\":\"" + uid
				+ "\",\"gid\":\"G1\",\"serviceName\":\"Bank\"}";
	}

	/** Activates an event token and returns its account as the page keeps it. */
	private String activate(String tsn) throws Exception {
		// The alias is "a" followed by the serial. With no password, getEzTokenAccount returns
		// Base64 of a serialized EzAccount, as the account test decodes it.
		server(ok("processActivationString", activation(tsn, EVENT, "u" + tsn), "a" + tsn));
		return ok("getEzTokenAccount", tsn);
	}

	@Test
	public void initGetVersionAndPushID() {
		// A second init with no arguments still answers OK after the one in start().
		assertTrue(ok("init").contains("EzTokenSDK initialized"));
		assertTrue(error("init", "app1", "").contains("Invalid keysize"));
		// Both an empty key size and 1024 are refused with the same message.
		assertTrue(error("init", "app1", "1024").contains("Invalid keysize"));
		assertEquals("1.5.9.13", ok("getVersion"));
		String pushID = ok("generatePushID");
		// The push ID is stable: two calls return the same value.
		assertEquals(pushID, ok("generatePushID"));
	}

	@Test
	public void failuresAreLogged() throws Exception {
		File log = EzLogger.getInstance(activity).getLogFile();
		// The log is removed first so the text read back holds only these two failures.
		log.delete();
		error("getActivationTSN", "nobody");
		error("processActivationString", "{", "x");
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains("getActivationTSN failed") && text.contains("processActivationString failed"));
	}

	@Test
	public void activationStoresTheTokenAndAnswersTheServer() throws Exception {
		JSONObject event = server(ok("processActivationString", activation(TSN1, EVENT, "u" + TSN1), "alias1"));
		assertEquals(TSN1, event.getString("tsn"));
		assertEquals("u" + TSN1, event.getString("uid"));
		assertTrue(event.getString("rnd").length() > 0);
		// The registration code is ten hex characters followed by two digits.
		assertTrue(event.getString("registrationCode").matches("[0-9A-F]{10}[0-9]{2}"));
		// The scan form takes the same activation JSON, encoded as Base64.
		JSONObject time = server(ok("processActivationScan", b64(activation(TSN2, TIME, "u" + TSN2)), "alias2"));
		assertEquals(TSN2, time.getString("tsn"));
		assertNotEquals(event.getString("registrationCode"), time.getString("registrationCode"));

		assertEquals(TSN1, ok("getActivationTSN", "alias1"));
		JSONObject details = new JSONObject(field(ok("getActivationDetails", "alias2"), "activationDetails"));
		assertEquals(TSN2, details.getString("tsn"));
		assertEquals("u" + TSN2, details.getString("uid"));
		assertEquals("G1", details.getString("gid"));
		assertEquals("Bank", details.getString("serviceName"));
		// eventBased is a string, false for the TOTP token here and true for the HOTP one just
		// below.
		assertEquals("false", details.getString("eventBased"));
		assertTrue(details.getString("suite").startsWith("ALGO-TOTP"));
		assertEquals("true", new JSONObject(field(ok("getActivationDetails", "alias1"), "activationDetails"))
				.getString("eventBased"));

		error("getActivationTSN", "nobody");
		error("getActivationDetails", "nobody");
		error("processActivationString", "{not json", "alias3");
		error("processActivationScan", "@@", "alias3");
		// The last digit 7 becomes 8, so only the check digit makes this activation fail.
		String badCode = EVENT.substring(0, 10) + (EVENT.charAt(10) - '0' + 1) % 10;
		error("processActivationString", activation(TSN1, badCode, "u3"), "alias3");
	}

	@Test
	public void accountsWithAndWithoutPassword() throws Exception {
		String plain = activate(TSN1);
		// The plain account is Java serialization wrapped in Base64.
		EzAccount account = (EzAccount) new ObjectInputStream(
				new ByteArrayInputStream(Base64.getDecoder().decode(plain))).readObject();
		assertEquals(TSN1, account.getAccountSerialNumber());
		assertEquals("u" + TSN1, account.getUID());

		String locked = ok("getEzTokenAccount", TSN1, "secret");
		assertNotEquals(plain, locked);
		assertEquals(TSN1, EzTokenSDK.loadEncryptedEzTokenAccount(locked, "secret").getAccountSerialNumber());
		// A wrong password gives null here, while the plugin's getOTP answers with a fixed error
		// message.
		assertNull(EzTokenSDK.loadEncryptedEzTokenAccount(locked, "wrong"));
		assertEquals("Error retrieving EzAccount object", error("getOTP", locked, "wrong"));
		// TSN2 was never activated in this test, so there is no account to return.
		error("getEzTokenAccount", TSN2);
	}

	@Test
	public void otpsAdvanceAndPinsGuardTheToken() throws Exception {
		String first = ok("getOTP", activate(TSN1));
		// Each answer carries the updated EzAccount, and it must be passed to the next call for
		// the OTP to advance.
		String second = ok("getOTP", field(first, "EzAccount"));
		assertTrue(field(first, "otp").matches("[0-9]{6}"));
		assertNotEquals(field(first, "otp"), field(second, "otp"));

		// setupPIN returns a new account. After that, plain getOTP is refused, and changePIN needs
		// the current PIN.
		String pinned = ok("setupPIN", field(second, "EzAccount"), "1234");
		ok("getOTPWithPIN", pinned, "1234");
		error("getOTPWithPIN", pinned, "9999");
		error("getOTP", pinned);
		error("changePIN", pinned, "9999", "5678");
		String changed = ok("changePIN", pinned, "1234", "5678");
		ok("getOTPWithPIN", changed, "5678");
		error("getOTPWithPIN", changed, "1234");

		// the password forms take and give the account encrypted
		activate(TSN2);
		String locked = ok("getEzTokenAccount", TSN2, "pw");
		String otp = ok("getOTP", locked, "pw");
		// Each password call returns the account still encrypted under the same password, so it
		// feeds straight into the next call.
		assertNotEquals(field(otp, "otp"), field(ok("getOTP", field(otp, "EzAccount"), "pw"), "otp"));
		String lockedPin = ok("setupPIN", locked, "1234", "pw");
		ok("getOTPWithPIN", field(ok("getOTPWithPIN", lockedPin, "1234", "pw"), "EzAccount"), "1234", "pw");
		error("getOTPWithPIN", lockedPin, "9999", "pw");
		error("changePIN", lockedPin, "9999", "5678", "pw");
		ok("getOTPWithPIN", ok("changePIN", lockedPin, "1234", "5678", "pw"), "5678", "pw");
	}

	@Test
	public void uidsMatchOnlyThemselves() throws Exception {
		// The uids user_1 and user01 differ in one place, underscore against zero. The final check
		// proves that saving and re-activating user_1 leaves user01's details alone.
		server(ok("processActivationString", activation(TSN2, EVENT, "user_1"), "a2"));
		server(ok("processActivationString", activation(TSN1, EVENT, "user01"), "a1"));
		ok("getOTP", ok("getEzTokenAccount", TSN2)); // saves user_1's row alone
		server(ok("processActivationString", activation(TSN2, EVENT, "user_1"), "a2")); // replaces it alone
		assertEquals("user01", field(new JSONObject(ok("getActivationDetails", "a1")).getString("activationDetails"), "uid"));
	}

	@Test
	public void signatureOtps() throws Exception {
		// sigdata holds the values covered by the OTP; the empty array at the end is refused with
		// a fixed message.
		String sig = "{\"sigdata\":[\"100\",\"ACC9\"]}";
		String result = ok("getSignatureOTP", activate(TSN1), sig);
		assertTrue(field(result, "otp").matches("[0-9]{6}"));
		String pinned = ok("setupPIN", field(result, "EzAccount"), "1234");
		assertTrue(field(ok("getSignatureOTPWithPIN", pinned, "1234", sig), "otp").matches("[0-9]{6}"));
		error("getSignatureOTPWithPIN", pinned, "9999", sig);
		assertEquals("Invalid signature parameter count.", error("getSignatureOTP", pinned, "{\"sigdata\":[]}"));
	}

	@Test
	public void transactionStrings() throws Exception {
		assertEquals("U1", ok("getTransactionPullUid", FLAT));
		assertEquals("G1", ok("getTransactionPullGid", FLAT));
		assertEquals("R1", ok("getTransactionPullRef", FLAT));
		assertEquals("{\"to\":\"ACC9\",\"amount\":\"100\"}", field(ok("getTransactionValues", FLAT), "txValues"));
		// With the flag false, the flat txValues object becomes a one-element sigValues array
		// holding its JSON text, and displayValues is set equal to it.
		JSONObject flat = new JSONObject(ok("getTransactionDetails", FLAT, "false")).getJSONObject("txValues");
		assertEquals("[\"{\\\"to\\\":\\\"ACC9\\\",\\\"amount\\\":\\\"100\\\"}\"]", flat.getJSONArray("sigValues").toString());
		assertEquals(flat.getJSONArray("sigValues").toString(), flat.getJSONArray("displayValues").toString());
		// With the flag true, sigValues and displayValues are taken as given, and the string entry
		// stays a string.
		JSONObject custom = new JSONObject(ok("getTransactionDetails", CUSTOM, "true")).getJSONObject("txValues");
		assertEquals("{\"amount\":\"100\"}", custom.getJSONArray("sigValues").getString(1));
		assertEquals("{\"To\":\"Account 9\"}", custom.getJSONArray("displayValues").getString(0));
		// The flag must be the text true or false; maybe is refused.
		assertEquals("Invalid isCustomTransactionJSON parameter.", error("getTransactionDetails", FLAT, "maybe"));
		error("getTransactionPullUid", "nothing");

		// The offline forms read the same JSON Base64-encoded; "!!" at the end is not valid Base64
		// and fails.
		String offline = b64(FLAT);
		assertEquals("U1", ok("getOfflineTransactionUid", offline));
		assertEquals("G1", ok("getOfflineTransactionGid", offline, "false"));
		assertEquals("R1", ok("getOfflineTransactionRef", offline));
		assertEquals("{\"to\":\"ACC9\",\"amount\":\"100\"}",
				new JSONObject(ok("getOfflineTransactionValues", offline, "true")).getJSONObject("txValues").toString());
		JSONObject offlineCustom = new JSONObject(ok("getOfflineTransactionDetails", b64(CUSTOM), "false"))
				.getJSONObject("txValues");
		assertEquals("{\"Amount\":\"100.00\"}", offlineCustom.getJSONArray("displayValues").getString(1));
		error("getOfflineTransactionDetails", offline, "maybe");
		error("getOfflineTransactionUid", "!!");
	}

	@Test
	public void pullRequestsCarryTheTransactionAndAnOtp() throws Exception {
		// The pull answer carries a payload for the server and the updated EzAccount.
		String result = ok("pullTransactionDetails", activate(TSN1), FLAT);
		JSONObject data = server(field(result, "payload"));
		assertEquals(TSN1, data.getString("tsn"));
		assertEquals("U1", data.getString("uid"));
		assertEquals("G1", data.getString("gid"));
		assertEquals("R1", data.getString("ref"));
		assertTrue(data.getString("otp").matches("[0-9]{6}"));

		String pinned = ok("setupPIN", field(result, "EzAccount"), "1234");
		data = server(field(ok("pullTransactionDetailsWithPIN", pinned, "1234", FLAT), "payload"));
		assertEquals("R1", data.getString("ref"));
		error("pullTransactionDetailsWithPIN", pinned, "9999", FLAT);
	}

	private JSONObject signed(String action, Object... args) throws Exception {
		return server(field(ok(action, args), "payload"));
	}

	@Test
	public void onlineSigning() throws Exception {
		String account = activate(TSN1);
		String values = "{\"to\":\"ACC9\",\"amount\":\"100\"}";
		// The arguments are account, uid, status and values; the status comes back in the payload
		// as the number 1.
		JSONObject a = signed("signTransaction", account, "U1", "1", values);
		assertEquals("U1", a.getString("uid"));
		assertEquals(1, a.getInt("status"));
		// The same values give the same OTP, and a different amount gives a different one.
		assertEquals(a.getString("otp"), signed("signTransaction", account, "U1", "1", values).getString("otp"));
		assertNotEquals(a.getString("otp"), signed("signTransaction", account, "U1", "1", "{\"amount\":\"200\"}").getString("otp"));

		JSONObject b = signed("signTransactionWithPIN", account, "U1", "R1", "2", values);
		assertEquals("R1", b.getString("ref"));
		assertEquals(2, b.getInt("status"));
		assertNotEquals(a.getString("otp"), b.getString("otp"));
		JSONObject c = signed("signTransactionWithData", account, "U1", "3", "DATA", values);
		assertEquals("DATA", c.getString("data"));
		JSONObject d = signed("signTransactionWithDataWithPIN", account, "U1", "R1", "4", "DATA", values);
		assertEquals(4, d.getInt("status"));
		// Adding a ref, data, or both makes four distinct OTPs over the same values.
		assertEquals(4, new HashSet<String>(Arrays.asList(a.getString("otp"), b.getString("otp"),
				c.getString("otp"), d.getString("otp"))).size());

		// the details the page got from getTransactionDetails sign as the same values
		JSONObject e = signed("signTransactionDetails", account, "U1", "R1", "5", "",
				ok("getTransactionDetails", CUSTOM, "true"));
		assertEquals(5, e.getInt("status"));
		// e differs from b in status (5 against 2) and in the form of the values, yet the OTPs
		// match. So the status is not part of the OTP, and CUSTOM's sigValues sign like the flat
		// values string.
		assertEquals(b.getString("otp"), e.getString("otp"));
		// A non-numeric status is refused, as is a truncated txValues below.
		assertTrue(error("signTransaction", account, "U1", "x", values).startsWith("Error invalid txStatus parameter"));
		assertTrue(error("signTransactionDetails", account, "U1", "R1", "5", "", "{\"txValues\":[")
				.startsWith("Failed to sign transactionDetails"));
	}

	@Test
	public void offlineSigning() throws Exception {
		String account = activate(TSN1);
		String values = "{\"to\":\"ACC9\",\"amount\":\"100\"}";
		String plain = field(ok("signOfflineTransaction", account, values), "otp");
		// Offline OTPs repeat for the same values and change when the account number changes.
		assertEquals(plain, field(ok("signOfflineTransaction", account, values), "otp"));
		assertNotEquals(plain, field(ok("signOfflineTransaction", account, "{\"to\":\"ACC8\",\"amount\":\"100\"}"), "otp"));
		// These forms add U1, R1, or both; the four results are all different.
		String uid = field(ok("signOfflineTransactionWithPIN", account, "U1", values), "otp");
		String ref = field(ok("signOfflineTransactionWithData", account, "R1", values), "otp");
		String both = field(ok("signOfflineTransactionWithDataWithPIN", account, "U1", "R1", values), "otp");
		assertEquals(4, new HashSet<String>(Arrays.asList(plain, uid, ref, both)).size());

		String details = ok("getOfflineTransactionDetails", b64(FLAT), "true");
		// The details form with U1 and R1 matches both, and with empty strings it matches plain,
		// so empty uid and ref sign as if left out.
		assertEquals(both, field(ok("signOfflineTransactionDetails", account, "U1", "R1", details), "otp"));
		assertEquals(plain, field(ok("signOfflineTransactionDetails", account, "", "", details), "otp"));
		assertTrue(error("signOfflineTransactionDetails", account, "U1", "R1", "{\"txValues\":[")
				.startsWith("Failed to sign transactionDetails"));
	}

	@Test
	public void fingerprintAuthentication() throws Exception {
		// clearInstance runs after each change to the shadow sensor, so the next query builds a
		// new manager.
		EzFingerprintManager.clearInstance();
		assertFalse(EzTokenSDK.isFingerprintSupported(new ContextWrapper(activity.getApplicationContext()) {
			@Override
			public Object getSystemService(String name) {
				// Reporting no fingerprint service makes the support check false.
				return Context.FINGERPRINT_SERVICE.equals(name) ? null : super.getSystemService(name);
			}
		}));
		ShadowFingerprintManager sensor = Shadow.extract(activity.getApplicationContext().getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(false);
		EzFingerprintManager.clearInstance();
		// No hardware gives returncode -1 as an ERROR, from both the check and the authenticate
		// call.
		assertEquals("{\"returncode\":\"-1\"}", error("isTouchAuthSupported"));
		assertEquals("{\"returncode\":\"-1\"}", error("doFingerprintAuth", "Sign in", "Touch the sensor"));

		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(0);
		EzFingerprintManager.clearInstance();
		// With hardware but no enrolled fingerprint, the check answers OK with 1, yet
		// authentication still fails with 1.
		assertEquals("{\"returncode\":\"1\"}", ok("isTouchAuthSupported"));
		assertEquals("{\"returncode\":\"1\"}", error("doFingerprintAuth", "Sign in", "Touch the sensor"));

		sensor.setDefaultFingerprints(1);
		EzFingerprintManager.clearInstance();
		assertEquals("{\"returncode\":\"0\"}", ok("isTouchAuthSupported"));
		// send instead of run, because no answer comes until the sensor reports; meanwhile the
		// dialog shows the given title and message.
		String id = send("doFingerprintAuth", "Sign in", "Touch the sensor");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Sign in", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Touch the sensor", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
		// A successful read answers OK with returncode 0 and SUCCESS, and closes the dialog.
		sensor.authenticationSucceeds();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("OK {\"returncode\":\"0\",\"returnMessage\":\"SUCCESS\"}", activity.appView.getResult(id));
		assertFalse(dialog.isShowing());

		id = send("doFingerprintAuth", "Sign in", "Touch the sensor");
		// The shadow keeps its pending callback in a static field, and help code 5 is fed to it.
		ReflectionHelpers.<FingerprintManager.AuthenticationCallback>getStaticField(ShadowFingerprintManager.class,
				"pendingCallback").onAuthenticationHelp(5, "Press \"firmly\"");
		shadowOf(Looper.getMainLooper()).idle();
		// substring(3) drops "OK ", so a help message comes back as an OK answer whose
		// returnMessage starts with "ERROR: " and keeps its quotes.
		assertEquals("ERROR: Press \"firmly\"", field(activity.appView.getResult(id).substring(3), "returnMessage"));

		send("doFingerprintAuth", "Sign in", "Touch the sensor");
		Dialog second = ShadowDialog.getLatestDialog();
		assertTrue(second.isShowing());
		// The negative button closes the dialog; no answer is checked for this call.
		second.findViewById(R.id.btnNegative).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(second.isShowing());
	}
}
