package com.velrodor.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the back-end's REST API (part of {@link BackendServer}): users by phone with a stable
 * token each, profiles, member states, geo nodes (places and groups), geo events and chat topics, all in memory.
 * Bodies are the app's DTOs as JSON (field names as in its sync DTOs); list records carry
 * CRUDOperation "U", or "D" for what the caller saw before and may see no more.
 */
class BackendApi
{
    static final int TERMS_VERSION = 1;
    private static final int FOLLOWER_LIMIT = 50;
    private static final int FOLLOWING_LIMIT = 50;

    /** A business error: answered 200 with X-STATUS FAILURE. */
    static class Failure extends Exception
    {
        Failure(String message)
        {
            super(message);
        }
    }

    /** No known token: answered 401. */
    static class Unauthorized extends Exception
    {
    }

    private static final class Node
    {
        JSONObject fields = new JSONObject();
        final Set<String> children = new LinkedHashSet<>();
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> seenBy = new LinkedHashSet<>();
        boolean deleted;

        String owner()
        {
            return fields.optString("owner_uuid", null);
        }

        boolean isGeo()
        {
            return "geo".equals(fields.optString("node_type"));
        }
    }

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> userByPhone = new LinkedHashMap<>();
    private final Map<String, String> userByToken = new LinkedHashMap<>();
    private final Map<String, String> tokenByUser = new LinkedHashMap<>();
    private final Map<String, String> pushTokens = new LinkedHashMap<>();
    private final Map<String, JSONObject> memberStates = new LinkedHashMap<>();
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Map<String, JSONObject> geoEvents = new LinkedHashMap<>();
    private final Map<String, Long> geoEventReceived = new LinkedHashMap<>();
    private final Map<String, JSONObject> topics = new LinkedHashMap<>();
    private long clock;

    /** Answers one operation (the path under /api), or null when there is no such operation. */
    synchronized JSONObject serve(String operation, String token, JSONObject request)
            throws JSONException, Failure, Unauthorized
    {
        if ("/signup".equals(operation))
            return signUp(request);
        String caller = token != null ? userByToken.get(token) : null;
        if (caller == null)
            throw new Unauthorized();
        switch (operation)
        {
            case "/profile/update":
                return updateProfile(caller, request);
            case "/mydata":
                return myData(caller);
            case "/users/lookup":
                return lookUpUsers(request);
            case "/users/state/update":
            case "/users/state/delete":
                return updateMemberStates(caller, request, operation.endsWith("delete"));
            case "/geonodelist/update":
                return updateNodes(caller, request);
            case "/geoevent/update":
                return updateGeoEvents(request);
            case "/geoevent":
                return readGeoEvents(request);
            case "/gcmregistry":
                return registerPushToken(caller, request);
            case "/topics/update":
                return updateTopics(request);
            default:
                return null;
        }
    }

    /** The token's user gets a new one at the next sign-up. */
    synchronized void revokeToken(String token)
    {
        String user = userByToken.remove(token);
        if (user != null)
            tokenByUser.remove(user);
    }

    synchronized String pushTokenOf(String userUuid)
    {
        return pushTokens.get(userUuid);
    }

