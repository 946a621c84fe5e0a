/*
 * Holds an RSA key set for a device (its own private and public key plus a destination public key)
 * together with a serial number, a status and timestamps. It uses those keys to sign, verify and
 * transform byte arrays through RsaSignature. persist writes the record as eight UTF strings in a
 * fixed order, with the key text either Base64-encoded or first encrypted under a triple-DES key
 * derived from a PIN and the serial number. The matching resurrect reads the same order back. The
 * last-used time is static, so every instance shares and updates one value.
 */
package com.selvetor.client.stmAuthSDK;

import com.selvetor.client.stmAuthSDK.encoders.Base64;
import com.selvetor.client.stmAuthSDK.exceptions.BadParameterException;
import com.selvetor.client.stmAuthSDK.exceptions.LogicalException;
import com.selvetor.client.stmAuthSDK.exceptions.SystemErrorException;
import com.selvetor.client.stmAuthSDK.util.UPCA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import com.sdk.mobilesofttoken.crypto.params.IvParams;
import unnamed.DigestRandom;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.Pbkdf2;
import unnamed.RsaKeyPair;
import unnamed.RsaKeyPairGenerator;
import unnamed.RsaPrivateKey;
import unnamed.RsaPublicKey;
import unnamed.RsaSignature;
import com.sdk.mobilesofttoken.crypto.TripleDesCipher;
import com.sdk.mobilesofttoken.crypto.params.KeyParams;

public class CertDevice {
   /**
    * Written as the last field by persist and replaced by whatever resurrect reads.
    */
   protected String version = "1.1.0";
   protected long createdDate;
   /**
    * Static, so every call that stamps it, on any instance, updates the same value, and resurrect
    * replaces it for all instances.
    */
   protected static long lastUsed = 0L;
   protected int certStatus;
   protected String serialNumber;
   /**
    * Set only by the lenient resurrect path; while keyState is 1, persist(pin) writes these back
    * unchanged.
    */
   protected byte[] privateKeyCipher;
   protected byte[] publicKeyCipher;
   protected byte[] dstKeyCipher;
   /**
    * Key text as bytes, filled by resurrect; when a lenient restore cannot decrypt a key, these
    * hold the text of the fallback key instead.
    */
   private byte[] privateKeyBytes;
   private byte[] publicKeyBytes;
   private byte[] dstKeyBytes;
   /**
    * Stays 0 unless a lenient resurrect keeps a ciphertext it could not decrypt, which sets it to
    * 1; no method here sets it back.
    */
   protected int keyState;
   /**
    * Key text built in the static block; a lenient resurrect parses it in place of a key that
    * fails to decrypt.
    */
   private static String rsaParams = "";
   private static String dstKeyParams = "";
   private RsaPrivateKey privateKey;
   private RsaPublicKey publicKey;
   private RsaPublicKey dstPublicKey;

   static {
      rsaParams = new StringBuffer(String.valueOf(rsaParams)).append("mod = 0x838db658d00468ad818b69c3265db6c0a2e2a0f5a78bab3763f57a68b5b433537710c534375f6b7d96608022ec82a9ed6fbdfb9ad375148499ba55f098ba5bf3\n").toString();
      rsaParams = new StringBuffer(String.valueOf(rsaParams)).append("pubexp = 0x11\n").toString();
      rsaParams = new StringBuffer(String.valueOf(rsaParams)).append("privexp = 0x<PRIVATE_EXPONENT>\n").toString();
      rsaParams = new StringBuffer(String.valueOf(rsaParams)).append("prime1 = 0x<PRIME1>\n").toString();
      rsaParams = new StringBuffer(String.valueOf(rsaParams)).append("prime2 = 0x<PRIME2>\n").toString();
      rsaParams = new StringBuffer(String.valueOf(rsaParams)).append("exp1 = 0x<EXPONENT1>\n").toString();
      rsaParams = new StringBuffer(String.valueOf(rsaParams)).append("exp2 = 0x<EXPONENT2>\n").toString();
      rsaParams = new StringBuffer(String.valueOf(rsaParams)).append("coef = 0x<COEFFICIENT>").toString();
      dstKeyParams = new StringBuffer(String.valueOf(dstKeyParams)).append("n = 0x838fb758d00466ad868b89c3265db6c0a2e2a0f5878bab3763057a68b5b433537710c534375f6b7d96608022ec82a9ed6fbdfb9ad375148499ba55f098ba5bf3\n").toString();
      dstKeyParams = new StringBuffer(String.valueOf(dstKeyParams)).append("d = 0x11").toString();
   }

   public CertDevice() {
   }

