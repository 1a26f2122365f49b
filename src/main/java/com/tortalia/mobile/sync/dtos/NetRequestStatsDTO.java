/*
 * Records per-stage timestamps of a single network request and its response, and turns them into a
 * timing report printed to standard output. Callers set each public field as the request passes a
 * stage. printStats then subtracts pairs of them, so its figures only make sense once every stage
 * it reads has been stamped. Unset fields stay 0, so a difference against one yields the other
 * timestamp itself or its negation. The report has three parts: a per-stage summary, the share
 * counted as unavoidable, and the remainder that could be saved.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

public class NetRequestStatsDTO extends DataObject {
	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = NetRequestStatsDTO.class.getName();

	//request processing timestamps
	public long createdAt;
	public long preparedAt;
	public long addTriggeredAt;
	public long addingAt;
	public long addedAt;
	public long firedAt;
	public long serveTriggeredAt;
	public long servedAt;
	public long servingResponseAt;
	public long receivedResponseAt;
	public long receivedSuccessRemovingAt;
	public long receivedSuccessRemovedAt;
	public long receivedFailureRetryAt;
	public long receivedFailureRetryQdAt;

	//response timestamps
	public long dataProcessingStartedAt;
	public long parseTriggeredAt;
	public long parsedAt;
	public long dataProcessingCompletedAt;
	public long publishedAt;
	public long receivedResponseProcessedAt;

	//back ref
	public NetRequestDTO NetRequest;

	//crud operation -U/D/A
	public String CRUDOperation = "U";

	public NetRequestStatsDTO() {
	}


	/**
	 * Computes every duration first, then builds the summary, unavoidable and suggestion strings,
	 * and prints them only at the end, so all printed values come from one pass over the fields;
	 * the output labels each difference as ms.
	 */
	public void printStats() {
		long totalProcessingTime = publishedAt - createdAt;

		long totalRequestProcessingTime = servedAt - createdAt;
		long totalResponseProcessingTime = publishedAt - servedAt;
		long preparedTime = preparedAt-createdAt;
		long preparedToAdding = addedAt -preparedAt;
		long addTime = addingAt-addTriggeredAt;
		long addingTime = addedAt-addingAt;
		long toFireTime = firedAt-addedAt;

		long toServeTime = serveTriggeredAt-firedAt;
		long networkTime = servedAt - serveTriggeredAt;
		long triggerResponseTime = servingResponseAt - servedAt;
		long receiveResponseTime = receivedResponseAt - servingResponseAt;
		long removeSuccessfulRequestTime = receivedSuccessRemovedAt - receivedSuccessRemovingAt;
		long retryFailureRequestTime = receivedFailureRetryQdAt - receivedFailureRetryAt;

		long triggerParseTime = parsedAt-parseTriggeredAt;
		long timeToProcessData = dataProcessingCompletedAt-dataProcessingStartedAt;
		long waitToServe = serveTriggeredAt-createdAt;
		long parsedToDataCompleted = dataProcessingCompletedAt-parsedAt;
		long dataProcessing = receivedResponseProcessedAt-receivedResponseAt;

		//hint = delay proportionate to amount of data
		long unavoidable = preparedTime+toServeTime+networkTime+receiveResponseTime+dataProcessing;

		StringBuilder logForUnavoidable = new StringBuilder();
		logForUnavoidable.append("prepared (").append(preparedTime).append("ms) + ");
		logForUnavoidable.append("toServe (").append(toServeTime).append("ms) + ");
		logForUnavoidable.append("network (").append(networkTime).append("ms), ");
		logForUnavoidable.append("receiveResponse (").append(receiveResponseTime).append("ms), ");
		logForUnavoidable.append("totalReceivedResponseProcessingTime (").append(dataProcessing).append("ms) == ");
		// The share is computed in double, so a zero totalProcessingTime prints Infinity or NaN
		// instead of throwing.
		logForUnavoidable.append(unavoidable).append("ms (").append((double)unavoidable/(double)totalProcessingTime*100.0).append(")%");

		StringBuilder logForSummary = new StringBuilder();
		logForSummary.append("totalProcessingTime : ").append(totalProcessingTime).append("ms, ");
		logForSummary.append("totalRequestProcessingTime : ").append(totalRequestProcessingTime).append("ms, ");
		logForSummary.append("totalResponseProcessingTime : ").append(totalResponseProcessingTime).append("ms, ");
		logForSummary.append("prepared : ").append(preparedTime).append("ms, ");
		// A positive preparedToAdding means addedAt was stamped after preparedAt, so the request
		// went through the add steps; only then are the add durations reported.
		if(preparedToAdding > 0) {
			logForSummary.append("preparedToAddLapse : ").append(preparedToAdding).append("ms, ");
			logForSummary.append("to add : ").append(addTime).append("ms, ");
			logForSummary.append("adding : ").append(addingTime).append("ms, ");
		} else {
			// not added through the queue, measure from preparation instead
			toFireTime = firedAt-preparedAt;
		}
		logForSummary.append("toFire : ").append(toFireTime).append("ms, ");
		logForSummary.append("toServe : ").append(toServeTime).append("ms, ");
		logForSummary.append("totalWaitToServe : ").append(waitToServe).append("ms, ");
		logForSummary.append("network : ").append(networkTime).append("ms, ");
		logForSummary.append("triggerResponse : ").append(triggerResponseTime).append("ms, ");
		logForSummary.append("receiveResponse : ").append(receiveResponseTime).append("ms, ");
		logForSummary.append("removeSuccessfulRequest : ").append(removeSuccessfulRequestTime).append("ms, ");
		logForSummary.append("retryFailureRequest : ").append(retryFailureRequestTime).append("ms, ");
		logForSummary.append("responseParsing : ").append(triggerParseTime).append("ms, ");
		logForSummary.append("parsedDataProcessing : ").append(parsedToDataCompleted).append("ms, ");
		logForSummary.append("totalResponseDataProcessing : ").append(timeToProcessData).append("ms, ");
		logForSummary.append("totalReceivedResponseProcessingTime : ").append(dataProcessing).append("ms, ");

		StringBuilder logForSuggestions = new StringBuilder();
		long canSave = totalProcessingTime - unavoidable;
		// Reads toFireTime after the possible reassignment above, so this must stay after that
		// block; the total is printed only for requests that went through the add steps.
		long costInQueuing = preparedToAdding+toFireTime+removeSuccessfulRequestTime+retryFailureRequestTime;
		if(preparedToAdding > 0) {
			logForSuggestions.append("costInQueuing : ").append(costInQueuing).append(" ");
		}
		logForSuggestions.append("canSave : ").append(canSave);

		// All report lines share the NWStatsDebug prefix, and the summary is printed before the
		// unavoidable and suggestion lines.
		System.out.println("NWStatsDebug : NetworkStats for "+NetRequest+"....");
		System.out.println("NWStatsDebug : ------------------------------ BEGIN --------------------------");
		System.out.println("NWStatsDebug : ---------------------------------------------------------------");
		System.out.println("NWStatsDebug : Summary : "+logForSummary.toString());
		System.out.println("NWStatsDebug : Unavoidable : "+logForUnavoidable.toString());
		System.out.println("NWStatsDebug : Suggestion : "+logForSuggestions.toString());
		System.out.println("NWStatsDebug : ---------------------------------------------------------------");
		System.out.println("NWStatsDebug : ------------------------------- END --------------------------");
	}

}
