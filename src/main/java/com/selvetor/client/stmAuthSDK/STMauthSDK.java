/*
 * Checks the op code and its data, then passes the call to the Device: op code 1 gives a plain
 * OTP, 2 a challenge-response OTP on astrData[0], and 3 a signature OTP on the whole array.
 */
package com.selvetor.client.stmAuthSDK;

import com.selvetor.client.stmAuthSDK.exceptions.BadParameterException;
import com.selvetor.client.stmAuthSDK.exceptions.SystemErrorException;

public class STMauthSDK
{
   public static final String m_strVersion = "2.0.1.5";

   public static String generateOTP( Device device, int iOpCode, String[] astrData )
   throws BadParameterException, SystemErrorException
   {
      if ( device == null || !( device instanceof Device ) )
         throw new BadParameterException( "Invalid Device object" );
      if ( iOpCode <= 0 || iOpCode > 3 )
         throw new BadParameterException( "Invalid OP-CODE (iOpCode). 1 = OTP, 2 = CR-OTP, 3 = SIG-OTP" );

      // Op codes 2 and 3 both need a non-empty astrData[0]; for example, op code 3 with a null
      // array or {""} throws, while op code 1 ignores astrData.
      if ( iOpCode == 3
            && ( astrData == null || astrData.length == 0
                  || astrData[0] == null || astrData[0].length() == 0 ) )
         throw new BadParameterException(
               "Signature OTP validation requires at least one valid data (astrData[0])" );

      if ( iOpCode == 2
            && ( astrData == null || astrData.length == 0
                  || astrData[0] == null || astrData[0].length() == 0 ) )
         throw new BadParameterException(
               "Challenge-Response OTP validation requires a challenge data (astrData[0])" );

      switch ( iOpCode )
            {
         case 1 :
            return device.generateOTP();
         case 2 :
            return device.generateCROTP(astrData[0]);
         case 3 :
            // The whole array is passed here, so entries after the first also reach the device.
            return device.generateSIGOTP(astrData);
            }
      return null;
   }
}
