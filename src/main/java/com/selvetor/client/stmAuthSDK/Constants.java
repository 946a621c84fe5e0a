/*
 * Shared result codes, 0 for success and -1 for failure, plus a mutable iteration count.
 */
package com.selvetor.client.stmAuthSDK;

public class Constants
{ 
   public final static int SUCCESS = 0;
   public final static int FAILURE = -1;

   public static int m_iIterationCount = 5000;

}
