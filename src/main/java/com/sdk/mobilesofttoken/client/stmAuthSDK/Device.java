/*
 * Models a software one-time-password token: it holds a secret seed, a counter or time parameters
 * and flags parsed from a label, and produces HOTP, TOTP and OCRA codes from them. nextOtp and
 * nextChallengeOtp choose a path by mode (0 event, 1 time), and the event paths advance the
 * counter after each code. serialize turns the state into a byte record protected by keys derived
 * with PBKDF2 and Triple DES, and deserialize reverses this. A record that starts with a dotted
 * version string takes the legacy layout; otherwise the first string is the creation time.
 * truncationOffset, addChecksum and pinRequired are static, so all instances share them. The
 * PBKDF2 iteration count passes through the shared static Constants.m_iIterationCount, which is
 * set before each derivation and put back to 5000 after it.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK;

import com.sdk.mobilesofttoken.crypto.TripleDesCipher;
import com.sdk.mobilesofttoken.crypto.engines.BlockCipher;
import com.sdk.mobilesofttoken.crypto.params.IvParams;
import com.sdk.mobilesofttoken.crypto.params.KeyParams;
import com.selvetor.client.stmAuthSDK.Constants;
import com.selvetor.client.stmAuthSDK.encoders.Base64;
import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.ConfigException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.CryptoException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.UnsupportedException;
import unnamed.ValidationException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.OtpCalculator;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.Pbkdf2;
import com.sdk.mobilesofttoken.client.stmAuthSDK.ocra.OcraCalculator;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.HexUtil;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.OtpConfig;
import unnamed.DigestRandom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds the state of a software token and generates its one-time passwords.
 */

public class Device {

    /**
     * Configuration text that loadPinSettings parses through OtpConfig; only the undotted record
     * layout stores it.
     */
    protected String label;
    /**
     * Used as the PBKDF2 salt. When it is 16 characters long, appendUpcaCheckDigit first turns it
     * into a 12-character salt, and the salt's first digit picks the iteration count on the
     * dotted-layout paths.
     */
    protected String pinData;
    protected int mode;                 // Event = 0, Time = 1;
    protected long creationTime;        // time of creation of Device object
    protected long lastAccessTime;      // time this object was last used
    /**
     * Appended to "HmacSHA" to name the TOTP algorithm, so create's value of 1 yields "HmacSHA1"
     * and 256 yields "HmacSHA256".
     */
    protected int macBits;              // 256 selects SHA-256, SHA1 otherwise
    protected int codeDigits;           // length of the one-time password
    /**
     * HMAC key for every generator. deserialize sets it to 20 or 32 bytes from a dotted record, to
     * the decrypted output from an undotted one, or to 24 random bytes while a PIN check is
     * pending.
     */
    protected byte[] seed;              // Akin to password / key
    protected String prefix;
    protected String serialNumber;
    /**
     * Step in seconds; the TOTP code divides elapsed milliseconds by timeStep * 1000.
     */
    protected int timeStep;
    /**
     * Subtracted from the millisecond clock in TOTP, and also used as the starting counter value.
     */
    protected long timeStart;
    /**
     * Moving factor for HOTP and counter-based OCRA, incremented only after a code is produced.
     */
    protected long counter;
    /**
     * Value 0 to 3 from keyTypeFromMode; it is carried through the dotted record only.
     */
    protected int keyType;
    /**
     * 1 when OtpConfig.parsePin accepts the decoded label, else 0.
     */
    protected int checksumFlag;
    /**
     * PBKDF setting from the label; 0 makes the dotted record carry the encrypted PIN and a SHA-1
     * digest of it.
     */
    protected int variant;
    protected int interval;
    /**
     * Encrypted block read from a saved record; while a PIN check is pending, serialize writes it
     * back unchanged.
     */
    protected byte[] encryptedSeed;
    protected byte[] digest;  // SHA1 Hash of the user password
    protected String version;
    /**
     * Set by deserialize when the first saved string contains a dot; it selects block-by-block
     * decryption and decides which layout a pending serialize writes.
     */
    private boolean legacyFormat;
    /**
     * Shared by all instances and passed to the HOTP calculator on every event-based code.
     */
    protected static boolean addChecksum = false;
    /**
     * Shared by all instances; pinFlag can only become 1 while this is false.
     */
    protected static boolean pinRequired;

    /**
     * Encrypted seed block. serialize encrypts the seed only while this is null, so a token
     * restored by deserialize writes back the block it read.
     */
    protected byte[] sessionKey=null; 


    /**
     * Becomes 1 when an undotted record with PIN mode fails to decrypt. serialize then skips
     * encryption and rewrites the saved ciphertexts as they were.
     */
    protected int pendingState= 0;   

    /**
     * Shared truncation offset passed to the HOTP calculator.
     */
    protected static int truncationOffset = 16;

    /**
     * Resets the two shared statics for every instance, not just this one; the other fields keep
     * Java defaults, so mode is 0 (event).
     */
    public Device() {
        truncationOffset = 16;
        addChecksum = false;
    }


    /**
     * Used by create. It copies the seed so later changes to the caller's array do not reach the
     * token.
     */
    private Device(int mode, byte[] seed, int otpLength, int macBits,
            String pinData, long timeStart, int timeStep) 
    throws UnsupportedException,CryptoException,ConfigException, Exception
    {   
        creationTime = (new Date()).getTime();
        lastAccessTime = creationTime;
        this.seed = new byte[seed.length];
        System.arraycopy(seed, 0, this.seed, 0, seed.length); 
        this.codeDigits = otpLength;
        this.macBits = macBits;
        this.pinData = pinData;

        byte[] namebytes = new byte[5];

        // The generator is seeded with the decimal text of the current millisecond time, and its
        // five bytes become the hex prefix.
        DigestRandom rbg = new DigestRandom(
                (String.valueOf(System.currentTimeMillis()).getBytes()));
        rbg.nextBytes(namebytes);
        prefix = HexUtil.toHex(namebytes);
        this.timeStart = timeStart;
        // The counter starts at timeStart, so an event token created with timeStart 5 produces its
        // first HOTP at counter 5.
        this.counter = timeStart;
        this.timeStep = timeStep;


        this.version = "2.0.1.8";

        pendingState= 0;


        sessionKey = null;


        this.mode = 0;
        pinRequired = true;
        label = "";
        serialNumber = "";
        this.mode = mode;
        pinFlag = 0;
        keyType = 0;
        checksumFlag = 0;
        variant = 0;
        // Unlike loadPinSettings, which falls back to 60, this path takes interval straight from
        // timeStep.
        this.interval = timeStep;
    }


