/*
 * Performs blocking HTTP GET and POST requests described by NetRequestDTO and turns every outcome
 * into a NetResponseDTO, with failures encoded as JSON FailureResponseDTO bytes in Error rather
 * than thrown. serveRequest stamps timing stats and hands off to performRequest, which sets
 * headers, can encrypt selected headers and the POST body with the request's EncryptWith key,
 * reads the reply and decrypts POST replies. Open connections are tracked by request UniqueId so
 * disconnect can abort them from another thread. Connect and read timeouts are each 60,000 ms.
 */
package com.tortalia.droid.sync;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.core.util.ILogger;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.util.Crypto;
import com.tortalia.droid.util.IOUtils;
import com.tortalia.droid.wrappers.JsonArrayWrapper;
import com.tortalia.droid.wrappers.JsonObjectWrapper;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.HttpHeaderDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpGateway extends VanilaObject
{
	public void setCustomSSLSocketFactory(SSLSocketFactory psslSocketFactory)
	{
		this.sslSocketFactory = psslSocketFactory;
	}

	public void setCustomSSLCertificateFile(String pCertPath)
	{
		// The socket factory built by Crypto from the certificate at pCertPath applies only to
		// https URLs opened after this call.
		this.sslSocketFactory = Crypto.newCustomSSLSocketFactory(pCertPath);
	}

	public void setTlsKey(byte[] ptlsKey)
	{
		this.tlsKey = ptlsKey;
	}

	/**
	 * Package-private, so only this package creates instances; the default socket factory from
	 * Crypto serves every https URL until it is replaced.
	 */
	HttpGateway()
	{
		this.sslSocketFactory = Crypto.newSSLSocketFactory();
		this.logger = PlatformFactoryLocator.getPlatformFactory().getLogger();

		this.connectTimeout = 1000 * 60; //60sec
		this.readTimeout = 1000 * 60; //60sec
		this.activeConnections = PlatformFactoryLocator.getPlatformFactory().newMap();
	}

	public NetResponseDTO serveRequest(final NetRequestDTO pRequest)
	{
		// Stats must be non-null; serveTriggeredAt and servedAt bracket the whole call, network
		// time included.
		pRequest.Stats.serveTriggeredAt = System.currentTimeMillis();
		NetResponseDTO lResponse;

		// Only GET and POST are served; any other type fails with ERROR_TYPE_API_EXCEPTION and makes
		// no connection.
		switch (pRequest.NetworkOperationType)
		{
		case NetRequestDTO.NETWORK_OPERATION_HTTP_GET:
		case NetRequestDTO.NETWORK_OPERATION_HTTP_POST:
			lResponse = performRequest(pRequest);
			break;
		default:
			lResponse = buildFailureResponse("Unsupported Http Operation", FailureResponseDTO.ERROR_TYPE_API_EXCEPTION);
			break;
		}
		// Failure responses are built without the request, so it is attached here on success and
		// failure alike.
		lResponse.NetRequest = pRequest;
		pRequest.Stats.servedAt = System.currentTimeMillis();
		return lResponse;
	}

	private NetResponseDTO performRequest(NetRequestDTO pRequest)
	{
		try
		{
			InetAddress.getByName(pRequest.Url);
		}
		catch (UnknownHostException e)
		{
		}

		NetResponseDTO lResponse = new NetResponseDTO();
		HttpURLConnection lConnection = null;

		try
		{
			IGenericList<HttpHeaderDTO> lRequestHeaders = new GenericList<HttpHeaderDTO>();
			// A non-empty header list is required. Otherwise the thrown exception reaches the
			// generic catch and becomes an ERROR_TYPE_API_EXCEPTION failure.
			if (pRequest.RequestHttpHeaderList != null && pRequest.RequestHttpHeaderList.size() != 0)
				lRequestHeaders.addAll(pRequest.RequestHttpHeaderList);
			else
				throw new IllegalAccessException("Header List is empty for " + pRequest);

			URL lUrl = new URL(pRequest.Url);
			// A URL whose text starts with https is cast to HttpsURLConnection and given the
			// configured socket factory; anything else gets a plain connection.
			if (lUrl.toString().startsWith("https"))
			{
				HttpsURLConnection httpsConnection = (HttpsURLConnection) lUrl.openConnection();
				lConnection = httpsConnection;
				httpsConnection.setSSLSocketFactory(sslSocketFactory);
			}
			else
			{
				lConnection = (HttpURLConnection) lUrl.openConnection();
			}
			
			//add to active connections
			activeConnections.put(pRequest.UniqueId, lConnection);
			
			JsonArrayWrapper tokens = new JsonArrayWrapper();
			// When the request has an EncryptWith key, headers marked canEncrypt are collected
			// instead of sent, and the rest are set directly. For example, with three headers of
			// which one is encryptable, two plain headers are sent and X-HAND-SHAKE carries a JSON
			// array of one object.
			for (HttpHeaderDTO lHeader : lRequestHeaders)
			{
				if (lHeader.canEncrypt && pRequest.EncryptWith != null)
				{
					JsonObjectWrapper obj = new JsonObjectWrapper();
					obj.put(lHeader.HeaderKey, lHeader.HeaderValue);
					tokens.put(obj);
				}
				else
					lConnection.setRequestProperty(lHeader.HeaderKey, lHeader.HeaderValue);
			}

			if (tokens.size()>0)
			{
				// The array's JSON text is encrypted and encoded by Crypto into the single
				// X-HAND-SHAKE header; if nothing was collected, no header is added.
				String xHandShake = Crypto.getEncodedEncryptedData(tokens.toString().getBytes(),
						pRequest.EncryptWith);
				lConnection.setRequestProperty("X-HAND-SHAKE", xHandShake);
			}

			lConnection.setDoInput(true);
			lConnection.setConnectTimeout(this.connectTimeout);
			lConnection.setReadTimeout(this.readTimeout);
			lConnection.setUseCaches(false);

			if (pRequest.NetworkOperationType == NetRequestDTO.NETWORK_OPERATION_HTTP_GET)
			{
				lConnection.setRequestMethod("GET");
			}
			else if (pRequest.NetworkOperationType == NetRequestDTO.NETWORK_OPERATION_HTTP_POST)
			{
				lConnection.setRequestMethod("POST");
				lConnection.setDoOutput(true);
				String lRequestPayload = pRequest.RequestString;
				// A null POST body is sent as an empty string, so a body is always written.
				if (lRequestPayload == null)
					lRequestPayload = "";

				// The encrypted bytes are written as they are.
				if (pRequest.EncryptWith != null)
				{
					// getBytes uses the platform default charset, which is UTF-8 on Android.
					byte[] lEncrypted = Crypto.encrypt(pRequest.EncryptWith,
							lRequestPayload.getBytes());
					OutputStream lOutput = lConnection.getOutputStream();
					lOutput.write(lEncrypted);
					lOutput.close();
				}
				else
					IOUtils.toOutputStream(lRequestPayload, lConnection.getOutputStream());

			}

			logger.logf("HttpGateway", "Connecting %s with %s for %s having headers %s",
					pRequest.Url, pRequest.RequestString, pRequest,
					pRequest.RequestHttpHeaderList.toString());
			// getResponseCode sends the request and blocks until the status line arrives or the
			// read timeout expires; a timeout surfaces as SocketTimeoutException.
			final int responseCode = lConnection.getResponseCode();
			final String responseMessage = responseCode + "-" + lConnection.getResponseMessage();
			logger.logf("HttpGateway", "Responded %s from %s for %s", responseMessage, pRequest.Url,
					pRequest);
			
			// Only 200 counts as success; any other code, other 2xx codes included, disconnects
			// and maps to a failure type through HttpResponseCodeResolver.
			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				lResponse = new NetResponseDTO();
				final int requestType = pRequest.NetworkOperationType;
				final StringBuilder err = new StringBuilder();
			
				if (requestType == NetRequestDTO.NETWORK_OPERATION_HTTP_POST)
				{
					byte[] response = IOUtils.toByteArrayUsingOutputStream(
							lConnection.getInputStream(), err);
					
					// Read errors come back as text in err rather than as an exception; any text
					// there becomes an ERROR_TYPE_SERVER_EXCEPTION failure.
					if(err.length()>0)
					{
						handleReadFailure(err.toString(), pRequest, lResponse);
						lConnection.disconnect();
						 this.activeConnections.remove(pRequest.UniqueId);
						return lResponse;
					}
					
					byte[] temp;
					// The decrypted bytes replace the reply only if they are non-null and
					// non-empty; otherwise the raw bytes pass on unchanged.
					if(response !=null && response.length>0 && pRequest.EncryptWith!=null)
					{
						
						temp = Crypto.decrypt(pRequest.EncryptWith, response);
						if(temp!=null && temp.length>0)
							response = temp;
					}
					
					// The connection is still needed here to read X-STATUS and the build headers.
					handleSuccessResponse(lConnection, pRequest, lResponse, response);
				}
				else if (requestType == NetRequestDTO.NETWORK_OPERATION_HTTP_GET)
				{
					final byte[] response = IOUtils.toByteArrayUsingOutputStream(
							lConnection.getInputStream(), err);
					
					if(err.length()>0)
					{
						handleReadFailure(err.toString(), pRequest, lResponse);
						lConnection.disconnect();
						 this.activeConnections.remove(pRequest.UniqueId);
					}
					else
					{
						// GET replies are not decrypted, and the request string is used as the
						// suggested file name.
						lResponse.Response = response;
						lResponse.SuggestedFileName = pRequest.RequestString;
					}
				}

				// Successful requests are not disconnected here; only their map entry is removed,
				// in finally.
				return lResponse;
			}
			else
			{
				lConnection.disconnect();
				final int errorType = HttpResponseCodeResolver.resolveToFailureResponse(responseCode);
				return buildFailureResponse(responseMessage, errorType);
			}
					

		}
		catch (UnknownHostException e)
		{
			// Lookup failure gives ERROR_TYPE_NO_NETWORK, timeout gives ERROR_TYPE_SERVER_EXCEPTION, and
			// any other exception gives ERROR_TYPE_API_EXCEPTION with its message.
			e.printStackTrace();
			if (lConnection != null)
			{
				lConnection.disconnect();
			}
			return buildFailureResponse("Network not reachable, DNS look up failed!", FailureResponseDTO.ERROR_TYPE_NO_NETWORK);
		}
		catch (java.net.SocketTimeoutException e)
		{
			e.printStackTrace();
			if (lConnection != null)
			{
				lConnection.disconnect();
			}
			return buildFailureResponse("Network not reachable, Socket time out!", FailureResponseDTO.ERROR_TYPE_SERVER_EXCEPTION);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (lConnection != null)
			{
				lConnection.disconnect();
			}
			return buildFailureResponse("Exception " + e.getMessage(), FailureResponseDTO.ERROR_TYPE_API_EXCEPTION);
		}
		finally
		{
			// Runs on every path, early returns included, so a finished request does not stay in
			// the map.
			this.activeConnections.remove(pRequest.UniqueId);
		}
	}

	/**
	 * Writes the failure into the response passed in; read errors are always typed
	 * ERROR_TYPE_SERVER_EXCEPTION, with the read error text as the message.
	 */
	private void handleReadFailure(final String errorMessage, final NetRequestDTO lRequest,
			NetResponseDTO pResponse)
	{
		logger.logf("HttpGateway", "ReadFailure %s from %s for %s", errorMessage, lRequest.Url,
				lRequest);
		FailureResponseDTO lFailure = new FailureResponseDTO();
		lFailure.type = FailureResponseDTO.ERROR_TYPE_SERVER_EXCEPTION;
		lFailure.message = errorMessage;
		pResponse.Error = JSONUtils.toJson(lFailure).getBytes();
	}

	/**
	 * Error holds the failure's JSON text as bytes, the same form callers get for every failure;
	 * Response stays unset.
	 */
	private static NetResponseDTO buildFailureResponse(final String pReason, final int pErrorType)
	{
		NetResponseDTO lResponse = new NetResponseDTO();
		FailureResponseDTO lFailure = new FailureResponseDTO();
		lFailure.type = pErrorType;
		lFailure.message = pReason;
		lResponse.Error = JSONUtils.toJson(lFailure).getBytes();
		return lResponse;
	}

	private void handleSuccessResponse(HttpURLConnection pConnection, NetRequestDTO pRequest,
			NetResponseDTO pResponse, byte[] content)
	{
		// An X-STATUS of FAILURE, in any letter case, moves the 200 reply body into Error instead
		// of Response, so a 200 reply can still be a failure.
		String lStatus = pConnection.getHeaderField("X-STATUS");
		if (lStatus != null && lStatus.equalsIgnoreCase("FAILURE"))
		{
			pResponse.Error = content;
		}
		else
		{
			pResponse.Response = content;
		}
		logger.logf("HttpGateway", "Received %s with header %s from %s for %s",
				"received " + content.length + " bytes", lStatus, pRequest.Url, pRequest);

		// Copy the build headers from the http response.
		final IGenericList<HttpHeaderDTO> lHeaders = PlatformFactoryLocator.getPlatformFactory()
				.newList();
		
		// Copies only the names in buildHeaderNames and skips those absent from the reply, so the
		// list can be empty but is always set.
		for (final String lKey : buildHeaderNames)
		{
			final String lValue = pConnection.getHeaderField(lKey);
			if (lValue == null)
				continue;

			final HttpHeaderDTO lDTO = new HttpHeaderDTO();
			lDTO.HeaderKey = lKey;
			lDTO.HeaderValue = lValue;
			lHeaders.add(lDTO);
		}

		pResponse.ResponseHttpHeaderList = lHeaders;
	}
	
	/**
	 * Returns at once; a new thread disconnects every tracked connection and then clears the map.
	 */
	public void disconnect()
	{
		new Thread(
				new Runnable()
				{
					@Override
					public void run()
					{
						if (activeConnections == null || activeConnections.size() == 0)
							return;

						logger.logf("HttpGateway", "disconnecting... %s",
								activeConnections);
						
						for (String lKey : activeConnections.getKeys())
						{
							HttpURLConnection lConn = activeConnections.get(lKey);
							lConn.disconnect();
						}

						//clear the map
						activeConnections.clear();
					}
				}).start();
	}

	@Override
	public String toString()
	{
		return "HttpGateway";
	}
	
	private SSLSocketFactory sslSocketFactory;
	private ILogger logger;

	/**
	 * Build-related response headers that handleSuccessResponse copies into
	 * ResponseHttpHeaderList.
	 */
	private static final String[] buildHeaderNames = {"X-LATEST-BUILD-NAME","X-LATEST-BUILD-ID","X-MIN-BUILD-ID","X-MAX-BUILD-ID"};

	private int connectTimeout;
	private int readTimeout;

	/**
	 * Keyed by request UniqueId; an entry lives from just after its connection opens until
	 * performRequest finishes or disconnect clears the map.
	 */
	private IGenericMap<String, HttpURLConnection> activeConnections;
	private byte[] tlsKey;
}
