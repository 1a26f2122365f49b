package com.tortalia.droid.sync;

import com.tortalia.mobile.sync.dtos.FailureResponseDTO;

public class HttpResponseCodeResolver
{
	public static int resolveToFailureResponse(int pHttpResponse)
	{
		String code = String.valueOf(pHttpResponse);
		int errorType;
		// Checks run in order, so 408 gives ERROR_TYPE_SERVER_EXCEPTION before the general 4xx rule.
		// For example, 404 gives ERROR_TYPE_API_EXCEPTION and 302 gives ERROR_TYPE_SERVER_EXCEPTION.
		if (code.equals("401") || code.equals("407"))
			errorType = FailureResponseDTO.ERROR_TYPE_AUTH_FAILURE;
		else if (code.equals("409") || code.equals("422"))
			errorType = FailureResponseDTO.ERROR_TYPE_BUSINESS_EXCEPTION;
		else if (code.equals("408") || code.startsWith("5"))
			errorType = FailureResponseDTO.ERROR_TYPE_SERVER_EXCEPTION;
		else if (code.startsWith("4"))
			errorType = FailureResponseDTO.ERROR_TYPE_API_EXCEPTION;
		else
			errorType = FailureResponseDTO.ERROR_TYPE_SERVER_EXCEPTION;

		return errorType;
	}
}