    /**
     * @param mode
     * @param initialSeed
     * @param otpLength
     * @param macBits
     * @param label
     * @param pinData
     * @param prefix
     * @param timeStart
     * @param timeStep
     * @param version
     * @param pinRequired
     * @throws UnsupportedException
     * @throws CryptoException
     * @throws ConfigException
     */
    public Device(int mode, byte[] initialSeed, int otpLength, int macBits,
            String label, String pinData, String prefix, long timeStart,
            int timeStep, String version, boolean pinRequired) throws UnsupportedException,CryptoException,ConfigException
    {
        byte[] seedCopy;
        byte[] shortSeed;    

        creationTime = (new Date()).getTime();        // time of creation of Device object
        this.seed = initialSeed; 

        this.codeDigits = otpLength;
        this.macBits = macBits;
        this.pinData = pinData;
        this.prefix = prefix;
        this.timeStart = timeStart;
        this.counter = timeStart;
        this.timeStep = timeStep;

        // Save version information
        this.version = version;

        pendingState= 0;

        sessionKey = null;

        this.mode = 0;
        Device.pinRequired = pinRequired;

        // A full copy is kept, because seed is cut to 20 bytes below to derive the serial suffix.
        // initialSeed must be at least 20 bytes, or arraycopy throws IndexOutOfBoundsException.
        seedCopy = new byte[seed.length];
        System.arraycopy(seed, 0, seedCopy, 0, seed.length);

        shortSeed=new byte[20];
        System.arraycopy(seed, 0, shortSeed, 0, shortSeed.length); 
        seed=new byte[20];
        System.arraycopy(shortSeed, 0, seed, 0, seed.length); 
        // mode is still 0 here, so nextOtp runs HOTP at counter timeStart and advances the
        // counter. The first two digits become the suffix; for example, prefix "ab12" and code
        // "735921" give serial "AB1273".
        String serialSuffix= nextOtp();
        serialSuffix = serialSuffix.substring(0, 2);
        // Undoes the increment nextOtp made, so the first real code uses counter timeStart.
        this.counter = timeStart;


        serialNumber = prefix + serialSuffix;
        serialNumber = serialNumber.toUpperCase();
        this.mode = mode;

        // protect against input being corrupted in call
        this.seed = new byte[seedCopy.length];
        // Restores the full-length seed that was cut for the serial computation.
        System.arraycopy(seedCopy, 0, this.seed, 0, seedCopy.length);                
        loadPinSettings(label);
        decryptedSeed = null;


    }


    /**
     *  Based on the MODE field, return the key type (MODE-1 to MODE-4 give 0 to 3)
     */
    private static int keyTypeFromMode(String s) 
    {
        int pin_mode;

        pin_mode = 0;    
        try 
        {
            // Maps the two OtpConfig tests to a key type: even and not high gives 1, odd and high
            // gives 2, even and high gives 3, odd and not high gives 0. A ConfigException from
            // either test also gives 0.
            if (OtpConfig.isModeEven(s) && !OtpConfig.isModeHigh(s)) 
            {
                pin_mode = 1;
            }
            else if (OtpConfig.isModeEven(s) && OtpConfig.isModeHigh(s))
            {
                pin_mode = 3;
            }
            else if (!OtpConfig.isModeEven(s) && OtpConfig.isModeHigh(s))
            {
                pin_mode = 2;
            }
        }
        catch (ConfigException e) {
            pin_mode = 0;    
        }
        return pin_mode;
    }


    /**
     * Builds a new virtual software token.
     * 
     * @param pinData
     *            Used to encrypt/decrypt stored secret keys.
     * @param seed
     *            Shared secret key.
     * @param otpLengthInDigits
     *            Length of One time password to generate.
     * @param timeStart
     *            Start time, also used as the initial counter value.
     * @param timeStep
     *            Time step of time-based passwords.
     * @param mode
     *            Event = 0, Time = 1.
     * @param hmacHashFunctionName
     *            SHA-256 or SHA256 (case insensitive) selects SHA-256, any
     *            other value SHA1
     * @throws Exception 
     */
    public static Device create( String pinData,
            byte[] seed, 
            int otpLengthInDigits, 
            long timeStart,
            int timeStep,
            int mode, 
            String hmacHashFunctionName) throws Exception
    {
        // Starts at 1 so that any name other than SHA-256 or SHA256 later forms "HmacSHA1". A null
        // name throws NullPointerException at the equalsIgnoreCase call.
        int bits = 1;
        if (hmacHashFunctionName.equalsIgnoreCase("SHA-256")  ||
                hmacHashFunctionName.equalsIgnoreCase("SHA256")) 
        {
            bits = 256;
        }

        return new Device(mode, seed, otpLengthInDigits, bits, pinData, timeStart, timeStep);
    }


    /**
     * Pads a two-digit numeric byte up to a length of two, if necessary.
     * 
     * @param i
     * @return
     */
    private static String padTwoDigits(int i)
    {
        String ans = String.valueOf(i);
        // For example, 7 becomes "07" and 12 stays "12". Values of three or more digits, such as
        // 128, pass through unchanged.
        if (ans.length() == 1)
        {
            ans = "0" + i;
        }

        return ans;
    }

    /**
     * Generates one time password
     * 
     */

