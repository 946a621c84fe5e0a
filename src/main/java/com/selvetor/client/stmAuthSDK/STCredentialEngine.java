package com.selvetor.client.stmAuthSDK;

import com.selvetor.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.selvetor.client.stmAuthSDK.exceptions.BadParameterException;
import com.selvetor.client.stmAuthSDK.exceptions.SystemErrorException;

public abstract interface STCredentialEngine
{
	public abstract Device activateToken(String paramString1, String paramString2, String paramString3) throws AlgorithmNotSupportedException, BadParameterException, SystemErrorException;

	public abstract Device activateToken(String paramString1, String paramString2, String paramString3, boolean paramBoolean) throws AlgorithmNotSupportedException, BadParameterException, SystemErrorException;
}
