/*
 * Computes HMAC over a SHA-1 or SHA-256 digest with a 64-byte block. init turns the key into inner
 * and outer pad blocks, and update feeds the inner pad before the first message bytes. doFinal
 * hashes inner pad plus message, then outer pad plus that inner hash. The innerPending flag tells
 * update and doFinal whether the inner pad is already in the digest for the current message.
 * digestType picks which concrete digest class finishes each hash.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.otp2;

import com.sdk.mobilesofttoken.security.crypto.key.spec.raw.KeyParam;
import unnamed.Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha256Digest;

/**
 * HMAC implementation
 *
 */
public final class Hmac {
    private Digest digest ;
    private final int blockSize ;
    private final byte[] innerPad;
    private final byte[] outerPad;
    /**
     * True while the inner pad has not yet been fed for the current message; it starts true and is
     * set back to true by each doFinal.
     */
    private boolean innerPending;
    /**
     * 0 selects the Sha1Digest casts and 1 the Sha256Digest casts; the value is fixed by which
     * constructor is used.
     */
    private int digestType;
    
    Hmac(Sha1Digest sha_digest, int type) {
      
        /* Clone the digest */
        this.digest = new Sha1Digest(sha_digest);

        this.blockSize = 64; // for SHA-1
        this.innerPad = new byte[this.blockSize];
        this.outerPad = new byte[this.blockSize];
        this.innerPending = true;
        this.digestType=0; //SHA-1
    }

    Hmac(Sha256Digest sha_digest, int type) {
      
        /* Clone the digest */
        this.digest = new Sha256Digest(sha_digest);

        this.blockSize = 64; // for Sha256
        this.innerPad = new byte[this.blockSize];
        this.outerPad = new byte[this.blockSize];
        this.innerPending = true;
        this.digestType=1; //SHA-256
    }
    
    
    

    public final void init(KeyParam key)  throws Exception{
        byte normalizedKey[] = null;

        // Works on a copy, so clearing it below never changes the caller's key bytes.
        byte keyData[] = new byte[key.keyBytes.length];
        System.arraycopy(key.keyBytes, 0, keyData, 0, keyData.length);
        /* Make sure we have a key */
        if ( keyData.length == 0 ) {
            throw new Exception("Missing key data");
        }

        /* Restrict our keys to the block size */
        if ( keyData.length > this.blockSize ) {
            /* The keyData is too long, create a digest */
        	 this.digest.reset();
        	 this.digest.update(keyData, 0, keyData.length);
             if(this.digestType==0)
            	normalizedKey =( (Sha1Digest) this.digest).digest();
             else
            	normalizedKey =( (Sha256Digest) this.digest).digest();

            
            /* Clear the original keyData */
            for( int i = 0; i < keyData.length; i++ ) {
                keyData[i] = (byte)0;
            }
                        
        } else {
            /* We get to use the original data */
            normalizedKey = keyData;
        }

        
        /* Initialize the ipad and opad blocks */
        byte pad;
        // Keys shorter than the block are zero-padded before the XOR, so a 20-byte key leaves
        // bytes 20 to 63 of innerPad as 0x36 and of outerPad as 0x5c.
        for( int i = 0; i < blockSize; i++ ) {
            if ( i >= normalizedKey.length ) {
              
                pad = 0;
            } else {
                pad = normalizedKey[i];
                
            }

            this.innerPad[i] = (byte)(pad ^ 0x36);
            this.outerPad[i] = (byte)(pad ^ 0x5c);
        }

        /* Clear the normalized Key */
        for ( int i = 0; i < normalizedKey.length; i++ ) {
            normalizedKey[i] = (byte)0;
        }
        
        // Re-keying partway through a message discards the partial inner hash, so the next update
        // starts with the new inner pad.
        if ( !this.innerPending ) {
        	this.digest.reset();
        	this.innerPending = true;
        }                
        
    }

    /**
     * The first call after init or doFinal prepends the inner pad; later calls only add message
     * bytes.
     */
    public final void update(byte input[], int offset, int len) {
        
        if ( this.innerPending ) {
            this.digest.update( this.innerPad, 0, this.innerPad.length );
            this.innerPending = false;
        }

        this.digest.update(input, offset, len);
        
    }

  
    /**
     * If no update came since the last finish, the inner pad alone is hashed, giving the HMAC of
     * an empty message. The inner result is then hashed with the outer pad and written back into
     * digestOut, whose length is the digest size: 20 bytes for SHA-1, 32 for SHA-256.
     */
    final byte[] doFinal()throws Exception {
        byte digestOut[];
      try{
        /* Allows double final operation */
        if ( this.innerPending ) {
            this.digest.update( this.innerPad, 0, this.innerPad.length );
        } else {
            this.innerPending = true;
        }

        
        //compute digest
        if(this.digestType==0)
     	   digestOut =   ((Sha1Digest)digest).digest();    
        else
     	   digestOut =   ((Sha256Digest)digest).digest();   

        /* Do the outer hashing */
        this.digest.update( this.outerPad, 0, this.outerPad.length );
        this.digest.update( digestOut, 0, digestOut.length );

        
      //compute digest
        if(this.digestType==0)
     	   ((Sha1Digest)digest).digest(digestOut,0, digestOut.length);
        else if(this.digestType==1)
     	   ((Sha256Digest)digest).doFinal(digestOut,0) ;
       
        return digestOut;
      } catch(Exception ev){ throw ev;  }
    }

    
  
}