    private String generateTotp(long challenge) throws Exception 
    {
        TimeZone.getDefault().useDaylightTime();

        String otp = null;

        String    seedString = HexUtil.toHex(this.seed);
        new BigInteger("0");

        // challenge is a millisecond time. The "0" prefix still lets a non-negative value parse as
        // BigInteger.
        BigInteger ii = new BigInteger("0"+challenge);
        BigInteger tStart = new BigInteger("0"+(this.timeStart));
        // Multiplies by 1000 by appending text, so 30 becomes "30000". A zero timeStep makes the
        // divisor 0 and the division throws ArithmeticException.
        String tStep = ((Integer.valueOf(this.timeStep)).toString() + "000");
        // Counts whole steps since timeStart. For example, challenge 1700000000000, timeStart 0
        // and step 30 give q = 56666666, which is hex 360AA2A.
        BigInteger q = ii.subtract(tStart).divide(new BigInteger(tStep));
        String     hashHmac = "HmacSHA" + macBits;

        String challengeStr = q.toString(16).toUpperCase();

        // Left-pads the uppercase hex to 16 characters, so 360AA2A becomes 000000000360AA2A.
        // Longer values are not cut.
        while (challengeStr.length() < 16)
        {
            challengeStr = "0" + challengeStr;
        }

        // This calculator, from the otp package, takes the hex seed, the hex step, the digit count
        // as text and the algorithm name. The HOTP path instead uses the otp2 calculator, which
        // works on raw bytes.
        otp = com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator.generateOtp(seedString, 
                challengeStr, 
                String.valueOf(this.codeDigits), 
                hashHmac);


        if (otp == null)
        {
            throw new CryptoException(
            "TOTP One-Time Password generation algorithm returned null");
        }

        return otp;
    }


    /**
     * Generates one time password
     */
    private String generateOcra(String challenge)
    throws ConfigException,CryptoException,UnsupportedException
    {
        // Builds a counter-based suite. For six digits and an 8-character challenge it is
        // "OCRA-1:HOTP-SHA1-6:C-QA08"; SHA1 is fixed whatever macBits holds.
        String value="C-QA"+ Device.padTwoDigits(challenge.length());
        String ocraSuite="OCRA-1:HOTP-SHA1-"+this.codeDigits+":"+value;
        String key= HexUtil.toHex(this.seed);
        // The PIN, session and timestamp inputs are the hex of an empty byte array, so only the
        // counter and the question take part.
        byte[] empty= new String("").getBytes(); 
        String pin= HexUtil.toHex(empty);
        String sessionInfo= HexUtil.toHex(empty);    
        String timeStamp= HexUtil.toHex(empty);
        String counter= new String(HexUtil.toHexBytes(this.counter));              
        String otp;

        try
        {
            otp = OcraCalculator.generate(ocraSuite,key, counter,  challenge,
                    pin,  sessionInfo,  timeStamp );         
        }
        catch (Exception e)
        {
            throw new CryptoException(
            "OCRA One-Time Password generation algorithm exception");
        }
        if (otp == null)
        {
            throw new CryptoException(
            "OCRA One-Time Password generation algorithm returned null");
        }
        // The counter moves only after a code is produced; each failure above throws first and
        // leaves it unchanged.
        this.counter =this.counter+1;

        return otp;
    }


    /** Config mode: pin */
    protected int pinFlag;

    /**
     * Full decrypted block (24 or 32 bytes, padding included) from a dotted-record restore.
     * serialize prefers it over seed, then zero-fills and drops it.
     */
    private byte[] decryptedSeed;




    /**
     * Load the supplied pin mode into local state.
     */
    private void loadPinSettings(String label) 
    {
        // Defaults are set first, so a label that cannot be parsed leaves every flag at 0 and
        // interval at 60.
        pinFlag = 0;
        keyType = 0;
        checksumFlag = 0;
        variant = 0;
        interval = 60;
        OtpConfig otpConf = null;
        try 
        {
            otpConf = new OtpConfig(label);
        }
        catch (ValidationException e) { /* keep the defaults when the label cannot be parsed */ }
        catch (ConfigException e) { /* keep the defaults when the label cannot be parsed */ }
        if (otpConf != null)        
        {
            String data=null;
            try
            {
                // A decode failure only prints the trace; data stays null and the parsers below
                // receive null.
                data = otpConf.decode();
            } 
            catch (ConfigException e1) 
            {
                e1.printStackTrace(); 
            }
            try
            {
                // The static pinRequired must be false for pinFlag to become 1, whatever the label
                // says.
                pinFlag =  ((pinRequired == false) 
                        && OtpConfig.parseRc(data)) ? 1 : 0;
            }  catch (ConfigException e1)
            {
                pinFlag =0;
            }

            // keyTypeFromMode catches its own ConfigException, so it needs no try here.
            keyType = keyTypeFromMode(data);
            try
            {
                checksumFlag = OtpConfig.parsePin(data) ? 1 : 0;
            }  catch (ConfigException e1)
            {
                checksumFlag =0;
            }                 

            try
            {
                variant = OtpConfig.parsePbkd(data);
            }  catch (ConfigException e1)
            {
                variant =0;
            }


            try
            {
                interval = OtpConfig.getTimeStep(data);
            }  catch (ConfigException e1)
            {
                interval = 60;
            }  
        }       

    }

    public int getMode() {
        return mode;
    }



