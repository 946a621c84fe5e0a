/*
 * Builds OTP token devices in two phases. The constructor splits a colon-separated configuration
 * such as ALGO-HOTP:PIN-1:SHA-1:OTPLEN-6:MODE-1:ENC-3DES:PBKD-0 into fields and sets
 * algorithmType, otpLength, shaVersion and resyncEnabled; it throws for anything but SHA-1 with
 * 3DES. createDevice then normalises and checks the serial and pin and draws 5 bytes from a
 * DigestRandom seeded with seedRef. It derives a 24-byte key from the pin plus those bytes, salted
 * by the serial, and passes everything to a new Device. deriveKey sets the shared static
 * Constants.m_iIterationCount from the serial's first digit and restores it to 5000 afterwards.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.otp2;

import com.selvetor.client.stmAuthSDK.Constants;
import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.DeviceFactory;
import unnamed.DigestRandom;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.ConfigException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.CryptoException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.UnsupportedException;
import unnamed.ValidationException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.Pbkdf2;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.HexUtil;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.UpcaSerial;

/**
 * <p>
 * This class is the factory for OTP token Device creation. It is started according to the given OTP algorithm;
 * it is responsible for validating the given serial number and pin;
 * it is responsible for creating the random bytes for the device key generation
 * </p>
 * 
 * 
 */
public final class OtpTokenFactory implements DeviceFactory {

	private int otpLength;
	private int shaVersion;
	private int algorithmType;
	private String config;
	/**
	 * Overwritten by enMode in the constructor.
	 */
	private int mode = 9;
	private int resyncEnabled;
 

	/**
	 * Constructor to start the OtpTokenFactory according to the given OTP algorithm parameters and mode.
	 * 
	 * @param algorithm a string composed by several OTP algorithm parameters.
	 * 
	 * @param enMode  the desired running mode.
	 * 
	 */
	public OtpTokenFactory(String algorithm, int enMode) throws ConfigException, UnsupportedException {
		otpLength = 8;
		shaVersion = 1;
		algorithmType = 0;
		config = null;
		mode = 9;
		resyncEnabled = 0;
		mode = enMode;
		if(algorithm != null && algorithm.length()!= 0) {
	
			String resultStr[] = null; 
			String pbkdfStr[] = null; 

			// Fields are read by position: 0 is ALGO, 2 SHA, 3 OTPLEN, 5 ENC, 6 PBKD and, when
			// present, 7 RC. Positions 1 and 4 only count toward the length check.
			String result[] = HexUtil.split(algorithm, ":");

			// Seven fields without the resync option, eight with it.
			if (result.length < 7 || result.length > 8) {
				throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}");
			} 
			
			
			
			// ALGO
			  resultStr = null;
				resultStr = HexUtil.split(result[0], "-");

				if (resultStr.length != 2) {
					throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}");
				}

