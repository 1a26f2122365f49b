/*
 * Stores outgoing messages and a single app-instance record as JSON rows through the entity JSON
 * DAO, grouped by class name. Out messages are keyed by message uuid, so updating the same message
 * replaces its row and removal uses the same key. Loading rebuilds typedDTO from content where it
 * is missing.
 */
package com.velrodor.messenger.sync.enricher;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AppInstanceInfoDTO;
import com.velrodor.messenger.sync.dtos.EntityJsonDTO;
import com.velrodor.messenger.sync.dtos.OutMessageDTO;

public class EntityStore {
	/**
	 * Returns a new list in the order the DAO gives, empty when the DAO returns null; each stored
	 * message without typedDTO is parsed from its content before it is added.
	 */
	public static IGenericList<OutMessageDTO> loadOutMessageDTOList(){
		IGenericList<EntityJsonDTO> recordListByEntityGroup = 
				((MessagingDAOFactory)MobilePlatformFactoryLocator
				.getMobilePlatformFactory()
				.getDAOFactory())
				.getEntityJsonDAO()
				.getRecordListByEntityGroup(OutMessageDTO.CLASS_NAME);
		IGenericList<OutMessageDTO> outMessageDTOList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
		if(recordListByEntityGroup != null){
			for(EntityJsonDTO entityJsonDTO: recordListByEntityGroup){
				OutMessageDTO outMessageDTO = (OutMessageDTO)entityJsonDTO.entity;
				if(outMessageDTO.messageDTO.typedDTO == null) {
					MessageTypeEnricher.enrichMessageDTO(outMessageDTO.messageDTO);
				}
				outMessageDTOList.add(outMessageDTO);
			}
		}
		return outMessageDTOList;
	}
	
	/**
	 * One row per message uuid, with insertionSeq stored as sort_by. The whole OutMessageDTO is
	 * stored as JSON, even when typedDTO cannot be built.
	 */
	public static void updateOutMessageDTO(OutMessageDTO outMessageDTO, int insertionSeq){
		MessagingDAOFactory daoFactory = ((MessagingDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory());
		// Enriching first and then depleting only when content is null means both forms exist
		// before serializing: a message with only content gains typedDTO, and one with only
		// typedDTO gains content.
		if(outMessageDTO.messageDTO.typedDTO == null){
			MessageTypeEnricher.enrichMessageDTO(outMessageDTO.messageDTO);
		}
		if(outMessageDTO.messageDTO.content == null){
			MessageTypeEnricher.depleteMessageDTO(outMessageDTO.messageDTO);			
		}
		EntityJsonDTO entityJsonDTO = new EntityJsonDTO();
		entityJsonDTO.entity_uuid = outMessageDTO.messageDTO.message_uuid;
		entityJsonDTO.entity_class = OutMessageDTO.CLASS_NAME;
		entityJsonDTO.entity_group =OutMessageDTO.CLASS_NAME;
		entityJsonDTO.sort_by = insertionSeq;
		entityJsonDTO.entity_json = JSONUtils.toJson(outMessageDTO);
		entityJsonDTO.CRUDOperation = "U";
		// Written synchronously, unlike updateAppInstanceInfoDTO.
		daoFactory.getEntityJsonDAO().updateRecord(entityJsonDTO);
	}
	/**
	 * Deletes by the same uuid and group that updateOutMessageDTO writes.
	 */
	public static void removeOutMessageDTO(OutMessageDTO outMessageDTO){
		MessagingDAOFactory daoFactory = ((MessagingDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory());
		daoFactory.getEntityJsonDAO().deleteRecordBy(outMessageDTO.messageDTO.message_uuid, OutMessageDTO.CLASS_NAME);
	}
	
	/**
	 * Returns null when the DAO returns null; otherwise the first row of the group, which is the
	 * single row updateAppInstanceInfoDTO writes under its fixed uuid.
	 */
	public static AppInstanceInfoDTO getAppInstanceInfo(){
		IGenericList<EntityJsonDTO> entityJsonDTOList = ((MessagingDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory())
				.getEntityJsonDAO().getRecordListByEntityGroup(AppInstanceInfoDTO.CLASS_NAME);
		if(entityJsonDTOList == null) return null;
		EntityJsonDTO entityJsonDTO = entityJsonDTOList.get(0);
		AppInstanceInfoDTO appInstanceInfoDTO = (AppInstanceInfoDTO) entityJsonDTO.entity;
		return appInstanceInfoDTO;
	}
	public static void updateAppInstanceInfoDTO(AppInstanceInfoDTO appInstanceInfoDTO){
		MessagingDAOFactory daoFactory = ((MessagingDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory());
		EntityJsonDTO entityJsonDTO = new EntityJsonDTO();
		// The class name doubles as entity_uuid, so every save targets the same row.
		entityJsonDTO.entity_uuid = AppInstanceInfoDTO.CLASS_NAME;
		entityJsonDTO.entity_class = AppInstanceInfoDTO.CLASS_NAME;
		entityJsonDTO.entity_group =AppInstanceInfoDTO.CLASS_NAME;
		entityJsonDTO.sort_by = 0;
		entityJsonDTO.entity_json = JSONUtils.toJson(appInstanceInfoDTO);
		entityJsonDTO.CRUDOperation = "U";
		daoFactory.getEntityJsonDAO().updateRecordAsync(entityJsonDTO);
	}
}
