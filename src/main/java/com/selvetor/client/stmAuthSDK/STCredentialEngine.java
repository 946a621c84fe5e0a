/*
 * Defines how a token is activated for a user from an activation code and a random value,
 * returning a Device. The second form adds a migration flag. The factory returns implementations
 * of this contract, and both methods declare three kinds of exception.
 */
package com.selvetor.client.stmAuthSDK;

import com.selvetor.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.selvetor.client.stmAuthSDK.exceptions.BadParameterException;
import com.selvetor.client.stmAuthSDK.exceptions.SystemErrorException;

public abstract interface STCredentialEngine
{
	public abstract Device activateToken(String userID, String activationCode, String rnd) throws AlgorithmNotSupportedException, BadParameterException, SystemErrorException;

	public abstract Device activateToken(String userID, String activationCode, String rnd, boolean migration) throws AlgorithmNotSupportedException, BadParameterException, SystemErrorException;
}
