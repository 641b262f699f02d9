package com.lanriro.ixnezo.service;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Helper for checking whether a service is running.
 */
public class ServiceManager {
    static final String TAG = "ServiceManager";
    static final int MAX_NUM = 30; // Maximum number of running services to query.
    
    /**
     * This method takes the ActionName as argument and checks if the service is running.
     * @param Context
     * @param ActionName
     * @return boolean
     */
    public static boolean isEnabled(Context context, String ActionName)
    {
            ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
            // Only the first 30 running services are examined, so a service past that count reads
            // as not running.
            List<ActivityManager.RunningServiceInfo> lst_serviceInfo = myManager.getRunningServices(MAX_NUM);
            for (ActivityManager.RunningServiceInfo serviceInfo : lst_serviceInfo)
            {                                                            
                // Compares against the service class name, so the argument must be a fully
                // qualified class name.
                if (ActionName.equals(serviceInfo.service.getClassName()))
                {                        
                        return true;
                }
            }                    
            return false;
    }    
}