    /**
     * Restores the token state from its serialized form.
     * 
     * @param bites The input byte array representing the token.
     * @param pin PIN used to derive the decryption key.
     * @param label Token label carrying the configuration.
     * @return status code; -1 when the label, the cipher setup or the saved seed is invalid
     * @throws IOException 
     */
    public int deserialize(byte[] bites, String pin, String label) throws IOException {

        byte[] memInputState = null;

        /* Disambiguate PIN mode */

        int pinMode = 0;  

        try {
            // Reads the PIN mode from the label argument before any bytes are read; a label that
            // fails to parse ends the call with -1.
            pinMode = OtpConfig.parsePbkd(label);
        } catch (ConfigException e3) {
            return -1;
        }

        boolean hasPin = (1==pinMode);

        ByteArrayInputStream bais = new ByteArrayInputStream(bites);
        DataInputStream dis = new DataInputStream(bais);

        try 
        {
            boolean pinMatches = false;
            // Both layouts are written with writeUTF. The dotted layout opens with the version
            // string, and the undotted one opens with the creation time.
            version = dis.readUTF();

            checkTok: 
            {

                if (!(version.indexOf(".")==-1)) {

                    legacyFormat = true; 
                    creationTime = Long.parseLong(dis.readUTF());
                    lastAccessTime = Long.parseLong(dis.readUTF());    
                    mode = Integer.parseInt(dis.readUTF());    // token mode
                    macBits = Integer.parseInt(dis.readUTF()); // MAC hash function
                    codeDigits = Integer.parseInt(dis.readUTF()); // OTP length
                    timeStep = Integer.parseInt(dis.readUTF()); // time step
                    timeStart = Long.parseLong(dis.readUTF());    // start time 
                    counter = Long.parseLong(dis.readUTF()); // start counter   
                    pinData = dis.readUTF();
                    interval = Integer.parseInt(dis.readUTF());
                    pinFlag = Integer.parseInt(dis.readUTF());
                    // The serial number is present only when the saved pinFlag is 1, the same rule
                    // serialize follows when writing.
                    if (1==pinFlag) {
                        serialNumber = dis.readUTF();
                    }

                    // Encrypted seed block. Keeping it in sessionKey makes the next serialize
                    // write it back instead of re-encrypting.
                    memInputState = Base64.decode(dis.readUTF());

                    sessionKey = new byte[memInputState.length];
                    System.arraycopy(memInputState, 0, sessionKey, 0, memInputState.length);

                    variant = Integer.parseInt(dis.readUTF());
                    // Only variant 0 records carry the encrypted PIN and the SHA-1 digest of the
                    // PIN, again matching serialize.
                    if (0==variant) 
                    {
                        encryptedSeed = Base64.decode(dis.readUTF());
                        digest = Base64.decode(dis.readUTF());
                    }

                    keyType = Integer.parseInt(dis.readUTF()); 
                    checksumFlag = Integer.parseInt(dis.readUTF()); 

                } else {

                    legacyFormat = false;

                    // In this layout the first string is the creation time, and the version comes
                    // last.
                    creationTime = Long.parseLong(version);
                    lastAccessTime = Long.parseLong(dis.readUTF());    
                    mode = Integer.parseInt(dis.readUTF());    // token mode
                    macBits = Integer.parseInt(dis.readUTF()); // MAC hash function
                    codeDigits = Integer.parseInt(dis.readUTF()); // OTP length
                    timeStep = Integer.parseInt(dis.readUTF()); // time step
                    timeStart = Long.parseLong(dis.readUTF());    // start time 
                    counter = Long.parseLong(dis.readUTF()); // start counter    
                    this.label = dis.readUTF();
                    pinData = dis.readUTF();    
                    serialNumber = dis.readUTF();

                    prefix = dis.readUTF();                

                    memInputState = Base64.decode(dis.readUTF());
                    encryptedSeed = Base64.decode(dis.readUTF());

                    this.version = dis.readUTF();

                    // The flags are recomputed from the saved label, because this layout does not
                    // store them.
                    loadPinSettings(this.label);
                }


                dis.close();            

                Pbkdf2 pbkdf2_2 ;
                if (legacyFormat)
                {
                    // LEGACY FORMATS

                    if (0==variant) 
                    {

                        // Variant 0 checks the PIN first. The SHA-1 of the PIN bytes in the
                        // platform default charset must equal the saved digest, or the call
                        // returns 1 before any key is derived.
                        byte[] hash;
                        Sha1Digest mgf = new Sha1Digest();
                        byte[] b = pin.getBytes();
                        mgf.update(b, 0, b.length);
                        hash = mgf.digest();        

                        pinMatches  = bytesEqual(hash, digest);

                        System.out.println(">> track 1");

                        if (!pinMatches) 
                        {
                            return 1;
                        }
                    }
                    String p;
                    // A 16-character pinData becomes its characters 4 to 14 plus a computed check
                    // digit, giving a 12-character salt.
                    if (pinData.length() == 16)
                    {
                        p = appendUpcaCheckDigit(pinData);
                    } 
                    else 
                    {
                        p = pinData;
                    }

                    // The first salt digit picks the iteration count: 0 gives 1000, 1 gives 500, 2
                    // gives 50 and 3 gives 10000; other numbers fall back to 1000. A non-digit
                    // throws NumberFormatException, which is rethrown as IOException.
                    int y = Integer.parseInt(p.substring(0, 1));
                    if (y < 0 || y > 3)
                    {
                        y = 0;
                    }

                    if (y == 0) 
                    {
                        Constants.m_iIterationCount = 1000;
                    } 
                    else if (y == 1)
                    {
                        Constants.m_iIterationCount = 500;
                    }
                    else if (y == 2)
                    {
                        Constants.m_iIterationCount = 50;
                    }
                    else if (y == 3)
                    {
                        Constants.m_iIterationCount = 10000;
                    }

                    pbkdf2_2 = new Pbkdf2(pin.getBytes(), p.getBytes(), Constants.m_iIterationCount);        
                    // Puts the shared count back to 5000 for any other user of Constants.
                    Constants.m_iIterationCount = 5000;
                }
                else
                {
                    // The undotted layout uses pinData as the salt unchanged, with a fixed 50
                    // iterations.
                    String s = getPinData();
                    pbkdf2_2 = new Pbkdf2(pin.getBytes(), s.getBytes(), 50);        
                }

                // 24 bytes form the Triple DES key, and its first 8 bytes double as the CBC
                // initialization vector on the undotted path.
                byte[] derivedKey = pbkdf2_2.deriveKey(24);
                byte[] finalKey = new byte[24];
                System.arraycopy(derivedKey, 0, finalKey, 0, finalKey.length);

                byte[] tdesInitVector = new byte[8];
                System.arraycopy(finalKey, 0, tdesInitVector, 0, tdesInitVector.length);

                KeyParams tdesPassword = new KeyParams(finalKey);


                if (legacyFormat)
                {
                    // Each 8-byte block is decrypted on its own call. A 24-byte block yields a
                    // 20-byte seed and a 32-byte block yields the whole 32 bytes; a block of any
                    // other length leaves the seed as it was and the method still returns 0.
                    if (sessionKey.length==24) 
                    {

                        byte[] tmpBuf = new byte[24];
                        BlockCipher tdesCBCDec = new BlockCipher();
                        tdesCBCDec.init(false, tdesPassword);
                        byte[] out = new byte[8];
                        for (int i=0; i<3; i++)
                        {
                            tdesCBCDec.processBlock(memInputState, (i*8), out, 0);
                            System.arraycopy(out, 0, tmpBuf, (i*8), 8);
                        }

                        this.decryptedSeed = new byte[tmpBuf.length];
                        System.arraycopy(tmpBuf, 0, this.decryptedSeed, 0, tmpBuf.length);

                        byte[] buf = new byte[20];
                        System.arraycopy(tmpBuf, 0, buf, 0, buf.length);
                        seed = new byte[20];
                        System.arraycopy(buf, 0, seed, 0, buf.length);
                    } 
                    else if (sessionKey.length==32) 
                    {

                        byte[] tmpBuf = new byte[32];
                        BlockCipher tdesCBCDec = new BlockCipher();
                        tdesCBCDec.init(false, tdesPassword);
                        byte[] out = new byte[8];
                        for (int i=0; i<4; i++)
                        { 
                            tdesCBCDec.processBlock(memInputState, (i*8), out, 0);
                            System.arraycopy(out, 0, tmpBuf, (i*8), 8);
                        }

                        this.decryptedSeed = new byte[tmpBuf.length];
                        System.arraycopy(tmpBuf, 0, this.decryptedSeed, 0, tmpBuf.length);

                        byte[] buf = new byte[32];
                        System.arraycopy(tmpBuf, 0, buf, 0, buf.length);
                        seed = new byte[32];
                        System.arraycopy(buf, 0, seed, 0, buf.length);
                    }
                }
                else
                    //  NON-LEGACY FORMATS
                {
                    IvParams tdesKeyParams = new IvParams(tdesPassword, tdesInitVector);

                    TripleDesCipher tdesCBC = new TripleDesCipher();
                    // init reports failure by returning false, which ends the call with -1.
                    boolean status = tdesCBC.init("1.2.840.113549.3.7", tdesKeyParams);
                    if (! status) {
                        return -1;
                    }

                    boolean ok = false; 
                    try {
                        ok = tdesCBC.process(memInputState, 0, memInputState.length);
                    }
                    catch (Exception e) {
                        // Leaves the labeled block, so the status comes from the checks after it:
                        // -1 in PIN mode, 1 otherwise.
                        break checkTok;
                    }
                    // In PIN mode a failed decryption is not rejected. The ciphertext is kept,
                    // pendingState is set and seed is filled with 24 random bytes, so codes do not
                    // come from the real seed. The call still returns 0, and pendingState is the
                    // only sign of this.
                    if (hasPin && (!ok)) 
                    {
                        pendingState= 1; 
                        sessionKey = new byte[memInputState.length];
                        System.arraycopy(memInputState, 0, sessionKey, 0, memInputState.length);

                        seed = new byte[24];
                        DigestRandom rbg = new DigestRandom();
                        rbg.nextBytes(seed);
                    } 
                    else if ((!hasPin) && (!ok)) 
                    {
                        return 1;
                    } 
                    else 
                    {
                        // Successful undotted restore: the seed is the CBC output.
                        this.seed = tdesCBC.getOutput();
                    }
                }

                System.out.println(">> resurrect ok");
                return 0;

            }
            if (hasPin) 
            {
                return -1;
            } else {
                return 1;
            }
        } catch (NumberFormatException e)
        {
            throw new IOException("Error in reviving Persistence object. Number Format Exception: [" + e.getMessage() +"]");
        } catch (IOException e)
        {
            throw new IOException("Error in reviving Persistence object. Exception: [" + e.getMessage() +"]");
        }       
    }

