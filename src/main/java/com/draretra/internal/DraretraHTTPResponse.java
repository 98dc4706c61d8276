package com.draretra.internal;

// The answer of DraretraUtils.DoNetworkCall, read by the native caller through its getters.
public class DraretraHTTPResponse
{
	private int statusCode;
	// -1: the server sent no X-Draretra-Error-Code
	private int errorCode = -1;
	private String javaExceptionString;

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getJavaExceptionString()
	{
		return javaExceptionString;
	}

	public void setJavaExceptionString(String javaExceptionString)
	{
		this.javaExceptionString = javaExceptionString;
	}
}
