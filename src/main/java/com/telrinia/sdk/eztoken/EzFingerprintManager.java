/*
 * Wraps Android fingerprint authentication for the SDK behind a lazily created singleton. It
 * reports each outcome to an EzTokenSDK.AbsFingerprint delegate as an integer code plus a label.
 * init takes a one-time snapshot of hardware and enrollment state. authenticate or
 * authenticateWithDialog then installs a fresh callback and cancellation signal and starts a scan,
 * optionally bound to a KeyStore AES cipher built by FingerprintCryptoHelper. The shared authState
 * field ties these calls together: starting a scan resets it to -1, cancellation and dismissal set
 * it to 1, and the callbacks read it to choose which code to report.
 */
package com.telrinia.sdk.eztoken;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.DisplayMetrics;

import com.telrinia.sdk.eztoken.exception.EzException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

class EzFingerprintManager {
	private static EzFingerprintManager instance;
	/**
	 * Static, so it outlives instance resets; it is taken from the first getInstance call and also
	 * read by FingerprintCryptoHelper for the package name.
	 */
	private static Context appContext;
	private FingerprintManagerCompat compatManager;
	/**
	 * Outcome of the current scan: -1 while waiting, 0 after success, 1 after a rejected finger or
	 * a cancel, 2 after a help message, and 3 after an error arrives while still waiting.
	 */
	private int authState;
	private android.support.v4.os.CancellationSignal compatCancelSignal;
	private FingerprintManager frameworkManager;
	private CancellationSignal frameworkCancelSignal;
	private EzTokenSDK.AbsFingerprint delegate;
	private FrameworkAuthCallback frameworkCallback;
	private CompatAuthCallback compatCallback;
	private boolean hasEnrolled;
	private Dialog dialog;
	/**
	 * Static and overwritten by whichever start method ran last; cancelAuthentication cancels
	 * signals directly only when it is false, leaving dialog scans to the dismiss listener.
	 */
	private static boolean dialogMode = true;
	/**
	 * Read both when a scan starts and again in onAuthenticationSucceeded, so changing it mid-scan
	 * changes whether the cipher probe runs.
	 */
	private boolean useCrypto;
	private boolean hardwareDetected;
	
	//========================================================
	//CONVENIENT CONSTRUCTOR
	//========================================================
	
	private EzFingerprintManager(Context context){
		appContext = context;
		init();
	}
	
	//========================================================
	//PUBLIC DOMAIN
	//========================================================
	/**
	 * Returns the singleton instance of this class.
	 * @param context A valid context of the app which this integration works.
	 * @return Returns the generated singleton instance of EzFingerprintManager class
	 */
	public static synchronized EzFingerprintManager getInstance(Context context){
		// Only the first caller's context is kept; later contexts are ignored until clearInstance
		// drops the instance.
		if(instance == null){
			instance = new EzFingerprintManager(context);
		}
		return instance;
	}
	
	
	/**
	 * Put true to make this EzFingerprintManager class use an AES key from the Android KeyStore
	 * and verify a successful authentication by encrypting with it.
	 * @param value Put true to enable the KeyStore backed cipher check.
	 */
	public void setUseCrypto(boolean value){
		useCrypto = value;
	}
	
	
	//========================================================
	//PRIVATE DOMAIN
	//========================================================
	
	private void init(){
		System.out.println(">>EzFingerprintManager::init enters...");
		authState = -1; 
		hasEnrolled = false;
		// Starts true and is cleared only when the service is missing or reports no sensor;
		// enrollment is queried only when a sensor exists, so hasEnrolled stays false otherwise.
		hardwareDetected = true;
		
		System.out.println(">>EzFingerprintManager::init OS ["+Build.VERSION.SDK_INT+"] detected...");
		
		// compatManager stays null here, so both start methods take the framework branch.
		compatManager = null;
		frameworkManager = (FingerprintManager) appContext.getSystemService(Context.FINGERPRINT_SERVICE);
		if (frameworkManager == null || !frameworkManager.isHardwareDetected()) {
			hardwareDetected = false;
		}else {
			if(frameworkManager.hasEnrolledFingerprints()){
				hasEnrolled = true;
			}
		}
		
		
	}
	
	/**
	 * Lets the next getInstance build a fresh instance and rerun init, which refreshes the
	 * hardware and enrollment snapshot.
	 */
	public static void clearInstance(){
		instance = null;
	}
	
