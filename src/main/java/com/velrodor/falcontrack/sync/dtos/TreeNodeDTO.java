/*
 * Holds a tree node: its identity, owner, timestamps and five lists of AssociationDTO links to
 * parents, children, members and interest relations. deepClone creates a new node and hands it to
 * the protected overload. That overload copies the scalar fields and rebuilds each non-null list
 * from deep-cloned associations, so the copy shares no list or association with the original.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.droid.collections.GenericList;

/**
 * This is a serializable POJO to be used to store vertex information.
 */
public class TreeNodeDTO extends DataObject implements ICloneableObject {

	private static final String TAG = TreeNodeDTO.class.getSimpleName();
	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = TreeNodeDTO.class.getName();
	/**
	 * deepClone does not copy this field, so a node made by deepClone() carries the default "U"
	 * whatever this node holds.
	 */
	public String CRUDOperation = "U";

	public IGenericList<AssociationDTO> parent_association_list;
	public IGenericList<AssociationDTO> child_association_list;
	public IGenericList<AssociationDTO> member_association_list;
	public IGenericList<AssociationDTO> interested_by_association_list;
	public IGenericList<AssociationDTO> interested_on_association_list;
	public String owner_uuid;
	public String owner_type;

	public long created_datetime;
	public long updated_datetime;

	public String node_uuid;
	public String node_name;
	public String node_type;

	@Override
	public ICloneableObject deepClone() {
		TreeNodeDTO treeNodeDTO = new TreeNodeDTO();
		deepClone(treeNodeDTO);
		return treeNodeDTO;
	}

	/**
	 * Copies this node's fields into the given target, deep cloning the association lists.
	 */
	protected void deepClone(TreeNodeDTO clone){
		// Strings and longs are copied as they are; Strings are immutable, so sharing them links
		// nothing between the two nodes.
		clone.owner_uuid = this.owner_uuid;
		clone.owner_type = this.owner_type;
		clone.node_uuid = this.node_uuid;
		clone.node_name = this.node_name;
		clone.node_type = this.node_type;
		clone.created_datetime = this.created_datetime;
		clone.updated_datetime = this.updated_datetime;
		// A null list leaves the target untouched, so a target passed in with its own list keeps
		// it; an empty list becomes a new empty GenericList.
		if(this.parent_association_list != null) {
			clone.parent_association_list = new GenericList<AssociationDTO>();
			for (AssociationDTO parentAssociation : this.parent_association_list) {
				// The cast requires AssociationDTO.deepClone to return an AssociationDTO, and a
				// null element throws a NullPointerException here.
				clone.parent_association_list.add((AssociationDTO)parentAssociation.deepClone());
			}
		}
		if(this.child_association_list != null) {
			clone.child_association_list = new GenericList<AssociationDTO>();
			for (AssociationDTO childAssociation : this.child_association_list) {
				clone.child_association_list.add((AssociationDTO)childAssociation.deepClone());
			}
		}
		if(this.member_association_list != null) {
			clone.member_association_list = new GenericList<AssociationDTO>();
			for (AssociationDTO memberAssociation : this.member_association_list) {
				clone.member_association_list.add((AssociationDTO)memberAssociation.deepClone());
			}
		}
		if(this.interested_by_association_list != null) {
			clone.interested_by_association_list = new GenericList<AssociationDTO>();
			for (AssociationDTO interestedBy : this.interested_by_association_list) {
				clone.interested_by_association_list.add((AssociationDTO)interestedBy.deepClone());
			}
		}
		if(this.interested_on_association_list != null) {
			clone.interested_on_association_list = new GenericList<AssociationDTO>();
			for (AssociationDTO interestedOn : this.interested_on_association_list) {
				clone.interested_on_association_list.add((AssociationDTO)interestedOn.deepClone());
			}
		}
	}

}
