/*
 * Wraps the private "LED" SharedPreferences file in a singleton that writes each value through one
 * shared Editor and reads values back with fixed defaults.
 */
package com.galdaro.gateway.sqlite;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesData {
 
    
    private static SharedPreferencesData instance;  
    private static SharedPreferences sp;  
    static SharedPreferences.Editor editor;  
    /**
     * Only the first call's Context is used to open the file; later calls return the same instance
     * and ignore their argument.
     */
    public static synchronized SharedPreferencesData getInstance(Context mcontext) {  
        if (instance == null) {  
            instance = new SharedPreferencesData();  
            sp = mcontext.getSharedPreferences("LED", Context.MODE_PRIVATE);  
            editor = sp.edit();  
        }  
        return instance;  
    }  
    public void addByBoolean(String key, boolean isInit) {  
        editor.putBoolean(key, isInit);  
        // commit writes synchronously, so every add and remove call blocks until the change is
        // stored.
        editor.commit();  
    }  
  
    public void addByInt(String key, int value) {  
        editor.putInt(key, value);  
        editor.commit();  
    }  
  
    public void addByLong(String key, long value) {  
        editor.putLong(key, value);  
        editor.commit();  
    }  
  
    public void addByStr(String key, String value) {  
        editor.putString(key, value);  
        editor.commit();  
    }  
  
    /**
     * Missing keys read as false, 0, 0L or null, so a stored zero or false cannot be told apart
     * from an absent key.
     */
    public boolean getBoolean(String key) {  
        return sp.getBoolean(key, false);  
    }  
    
     
    public int getInt(String key) {  
        return sp.getInt(key, 0);  
    }  
    
     
    public long getLong(String key) {  
        return sp.getLong(key, 0);  
    }  
    
      
    public String getStr(String key) {  
        return sp.getString(key, null);   
    }  
      
    /** 
     * 移除制定的key值 
     * */  
    public void remove(String key){  
        editor.remove(key);  
        editor.commit();  
    }  
}
