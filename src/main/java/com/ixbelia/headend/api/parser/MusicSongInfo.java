/*
 * parse fills every field from JSON, rebuilding reses. toJson writes every field back, while
 * toSimpleJson leaves out compose and can narrow the resources to one; all three share the private
 * toJson(List). equals and hashCode use only id and type, so the same item found under a different
 * name or set of resources counts as the same song.
 */
package com.ixbelia.headend.api.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song or radio item: {"id","name","singer","posters","type","compose","pubtime","reses":[...]}.
 * type is the media type of the favourites (1 song, 4 Ximalaya radio, 5 Ximalaya track,
 * 11 TuneIn, 12 iHeart, 255 a file on the phone). Two songs are equal when id and type are.
 */
public class MusicSongInfo {
    public long id;
    public String name;
    public String singer;
    public String posters;
    public int type;
    public String compose;
    public String pubtime;
    public List<MusicResourceInfo> reses = new ArrayList<MusicResourceInfo>();

    /**
     * Text that is not JSON is reported and leaves every field as it was, because the exception
     * comes before any field is set.
     */
    public void parse(String text) {
        try {
            parse(new JSONObject(text));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parse(JSONObject json) {
        id = json.optLong("id");
        name = json.optString("name");
        singer = json.optString("singer");
        posters = json.optString("posters");
        type = json.optInt("type");
        compose = json.optString("compose");
        pubtime = json.optString("pubtime");
        // The resources are cleared first, so parsing again replaces them; entries of "reses" that
        // are not objects are skipped.
        reses.clear();
        JSONArray array = json.optJSONArray("reses");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    MusicResourceInfo res = new MusicResourceInfo();
                    res.parse(item);
                    reses.add(res);
                }
            }
        }
    }

    /** Every field, as parse reads it. */
    public JSONObject toJson() {
        JSONObject json = toSimpleJson();
        try {
            // compose is added on top of the simple form, so toJson and toSimpleJson differ by
            // this one key.
            json.put("compose", compose);
        } catch (JSONException e) {
        }
        return json;
    }

    /** The fields a speaker plays from (all but compose), with every resource. */
    public JSONObject toSimpleJson() {
        return toJson(reses);
    }

    /** As toSimpleJson(), with res as the only resource. */
    public JSONObject toSimpleJson(MusicResourceInfo res) {
        // res must not be null, since its toJson is called while the array is built.
        List<MusicResourceInfo> one = new ArrayList<MusicResourceInfo>();
        one.add(res);
        return toJson(one);
    }

    private JSONObject toJson(List<MusicResourceInfo> resList) {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value leaves the key out, so a null name or singer is not
            // written and a later parse reads it as "".
            json.put("id", id);
            json.put("name", name);
            json.put("singer", singer);
            json.put("posters", posters);
            json.put("type", type);
            json.put("pubtime", pubtime);
            JSONArray array = new JSONArray();
            for (MusicResourceInfo res : resList) {
                array.put(res.toJson());
            }
            json.put("reses", array);
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MusicSongInfo)) {
            return false;
        }
        MusicSongInfo other = (MusicSongInfo) o;
        // Name, singer and resources play no part; id 7 of type 1 and id 7 of type 5 are different
        // songs.
        return id == other.id && type == other.type;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits, then mixes in type, so equal songs hash alike; id 5
        // with type 1 gives 5 * 31 + 1 = 156.
        return (int) (id ^ (id >>> 32)) * 31 + type;
    }
}