    /**
     * @return Start time of time-based passwords.
     */                     
    public long getTimeStart(){
        return timeStart;
    }

    /**
     * Generates the next one time password. Event-based tokens advance the
     * internal counter.
     * 
     * @return One time password
     * @throws UnsupportedException
     * @throws CryptoException
     * @throws ConfigException 
     */    

    public String nextOtp() 
    throws UnsupportedException,CryptoException, ConfigException 
    {
        // Updated before generation, so a call that throws still counts as an access.
        lastAccessTime = (new Date()).getTime();

        String otp = null;

        if (mode == 0)
        {                  

            // Event mode: HOTP over the raw seed and the current counter, using the two shared
            // statics. The counter advances only after a non-null code.
            otp = OtpCalculator.generateOtp(this.seed,this.counter,
                    this.codeDigits,Device.addChecksum,Device.truncationOffset );
            if (otp == null)
            {
                throw new CryptoException(
                "HOTP One-Time Password generation algorithm returned null");
            }

            this.counter = this.counter + 1;
        }
        else if (mode == 1)
        {               
            try 
            {
                // Time mode leaves the counter alone. Any failure becomes a CryptoException
                // without the original cause.
                otp = generateCurrentTotp();
            } 
            catch (Exception e) 
            {
                throw new CryptoException("TOTP Algorithm");
            }
        }

        else
        {
            throw new ConfigException("Token Mode: [" + mode + 
                    "] (Event=0 | Time=1) not initialized or unknown in Device object");
        }

        return otp;
    }


    /**
     * Generates the next OCRA one time password for the given challenge
     * parts.
     */
    public String nextChallengeOtp(String[] challenge)
    throws UnsupportedException,CryptoException, ConfigException 
    {
        lastAccessTime = (new Date()).getTime();

        // Mode 0 takes the counter-based OCRA path and mode 1 the time-based one; any other mode
        // throws ConfigException.
        if (mode == 0)
        {
            return generateOcraChallenge(challenge);
        }
        if (mode != 1)
        {
            throw new ConfigException("Token Mode: [" + mode + 
                    "] (Event=0 | Time=1) not initialized or unknown in Device object");
        }
        return generateTimedOcra(challenge);
    }


    private String generateOcraChallenge( String[] challenge ) throws UnsupportedException,CryptoException,ConfigException
    {
        int i = 0;
        String input = "";

        // Joins the parts in order with no separator, so {"12","345"} becomes "12345" and the
        // suite ends "C-QA05". An empty array gives "" and "C-QA00".
        while (i < challenge.length)
        {
            input = input + challenge[i]; 
            i++;
        }

        String value="C-QA"+ Device.padTwoDigits(input.length());
        String ocraSuite="OCRA-1:HOTP-SHA1-"+this.codeDigits+":"+value;
        byte[] empty = "".getBytes(); 
        String key= HexUtil.toHex(seed);
        String counter= new String(HexUtil.toHexBytes(this.counter));
        String pin = HexUtil.toHex(empty);
        String sessionInformation = HexUtil.toHex(empty);
        String timeStamp= HexUtil.toHex(empty);

        String otp;
        try
        {
            otp = OcraCalculator.generate(ocraSuite,key, counter,  
                    input, pin,  sessionInformation,  timeStamp 
            );         
        }
        catch (Exception e)
        {
            throw new CryptoException(
            "OCRA One-Time Password generation algorithm exception");
        }
        if (otp == null)
        {
            throw new CryptoException(
            "OCRA One-Time Password generation algorithm returned null");
        }
        // Advances the counter only after a non-null code, as in generateOcra.
        this.counter =this.counter+1;
        return otp;
    }


