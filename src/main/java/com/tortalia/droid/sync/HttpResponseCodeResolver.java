package com.tortalia.droid.sync;

public class HttpResponseCodeResolver
{
	public static int resolveToFailureResponse(int pHttpResponse)
	{
		String code = String.valueOf(pHttpResponse);
		int errorType;
		// Checks run in order, so 408 gives 3 before the general 4xx rule. For example, 404 gives
		// 5 and 302 gives 3.
		if (code.equals("401") || code.equals("407"))
			errorType = 1;
		else if (code.equals("409") || code.equals("422"))
			errorType = 2;
		else if (code.equals("408") || code.startsWith("5"))
			errorType = 3;
		else if (code.startsWith("4"))
			errorType = 5;
		else
			errorType = 3;

		return errorType;
	}
}
