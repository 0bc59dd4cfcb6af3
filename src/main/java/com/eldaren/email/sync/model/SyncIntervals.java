package com.eldaren.email.sync.model;

import com.eldaren.email.platform.service.PlatformServices;

import java.util.ArrayList;
import java.util.List;

public class SyncIntervals {
    /**
     * Unrestricted with Exchange settings gives [-2, 5, 10, 15, 30, 60, -1]; restricted without
     * such settings gives [15, 30, 60, -1].
     */
    public static List<Integer> getSyncIntervals(Folder folder){
        List<Integer> intervals = new ArrayList<>();
        if(!PlatformServices.getInstance().isShortIntervalRestricted()){
            intervals.add(5);
            intervals.add(10);
        }

        intervals.add(15);
        intervals.add(30);
        intervals.add(60);
        intervals.add(-1);

        if(folder.getSettingsInfo() != null){
            // Push (-2) is what the app sets on Exchange accounts and IMAP ones using IDLE
            // (Account2.createAccount, setupAccountIndex); the cast runs only for IMAP, whose
            // folder is a SpecialFolder.
            if(folder.getSettingsInfo().isEas() || (folder.getSettingsInfo().isImap() && ((Folder.SpecialFolder) folder).usesIdle())){
                intervals.add(0, -2);
            }
        }

        return intervals;
    }
}