   /**
    * The destination key is parsed from the same public key text, so encrypt and verify use the
    * device's own public key until setDstPublicKey replaces it.
    */
   public CertDevice(String pubKey, String privKey) {
      this.createdDate = (new Date()).getTime();
      this.certStatus = 0;

      // The serial is generated from the current time in milliseconds as decimal text; if
      // generation throws, the trace is printed and serialNumber stays null.
      try {
         this.serialNumber = UPCA.generateSerialNo(2, String.valueOf(System.currentTimeMillis()).getBytes());
      } catch (BadParameterException e) {
         e.printStackTrace();
      } catch (LogicalException e) {
         e.printStackTrace();
      }

      this.publicKey = new RsaPublicKey(pubKey);
      this.privateKey = new RsaPrivateKey(privKey);
      this.dstPublicKey = new RsaPublicKey(pubKey);
   }

   /**
    * Generates a new key pair from the seed; the own and destination public keys both become the
    * generated public key.
    */
   public CertDevice(byte[] seed, int keySize) {
      this.createdDate = (new Date()).getTime();
      this.certStatus = 0;

      try {
         this.serialNumber = UPCA.generateSerialNo(2, String.valueOf(System.currentTimeMillis()).getBytes());
      } catch (BadParameterException e) {
         e.printStackTrace();
      } catch (LogicalException e) {
         e.printStackTrace();
      }

      // Any size other than 1024 or 2048 falls back to 1024, so both 4096 and 0 give a 1024-bit
      // key.
      if (keySize != 1024 && keySize != 2048) {
         keySize = 1024;
      }

      RsaKeyPairGenerator keyGenerator = new RsaKeyPairGenerator();
      DigestRandom random = new DigestRandom(seed);
      // Uses public exponent 65537, with randomness drawn from a DigestRandom built over the seed.
      keyGenerator.initialize(keySize, BigInteger.valueOf(65537L), random);
      RsaKeyPair keyPair = keyGenerator.generate();
      this.publicKey = keyPair.publicKey;
      this.privateKey = keyPair.privateKey;
      this.dstPublicKey = keyPair.publicKey;
   }

   /**
    * Parses the given key text and runs a signature verification over the input with it. It
    * returns the digest recovered from the input, or null when verification fails. No instance key
    * is involved.
    */
   public static byte[] encrypt(byte[] toEncrypt, String pubKey) {
      lastUsed = System.currentTimeMillis();
      RsaPublicKey rsaPubKey = new RsaPublicKey(pubKey);
      RsaSignature rsaSig = new RsaSignature();
      return !rsaSig.verify(toEncrypt, 0, toEncrypt.length, rsaPubKey) ? null : rsaSig.getRecoveredDigest();
   }

   /**
    * Runs a signing operation over the input with the private key and returns a new copy of the
    * encoded digest, or null when signing fails.
    */
   public byte[] decrypt(byte[] toDecrypt) {
      lastUsed = System.currentTimeMillis();
      RsaSignature rsaSig = new RsaSignature();
      if (!rsaSig.sign(toDecrypt, 0, toDecrypt.length, this.privateKey)) {
         return null;
      } else {
         byte[] toReturn = new byte[rsaSig.encodedDigest.length];
         System.arraycopy(rsaSig.encodedDigest, 0, toReturn, 0, rsaSig.encodedDigest.length);
         return toReturn;
      }
   }

   /**
    * Works like the static encrypt, but with the stored destination public key.
    */
   public byte[] encrypt(byte[] toEncrypt) {
      lastUsed = System.currentTimeMillis();
      RsaPublicKey rsaPubKey = this.dstPublicKey;
      RsaSignature rsaSig = new RsaSignature();
      return !rsaSig.verify(toEncrypt, 0, toEncrypt.length, rsaPubKey) ? null : rsaSig.getRecoveredDigest();
   }

   public int getCertStatus() {
      return this.certStatus;
   }

   public long getCreatedDate() {
      return this.createdDate;
   }

   public String getDstPublicKey() {
      return this.dstPublicKey.toString();
   }

   /**
    * Returns the class-wide value, not a value kept per instance.
    */
   public long getLastUsedDate() {
      return lastUsed;
   }

   public String getPrivateKey() {
      return this.privateKey.toString();
   }

   public String getPublicKey() {
      return this.publicKey.toString();
   }

   public String getSerialNumber() {
      return this.serialNumber;
   }

   public String getVersion() {
      return this.version;
   }