    /** A time later than every one given before, so that "changed since" never misses a change. */
    private long tick()
    {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private JSONObject signUp(JSONObject login) throws JSONException, Failure
    {
        String phone = login.optString("e164PhoneNumber", "");
        if (phone.isEmpty())
            throw new Failure("e164PhoneNumber is missing");
        String userUuid = userByPhone.get(phone);
        if (userUuid == null)
        {
            userUuid = UUID.randomUUID().toString();
            JSONObject configuration = new JSONObject()
                    .put("followers_topic_uuid", UUID.randomUUID().toString())
                    .put("following_topic_uuid", UUID.randomUUID().toString())
                    .put("followerLimit", FOLLOWER_LIMIT)
                    .put("followingLimit", FOLLOWING_LIMIT);
            users.put(userUuid, new JSONObject()
                    .put("user_uuid", userUuid)
                    .put("mobile", phone)
                    .put("role_list", new JSONArray())
                    .put("configuration", configuration)
                    .put("app_feature_list", 3)
                    .put("CRUDOperation", "U"));
            userByPhone.put(phone, userUuid);
        }
        if (!tokenByUser.containsKey(userUuid))
        {
            String token = UUID.randomUUID().toString();
            userByToken.put(token, userUuid);
            tokenByUser.put(userUuid, token);
        }
        return new JSONObject()
                .put("auth_token", tokenByUser.get(userUuid))
                .put("user_info", new JSONObject(users.get(userUuid).toString()));
    }

    /** Keeps what the server assigned (uuid, number, roles, configuration, features); takes the rest. */
    private JSONObject updateProfile(String caller, JSONObject profile) throws JSONException
    {
        JSONObject user = users.get(caller);
        for (Iterator<String> keys = profile.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            switch (key)
            {
                case "user_uuid":
                case "mobile":
                case "role_list":
                case "configuration":
                case "app_feature_list":
                case "CRUDOperation":
                    break;
                default:
                    user.put(key, profile.get(key));
            }
        }
        return new JSONObject();
    }

    private JSONObject myData(String caller) throws JSONException
    {
        Set<String> related = new LinkedHashSet<>();
        JSONArray states = new JSONArray();
        for (JSONObject state : memberStates.values())
        {
            if (caller.equals(state.optString("user_uuid")))
            {
                states.put(state);
                related.add(state.optString("member_uuid"));
            }
            else if (caller.equals(state.optString("member_uuid")))
            {
                related.add(state.optString("user_uuid"));
            }
        }

        Set<String> visible = visibleNodes(caller);
        JSONArray nodeList = new JSONArray();
        for (Map.Entry<String, Node> entry : nodes.entrySet())
        {
            Node node = entry.getValue();
            if (visible.contains(entry.getKey()))
            {
                node.seenBy.add(caller);
                nodeList.put(toJson(node));
                related.add(node.owner());
                related.addAll(node.members);
            }
            else if (node.seenBy.contains(caller))
            {
                nodeList.put(new JSONObject()
                        .put("node_uuid", entry.getKey())
                        .put("node_type", node.fields.optString("node_type"))
                        .put("CRUDOperation", "D"));
            }
        }

        related.remove(caller);
        JSONArray members = new JSONArray();
        for (String uuid : related)
        {
            if (users.containsKey(uuid))
                members.put(toMember(users.get(uuid)));
        }
        return new JSONObject()
                .put("user_info", new JSONObject(users.get(caller).toString()))
                .put("member_list", members)
                .put("member_state_list", states)
                .put("geo_node_list", nodeList)
                .put("terms_version", TERMS_VERSION)
                .put("last_synced_datetime", tick());
    }

    /** Groups the caller owns or belongs to, the places in them, and the places the caller owns. */
    private Set<String> visibleNodes(String caller)
    {
        Set<String> visible = new LinkedHashSet<>();
        for (Map.Entry<String, Node> entry : nodes.entrySet())
        {
            Node node = entry.getValue();
            if (node.deleted)
                continue;
            if (caller.equals(node.owner()) || node.members.contains(caller))
            {
                visible.add(entry.getKey());
                if (!node.isGeo())
                    visible.addAll(node.children);
            }
        }
        visible.removeIf(uuid -> !nodes.containsKey(uuid) || nodes.get(uuid).deleted);
        return visible;
    }

    private static JSONObject toJson(Node node) throws JSONException
    {
        JSONObject json = new JSONObject(node.fields.toString()).put("CRUDOperation", "U");
        if (!node.isGeo())
        {
            json.put("child_association_list", associations(node.children));
            json.put("member_association_list", associations(node.members));
        }
        return json;
    }

    private static JSONArray associations(Set<String> uuids) throws JSONException
    {
        JSONArray list = new JSONArray();
        for (String uuid : uuids)
            list.put(new JSONObject().put("associated_to_uuid", uuid).put("CRUDOperation", "U"));
        return list;
    }

    private static JSONObject toMember(JSONObject user) throws JSONException
    {
        String name = user.optString("display_name", null);
        if (name == null && user.has("first_name"))
            name = (user.optString("first_name") + " " + user.optString("last_name", "")).trim();
        return new JSONObject()
                .put("member_uuid", user.getString("user_uuid"))
                .put("member_display_name", name)
                .put("member_mobile", user.opt("mobile"))
                .put("member_email", user.opt("email"))
                .put("member_status_message", user.opt("status_message"))
                .put("member_image_attachment", user.opt("image_attachment"))
                .put("CRUDOperation", "U");
    }

    /** Registered users by uuid or by E.164 number; the others go to no_record_list. */
    private JSONObject lookUpUsers(JSONObject check) throws JSONException
    {
        JSONArray found = new JSONArray();
        JSONArray notFound = new JSONArray();
        JSONArray uuids = check.optJSONArray("member_uuid_list");
        for (int i = 0; uuids != null && i < uuids.length(); i++)
        {
            JSONObject user = users.get(uuids.getString(i));
            if (user != null)
                found.put(toMember(user));
            else
                notFound.put(uuids.getString(i));
        }
        JSONArray phones = check.optJSONArray("e164_phone_number_list");
        for (int i = 0; phones != null && i < phones.length(); i++)
        {
            String uuid = userByPhone.get(phones.getString(i));
            if (uuid != null)
                found.put(toMember(users.get(uuid)));
            else
                notFound.put(phones.getString(i));
        }
        return new JSONObject()
                .put("member_list", found)
                .put("no_record_list", notFound)
                .put("last_synced_datetime", tick());
    }

    /** One state per (caller, member, domain topic type): stored, or removed by delete or "D". */
    private JSONObject updateMemberStates(String caller, JSONObject request, boolean delete) throws JSONException
    {
        JSONArray states = request.optJSONArray("member_state_list");
        for (int i = 0; states != null && i < states.length(); i++)
        {
            JSONObject state = states.getJSONObject(i);
            String key = caller + "/" + state.optString("member_uuid") + "/" + state.optInt("domain_topic_type");
            if (delete || "D".equals(state.optString("CRUDOperation")))
                memberStates.remove(key);
            else
                memberStates.put(key, state.put("user_uuid", caller).put("CRUDOperation", "U"));
        }
        return new JSONObject();
    }

    /**
     * Places and groups, created or updated ("C"/"U": fields taken, each association list rebuilt
     * from its entries, a "D" entry dropping its uuid) or deleted ("D").
     */
    private JSONObject updateNodes(String caller, JSONObject request) throws JSONException, Failure
    {
        JSONArray list = request.optJSONArray("geo_node_list");
        for (int i = 0; list != null && i < list.length(); i++)
        {
            JSONObject posted = list.getJSONObject(i);
            String uuid = posted.optString("node_uuid", "");
            if (uuid.isEmpty())
                throw new Failure("node_uuid is missing");
            Node node = nodes.get(uuid);
            if (node == null)
            {
                node = new Node();
                node.fields.put("owner_uuid", caller);
                nodes.put(uuid, node);
            }
            if ("D".equals(posted.optString("CRUDOperation")))
            {
                node.deleted = true;
                continue;
            }
            node.deleted = false;
            for (Iterator<String> keys = posted.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                if (key.equals("child_association_list"))
                    rebuild(node.children, posted.getJSONArray(key));
                else if (key.equals("member_association_list"))
                    rebuild(node.members, posted.getJSONArray(key));
                else if (!key.endsWith("_association_list") && !key.equals("CRUDOperation"))
                    node.fields.put(key, posted.get(key));
            }
        }
        return new JSONObject();
    }

    private static void rebuild(Set<String> uuids, JSONArray associations) throws JSONException
    {
        uuids.clear();
        for (int i = 0; i < associations.length(); i++)
        {
            JSONObject association = associations.getJSONObject(i);
            String uuid = association.optString("associated_to_uuid", null);
            if (uuid == null)
                continue;
            if ("D".equals(association.optString("CRUDOperation")))
                uuids.remove(uuid);
            else
                uuids.add(uuid);
        }
    }

    private JSONObject updateGeoEvents(JSONObject request) throws JSONException, Failure
    {
        JSONArray list = request.optJSONArray("geo_event_list");
        for (int i = 0; list != null && i < list.length(); i++)
        {
            JSONObject event = list.getJSONObject(i);
            String uuid = event.optString("event_uuid", "");
            if (uuid.isEmpty())
                throw new Failure("event_uuid is missing");
            geoEvents.put(uuid, event.put("CRUDOperation", "U"));
            geoEventReceived.put(uuid, tick());
        }
        return new JSONObject();
    }

    /**
     * For each entity: its events observed within [sync_from_datetime, sync_to_datetime] when a range
     * is given, else those received since its last_synced_datetime; the newest, up to its limit.
     */
    private JSONObject readGeoEvents(JSONObject request) throws JSONException
    {
        JSONArray result = new JSONArray();
        JSONArray entities = request.optJSONArray("entity_list");
        for (int i = 0; entities != null && i < entities.length(); i++)
        {
            JSONObject entity = entities.getJSONObject(i);
            String uuid = entity.optString("entity_uuid");
            long from = entity.optLong("sync_from_datetime");
            long to = entity.optLong("sync_to_datetime");
            long since = entity.optLong("last_synced_datetime", request.optLong("last_synced_datetime"));
            List<JSONObject> matches = new ArrayList<>();
            for (JSONObject event : geoEvents.values())
            {
                if (!uuid.equals(event.optString("observed_by_entity_uuid")))
                    continue;
                long observed = event.optLong("observation_time");
                boolean inWindow = from != 0
                        ? observed >= from && (to == 0 || observed <= to)
                        : geoEventReceived.get(event.getString("event_uuid")) > since;
                if (inWindow)
                    matches.add(event);
            }
            matches.sort((a, b) -> Long.compare(b.optLong("observation_time"), a.optLong("observation_time")));
            int limit = entity.optInt("limit", 250);
            for (int j = 0; j < matches.size() && j < limit; j++)
                result.put(matches.get(j));
        }
        return new JSONObject()
                .put("geo_event_list", result)
                .put("last_synced_datetime", tick());
    }

    private JSONObject registerPushToken(String caller, JSONObject registration)
    {
        if ("D".equals(registration.optString("CRUDOperation")))
            pushTokens.remove(caller);
        else
            pushTokens.put(caller, registration.optString("registration_id", null));
        return new JSONObject();
    }

    /** Keeps each topic of the list by its uuid, or drops it when its record is a delete ("D"). */
    private JSONObject updateTopics(JSONObject topicList) throws JSONException
    {
        JSONArray list = topicList.optJSONArray("topic_list");
        for (int i = 0; list != null && i < list.length(); i++)
        {
            JSONObject topic = list.getJSONObject(i);
            if ("D".equals(topic.optString("CRUDOperation")))
                topics.remove(topic.optString("topic_uuid"));
            else
                topics.put(topic.optString("topic_uuid"), topic);
        }
        return new JSONObject();
    }
}
