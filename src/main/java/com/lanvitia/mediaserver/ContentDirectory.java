/*
 * Answers the UPnP Browse action from a Content tree. browse looks the object up by id and
 * collects either the object itself or its child containers followed by its child items. It then
 * cuts that list by startingIndex and requestedCount and serializes the slice as DIDL-Lite into
 * the action's output map. A failed lookup, an unknown flag or a failed serialization becomes an
 * ActionException with a UPnP error code.
 */
package com.lanvitia.mediaserver;

import com.lanvitia.content.Content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * The media server's UPnP ContentDirectory over the phone's media content. Bound as a local service, its public
 * method browse is the Browse action. Every property is returned whatever the filter, and results keep the content's
 * order (no sort capabilities).
 */
public class ContentDirectory {

    /**
     * The two BrowseFlag values that browse accepts; any other value is rejected with error 402.
     */
    public static final String BROWSE_METADATA = "BrowseMetadata";
    public static final String BROWSE_DIRECT_CHILDREN = "BrowseDirectChildren";

    protected final Content content;

    public ContentDirectory(Content content) {
        this.content = content;
    }

    /**
     * The object itself (BrowseMetadata), or its child containers then items from startingIndex, at most
     * requestedCount of them, 0 meaning all (BrowseDirectChildren), as DIDL-Lite. Outputs Result, NumberReturned,
     * TotalMatches and UpdateID.
     */
    public Map<String, Object> browse(String objectID, String browseFlag, String filter, long startingIndex,
                                      long requestedCount, String sortCriteria) throws ActionException {
        DIDLObject object = content.findObjectWithId(objectID);
        if (object == null) {
            throw new ActionException(701, "No such object: " + objectID);
        }
        List<DIDLObject> found = new ArrayList<DIDLObject>();
        if (BROWSE_METADATA.equals(browseFlag)) {
            found.add(object);
        } else if (BROWSE_DIRECT_CHILDREN.equals(browseFlag)) {
            // Browsing a non-container for its children gives an empty list. The answer is then an
            // empty DIDL document with TotalMatches 0, not an error.
            if (object instanceof Container) {
                found.addAll(((Container) object).getContainers());
                found.addAll(((Container) object).getItems());
            }
        } else {
            throw new ActionException(402, "Invalid Args: BrowseFlag " + browseFlag);
        }
        // Example: with 25 children, startingIndex 20 and requestedCount 10, end is min(25, 30) =
        // 25 and five objects are returned. A startingIndex at or past end returns none.
        long end = requestedCount == 0 ? found.size() : Math.min(found.size(), startingIndex + requestedCount);
        DIDLContent didl = new DIDLContent();
        for (long i = startingIndex; i < end; i++) {
            DIDLObject child = found.get((int) i);
            // Anything that is not a Container is cast to Item, so found may hold only those two
            // kinds.
            if (child instanceof Container) {
                didl.addContainer((Container) child);
            } else {
                didl.addItem((Item) child);
            }
        }
        // LinkedHashMap keeps the outputs in the order of the action's output arguments.
        Map<String, Object> outputs = new LinkedHashMap<String, Object>();
        try {
            outputs.put("Result", new DIDLParser().generate(didl));
        } catch (Exception e) {
            throw new ActionException(720, "Cannot process the request: " + e.getMessage());
        }
        outputs.put("NumberReturned", didl.getCount());
        // TotalMatches counts the whole list before the cut, which lets the client page through it
        // with startingIndex. The cast boxes the value as a Long.
        outputs.put("TotalMatches", (long) found.size());
        // UpdateID is always 0 here.
        outputs.put("UpdateID", 0L);
        return outputs;
    }
}
