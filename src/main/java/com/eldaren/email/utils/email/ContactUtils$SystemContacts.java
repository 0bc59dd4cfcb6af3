/*
 * Holds an in-memory address-to-name cache from the contacts provider, loaded on the first
 * getContactNames call. Later refreshContacts calls update that same map in place, so holders of
 * the map see the changes.
 */
package com.eldaren.email.utils.email;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ContactUtils$SystemContacts
{

    private Map<String, String> systemContactNames;

    public synchronized Map<String, String> getContactNames()
    {
        if(systemContactNames == null)
        {
            // The map is assigned before refreshContacts runs, so the nested getContactNames calls
            // return it instead of loading again.
            systemContactNames = new ConcurrentHashMap<String, String>();
            refreshContacts();
        }
        return systemContactNames;
    }

    public void refreshContacts()
    {
        Map<String, String> systemContactNames = ContactProviderUtils.loadEmailNames();
        // Drops cached addresses the provider no longer lists; ConcurrentHashMap allows removal
        // while its key set is iterated.
        for(Iterator<String> iterator = getContactNames().keySet().iterator(); iterator.hasNext();)
        {
            String address = iterator.next();
            if(!systemContactNames.containsKey(address))
                getContactNames().remove(address);
        }

        String address;
        String contactName;
        for(Iterator<String> iterator = systemContactNames.keySet().iterator(); iterator.hasNext();)
        {
            address = iterator.next();
            contactName = systemContactNames.get(address);
            // Skips pairs with an empty address or name, so an address whose name became empty
            // keeps its previous cached name.
            if(TextUtils.isEmpty(address) || TextUtils.isEmpty(contactName))
                continue;
            getContactNames().put(address, contactName);
        }

    }

    public synchronized boolean isLoaded()
    {
        return systemContactNames != null;
    }
}