    private static String appendUpcaCheckDigit(String serial)
    {
        // Takes characters 4 to 14 (11 characters), so the input must be at least 15 long; its
        // first four characters and any from index 15 on are dropped.
        String body = serial.substring(4, 15);            
        int sum1 = 0;
        int sum2 = 0;
        // One-based odd positions are weighted 3. For body "03600029145": odd digits sum to 14,
        // times 3 is 42; even digits sum to 16; the total 58 leaves 8 mod 10, so the check digit
        // is 2 and the result is "036000291452".
        for (int i = 1; i <= body.length(); i++)
        {
            if (i % 2 == 0)
            {
                sum2 = sum2+(Integer.parseInt(String.valueOf(body.charAt(i-1)))) ;
            }
            else
            {
                sum1 = sum1+(Integer.parseInt(String.valueOf(body.charAt(i-1)))) ;
            }
        }
        int temp = ((sum1 * 3) + sum2);
        int result = temp % 10;
        if (result != 0)
        {
            result = 10 - result;
        }
        return body + result;
    }



    private String generateTimedOcra( String[] challenge ) throws UnsupportedException,CryptoException,ConfigException  
    {


        TimeZone.getDefault().useDaylightTime();
        int i = 0;
        String input = "";

        while (i < challenge.length)
        {
            input = input + challenge[i]; 
            i++;
        }
        // The time-based suite has no "C-" part. For example, 8 digits, a 10-character question
        // and a 60-second step give "OCRA-1:HOTP-SHA1-8:QA10-T1M".
        String value="QA"+ Device.padTwoDigits(input.length())+"-T";
        String ocraSuite="OCRA-1:HOTP-SHA1-"+this.codeDigits+":"+value;
        // Only steps of 60 and 30 get a step suffix; any other step leaves the suite ending in
        // "-T".
        if (this.timeStep == 60){
            ocraSuite += "1M";
        } 
        else if (this.timeStep == 30)
        {
            ocraSuite += "30S";
        }

        byte[] empty = "".getBytes(); 
        String key= HexUtil.toHex(seed);
        String counter= HexUtil.toHex(empty); 
        String pin = HexUtil.toHex(empty);
        String sessionInformation = HexUtil.toHex(empty); 

        // T counts whole steps since the Unix epoch, and timeStart is not used. For example,
        // 1700000000000 ms with a 60-second step gives 28333333.
        long time = (System.currentTimeMillis() / 1000)/this.timeStep;
        String buffer1 = "";

        buffer1 += "+------------------+--------+--------+\n";
        buffer1 += "|    Value of T    |OCRA-OTP| Mode   |\n";
        buffer1 += "+------------------+--------+--------+\n";        
        String timeStamp =new String( HexUtil.toHexBytes(time));
        String otp;
        try
        {
            otp = OcraCalculator.generate(ocraSuite,key, counter,  
                    input, pin,  sessionInformation,  timeStamp               );         
        }
        catch (Exception e)
        {
            throw new CryptoException(
            "OCRA One-Time Password generation algorithm exception");
        }

        while (timeStamp.length() < 16)
        {
            timeStamp = "0" + timeStamp;
        }
        buffer1 += "  "+timeStamp+" |"+otp+"| SHA1   |\n";
        return otp;
    }


    /**
     * Generates the time-based one time password for the current system time.
     * 
     * @return One time password for the current time step
     * @throws Exception 
     */
    private String generateCurrentTotp() throws Exception
    {
        TimeZone.getDefault().useDaylightTime();

        String otp = null;

        String seedString = HexUtil.toHex(this.seed);
        new BigInteger("0");

        // Same steps as generateTotp, with the system clock in place of a given time.
        BigInteger ii = new BigInteger("0"+System.currentTimeMillis());
        BigInteger tStart = new BigInteger("0"+(this.timeStart));
        String tStep = ((Integer.valueOf(this.timeStep)).toString() + "000");
        BigInteger q = ii.subtract(tStart).divide(new BigInteger(tStep));
        String hashHmac = "HmacSHA" + macBits;
        String challengeStr = q.toString(16).toUpperCase();
        while (challengeStr.length() < 16)
        {
            challengeStr = "0" + challengeStr;
        }

        otp = com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator.generateOtp(seedString, 
                challengeStr, 
                String.valueOf(this.codeDigits), 
                hashHmac);


        if (otp == null)
        {
            throw new CryptoException(
            "TOTP One-Time Password generation algorithm returned null");
        }

        return otp;
    } 

    private static boolean bytesEqual(byte[] b1, byte[] b2)
    {
        // The same reference, or two nulls, counts as equal; exactly one null does not. Otherwise
        // lengths must match and every byte must be equal.
        if (b1 == b2) return true;
        if (b1 == null || b2 == null) return false;
        int length = b1.length;
        if (b2.length != length) return false;
        for (int i = 0; i < length; i++) 
        {
            if (b1[i] != b2[i]) return false;
        }
        return true;
    }

    private String generateOcraSafe(String pin)
    {
        // OCRA runs with counter 0 whatever the token's state. The saved value is restored on
        // success and on each of the three exceptions, and failure returns null.
        long time = counter;
        counter = 0;
        String otp = null;
        try
        {
            otp = generateOcra(pin);
        }
        catch (ConfigException e)
        {
            counter = time;
            return null;
        }
        catch (CryptoException e)
        {
            counter = time;
            return null;
        }
        catch (UnsupportedException e)
        {
            counter = time;
            return null;
        }

        counter = time;
        return otp;
    }


