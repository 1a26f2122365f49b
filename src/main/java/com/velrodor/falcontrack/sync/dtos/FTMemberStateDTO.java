/*
 * Extends the inherited member state object with four more state codes, for beaming and viewing.
 * Equality, hashing and printing depend only on member uuid, state and domain topic type.
 * resolveMemberState turns both the inherited codes and the added codes into names for toString
 * and toShortString.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.velrodor.messenger.sync.dtos.MemberStateDTO;

public class FTMemberStateDTO extends MemberStateDTO {
    public static final String TAG = "FTMemberStateDTO";
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.FTMemberStateDTO";
    private static final long serialVersionUID = 1L;

    /**
     * Codes 101 to 104 must stay distinct from the inherited state codes, because the switch in
     * resolveMemberState would not compile with duplicate case labels.
     */
    public static final int STATE_BEAMING_STARTED = 101;
    public static final int STATE_BEAMING_STOPPED = 102;
    public static final int STATE_VIEWING_STARTED = 103;
    public static final int STATE_VIEWING_STOPPED = 104;

    /**
     * This runs after the superclass constructor, so "U" replaces whatever value MemberStateDTO
     * gave CRUDOperation.
     */
    public FTMemberStateDTO() {
        CRUDOperation = "U";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FTMemberStateDTO that = (FTMemberStateDTO) o;
        // State and topic type are compared as primitives first, then the uuid with a null-safe
        // check; any other inherited field is ignored.
        if (this.member_state != that.member_state) return false;
        if (this.domain_topic_type != that.domain_topic_type) return false;
        //noinspection SimplifiableIfStatement
        if (member_uuid != null ? !member_uuid.equals(that.member_uuid) : that.member_uuid != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // This combines uuid, state and topic type, the same fields equals checks; for example, a
        // null uuid with state 101 and topic type 0 gives (0*31+101)*31+0 = 3131.
        int result = member_uuid != null ? member_uuid.hashCode() : 0;
        result = 31 * result + member_state;
        result = 31 * result + domain_topic_type;
        return result;
    }

    @Override
    public String toString() {
        return "FTMemberStateDTO{" +
                "member_uuid='" + member_uuid + '\'' +
                ", member_state=" + resolveMemberState(member_state) +
                ", domain_topic_type=" + domain_topic_type +
                '}';
    }

    @Override
    public String toShortString() {
        // This prints the same state and topic text as toString, but leaves out the uuid and uses
        // square brackets.
        return "[member_state=" + resolveMemberState(member_state) +
                ", domain_topic_type=" + domain_topic_type +
                ']';
    }

    // maps a member state code to its name, null for unknown codes
    public static String resolveMemberState(int memberState) {
        // Every case ends in break, so exactly one name is assigned; for example, 103 yields
        // "STATE_VIEWING_STARTED".
        String strMemberState = null;

        switch (memberState) {
            case STATE_NONE:
                strMemberState = "STATE_NONE";
                break;
            case STATE_AWAITING_ON_SENT:
                strMemberState = "STATE_AWAITING_ON_SENT";
                break;
            case STATE_AWAITING_ON_RECEIVE:
                strMemberState = "STATE_AWAITING_ON_RECEIVE";
                break;
            case STATE_AWAITING_FOR_REVERSE_ACK:
                strMemberState = "STATE_AWAITING_FOR_REVERSE_ACK";
                break;
            case STATE_SUBSCRIBED:
                strMemberState = "STATE_SUBSCRIBED";
                break;
            case STATE_UNSUBSCRIBED:
                strMemberState = "STATE_UNSUBSCRIBED";
                break;
            case STATE_BLOCKED:
                strMemberState = "STATE_BLOCKED";
                break;
            case STATE_UNBLOCKED:
                strMemberState = "STATE_UNBLOCKED";
                break;
            case STATE_DELETED:
                strMemberState = "STATE_DELETED";
                break;
            case STATE_ONBOARDED:
                strMemberState = "STATE_ONBOARDED";
                break;
            case STATE_ONLINE:
                strMemberState = "STATE_ONLINE";
                break;
            // The last four cases cover the codes declared in this class; the earlier ones come
            // from MemberStateDTO.
            case STATE_BEAMING_STARTED:
                strMemberState = "STATE_BEAMING_STARTED";
                break;
            case STATE_BEAMING_STOPPED:
                strMemberState = "STATE_BEAMING_STOPPED";
                break;
            case STATE_VIEWING_STARTED:
                strMemberState = "STATE_VIEWING_STARTED";
                break;
            case STATE_VIEWING_STOPPED:
                strMemberState = "STATE_VIEWING_STOPPED";
                break;
        }

        return strMemberState;
    }
}