	/**
	 * Shows callerDialog and starts a scan whose cancellation is tied to the dialog's dismissal.
	 * Null arguments throw EzException after only authState has been reset. If neither manager
	 * exists, the method returns without showing the dialog or calling the delegate.
	 */
	void authenticateWithDialog(EzTokenSDK.AbsFingerprint authDelegate, Dialog callerDialog, DisplayMetrics dm) throws EzException{
		authState = -1;
		
		if(authDelegate == null){
			throw new EzException("delegate cannot be null");
		}
		if(callerDialog == null){
			throw new EzException("mDialog cannot be null");
		}
		
		dialogMode = true;
		
		if(compatManager != null){
			
			compatCallback = new CompatAuthCallback();
			compatCancelSignal = new android.support.v4.os.CancellationSignal();
			
			setDelegate(authDelegate);
			
			dialog = callerDialog;
			// Dismissal, including the dialog.cancel in cancelAuthentication, sets authState to 1
			// before cancelling. If the cancel then surfaces as onAuthenticationError, it reports
			// (1, FAIL) rather than (-3, ERROR).
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					authState = 1;
					if(compatCancelSignal != null)
						compatCancelSignal.cancel();
				}
			});
			
			// The dialog is shown before the scan starts; if starting throws, the exception is
			// wrapped in EzException and the dialog stays open.
			dialog.show();
			
			
			
			try{
				compatManager.authenticate(useCrypto ? new FingerprintCryptoHelper().createCompatCryptoObject() : null, 0, compatCancelSignal, compatCallback, null);
			}catch (Exception e) {
				throw new EzException("Error starting fingerprint authentication "+e.getMessage());
			}
			
			
		}else if(frameworkManager != null){
			
			frameworkCallback = new FrameworkAuthCallback();
			frameworkCancelSignal = new CancellationSignal();
			
			setDelegate(authDelegate);
			
			dialog = callerDialog;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					authState = 1;
					if(frameworkCancelSignal != null)
						frameworkCancelSignal.cancel();
				}
			});
			dialog.show();
			
			System.out.println(">> dialog window height "+dialog.getWindow().getAttributes().height);
			System.out.println(">> dialog window width "+dialog.getWindow().getAttributes().width);
			
			try{
				// When useCrypto is set but key setup fails, the helper returns null and the scan
				// runs with no crypto object, so success skips the cipher probe.
				frameworkManager.authenticate(useCrypto ? new FingerprintCryptoHelper().createCryptoObject() : null, frameworkCancelSignal, 0, frameworkCallback, null);
			}catch (Exception e) {
				throw new EzException("Error starting fingerprint authentication "+e.getMessage());
			}
			
		}
	}
	
	/**
	 * Same start sequence as authenticateWithDialog but with no UI; clearing dialogMode makes
	 * cancelAuthentication cancel the signal itself.
	 */
	void authenticate(EzTokenSDK.AbsFingerprint authDelegate) throws EzException{
		authState = -1;
		
		if(authDelegate == null){
			throw new EzException("delegate cannot be null");
		}
		
		dialogMode = false;
		
		if(compatManager != null){
			
			compatCallback = new CompatAuthCallback();
			compatCancelSignal = new android.support.v4.os.CancellationSignal();
			
			setDelegate(authDelegate);
			
			try{
				compatManager.authenticate(useCrypto ? new FingerprintCryptoHelper().createCompatCryptoObject() : null, 0, compatCancelSignal, compatCallback, null);
			}catch (Exception e) {
				throw new EzException("Error starting fingerprint authentication "+e.getMessage());
			}
			
		}else if(frameworkManager != null){
			frameworkCallback = new FrameworkAuthCallback();
			frameworkCancelSignal = new CancellationSignal();
			
			setDelegate(authDelegate);
			
			try{
				frameworkManager.authenticate(useCrypto ? new FingerprintCryptoHelper().createCryptoObject() : null, frameworkCancelSignal, 0, frameworkCallback, null);
			}catch (Exception e) {
				throw new EzException("Error starting fingerprint authentication "+e.getMessage());
			}
			
		}
	}
	
	/**
	 * Cancelling the dialog dismisses it, which runs the listener installed at start. In
	 * non-dialog mode the signals are cancelled directly and then nulled, so a repeated call does
	 * nothing more.
	 */
	void cancelAuthentication(){
		if(dialog != null){
			dialog.cancel();
			dialog = null;
		}
		if(!dialogMode){
			authState = 1;
			if(compatCancelSignal != null){
				compatCancelSignal.cancel();
				compatCancelSignal = null;
			}
			if(frameworkCancelSignal != null){
				frameworkCancelSignal.cancel();
				frameworkCancelSignal = null;
			}
		}
	}
	
	/**
	 * Translates framework callbacks into delegate codes, using authState to tell a cancel apart
	 * from an error that arrives while waiting.
	 */
	class FrameworkAuthCallback extends FingerprintManager.AuthenticationCallback{
		
		@Override
		public void onAuthenticationError(int errMsgId,
				CharSequence errString) {
			super.onAuthenticationError(errMsgId, errString);
			
			// Worked cases: an error while still waiting (-1) becomes 3 and reports (-3, ERROR).
			// After a cancel or rejected finger (1) it reports (1, FAIL). After help (2) or
			// success (0) nothing is reported.
			authState = authState == -1 ? 3 : authState;
			
			if(authState == 3){
				delegate.fingerprintAuthenticated(-3, "ERROR");
			}else if(authState == 1){
				delegate.fingerprintAuthenticated(1, "FAIL");
			}
			
		}
		
		@Override
		public void onAuthenticationHelp(int helpMsgId,
				CharSequence helpString) {
			super.onAuthenticationHelp(helpMsgId, helpString);
			// Help text is relayed with code 2; setting authState to 2 also silences any later
			// error callback.
			authState = 2;
			delegate.fingerprintAuthenticated(2, "ERROR: "+helpString.toString());
		}
		
		@Override
		public void onAuthenticationSucceeded(
				FingerprintManager.AuthenticationResult result) {
			// Encrypt a probe value to confirm the cipher was unlocked by the fingerprint.
			int retVal = 6;
			
			// Without useCrypto, or when the scan ran with no crypto object, success is reported
			// without any cipher check. If the probe throws, retVal keeps 6, the delegate gets (6,
			// FAIL) and authState is left unchanged.
			if(useCrypto && result.getCryptoObject() != null && result.getCryptoObject().getCipher() != null){
				try {
					result.getCryptoObject().getCipher()
							.doFinal("1.5.9.13".getBytes());
					
					authState = 0;
					retVal = 0;
					
				} catch (BadPaddingException e) {
					System.out.println("Failed to encrypt the data with the generated key." + e.getMessage());
				} catch (IllegalBlockSizeException e) {
					System.out.println("1. Failed to encrypt the data with the returned cipher." + e.getMessage());
				} catch (Exception e) {
					System.out.println("Failed to decrypt the data with the returned cipher." + e.getMessage());
					e.printStackTrace();
				}
			}else{
				System.out.println("====== auth ok =========");
				authState = 0;
				retVal = 0;
			}
			
			delegate.fingerprintAuthenticated(retVal, retVal == 0 ? "SUCCESS" : "FAIL");
			
		}
		
		@Override
		public void onAuthenticationFailed() {
			super.onAuthenticationFailed();
			System.out.println("====== auth failed =========");
			authState = 1;
			// A rejected finger reports -1, distinct from the 1 sent when an error follows a
			// cancel; this class does not cancel the scan here.
			delegate.fingerprintAuthenticated(-1, "FAIL");
		}
		
	}

	/**
	 * Mirrors FrameworkAuthCallback for the support-library manager, using the same codes and
	 * authState rules.
	 */
	class CompatAuthCallback extends FingerprintManagerCompat.AuthenticationCallback{
		
		@Override
		public void onAuthenticationError(int errMsgId,
				CharSequence errString) {
			super.onAuthenticationError(errMsgId, errString);
			
			System.out.println("====== auth error =========");
			
			authState = authState == -1 ? 3 : authState;
			
			if(authState == 3){
				delegate.fingerprintAuthenticated(-3, "ERROR");
			}else if(authState == 1){
				delegate.fingerprintAuthenticated(1, "FAIL");
			}
			
		}
		
		@Override
		public void onAuthenticationHelp(int helpMsgId,
				CharSequence helpString) {
			super.onAuthenticationHelp(helpMsgId, helpString);
			authState = 2;
			
			delegate.fingerprintAuthenticated(2, "ERROR: "+helpString.toString());
		}
		
		@Override
		public void onAuthenticationSucceeded(
				FingerprintManagerCompat.AuthenticationResult result) {
			// Encrypt a probe value to confirm the cipher was unlocked by the fingerprint.
			int retVal = 6;
			
			if(useCrypto && result.getCryptoObject() != null && result.getCryptoObject().getCipher() != null){
				try {
					result.getCryptoObject().getCipher()
							.doFinal("1.5.9.13".getBytes());
					
					authState = 0;
					retVal = 0;
					
				} catch (BadPaddingException e) {
					System.out.println("Failed to encrypt the data with the generated key." + e.getMessage());
				} catch (IllegalBlockSizeException e) {
					System.out.println("1. Failed to encrypt the data with the returned cipher." + e.getMessage());
				} catch (Exception e) {
					System.out.println("Failed to decrypt the data with the returned cipher." + e.getMessage());
					e.printStackTrace();
				}
			}else{
				authState = 0;
				retVal = 0;
			}
			
			delegate.fingerprintAuthenticated(retVal, retVal == 0 ? "SUCCESS" : "FAIL");
			
		}
		
		@Override
		public void onAuthenticationFailed() {
			super.onAuthenticationFailed();
			authState = 1;
			delegate.fingerprintAuthenticated(-1, "FAIL");
		}
		
	}
	
	/**
	 * Builds the KeyStore-backed AES cipher for a scan; a new helper is created per start call, so
	 * each scan reloads the KeyStore.
	 */
	class FingerprintCryptoHelper{
		ContextWrapper contextWrapper = new ContextWrapper(appContext);
		KeyStore keyStore = null;
		/**
		 * The alias is prefixed with the app's package name, giving each app one fixed key entry
		 * that every scan reuses.
		 */
		private String keyAlias = contextWrapper.getPackageName()+".telrinia.eztoken.sdk.android.fingerprint_auth_key";
		
		public FingerprintCryptoHelper(){
			try{
				keyStore = KeyStore.getInstance("AndroidKeystore");
				keyStore.load(null);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Any exception escaping createCipher, including runtime ones, yields null, and the caller
		 * then scans without crypto.
		 */
		public FingerprintManagerCompat.CryptoObject createCompatCryptoObject(){
			Cipher cipher = null;
			try{
				cipher = createCipher(true);
			}catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			if(cipher == null) return null;
			
			return new FingerprintManagerCompat.CryptoObject(cipher);
		}
		
		public FingerprintManager.CryptoObject createCryptoObject(){
			Cipher cipher = null;
			try{
				cipher = createCipher(true);
			}catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			if(cipher == null) return null;
			
			return new FingerprintManager.CryptoObject(cipher);
		}
		
		/**
		 * Initialises an AES/CBC/PKCS7 cipher for encryption with the alias key, generating the
		 * key first if absent. An InvalidKeyException deletes the entry and retries once; Android
		 * raises one when a key is permanently invalidated. Trace: createCipher(true) fails,
		 * deletes the entry, and calls createCipher(false), which regenerates the key and
		 * initialises again; a second failure returns null.
		 */
		Cipher createCipher(boolean retry) {
			Cipher cipher = null;
			try{
				// Makes sure the key exists before it is loaded for the cipher.
				getOrCreateSecretKey();
				cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" 
						+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
				
				// Because the key requires user authentication, this cipher can only finish
				// doFinal once the fingerprint scan has unlocked it.
				cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(keyAlias, null));
			}catch (InvalidKeyException ex) {
				ex.printStackTrace();
				try {
					keyStore.deleteEntry(keyAlias);
				} catch (KeyStoreException e) {
					e.printStackTrace();
				}

				// The invalid key was deleted, so one retry creates a fresh key.
				if (!retry) {
					return null;
				}
				cipher = createCipher(false);
			}catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (UnrecoverableEntryException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
			return cipher;
		}

		/**
		 * Returns the existing key or generates a new one, and returns null on any listed failure.
		 * createCipher ignores the result and reloads the key by alias, so only the side effect of
		 * creating the entry matters there.
		 */
		SecretKey getOrCreateSecretKey(){
			
			try{
				if (!keyStore.isKeyEntry(keyAlias)) {
					KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
					
					// Requiring user authentication with no validity duration binds every use of
					// the key to an authentication, which is what gives the success probe its
					// meaning.
					KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyAlias,
							KeyProperties.PURPOSE_ENCRYPT |
									KeyProperties.PURPOSE_DECRYPT)
							.setUserAuthenticationRequired(true).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build();
					
					generator.init(keyGenParameterSpec);
					
					return generator.generateKey();
				}else{
					return (SecretKey)keyStore.getKey(keyAlias, null);
				}
			}catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
	}
	
	private void setDelegate(EzTokenSDK.AbsFingerprint fgDelegate){
		delegate = fgDelegate;
	}
	
	/**
	 * Check if the device is equipped with a fingerprint sensor hardware.
	 * @return Right after init, this method returns true or false reflecting if the device hardware detected or not related with the scanner.
	 */
	public boolean isHardwareDetected(){
		// Snapshot taken by init; later sensor or enrollment changes show only after clearInstance
		// and getInstance rebuild the instance.
		return hardwareDetected;
	}
	
	/**
	 * Returns true if the current device has enrolled fingerprint(s).
	 * @return Right after init, this method returns true or false reflecting if the device has enrolled fprs or not
	 */
	public boolean hasEnrolledFingerprints(){
		// Same init snapshot; always false when no sensor was detected, since enrollment is not
		// queried then.
		return hasEnrolled;
	}

	
	
}