    public byte[] serialize(String pin) throws IOException, CryptoException
    {
        byte[] finalKey = null, derivedKey = null;

        byte[] chiper = null;


        // A pending token skips all encryption. For an undotted origin it writes the saved
        // encryptedSeed back as the cipher field.
        if (pendingState == 1) {

            if (!legacyFormat) {
                chiper = encryptedSeed;
            }
        } else {

            // The seed is encrypted only when no block is held, as for a new token or after
            // clearSessionKey. A restored token reuses the block that deserialize read.
            if (null == sessionKey) 
            {



                String p;
                if (pinData.length() == 16)
                {
                    p = appendUpcaCheckDigit(pinData);
                } 
                else 
                {
                    p = pinData;
                }

                int y = Integer.parseInt(p.substring(0, 1));
                if (y < 0 || y > 3)
                {
                    y = 0;
                }

                if (y == 0) 
                {
                    Constants.m_iIterationCount = 1000;
                } 
                else if (y == 1) 
                {
                    Constants.m_iIterationCount = 500;
                }
                else if (y == 2)
                {
                    Constants.m_iIterationCount = 50;
                }
                else if (y == 3)
                {
                    Constants.m_iIterationCount = 10000;
                }

                Pbkdf2 pbkdf2_1;
                pbkdf2_1 = new Pbkdf2(pin.getBytes(), p.getBytes(), Constants.m_iIterationCount);        
                Constants.m_iIterationCount = 5000;

                byte[] derivedKeyTmp = pbkdf2_1.deriveKey(24);
                derivedKey = new byte[24];
                System.arraycopy(derivedKeyTmp, 0, derivedKey, 0, derivedKey.length);

                byte[] tdesInitVector = new byte[8];
                System.arraycopy(derivedKey, 0, tdesInitVector, 0, tdesInitVector.length);

                KeyParams tdesPassword1 = new KeyParams(derivedKey);

                byte[] memOutputState;
                // Prefers the full decrypted block from a dotted restore, so its original padding
                // bytes survive being re-encrypted.
                byte[] keyBytes = (null==this.decryptedSeed) ? seed : this.decryptedSeed;

                // A 20-byte seed gets 4 random bytes appended to fill three 8-byte blocks; a
                // 24-byte seed fills them as it is. Each block is encrypted separately, which
                // matches the block-by-block decryption in deserialize.
                if ((keyBytes.length == 20) || (keyBytes.length == 24))
                {

                    byte[] salt = new byte[4];
                    DigestRandom rbg = new DigestRandom();
                    rbg.nextBytes(salt);

                    byte[] memInputState = new byte[24];
                    System.arraycopy(keyBytes, 0, memInputState, 0, keyBytes.length);
                    if (keyBytes.length == 20) 
                        System.arraycopy(salt, 0, memInputState, keyBytes.length, salt.length);

                    BlockCipher tdesCBCEnc = new BlockCipher();
                    tdesCBCEnc.init(true, tdesPassword1);


                    byte[] tmpBuf = new byte[24];
                    byte[] out = new byte[8];
                    for (int i=0; i<3; i++) {
                        tdesCBCEnc.processBlock(memInputState, (i*8), out, 0);
                        System.arraycopy(out, 0, tmpBuf, (i*8), 8);
                    }
                    memOutputState = new byte[24];
                    System.arraycopy(tmpBuf, 0, memOutputState, 0, tmpBuf.length);

                    sessionKey = new byte[24];
                    System.arraycopy(memOutputState, 0, sessionKey, 0, memOutputState.length);


                } 

                else if (keyBytes.length == 32)
                {

                    byte[] salt = new byte[4];
                    DigestRandom rbg = new DigestRandom();
                    rbg.nextBytes(salt);

                    byte[] memInputState = new byte[32];                    
                    System.arraycopy(keyBytes, 0, memInputState, 0, keyBytes.length);

                    BlockCipher tdesCBCEnc = new BlockCipher();
                    tdesCBCEnc.init(true, tdesPassword1);


                    byte[] tmpBuf = new byte[32];
                    byte[] out = new byte[8];
                    for (int i=0; i<4; i++) {
                        tdesCBCEnc.processBlock(memInputState, (i*8), out, 0);
                        System.arraycopy(out, 0, tmpBuf, (i*8), 8);
                    }

                    memOutputState = new byte[32];
                    System.arraycopy(tmpBuf, 0, memOutputState, 0, tmpBuf.length);

                    sessionKey = new byte[32];
                    System.arraycopy(memOutputState, 0, sessionKey, 0, memOutputState.length);


                }


                // VERIFIER

                if (variant==0)
                {  

                    byte[] hash;
                    Sha1Digest mgf = new Sha1Digest();
                    byte[] b = pin.getBytes();
                    mgf.update(b, 0, b.length);
                    hash = mgf.digest();

                    digest = hash; 
                }
                else
                {
                    digest = null;
                }


            }

        }

        // Overwrites the decrypted block with zeros before dropping it, so later calls fall back
        // to seed.
        if (this.decryptedSeed != null) {
            byte [] decryptedSeedTmp = new byte[this.decryptedSeed.length];
            System.arraycopy(decryptedSeedTmp, 0, this.decryptedSeed, 0, decryptedSeedTmp.length);
            this.decryptedSeed = null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Writes the undotted layout in the exact order deserialize reads it, with the unchanged
        // saved ciphertexts.
        if ((pendingState == 1) && (!legacyFormat)) {

            try 
            {
                dos.writeUTF( String.valueOf( getCreationTime() ) );
                dos.writeUTF( String.valueOf( getLastAccessTime() ) );
                dos.writeUTF( String.valueOf( getMode() ) );
                dos.writeUTF( String.valueOf( macBits ) );
                dos.writeUTF( String.valueOf( codeDigits ) );
                dos.writeUTF( String.valueOf( timeStep ) );
                dos.writeUTF( String.valueOf( getTimeStart() ) );
                dos.writeUTF( String.valueOf( getCounter() ) );
                dos.writeUTF(label );
                dos.writeUTF(getPinData());
                dos.writeUTF(getSerialNumber());

                dos.writeUTF(prefix);
                dos.writeUTF(new String(Base64.encode(sessionKey)));
                dos.writeUTF(new String(Base64.encode(chiper)));

                dos.writeUTF(version);
                dos.flush();
            } catch(IOException e)
            {
                throw new IOException("Error in creating Persistence object. Exception: [" + e.getMessage() +"]");
            }
        }

        else {
            Pbkdf2 pbkdf2_2 ;

            String creationTimeText = String.valueOf(creationTime);
            // Takes the last 8 digits of the creation time, for example "00123456" from
            // 1700000123456, as the OCRA question. The creation time must have at least 8 digits.
            String timeDigits = creationTimeText.substring(creationTimeText.length() - 8, creationTimeText.length());

            // The OCRA code computed from the seed at counter 0 becomes the PBKDF2 password for
            // the key that encrypts the PIN below.
            String finalPin = generateOcraSafe(timeDigits);
            String p;
            if (pinData.length() == 16)
            {
                p = appendUpcaCheckDigit(pinData);
            } 
            else 
            {
                p = pinData;
            }

            int y = Integer.parseInt(p.substring(0, 1));
            if (y < 0 || y > 3)
            {
                y = 0;
            }

            if (y == 0) 
            {
                Constants.m_iIterationCount = 1000;
            } 
            else if (y == 1) 
            {
                Constants.m_iIterationCount = 500;
            }
            else if (y == 2)
            {
                Constants.m_iIterationCount = 50;
            }
            else if (y == 3)
            {
                Constants.m_iIterationCount = 10000;
            }

            pbkdf2_2 = new Pbkdf2(finalPin.getBytes(), p.getBytes(), Constants.m_iIterationCount);        
            Constants.m_iIterationCount = 5000;


            derivedKey = pbkdf2_2.deriveKey(24);
            finalKey = new byte[24];
            System.arraycopy(derivedKey, 0, finalKey, 0, finalKey.length);

            byte[] tdesInitVector = new byte[8];
            System.arraycopy(finalKey, 0, tdesInitVector, 0, tdesInitVector.length);

            KeyParams tdesPassword2 = new KeyParams(finalKey);
            IvParams tdesKeyParams = new IvParams(tdesPassword2, tdesInitVector);


            TripleDesCipher tdesCBC = new TripleDesCipher();
            if (! tdesCBC.init("1.2.840.113549.3.7", tdesKeyParams)) {
                throw new CryptoException("3DES ENCRYPTION FAILED");
            }

            // The PIN bytes are CBC-encrypted. The result is written only for variant 0, next to
            // the PIN digest.
            byte[] memInputState = pin.getBytes();
            if (! tdesCBC.update(memInputState, 0, memInputState.length)) {
                throw new CryptoException("3DES ENCRYPTION FAILED");
            }

            chiper = tdesCBC.getOutput();




            try
            {         
                // Dotted layout, which deserialize's legacy branch reads in the same order. label
                // and prefix are not written, so restoring this layout leaves them as they were.
                dos.writeUTF("2.0.1.8");
                dos.writeUTF( String.valueOf( getCreationTime() ) );
                dos.writeUTF( String.valueOf( getLastAccessTime() ) );
                dos.writeUTF( String.valueOf( getMode() ) );
                dos.writeUTF( String.valueOf( macBits ) );
                dos.writeUTF( String.valueOf( codeDigits ) );
                dos.writeUTF( String.valueOf( timeStep ) );
                dos.writeUTF( String.valueOf( getTimeStart() ) );
                dos.writeUTF( String.valueOf( getCounter() ) );
                dos.writeUTF(getPinData());
                dos.writeUTF(String.valueOf(getInterval()));
                dos.writeUTF(String.valueOf(pinFlag));

                if (pinFlag == 1) {
                    dos.writeUTF(getSerialNumber());
                }

                dos.writeUTF(new String(Base64.encode(sessionKey)));
                dos.writeUTF(String.valueOf(variant));

                if (variant==0) {
                    dos.writeUTF(new String(Base64.encode(chiper)));
                    dos.writeUTF(new String(Base64.encode(digest)));
                }
                dos.writeUTF(String.valueOf(keyType));
                dos.writeUTF(String.valueOf(checksumFlag));

                dos.flush();
            } catch(IOException e)
            {
                throw new IOException("Error in creating Persistence object. Exception: [" + e.getMessage() +"]");
            }
        }

        // Outside the pending state the block is zero-filled and dropped, so the next serialize
        // re-encrypts the seed with new random padding.
        if (sessionKey != null && pendingState != 1) {
            byte[] sessionKeyTmp = new byte[sessionKey.length];
            System.arraycopy(sessionKeyTmp, 0, sessionKey, 0, sessionKeyTmp.length);
            sessionKeyTmp = null;
            sessionKey = null;
        }

        // The PIN digest is cleared after every write; the next serialize recomputes it for
        // variant 0.
        if (digest != null) {
            byte[] variant0DigestTmp = new byte[digest.length];
            System.arraycopy(variant0DigestTmp, 0, digest, 0, variant0DigestTmp.length);
            variant0DigestTmp = null;
            digest = null;
        }

        if (chiper != null && pendingState != 1) {
            byte[] chiperTmp = new byte[chiper.length];
            System.arraycopy(chiperTmp, 0, chiper, 0, chiperTmp.length);        
            chiperTmp = null;
        }              

        return baos.toByteArray();

    }

    public String[] getPreviousAndCurrentOtps() 
    throws UnsupportedException,CryptoException,ConfigException, Exception
    {

        if (mode == 0)
        {
            throw new Exception("Event type token not supported.");
        }

        String[] otps = new String[2];

        // One step before now, in milliseconds; the long literal keeps timeStep * 1000 from
        // overflowing int. Index 0 holds the previous code and index 1 the current one.
        long time = System.currentTimeMillis() - timeStep * 1000L;
        otps[0] = generateTotp((time));
        time += timeStep * 1000L;
        otps[1] = generateTotp(time);

        return otps;
    }


    //================================== Getters for Credential Data ==================================
    public int getInterval() 
    {
        return interval;
    }     

    public long getCounter() {
        return counter;
    }    

    public String getPinData() {
        return pinData;
    }

    public int getVariant() 
    {
        return variant;
    }   

    public long getCreationTime() 
    {
        return creationTime;
    }   

    public String getSerialNumber() 
    {
        return serialNumber;
    }       

    public long getLastAccessTime() 
    {
        return lastAccessTime;
    }    

    public String getVersion() 
    {
        return version;
    }

    /**
     * Outside the pending state, the next serialize then encrypts the seed again instead of
     * rewriting the saved block.
     */
    public void clearSessionKey() {
        sessionKey = null;
    }


}