   /**
    * Writes, in this order: created time, last-used time and status as decimal text, then the
    * serial number, then the private, public and destination key text each Base64-encoded, then
    * the version. resurrect(byte[]) reads the fields back in the same order. The key text is not
    * encrypted here.
    */
   public byte[] persist() throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         dos.writeUTF(String.valueOf(this.getCreatedDate()));
         dos.writeUTF(String.valueOf(this.getLastUsedDate()));
         dos.writeUTF(String.valueOf(this.getCertStatus()));
         dos.writeUTF(this.getSerialNumber());
         dos.writeUTF(new String(Base64.encode(this.privateKey.toString().getBytes())));
         dos.writeUTF(new String(Base64.encode(this.publicKey.toString().getBytes())));
         dos.writeUTF(new String(Base64.encode(this.dstPublicKey.toString().getBytes())));
         dos.writeUTF(this.getVersion());
         dos.flush();
         return baos.toByteArray();
      } catch (IOException e) {
         throw new IOException(new StringBuffer("Error in creating Persistence object. Exception: [").append(e.getMessage()).append("]").toString());
      }
   }

   /**
    * Uses the same record layout as persist(), but the three key fields carry triple-DES
    * ciphertext keyed from the PIN and the serial number.
    */
   public byte[] persist(String pin) throws SystemErrorException, IOException {
      byte[] protected1;
      byte[] protected2;
      byte[] protected3;
      // After a lenient resurrect that kept undecryptable ciphertexts, the stored cipher fields
      // are written back as they are, and nothing is re-encrypted.
      if (this.keyState == 1) {
         protected1 = this.privateKeyCipher;
         protected2 = this.publicKeyCipher;
         protected3 = this.dstKeyCipher;
      } else {
         String strSerialNum = this.getSerialNumber();
         // PBKDF2 with the PIN as password, the serial number as salt and 50 iterations yields 24
         // key bytes. resurrect derives with the same values, so a record only reads back with the
         // same PIN and serial.
         Pbkdf2 pbkdf2 = new Pbkdf2(pin.getBytes(), strSerialNum.getBytes(), 50);
         byte[] derived = pbkdf2.deriveKey(24);
         byte[] key = new byte[24];
         System.arraycopy(derived, 0, key, 0, key.length);
         byte[] iv = new byte[8];
         // The 8-byte IV is the first 8 bytes of the key itself, so key and IV both follow from
         // the PIN and serial alone.
         System.arraycopy(key, 0, iv, 0, iv.length);
         KeyParams dkey = new KeyParams(key);
         IvParams cp = new IvParams(dkey, iv);
         TripleDesCipher tdCipher = new TripleDesCipher();
         // The identifier string selects the triple-DES mode; if init fails, this throws before
         // anything is written.
         boolean bResult = tdCipher.init("1.2.840.113549.3.7", cp);
         if (!bResult) {
            throw new SystemErrorException("3DES ENCRYPTION FAILED");
         } else {
            byte[] input1 = this.privateKey.toString().getBytes();
            byte[] input2 = this.publicKey.toString().getBytes();
            byte[] input3 = this.dstPublicKey.toString().getBytes();
            // The updates run in the order public, private, destination, while the record stores
            // the results in the order private, public, destination.
            bResult = tdCipher.update(input2, 0, input2.length);
            if (!bResult) {
               throw new SystemErrorException("3DES ENCRYPTION FAILED");
            } else {
               protected2 = tdCipher.getOutput();
               bResult = tdCipher.update(input1, 0, input1.length);
               if (!bResult) {
                  throw new SystemErrorException("3DES ENCRYPTION FAILED");
               } else {
                  protected1 = tdCipher.getOutput();
                  bResult = tdCipher.update(input3, 0, input3.length);
                  if (!bResult) {
                     throw new SystemErrorException("3DES ENCRYPTION FAILED");
                  } else {
                     protected3 = tdCipher.getOutput();
                  }
               }
            }
         }
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         dos.writeUTF(String.valueOf(this.getCreatedDate()));
         dos.writeUTF(String.valueOf(this.getLastUsedDate()));
         dos.writeUTF(String.valueOf(this.getCertStatus()));
         dos.writeUTF(this.getSerialNumber());
         dos.writeUTF(new String(Base64.encode(protected1)));
         dos.writeUTF(new String(Base64.encode(protected2)));
         dos.writeUTF(new String(Base64.encode(protected3)));
         dos.writeUTF(this.getVersion());
         dos.flush();
         return baos.toByteArray();
      } catch (IOException e) {
         throw new IOException(new StringBuffer("Error in creating Persistence object. Exception: [").append(e.getMessage()).append("]").toString());
      }
   }

   /**
    * Reads a record written by persist(pin) and derives the key and IV from the PIN and the serial
    * read from the record. It then decrypts the destination, public and private keys, in that
    * order. It returns -1 if the cipher cannot be initialised, 1 in strict mode when a key fails
    * to decrypt or an exception is thrown, and 0 otherwise. Created time, last-used time, status
    * and serial are overwritten before any decryption, even when -1 or 1 is returned.
    */
   public int resurrect(byte[] param, String pin, boolean lenientMode) throws IOException {
      ByteArrayInputStream bais = new ByteArrayInputStream(param);
      DataInputStream dis = new DataInputStream(bais);

      try {
         this.createdDate = Long.parseLong(dis.readUTF());
         lastUsed = Long.parseLong(dis.readUTF());
         this.certStatus = Integer.parseInt(dis.readUTF());
         this.serialNumber = dis.readUTF();
         byte[] tmpPrivateKeyCipher = Base64.decode(dis.readUTF());
         byte[] tmpPublicKeyCipher = Base64.decode(dis.readUTF());
         byte[] tmpDstKeyCipher = Base64.decode(dis.readUTF());
         String strSerialNum = this.getSerialNumber();
         Pbkdf2 pbkdf2 = new Pbkdf2(pin.getBytes(), strSerialNum.getBytes(), 50);
         byte[] derived = pbkdf2.deriveKey(24);
         byte[] key = new byte[24];
         System.arraycopy(derived, 0, key, 0, key.length);
         byte[] iv = new byte[8];
         System.arraycopy(key, 0, iv, 0, iv.length);
         KeyParams dkey = new KeyParams(key);
         IvParams cp = new IvParams(dkey, iv);
         TripleDesCipher tdCipher = new TripleDesCipher();
         boolean bResult = tdCipher.init("1.2.840.113549.3.7", cp);
         if (!bResult) {
            return -1;
         } else {
            try {
               bResult = tdCipher.process(tmpDstKeyCipher, 0, tmpDstKeyCipher.length);
               // In lenient mode a failed decryption keeps a copy of the ciphertext, sets keyState
               // to 1 and puts the fallback key text in dstKeyBytes; dstPublicKey itself is left
               // as it was.
               if (lenientMode && !bResult) {
                  this.keyState = 1;
                  this.dstKeyCipher = new byte[tmpDstKeyCipher.length];
                  System.arraycopy(tmpDstKeyCipher, 0, this.dstKeyCipher, 0, tmpDstKeyCipher.length);
                  RsaPublicKey pubKey = new RsaPublicKey(dstKeyParams);
                  this.dstKeyBytes = pubKey.toString().getBytes();
               } else {
                  // Strict mode still reads the version field before returning 1, so version
                  // matches the record.
                  if (!lenientMode && !bResult) {
                     this.version = dis.readUTF();
                     return 1;
                  }

                  this.dstKeyBytes = tdCipher.getOutput();
                  this.dstPublicKey = new RsaPublicKey(new String(this.dstKeyBytes));
               }

               bResult = tdCipher.process(tmpPublicKeyCipher, 0, tmpPublicKeyCipher.length);
               if (lenientMode && !bResult) {
                  this.keyState = 1;
                  this.publicKeyCipher = new byte[tmpPublicKeyCipher.length];
                  System.arraycopy(tmpPublicKeyCipher, 0, this.publicKeyCipher, 0, tmpPublicKeyCipher.length);
                  RsaPublicKey pubKey = new RsaPublicKey(dstKeyParams);
                  this.publicKeyBytes = pubKey.toString().getBytes();
               } else {
                  if (!lenientMode && !bResult) {
                     this.version = dis.readUTF();
                     return 1;
                  }

                  this.publicKeyBytes = tdCipher.getOutput();
                  this.publicKey = new RsaPublicKey(new String(this.publicKeyBytes));
               }

               bResult = tdCipher.process(tmpPrivateKeyCipher, 0, tmpPrivateKeyCipher.length);
               // Here the private key falls back to rsaParams; the two public keys above fall back
               // to dstKeyParams.
               if (lenientMode && !bResult) {
                  this.keyState = 1;
                  this.privateKeyCipher = new byte[tmpPrivateKeyCipher.length];
                  System.arraycopy(tmpPrivateKeyCipher, 0, this.privateKeyCipher, 0, tmpPrivateKeyCipher.length);
                  RsaPrivateKey privKey = new RsaPrivateKey(rsaParams);
                  this.privateKeyBytes = privKey.toString().getBytes();
               } else {
                  if (!lenientMode && !bResult) {
                     this.version = dis.readUTF();
                     return 1;
                  }

                  this.privateKeyBytes = tdCipher.getOutput();
                  this.privateKey = new RsaPrivateKey(new String(this.privateKeyBytes));
               }

               // The version is the last field and can only be read after the three key fields
               // consumed above.
               this.version = dis.readUTF();
               return 0;
            } catch (Exception e) {
               if (lenientMode) {
                  this.keyState = 1;
                  this.privateKeyCipher = tmpPrivateKeyCipher;
                  this.publicKeyCipher = tmpPublicKeyCipher;
                  this.dstKeyCipher = tmpDstKeyCipher;
                  this.version = dis.readUTF();
                  return 0;
               } else {
                  this.version = dis.readUTF();
                  return 1;
               }
            }
         }
      } catch (NumberFormatException e) {
         throw new IOException(new StringBuffer("Error in reviving Persistence object. Number Format Exception: [").append(e.getMessage()).append("]").toString());
      } catch (IOException e) {
         throw new IOException(new StringBuffer("Error in reviving Persistence object. Exception: [").append(e.getMessage()).append("]").toString());
      }
   }

   /**
    * Reverses persist(): decodes each Base64 field back to key text, parses the three keys, then
    * reads the version. Fields are assigned as they are read, so a failure midway leaves the
    * earlier ones already overwritten.
    */
   public void resurrect(byte[] param) throws IOException {
      ByteArrayInputStream bais = new ByteArrayInputStream(param);
      DataInputStream dis = new DataInputStream(bais);

      try {
         this.createdDate = Long.parseLong(dis.readUTF());
         lastUsed = Long.parseLong(dis.readUTF());
         this.certStatus = Integer.parseInt(dis.readUTF());
         this.serialNumber = dis.readUTF();
         this.privateKeyBytes = Base64.decode(dis.readUTF());
         this.publicKeyBytes = Base64.decode(dis.readUTF());
         this.dstKeyBytes = Base64.decode(dis.readUTF());
         this.privateKey = new RsaPrivateKey(new String(this.privateKeyBytes));
         this.publicKey = new RsaPublicKey(new String(this.publicKeyBytes));
         this.dstPublicKey = new RsaPublicKey(new String(this.dstKeyBytes));
         this.version = dis.readUTF();
      } catch (NumberFormatException e) {
         throw new IOException(new StringBuffer("Error in reviving Persistence object. Number Format Exception: [").append(e.getMessage()).append("]").toString());
      } catch (IOException e) {
         throw new IOException(new StringBuffer("Error in reviving Persistence object. Exception: [").append(e.getMessage()).append("]").toString());
      }
   }

   public void setCertStatus(int certStatus) {
      this.certStatus = certStatus;
   }

   /**
    * Returns -1 and keeps the current key for null or empty text, and 0 after replacing it; for
    * example, "" gives -1.
    */
   public int setDstPublicKey(String dstPublicKey) {
      int iReturn = -1;
      if (dstPublicKey != null && dstPublicKey.length() != 0) {
         this.dstPublicKey = new RsaPublicKey(dstPublicKey);
         iReturn = 0;
      }

      return iReturn;
   }

   /**
    * Signs with the private key using SHA-1 with RSA and returns the signature, or null when
    * signing reports failure.
    */
   public byte[] sign(byte[] toSign) {
      lastUsed = System.currentTimeMillis();
      RsaSignature rsaSig = new RsaSignature();

      return !rsaSig.signWithAlgorithm(toSign, 0, toSign.length, this.privateKey, "sha1withrsaencryption") ? null : rsaSig.signature;
   }

   /**
    * Checks sig against challenge with SHA-1 with RSA, using the stored destination public key.
    */
   public boolean verify(byte[] sig, byte[] challenge) {
      lastUsed = System.currentTimeMillis();
      RsaSignature rsaSig = new RsaSignature();
      RsaPublicKey rsaPublicKey = this.dstPublicKey;

      return rsaSig.verifyWithAlgorithm(challenge, 0, challenge.length, rsaPublicKey, sig, 0, sig.length, "sha1withrsaencryption");
   }

   /**
    * Does the same check, but with a key parsed from the given text instead of a stored key.
    */
   public boolean verify(byte[] sig, byte[] challenge, String pubKey) {
      lastUsed = System.currentTimeMillis();
      RsaSignature rsaSig = new RsaSignature();
      RsaPublicKey rsaPublicKey = new RsaPublicKey(pubKey);

      return rsaSig.verifyWithAlgorithm(challenge, 0, challenge.length, rsaPublicKey, sig, 0, sig.length, "sha1withrsaencryption");
   }
}