				// check base algorithm
				if (resultStr[0].compareTo("ALGO") != 0) {
					throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}");
				}else if (resultStr[1].compareTo("HOTP") == 0) {
					algorithmType = 0; // HOTP
				} else if (resultStr[1].compareTo("TOTP") == 0) {
					algorithmType = 1; // TOTP
				}else throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}");
			
			
			// SHA
				//get sha version. SHA-1 or SHA-256
		 	resultStr = null;
			resultStr = HexUtil.split(result[2], "-");

			if (resultStr.length != 2) {
				throw new ConfigException("Expected --- SHA-{1|256}");
			}

			if (resultStr[0].compareTo("SHA") != 0) {
				throw new ConfigException("Expected --- SHA-{1|256}");
			}else if (resultStr[1].compareTo("1") == 0) {
					// Only this SHA-1 branch goes on to parse OTPLEN, ENC, PBKD and RC; SHA-256
					// throws UnsupportedException before any of them are read.
					shaVersion = 1;
					// length
					// Length must be either 4,6,8 0r 10 digits
					resultStr = null;
					resultStr = HexUtil.split(result[3], "-");

					if (resultStr.length != 2) {
						throw new ConfigException("Expected --- OTPLEN-{4|6|8|10}");
					}

					// check the length of the OTP
					if (resultStr[0].compareTo("OTPLEN") != 0) {
						throw new ConfigException("Expected --- OTPLEN-{4|6|8|10}");
					}else if (resultStr[1].compareTo("4") == 0) {
							otpLength = 4;
						} 
						else if (resultStr[1].compareTo("6") == 0) {
							otpLength = 6;
						} else if (resultStr[1].compareTo("8") == 0) {
							otpLength = 8;
						} else if (resultStr[1].compareTo("10") == 0) {
							otpLength = 10;
						} else {
							throw new ConfigException("Expected --- OTPLEN-{4|6|8|10}");
						}

				
					
					// enc
					// Seed encryption must be done with 3DES or AES
					resultStr = null;
					resultStr = HexUtil.split(result[5], "-");

					if (resultStr.length != 2 || resultStr[0].compareTo("ENC") != 0) {
						throw new ConfigException("Expected --- ENC-{3DES|AES}");
					}

					// 3DES is the only encryption value that can succeed. AES throws
					// ConfigException or UnsupportedException depending on shaVersion, and any
					// other value throws ConfigException.
					if (resultStr[1].compareTo("3DES") == 0) {
						if (shaVersion == 256) {
							throw new ConfigException("ENC-3DES is supported only with SHA-1");
						}
						
						// pbkd
						// PBKD can only be 0 or 1
						pbkdfStr = null;
						pbkdfStr = HexUtil.split(result[6], "-");

						if (pbkdfStr.length !=2) {
							throw new ConfigException("Expected --- PBKD-{0|1}");
						}

						if (pbkdfStr[0].compareTo("PBKD") != 0) {
							throw new ConfigException("Expected --- PBKD-{0|1}");
						}

						// The PBKD value is validated as 0 or 1 but not stored.
						if (pbkdfStr[1].compareTo("0") != 0 && pbkdfStr[1].compareTo("1") != 0) {
							throw new ConfigException("Expected --- PBKD-{0|1}");
						}
					
						// The optional eighth field sets resyncEnabled: RC-ON gives 1, while
						// RC-OFF leaves the default 0.
						if (result.length == 8) {
							
							resultStr = null;
							resultStr = HexUtil.split(result[7], "-");

							if (resultStr.length != 2) {
								throw new ConfigException("Expected --- RC-{OFF|ON}");
							}

							// check the resync option
							if (resultStr[0].compareTo("RC") != 0) {
								throw new ConfigException("Expected --- RC-{OFF|ON}");
							}

							if (resultStr[1].compareTo("OFF") == 0) {
								resyncEnabled = 0;
							} else if (resultStr[1].compareTo("ON") == 0) {
								resyncEnabled = 1;
							} else {
								throw new ConfigException("Expected --- RC-{OFF|ON}");
							}

						}
						
							// config is assigned only on this fully validated path; every other
							// path ends in an exception.
							this.config = algorithm;
						}
						else if(resultStr[1].compareTo("AES")==0)  {
							if(shaVersion == 1)
							throw new ConfigException("ENC-AES is supported only with SHA-256");
							else throw new UnsupportedException("AES IS NOT SUPPORTED IN THIS VERSION.");
						}
						 else{
							  throw new ConfigException("Expected --- ENC-{3DES|AES}");
					}
					
				}	
			else if (resultStr[1].compareTo("256") == 0) {						
						shaVersion = 256;
						throw new UnsupportedException("SHA-256 IS NOT SUPPORTED IN THIS VERSION.");
						 
					}
					else{
						  throw new ConfigException("Expected --- SHA-{1|256}");
					}

				
			
		}
		// throw a ConfigException if the OTP algorithm is null or empty
	    else throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}");
		
	
	}

	 
	
	/**
	 * The PBKDF2 password is the pin bytes followed by the device random bytes, so a 4-byte pin
	 * and 5 random bytes give 9 bytes. Pin and serial are both converted with the platform default
	 * charset.
	 */
	private static byte[] deriveKey(String serialNumber, String pin, byte[] deviceRND)throws ConfigException, UnsupportedException, CryptoException {
	        byte[] pinBytes = pin.getBytes();
	        byte[] salt = serialNumber.getBytes();
	        byte[] seedReference = new byte[pinBytes.length+deviceRND.length];
		    System.arraycopy(pinBytes, 0, seedReference,0,pinBytes.length);
		    System.arraycopy(deviceRND, 0, seedReference,0+pinBytes.length,deviceRND.length);
	        
	        // the first digit of the serial selects the iteration count
	        int serialPrefix = Integer.parseInt(serialNumber.substring(0,1));
	        
	        // Prefixes outside 0 to 3 fall back to 0. Prefix 7 therefore gets 5000 iterations like
	        // prefix 0, while 1 gives 500, 2 gives 50 and 3 gives 10000.
	        if ((serialPrefix > 3) || (serialPrefix < 0)){
		 		serialPrefix = 0;
		 	}
		 	if(serialPrefix==0){
		 		Constants.m_iIterationCount = 5000;
		 	}else if(serialPrefix==1){
		 		Constants.m_iIterationCount = 500;
		 	}else if(serialPrefix==2){
		 		Constants.m_iIterationCount = 50;
		 	}else if(serialPrefix==3){
				Constants.m_iIterationCount = 10000;
		 	}
	        // Pbkdf2 returns two 20-byte SHA-1 blocks (40 bytes), and only the first 24 are kept.
	        byte[] key = new Pbkdf2(seedReference,salt, Constants.m_iIterationCount).deriveKey(24);
	        byte[] kfinal = new byte[24];
	        System.arraycopy(key, 0, kfinal, 0, kfinal.length);
	        // Restores the shared static default so later readers of m_iIterationCount do not see
	        // the per-serial value.
	        Constants.m_iIterationCount = 5000;
	        return kfinal;
				
	    }
	
	 
	@Override
	public final Device createDevice(String taggedSerial, String pin,
			String seedRef, boolean enableSoftPinChallenge) throws ConfigException,
			CryptoException, UnsupportedException {

		 String serialNumber = null;

		// Checked first, so no serial or pin work is done without a seed.
		if (seedRef == null || seedRef.length() == 0) {
			throw new ConfigException("User Event RND is NULL or empty");
		}
		// a 16-character tagged serial is reduced to its inner part plus a recomputed check digit
		if(taggedSerial.length()==16){
			//get serial without check digit. by pos 5 to 15)
			serialNumber = taggedSerial.substring(3+1, 14+1);
			// Recomputes a UPC-A style check digit over the 11 inner digits. Odd positions are
			// weighted 3 and even positions 1, and the digit is 10 minus the sum mod 10, with 0
			// staying 0. For 00000000001, position 11 holds 1, so the sum is 3 and the check digit
			// 7, giving 000000000017. A non-digit here throws NumberFormatException before
			// checkSerial runs.
			int sumEven=0;
			int sumOdd=0;
			int tsum=0;
	        for (int i = 1; i <= serialNumber.length(); i++) {
		            if ((i % 2) == 0) {
		                sumEven += Integer.parseInt(String.valueOf(serialNumber.charAt(i - 1)));
		            } else {
		                sumOdd += Integer.parseInt(String.valueOf(serialNumber.charAt(i - 1)));
		            }
		        }
		        tsum = (sumEven + (sumOdd * 3)) % 10;
		        if (tsum != 0) {
		            tsum = 10 - tsum;
		        }
		        serialNumber = serialNumber + tsum;
		}
		else{
			// Serials of any other length are validated as given.
			serialNumber = taggedSerial;
		}

		// Validation failures from UpcaSerial are rethrown as ConfigException with the same
		// message.
		try {
			UpcaSerial.checkSerial(serialNumber);
		} catch (ValidationException ve) {
			throw new ConfigException(ve.getMessage());
		}

		try {
			UpcaSerial.checkParameter(pin);
		} catch (ValidationException ve) {
			throw new ConfigException(ve.getMessage());
		}

		long eventCounter = 0L;

		try {
			// The number read from the validated serial is passed on to the Device constructor.
			eventCounter = UpcaSerial.getSerialNumber(serialNumber);

		} catch (ValidationException e) {
			throw new ConfigException(new StringBuffer("-- [").append(e.getMessage()).append("] --").toString());
		}
		 

	 
		
		// Five bytes come from a DigestRandom seeded with the seedRef bytes. They form the random
		// part of the key derivation input and are also handed to Device in hex.
		byte []	hbytes = new byte[5];
		DigestRandom generator = new DigestRandom(seedRef.getBytes());
		generator.nextBytes(hbytes);
		byte[] deviceRND = hbytes;
		if (deviceRND.length == 0) {
			throw new CryptoException("Unable to generate Device RND");
		}

		// Device receives this hex string together with the original taggedSerial, not the
		// normalised serial used for validation and salting.
		String localencoding = HexUtil.toHex(hbytes);
		// derive the key for 3DES encryption
		byte[] pk = deriveKey(serialNumber, pin, hbytes);
 
		// create the otp token device
		return new Device(algorithmType, pk, otpLength, shaVersion, pin, taggedSerial, localencoding, eventCounter, 30, "2.0.1.8",enableSoftPinChallenge);
	}

}
